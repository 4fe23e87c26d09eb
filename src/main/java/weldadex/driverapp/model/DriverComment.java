/*
 * Pairs a driver's free-text comment with the id of the transaction it belongs to, read from a
 * two-column cursor row.
 */
package weldadex.driverapp.model;

import android.database.Cursor;

public class DriverComment {
    private final int transactionId;
    private final String driverComment;

    public DriverComment(int transactionId, String driverComment) {
        this.transactionId = transactionId;
        this.driverComment = driverComment;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public String getDriverComment() {
        return driverComment;
    }

    /**
     * A null id column becomes -1 and a null comment becomes an empty string, so neither field is
     * null after parsing.
     */
    public static DriverComment parseCursor(Cursor cursor) {
        return new DriverComment(
                cursor.isNull(0) ? -1 : cursor.getInt(0),
                cursor.isNull(1) ? "" : cursor.getString(1)
        );
    }
}
