package weldadex.driverapp.model;

/**
 * The HTTP status code and body of one WeldadexAPI call; code 0 and body null mean no answer came.
 */
public class WeldadexAPIResponse {
    /**
     * 0 is below every HTTP status, so it cannot be mistaken for an answer.
     */
    private int code = 0;
    private String body = null;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
