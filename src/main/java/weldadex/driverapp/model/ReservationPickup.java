/*
 * Mutable holder for a pickup job's shipper details, filled through setters after default
 * construction. Int fields start at 0 and string fields at null until they are set. No setter
 * checks ranges, so a parcels-received count is stored as given, whatever its relation to the
 * with-order and without-order counts.
 */
package weldadex.driverapp.model;

/**
 * Shipper-specific details of a reservation (pickup) job.
 */

public class ReservationPickup {

    // Job reservation (pickup) id
    private int reservationId;

    // Corresponding shipper id
    private int shipperId;

    // # parcels with order
    private int parcelsWithOrder;

    // # parcels without order
    private int parcelsWithoutOrder;

    // # actual parcels received
    private int parcelsReceived;

    // Approximate volume
    private int approxVolume;

    // String comments
    private String shipperComment;

    // Ready/start time string
    private String readyTime;

    // Latest/cut-off time string
    private String latestTime;


    public int getReservationId() {
        return reservationId;
    }

    /**
     * Carries the same id that ReservationOrder holds, which ties orders to this pickup.
     */
    public void setReservationId(int reservationId) {
        this.reservationId = reservationId;
    }

    public int getShipperId() {
        return shipperId;
    }

    public void setShipperId(int shipperId) {
        this.shipperId = shipperId;
    }

    public int getApproxVolume() {
        return approxVolume;
    }

    public void setApproxVolume(int approxVolume) {
        this.approxVolume = approxVolume;
    }

    public int getParcelsWithOrder() {
        return parcelsWithOrder;
    }

    public void setParcelsWithOrder(int parcelsWithOrder) {
        this.parcelsWithOrder = parcelsWithOrder;
    }

    public int getParcelsWithoutOrder() {
        return parcelsWithoutOrder;
    }

    public void setParcelsWithoutOrder(int parcelsWithoutOrder) {
        this.parcelsWithoutOrder = parcelsWithoutOrder;
    }

    public int getParcelsReceived() {
        return parcelsReceived;
    }

    public void setParcelsReceived(int parcelsReceived) {
        this.parcelsReceived = parcelsReceived;
    }

    public String getShipperComment() {
        return shipperComment;
    }

    /**
     * The parameter name differs, but the value is stored unchanged in shipperComment.
     */
    public void setShipperComment(String comments) {
        this.shipperComment = comments;
    }

    public String getReadyTime() {
        return readyTime;
    }

    /**
     * Times are kept as raw strings with no parsing. setReadyTime and setLatestTime accept any
     * text, and no order between the two is enforced.
     */
    public void setReadyTime(String readyTime) {
        this.readyTime = readyTime;
    }

    public String getLatestTime() {
        return latestTime;
    }

    public void setLatestTime(String latestTime) {
        this.latestTime = latestTime;
    }

}
