package weldadex.driverapp.model;

import android.database.Cursor;

/**
 * A position: a queued row of the locations table, or the driver's current location. The
 * timestamp is kept as the stored text, since synced rows are deleted by it.
 */
public class Location {
    final private double latitude;
    final private double longitude;
    final private String timestamp;

    public Location(double latitude, double longitude, String timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Reads the cursor's current row; a missing column throws IllegalArgumentException.
     */
    public static Location parse(Cursor cursor) {
        return new Location(
                cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                cursor.getString(cursor.getColumnIndexOrThrow("timestamp"))
        );
    }
}
