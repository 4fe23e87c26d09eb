/*
 * Builds a read-only record of a stamp attached to a tracking id at a waypoint on a route, from
 * one database cursor row. The constructor is private, so instances come only from parse, and the
 * getters return the four values unchanged.
 */
package weldadex.driverapp.model;

import android.database.Cursor;

public class AttachedStamp {
    private final String trackingId;
    private final String stampId;
    private final int waypointId;
    private final int routeId;

    private AttachedStamp(String trackingId, String stampId, int waypointId, int routeId) {
        this.trackingId = trackingId;
        this.stampId = stampId;
        this.waypointId = waypointId;
        this.routeId = routeId;
    }

    /**
     * Reads columns 1 to 4 of the current row and skips column 0. A null string column stays null,
     * while a null waypoint or route column becomes 0.
     */
    public static AttachedStamp parse(Cursor cursor) {
        String trackingId = cursor.isNull(1) ? null : cursor.getString(1);
        String stampId = cursor.isNull(2) ? null : cursor.getString(2);
        int waypointId = cursor.isNull(3) ? 0 : cursor.getInt(3);
        int routeId = cursor.isNull(4) ? 0: cursor.getInt(4);
        return new AttachedStamp(trackingId, stampId, waypointId, routeId);
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getStampId() {
        return stampId;
    }

    public int getWaypointId() {
        return waypointId;
    }

    public int getRouteId() {
        return routeId;
    }
}
