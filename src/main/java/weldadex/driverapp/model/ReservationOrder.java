/*
 * Holds one order's tracking id and stamp id, filled from a cursor or set field by field; the id
 * of the owning reservation is assigned separately.
 */
package weldadex.driverapp.model;

import android.database.Cursor;

/**
 * A single reservation order, identified by its tracking id and stamp id, which belongs to a
 * {@link ReservationPickup} through its reservation id.
 */

public class ReservationOrder {
    private int reservationId;
    private String trackingId;
    private String stampId;

    public ReservationOrder(String trackingId, String stampId) {
        this.trackingId = trackingId;
        this.stampId = stampId;
    }


    /**
     * Reads only columns 0 and 1 and keeps nulls as null. reservationId stays 0 until
     * setReservationId is called.
     */
    public static ReservationOrder parse(Cursor cursor) {
        String trackingId = cursor.isNull(0) ? null : cursor.getString(0);
        String stampId = cursor.isNull(1) ? null : cursor.getString(1);
        return new ReservationOrder(trackingId, stampId);
    }

    public int getReservationId() {
        return reservationId;
    }

    /**
     * This is the only place the link to a pickup is set, because neither the constructor nor
     * parse assigns this id.
     */
    public void setReservationId(int reservationId) {
        this.reservationId = reservationId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getStampId() {
        return stampId;
    }

    public void setStampId(String stampId) {
        this.stampId = stampId;
    }
}
