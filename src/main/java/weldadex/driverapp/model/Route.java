/*
 * Read-only snapshot of a delivery route built from a database cursor row, carrying its version,
 * flags, parcel lists as text, passwords, job counts and hub. Building one reaches back into the
 * database: the constructor asks DatabaseManager for the route's total waypoint count. Every
 * Route, including each one made by parseCursor, therefore costs one such lookup and needs that
 * database to be ready.
 */
package weldadex.driverapp.model;

import android.database.Cursor;

import weldadex.driverapp.dao.DatabaseManager;

public class Route {
    final private long id;
    final private int version;
    final private boolean isOutBounded;
    /**
     * Not read from the cursor; it is computed once at construction by
     * DatabaseManager.getTotalWayPointForRoute, so later changes to waypoints are not reflected.
     */
    final private int waypointCount;
    final private String scannedParcels;
    final private String unscannedParcels;
    final private String unlockPassword;
    final private String comments;
    final private boolean isCDS;
    final private int driverId;
    final private int parentRouteId;
    final private String globalPassword;
    final private int jobsAvailable;
    final private int jobsClaimed;
    final private int hubId;

    public Route(long id, int version, boolean isOutBounded,
                 String scannedParcels, String unscannedParcels, String unlockPassword,
                 String comments, boolean isCDS, int driverId, int parentRouteId, String globalPassword,
                 int jobsAvailable, int jobsClaimed, int hubId) {
        this.id = id;
        this.version = version;
        this.isOutBounded = isOutBounded;
        // Uses this.id, so id must be assigned before this line runs.
        this.waypointCount = DatabaseManager.getTotalWayPointForRoute(this.id);
        this.scannedParcels = scannedParcels;
        this.unscannedParcels = unscannedParcels;
        this.unlockPassword = unlockPassword;
        this.comments = comments;
        this.isCDS = isCDS;
        this.driverId = driverId;
        this.parentRouteId = parentRouteId;
        this.globalPassword = globalPassword;
        this.jobsAvailable = jobsAvailable;
        this.jobsClaimed = jobsClaimed;
        this.hubId = hubId;
    }

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public int getWaypointCount() {
        return waypointCount;
    }

    public int getJobsAvailable() {
        return jobsAvailable;
    }

    public boolean isOutBounded() {
        return isOutBounded;
    }

    public String getScannedParcels() {
        return scannedParcels;
    }

    public String getUnscannedParcels() {
        return unscannedParcels;
    }

    public String getUnlockPassword() {
        return unlockPassword;
    }

    public String getComments() {
        return comments;
    }

    public boolean isCDS() {
        return isCDS;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getParentRouteId() {
        return parentRouteId;
    }

    public String getGlobalPassword() {
        return globalPassword;
    }

    /**
     * Maps columns 0 to 14 in order, except column 6, which is never read. Defaults for null
     * columns are version 0, driver and parent route -1, jobs available -1, jobs claimed 0 and hub
     * 1. The flags in columns 2 and 8 treat any nonzero value as true, so 2 gives true and 0 gives
     * false.
     */
    public static Route parseCursor(Cursor cursor) {
        return new Route(
                cursor.getLong(0),
                cursor.isNull(1) ? 0 : cursor.getInt(1),
                cursor.getInt(2) == 0 ? false : true,
                cursor.isNull(3) ? null : cursor.getString(3),
                cursor.isNull(4) ? null : cursor.getString(4),
                cursor.isNull(5) ? null : cursor.getString(5),
                cursor.isNull(7) ? null : cursor.getString(7),
                cursor.getInt(8) == 0 ? false : true,
                cursor.isNull(9) ? -1 : cursor.getInt(9),
                cursor.isNull(10) ? -1 : cursor.getInt(10),
                cursor.isNull(11) ? null : cursor.getString(11),
                cursor.isNull(12) ? -1 : cursor.getInt(12),
                cursor.isNull(13) ? 0 : cursor.getInt(13),
                cursor.isNull(14) ? 1 : cursor.getInt(14)
        );


    }

    /**
     * Defaults to 0 when column 13 is null, unlike jobsAvailable, which defaults to -1.
     */
    public int getJobsClaimed() {
        return jobsClaimed;
    }

    public int getHubId() {
        return hubId;
    }
}
