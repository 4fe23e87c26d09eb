/*
 * Holds one cash-on-delivery amount tied to a tracking id. It is built either directly or from a
 * cursor row whose first three columns are the id, the tracking id and the cash text.
 */
package weldadex.driverapp.model;

import android.database.Cursor;

import java.math.BigDecimal;

import weldadex.driverapp.utils.Utils;

public class COD {
    final private int codId;
    final private String trackingId;
    private final BigDecimal cash;

    public COD(int codId, String trackingId, BigDecimal cash) {
        this.codId = codId;
        this.trackingId = trackingId;
        this.cash = cash;
    }

    public int getCodId() {
        return codId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public BigDecimal getCash() {
        return cash;
    }

    /**
     * Starts from defaults of id -1, an empty tracking id and zero cash, then replaces each with
     * the row's value. The cash text goes through Utils.setStringToMoneyFormat, so an empty column
     * 2 keeps the zero default.
     */
    public static COD parse(Cursor cursor) {
        int codId = -1;
        String trackingId = "";
        BigDecimal cash = new BigDecimal(0.00);

        if(cursor.getInt(0) != -1) codId = cursor.getInt(0);
        if(cursor.getString(1) != "") trackingId = cursor.getString(1);
        if(!cursor.getString(2).isEmpty()) cash = Utils.setStringToMoneyFormat(cursor.getString(2));

        return new COD(codId,trackingId,cash);
    }

}
