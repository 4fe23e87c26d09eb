/*
 * Stores and reads a delivery driver's local data in SQLite: preferences, waypoints and their
 * transactions, routes and route-to-waypoint mappings, reservation orders, scanned parcels, GPS
 * locations, logs, driver comments, messages and attached stamps. Every method is static and works
 * on the one SQLiteDatabase handle set by initialize, so initialize must run before any other
 * call. Almost every method takes the shared ReentrantReadWriteLock around its statements, most of
 * them the exclusive write lock even when they only read. Tables are emptied by dropping and
 * recreating them from schemas written into the reset methods. Signed waypoints move through the
 * need_sync values NEED_SYNC and FINISH_SYNC so a sync pass can find them and then drop them.
 */
package weldadex.driverapp.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import weldadex.driverapp.model.AttachedStamp;
import weldadex.driverapp.model.COD;
import weldadex.driverapp.model.DriverComment;
import weldadex.driverapp.model.Location;
import weldadex.driverapp.model.Log;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.ReservationOrder;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.Transaction;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.utils.Utils;

/**
 * Has no instance state; every field and method is static, so all callers share one database
 * handle, one lock and one set of tables.
 */
public class DatabaseManager {

    /**
     * Assigned only by initialize; every other method dereferences it, so any call made before
     * initialize throws NullPointerException.
     */
    private static SQLiteDatabase mDatabase;
    /**
     * Kept next to the handle; in this class only initialize reads it, to open the writable
     * database.
     */
    private static SQLiteOpenHelper mDatabaseHelper;
    /**
     * One lock guards every table. Because it is reentrant, a method that holds the write lock can
     * call another locking method, as createPreference does with deletePreference and
     * deleteWaypoints does with deleteTable. A thread holding only the read lock cannot upgrade
     * it, so such a thread must not call a method that takes the write lock.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Values of the waypoints.need_sync column: signing or failing a waypoint writes NEED_SYNC,
     * getAllWaypointsToSync selects rows equal to 1, and waypointSynced writes FINISH_SYNC so the
     * row stops being selected.
     */
    public static final int NEED_SYNC = 1;
    public static final int FINISH_SYNC = 2;


    private static final boolean isDevMode = false;

    /**
     * The order matters: cursorToPreference reads the key from index 0 and the value from index 1.
     */
    private static final String[] ALL_PREFERENCE_COLUMNS = {"key", "value"};
    /**
     * Projection used by addWaypoint, addReservationWaypoint and getWaypoint. It lists the columns
     * in the same order as the create statement in deleteWaypoints, so once the table has been
     * recreated there, projected cursors and SELECT * cursors on waypoints start with the same
     * columns in the same positions for Waypoint.parseSQL.
     */
    private static final String[] allWaypointsColumns = {
            "_id",
            "seq_no",
            "address1",
            "address2",
            "postcode",
            "city",
            "country",
            "contact",
            "longitude",
            "latitude",
            "overall_status",
            "recipient_name",
            "recipient_contact",
            "recipient_signature",
            "arrive_time",
            "sign_time",
            "sign_lat",
            "sign_long",
            "parcel_quantity",
            "need_sync",
            "type" ,
            "pp_count" ,
            "dd_count",
            "contact_name",
            "verification_code",
            "hidden_location",
            "time_sensitivity",
            "time_window",
            "distance_away",
            "is_cod",
            "cod_collected",
            "waypoint_type",
            "reservation_id",
            "shipper_id",
            "shipper_name",
            "approx_volume",
            "shipper_comments",
            "ready_time",
            "latest_time",
            "ordered_parcels",
            "non_order_parcels",
            "received_parcels",
            "comments",
            "do_image",
            "standing_instruction_type",
            "standing_instruction_desc",
            "handed_parcels",
            "receipt_note",
            "waypoint_colour_type",
            "recipient_ic_number"
    };
    private static final String[] ALL_TRANSACTIONS_COLUMNS = { "_id", "waypoint_id", "type", "tracking_id", "status", "instruction", "comments", "new_status", "order_instruction", "cod_total", "reschedule_date", "reschedule_timewindow", "confirm_code", "d_o_required", "sign_required", "inbound_type", "order_type", "stamp_id", "dp_id" };
    private static final String[] ALL_LOCATIONS_COLUMNS = {"key", "latitude", "longitude", "timestamp"};
    /**
     * Projection handed to Route.parseCursor by every route query. Its order matches the routes
     * create statement in deleteAllRoutes.
     */
    private static final String[] ALL_ROUTES_COLUMNS = {"id", "version", "isOutBounded", "scanned_parcels", "unscanned_parcels", "unlock_password", "first_waypoint_id", "comments", "cds_route", "driver_id", "parent_id", "global_password", "jobs_available", "jobs_claimed", "hub_id" };
    private static final String[] ALL_ROUTE_WAYPOINT_COLUMNS = {"id", "waypoint_id", "route_id" };

    /**
     * Opens the writable database through the helper and keeps both in static fields for all later
     * calls. The same handle is returned so the caller can use it directly. Calling it again
     * replaces the shared handle.
     */
    public static SQLiteDatabase initialize(SQLiteOpenHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
        mDatabase = mDatabaseHelper.getWritableDatabase();

        return mDatabase;
    }

    /**
     * Brackets a group of calls in one SQLite transaction: beginTransaction, then the work, then
     * setTransactionSuccessful, then endTransaction, which commits only if
     * setTransactionSuccessful ran and otherwise rolls back. These three do not take the lock, so
     * the group is not isolated from other threads by it.
     */
    public static void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    /**
     * Must be reached even when the work throws, or the transaction stays open on the shared
     * handle.
     */
    public static void endTransaction() {
        mDatabase.endTransaction();
    }

    /**
     * Lets callers hold the same lock across several calls; since it is reentrant, the methods
     * here can still lock while the caller holds the write lock.
     */
    public static ReentrantReadWriteLock getLock() {
        return lock;
    }

    /**
     * Empties a table by dropping it and running the supplied CREATE statement, so the table's
     * schema after this call is whatever tableCreate says.
     */
    public static int deleteTable(String tableToDelete, String tableCreate)
    {
        try{
            lock.writeLock().lock();
            // The drop must come first because the create statements passed in have no IF NOT
            // EXISTS and would fail on an existing table.
            mDatabase.execSQL("DROP TABLE IF EXISTS " + tableToDelete);
            mDatabase.execSQL(tableCreate);
        }finally {
            lock.writeLock().unlock();
        }

        // Returns 1 on every path that does not throw, whether or not the table existed before.
        return 1;

    }

    /////////////////////////////// PREFERENCES ///////////////////////////////////////////

    public static Preference createPreference(String key, String value) {
        // Upserts by hand: removes any rows with this key, inserts the new pair and reads the row
        // back, so after this call at most one row has the key, unless other code inserts rows
        // directly.
        Preference newPreference;
        try{
            lock.writeLock().lock();
            // Runs inside the write lock already held here; the nested lock call in
            // deletePreference succeeds because the lock is reentrant.
            deletePreference(key);
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            mDatabase.insert("preferences", null, values);
            // The returned Preference comes from this read-back, so it reflects what the table
            // holds rather than the arguments.
            Cursor cursor = mDatabase.query("preferences", ALL_PREFERENCE_COLUMNS, "key = ?", new String[]{String.valueOf(key)}, null, null, null);
            cursor.moveToFirst();
            newPreference = cursorToPreference(cursor);
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return newPreference;
    }

    public static Preference getPreferenceByKey(String key) {
        // Returns null when no row has the key. String.valueOf turns a null key into the text
        // "null", which is then matched as an ordinary key.
        Preference preference = null;
        try{
            lock.writeLock().lock();
            Cursor cursor = mDatabase.query("preferences", ALL_PREFERENCE_COLUMNS, "key=?", new String[]{String.valueOf(key)}, null, null, null);
            // With duplicate keys only the first row the query returns is used.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                preference = cursorToPreference(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }finally {
            lock.writeLock().unlock();
        }

        return preference;
    }

    public static void deletePreference(String key) {
        // Removes every row with the key and prints the key to standard output; deleting a missing
        // key changes nothing.
        try {
            lock.writeLock().lock();
            System.out.println("Preference deleted with key: " + key);
            mDatabase.delete("preferences", "key = ?", new String[]{String.valueOf(key)});
        }finally {
            lock.writeLock().unlock();
        }
    }

    private static Preference cursorToPreference(Cursor cursor) {
        // Expects a cursor already positioned on a row whose first two columns are key and value,
        // as ALL_PREFERENCE_COLUMNS gives.
        Preference preference = new Preference();
        preference.setKey(cursor.getString(0));
        preference.setValue(cursor.getString(1));
        return preference;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public static void signIn() {
        // Stores the flag as the string "1", which isLoggedIn parses; signOut stores "0" in the
        // same key.
        createPreference("signed_in", Integer.toString(1));
    }

    public static void signOut() {
        createPreference("signed_in", Integer.toString(0));
    }

    public static boolean isLoggedIn() {
        // False when the key is absent. The stored value goes through Integer.parseInt, so a
        // non-numeric value throws NumberFormatException; only the value 1 counts as signed in.
        boolean isSignIn = false;
        Preference pref = getPreferenceByKey("signed_in");
        if (pref != null) {
            isSignIn = Integer.parseInt(pref.getValue()) == 1;
        }

        return isSignIn;
    }

    public static int activeRoute() {
        // Reads the route_id preference and parses its value as an int, e.g. a stored "42" returns
        // 42. Returns 0 when the key is absent; a non-numeric value throws NumberFormatException,
        // and the finally block still releases the lock.
        try {
            lock.writeLock().lock();
            Cursor cursor = mDatabase.query("preferences", ALL_PREFERENCE_COLUMNS, "key='route_id'", null, null, null, null);
            int route_id = 0;
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                route_id = Integer.parseInt(cursor.getString(1));
                cursor.close();
            } else {
                cursor.close();
            }

            return route_id;
        }finally {
            lock.writeLock().unlock();
        }

    }

    public static void setResupplyDriver(boolean isResupply) {
        // Stores "1" or "0" under the resupply key, replacing any earlier value through
        // createPreference.
        if (isResupply) {
            createPreference("resupply", Integer.toString(1));
        } else {
            createPreference("resupply", Integer.toString(0));
        }
    }

    public static boolean isResupplyDriver() {
        // False when no resupply preference exists; otherwise true only when the stored value
        // parses to 1.
        boolean isResupply = false;
        Preference pref = getPreferenceByKey("resupply");
        if (pref != null) {
            isResupply = Integer.parseInt(pref.getValue()) == 1;
        }

        return isResupply;
    }

    /* ##########################################################################################
     *
     * WAYPOINTS
     *
     * ##########################################################################################
     */

    public static Waypoint addWaypoint(int id, int sequenceNo, String address1, String address2,
                                       String postcode, String city, String country,
                                       String contact, double longitude, double latitude,
                                       String status, int needSync, String contactName,
                                       int timeSensitivity, String timeWindow, String waypointType,String standingInstructionType, String standingInstructionDesc, int waypointColourType)
    {
        // Inserts a delivery waypoint with the caller's _id and returns it as read back from the
        // table. Columns not written here keep their defaults; under the schema in deleteWaypoints
        // that means distance_away -1, is_cod 0 and the others NULL. arrive_time and sign_time
        // start as empty strings rather than NULL.
        Waypoint newWaypoint;
        try{
            lock.writeLock().lock();

            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("seq_no", sequenceNo);
            values.put("address1", address1);
            values.put("address2", address2);
            values.put("postcode", postcode);
            values.put("city", city);
            values.put("country", country);
            values.put("contact", contact);
            values.put("longitude", longitude);
            values.put("latitude", latitude);
            values.put("overall_status", status);
            values.put("arrive_time", "");
            values.put("sign_time", "");
            values.put("need_sync", needSync);
            values.put("contact_name", contactName);
            values.put("time_sensitivity", timeSensitivity);
            values.put("time_window", timeWindow);
            values.put("waypoint_type",waypointType);
            values.put("standing_instruction_type", standingInstructionType);
            values.put("standing_instruction_desc", standingInstructionDesc);
            values.put("waypoint_colour_type", waypointColourType);

            // _id is the primary key; on a duplicate id Android's insert returns -1 instead of
            // throwing, so the read-back below yields the row already stored under that id and not
            // these values.
            mDatabase.insert("waypoints", null, values);
            // The read-back uses the explicit column list so Waypoint.parseSQL sees the columns in
            // allWaypointsColumns order.
            Cursor cursor = mDatabase.query("waypoints", allWaypointsColumns, "_id = '" + id + "'", null, null, null, null);

            cursor.moveToFirst();
            newWaypoint = Waypoint.parseSQL(cursor);
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return newWaypoint;
    }

    public static int deleteWaypoints() {
        // Drops and recreates waypoints with the schema in the statement below, discarding every
        // row. The write lock taken here is taken again by deleteTable, which the reentrant lock
        // allows; the result is always 1.
        try{
            lock.writeLock().lock();
           return deleteTable("waypoints","create table waypoints(_id int(11) primary key, seq_no int(11), address1 varchar(255), address2 varchar(255), postcode varchar(255),  city varchar(255), country varchar(255), contact varchar(255), longitude double, latitude double, overall_status varchar(255), recipient_name varchar(255), recipient_contact varchar(255), recipient_signature text, arrive_time varchar(255), sign_time varchar(255), sign_lat double, sign_long double, parcel_quantity int(11),need_sync int(1), type varchar(5), pp_count int(11), dd_count int(11), contact_name varchar(255), verification_code varchar(20), hidden_location varchar(255), time_sensitivity varchar(255), time_window varchar(255), distance_away double DEFAULT '-1', is_cod int(1) DEFAULT 0, cod_collected varchar(255), waypoint_type varchar(5), reservation_id int(11), shipper_id int(11), shipper_name varchar(100), approx_volume varchar(100), shipper_comments VARCHAR(512), ready_time TIME, latest_time TIME, ordered_parcels int(11), non_order_parcels int(11), received_parcels int(11), comments VARCHAR(255), do_image text, standing_instruction_type varchar(20), standing_instruction_desc varchar(255), handed_parcels int(11), receipt_note varchar(255), waypoint_colour_type int(1) DEFAULT 0, recipient_ic_number varchar(255));");
        }finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Delete all waypoints that belongs with specified RouteId
     */
    public static int deleteAllWaypointsByRouteId(long routeId) {
        // Only waypoints reachable through route_waypoints to an existing routes row with this id
        // match, so it must run before deleteRouteById and before the mappings are removed, or
        // nothing is deleted. The mapping rows themselves stay until
        // deleteAllWaypointFromRouteWaypointMapping removes them.
        int count = 0;
        try {
            lock.writeLock().lock();
            // The subquery collects the waypoint ids joined to the route, and the outer DELETE
            // removes those rows from waypoints; a waypoint mapped to several routes is deleted
            // even though other routes still map it.
            String query = "DELETE FROM waypoints WHERE waypoints._id in (SELECT _id FROM waypoints INNER JOIN route_waypoints ON route_waypoints.waypoint_id = waypoints._id INNER JOIN routes ON route_waypoints.route_id = routes.id WHERE routes.id = " + routeId + ");";
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            cursor.close();
        } finally {
            lock.writeLock().unlock();
        }

        return count;
    }

    public static Waypoint getWaypoint(int id) {
        // One of the few readers that takes the shared read lock, so it can run alongside other
        // readers that also use the read lock. Returns null when no waypoint has the id.
        Waypoint waypoint;
        try {
            lock.readLock().lock();
            Cursor cursor = mDatabase.query("waypoints", allWaypointsColumns, "_id = " + id, null, null, null, null);

            waypoint = null;
            if (cursor.moveToFirst()) {
                waypoint = Waypoint.parseSQL(cursor);
            }

            cursor.close();
        }finally {
            lock.readLock().unlock();
        }

        return waypoint;
    }

    public static List<Waypoint> getAllPendingWaypointsByTimeWindow(String timeWindow) {
        // Matches overall_status exactly to the text All pending and binds the time window as an
        // argument. Unlike the route-based queries, it returns an empty list, never null, when
        // nothing matches.
        List<Waypoint> waypoints;
        try {
            lock.readLock().lock();
            waypoints = new ArrayList<Waypoint>();
            String query = "SELECT * FROM waypoints WHERE overall_status = \"All pending\" AND time_window = ?;";
            Cursor cursor = mDatabase.rawQuery(query, new String[]{String.valueOf(timeWindow)});
            if (cursor.moveToFirst()) {
                do {
                    Waypoint waypoint = Waypoint.parseSQL(cursor);
                    waypoints.add(waypoint);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.readLock().unlock();
        }

        return waypoints;
    }

    public static List<Waypoint> getAllWaypointsToSync() {
        // Picks waypoints signed or failed since their last sync, those whose need_sync is
        // NEED_SYNC. Rows at FINISH_SYNC or any other value are skipped. Returns an empty list
        // when none match.
        List<Waypoint> waypoints;
        try {
            lock.readLock().lock();
            waypoints = new ArrayList<Waypoint>();
            String query = "SELECT * FROM waypoints WHERE need_sync = 1";
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Waypoint waypoint = Waypoint.parseSQL(cursor);
                    waypoints.add(waypoint);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.readLock().unlock();
        }

        return waypoints;
    }

    public static void updateWaypointTransactionCount(int waypointId, int ppCount, int ddCount) {
        // Overwrites both counters with the given values instead of adding to them.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("pp_count", ppCount);
            values.put("dd_count", ddCount);

            mDatabase.update("waypoints", values, "_id=" + waypointId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static void updateWaypointIsCOD(int waypointId) {
        // Only ever sets is_cod to 1; no method here sets it back to 0 except recreating the
        // table.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("is_cod", 1);

            mDatabase.update("waypoints", values, "_id=" + waypointId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Records a successful or partial delivery: overwrites the status, recipient details,
     * signature, sign time and location, parcel count and payment fields, and marks the waypoint
     * NEED_SYNC so the next getAllWaypointsToSync returns it. arrive_time is left as it was. An id
     * with no row updates nothing.
     */
    public static void signWaypoint(int waypointId, String status,
                                    String recipientName, String recipientIC, String recipientContact,
                                    String recipientSignature,
                                    Date signTime, double signLatitude, double signLongitude,
                                    int parcelQuantity, String verificationCode, String hiddenLocation,
                                    String cashCollected, String doImage, int handedParcels, String receiptNotes
    ) {
        try {
            lock.writeLock().lock();

            // Formats in the device's default time zone with a 24-hour clock, e.g. 3:05:09 in the
            // afternoon is written as 15:05:09 after the date part.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strSignTime = sdf.format(signTime);

            ContentValues values = new ContentValues();
            values.put("need_sync", NEED_SYNC);
            values.put("overall_status", status);
            values.put("recipient_name", recipientName);
            values.put("recipient_ic_number", recipientIC);
            values.put("recipient_contact", recipientContact);
            values.put("recipient_signature", recipientSignature);
            values.put("sign_time", strSignTime);
            values.put("sign_lat", signLatitude);
            values.put("sign_long", signLongitude);
            values.put("parcel_quantity", parcelQuantity);
            values.put("verification_code", verificationCode);
            values.put("hidden_location", hiddenLocation);
            values.put("cod_collected", cashCollected);
            values.put("do_image", doImage);
            values.put("handed_parcels",handedParcels);
            values.put("receipt_note",receiptNotes);

            mDatabase.update("waypoints", values, "_id=" + waypointId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Sets need_sync to FINISH_SYNC (2), which takes the waypoint out of getAllWaypointsToSync;
     * signing it again sets it back to NEED_SYNC.
     */
    public static void waypointSynced(int waypointId) {
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("need_sync", FINISH_SYNC);
            mDatabase.update("waypoints", values, "_id=" + waypointId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static void setWaypointTimeSensitivity(int waypointId, String timeSensitivity) {
        // Stores the value as given, overwriting the value set at insert time.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("time_sensitivity", timeSensitivity);
            mDatabase.update("waypoints", values, "_id=" + waypointId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    /* ##########################################################################################
     *
     * RESERVATION
     *
     * ##########################################################################################
     */

    public static Waypoint addReservationWaypoint(int id, String address1, String address2,
                                                  String postcode, String city, String country,
                                                  String contact, double longitude, double latitude,
                                                  String status, int needSync, int timeSensitivity,
                                                  String timeWindow, String waypointType, int reservationId,
                                                  int shipperId, String shipperName,String approxVolume,
                                                  String shipperComments, String readyTime,String latestTime)
    {
        // Inserts a reservation pickup waypoint and returns it read back by _id, with the same
        // duplicate-id behaviour as addWaypoint. The shipper name fills both contact_name and
        // shipper_name; seq_no, arrive_time and sign_time are not written, so they stay NULL.
        Waypoint newWaypoint;
        try{
            lock.writeLock().lock();

            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("address1", address1);
            values.put("address2", address2);
            values.put("postcode", postcode);
            values.put("city", city);
            values.put("country", country);
            values.put("contact", contact);
            values.put("longitude", longitude);
            values.put("latitude", latitude);
            values.put("overall_status", status);
            values.put("need_sync", needSync);
            values.put("contact_name", shipperName);
            values.put("time_sensitivity", timeSensitivity);
            values.put("time_window", timeWindow);
            values.put("waypoint_type", waypointType);

            values.put("reservation_id", reservationId);
            values.put("shipper_id", shipperId);
            values.put("shipper_name", shipperName);
            values.put("approx_volume", approxVolume);
            values.put("shipper_comments", shipperComments);
            values.put("ready_time", readyTime);
            values.put("latest_time", latestTime);

            mDatabase.insert("waypoints", null, values);
            Cursor cursor = mDatabase.query("waypoints", allWaypointsColumns, "_id = '" + id + "'", null, null, null, null);

            cursor.moveToFirst();
            newWaypoint = Waypoint.parseSQL(cursor);
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return newWaypoint;
    }

    public static void addReservationOrder(int shipperId, String trackingId) {
        // Adds one tracking id to a shipper's reservation orders; stamp_id stays unset until
        // updateStampId runs. Nothing prevents the same tracking id being added twice.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("shipper_id", shipperId);
            values.put("tracking_id", trackingId);

            mDatabase.insert("reservation_orders", null, values);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static List<ReservationOrder> getOrderTrackingIds(int shipperId) {
        // Returns an empty list, not null, when the shipper has no orders.
        List<ReservationOrder> orders = new ArrayList<ReservationOrder>();
        try {
            lock.readLock().lock();
            // ReservationOrder.parse gets a cursor with exactly two columns, tracking_id then
            // stamp_id; changing this select list changes what it reads.
            String query = "SELECT tracking_id, stamp_id FROM reservation_orders WHERE shipper_id = " + shipperId;
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    ReservationOrder order = ReservationOrder.parse(cursor);
                    orders.add(order);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.readLock().unlock();
        }

        return orders;
    }

    public static void updateStampId(String trackingId, String stampId) {
        // Updates every reservation order with this tracking id, across all shippers, binding the
        // id as an argument.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("stamp_id", stampId);
            mDatabase.update("reservation_orders", values, "tracking_id=?", new String[]{String.valueOf(trackingId)});
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static void signReservationWaypoint(int waypointId, String status,
                                               String recipientSignature,
                                               Date signTime, double signLatitude, double signLongitude,
                                               int receivedParcelCount, String comments,
                                               String shipperName, String shipperContact,
                                               String shipperNotes
    ) {
        // Records a completed reservation pickup and marks it NEED_SYNC. The shipper's name,
        // contact and notes go into the recipient_name, recipient_contact and receipt_note columns
        // used for deliveries, and the received parcel count goes into received_parcels.
        try {
            lock.writeLock().lock();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strSignTime = sdf.format(signTime);

            ContentValues values = new ContentValues();
            values.put("need_sync", NEED_SYNC);
            values.put("overall_status", status);
            values.put("recipient_signature",recipientSignature);
            values.put("sign_time",strSignTime);
            values.put("sign_lat", signLatitude);
            values.put("sign_long", signLongitude);
            values.put("received_parcels", receivedParcelCount);
            values.put("comments", comments);

            values.put("recipient_name",shipperName);
            values.put("recipient_contact",shipperContact);
            values.put("receipt_note",shipperNotes);

            mDatabase.update("waypoints", values, "_id=" + waypointId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static void failReservationWaypoint(int waypointId, String status, String failReason,
                                               Date signTime, double latitude, double longitude
    )
    {
        // Records a failed pickup and marks it NEED_SYNC; the failure reason is kept in comments,
        // and the time and place of the attempt in the same sign_time, sign_lat and sign_long
        // columns a signature uses.
        try {
            lock.writeLock().lock();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strSignTime = sdf.format(signTime);

            ContentValues values = new ContentValues();
            values.put("need_sync", NEED_SYNC);
            values.put("overall_status", status);
            values.put("comments",failReason);
            values.put("sign_time",strSignTime);
            values.put("sign_lat", latitude);
            values.put("sign_long", longitude);

            mDatabase.update("waypoints", values, "_id=" + waypointId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static int deleteOrdersByShipperId(int shipperId) {
        // Returns the number of rows removed, 0 when the shipper had none. The lock is released by
        // finally after the return value has been computed.
        try {
            lock.writeLock().lock();
            return mDatabase.delete("reservation_orders", "shipper_id = '" + shipperId + "'", null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static int deleteReservationOrders() {
        // Drops and recreates reservation_orders with the schema given here, removing every
        // shipper's orders.
        return deleteTable("reservation_orders","CREATE TABLE reservation_orders(_id int(11) primary key, shipper_id int(11), tracking_id VARCHAR(512), stamp_id VARCHAR(512));");
    }

    /////////////////////////////// SCANNED PARCELS ////////////////////////////////////////
    public static void addScannedParcels(int reservationId, String trackingId) {
        // Adds one scanned tracking id under a reservation; the same id can be added more than
        // once.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("reservation_id", reservationId);
            values.put("tracking_id", trackingId);

            mDatabase.insert("scanned_parcels", null, values);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static List<String> getScannedParcels(int reservationId) {
        // Returns tracking ids in the order the query yields them, or an empty list when the
        // reservation has none.
        List<String> trackingIds = new ArrayList<String>();
        try {
            lock.readLock().lock();
            String query = "SELECT tracking_id FROM scanned_parcels WHERE reservation_id = " + reservationId;
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String trackingId = cursor.getString(0);
                    trackingIds.add(trackingId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.readLock().unlock();
        }

        return trackingIds;
    }

    public static int deleteScannedParcels(int reservationId) {
        // Removes only this reservation's scans and returns how many rows went.
        try {
            lock.writeLock().lock();
            return mDatabase.delete("scanned_parcels", "reservation_id = '" + reservationId + "'", null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static int deleteScannedParcels() {
        // The no-argument overload clears scanned parcels for every reservation by recreating the
        // table.
        return deleteTable("scanned_parcels","CREATE TABLE scanned_parcels(_id int(11) primary key, reservation_id int(11), tracking_id VARCHAR(512));");
    }

    /////////////////////////////// TRANSACTIONS ////////////////////////////////////////////////

    public static void addTransaction(int id, int waypointId, String type, String trackingId,
                                      String status, String instruction, String comments,
                                      String shipperName, String driverComments, String codTotal, int cod_id,
                                      String confirmCode, int doRequired, int signRequired, boolean isInbound,String orderType, String stampId, int dp_id) {
        // Inserts one parcel transaction under a waypoint with the caller's _id. A duplicate _id
        // makes Android's insert return -1 and the row is not added, with no error raised here.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("waypoint_id", waypointId);
            values.put("type", type);
            values.put("tracking_id", trackingId);
            values.put("status", status);
            values.put("instruction", instruction);
            values.put("comments", comments);
            values.put("shipper_name", shipperName);
            values.put("driver_comments", driverComments);
            values.put("cod_total", codTotal);
            values.put("cod_id", cod_id);
            values.put("confirm_code", confirmCode);
            values.put("d_o_required", doRequired);
            values.put("sign_required", signRequired);
            // The boolean is stored as the integer 1 or 0 in inbound_type.
            values.put("inbound_type", isInbound);
            values.put("order_type", orderType);
            values.put("stamp_id",stampId);
            values.put("dp_id",dp_id);

            mDatabase.insert("transactions", null, values);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static int deleteTransactions() {
        // Recreates transactions with the schema below, removing every transaction for all
        // waypoints and routes.
        return deleteTable("transactions" , "create table transactions(_id int(11) primary key, waypoint_id int(11), type varchar(255), tracking_id varchar(255), status varchar(255), instruction varchar(255), comments varchar(255), new_status varchar(255), order_instruction varchar(255), shipper_name varchar(255), driver_comments varchar(255), cod_total varchar(255), cod_id int(11), reschedule_date varchar(255), reschedule_timewindow int(1), confirm_code varchar(20), d_o_required int(1) DEFAULT 0, sign_required int(1) DEFAULT 0, inbound_type int(1) DEFAULT 0, order_type varchar(100), stamp_id varchar(255), dp_id int(11));");
    }

    /**
     * Delete all transactions from respective waypoints of routeId
     */
    public static int deleteTransactionsByRouteId(long routeId) {
        // Reaches transactions through their waypoint, its route_waypoints row and the routes row,
        // so it must run before deleteAllWaypointsByRouteId, the mapping removal and
        // deleteRouteById; otherwise the joins find nothing.
        int count = 0;
        try {
            lock.writeLock().lock();
            String query = "DELETE FROM transactions WHERE transactions._id in (SELECT transactions._id FROM transactions INNER JOIN waypoints ON waypoints._id = transactions.waypoint_id INNER JOIN route_waypoints ON route_waypoints.waypoint_id = waypoints._id INNER JOIN routes ON route_waypoints.route_id = routes.id WHERE routes.id = " + routeId + ");";
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            cursor.close();
        } finally {
            lock.writeLock().unlock();
        }

        return count;
    }

    public static List<Transaction> getAllTransactions() {
        // Returns every transaction, or an empty list when there are none.
        List<Transaction> transactions;
        try {
            lock.writeLock().lock();
            transactions = new ArrayList<Transaction>();
            String query = "SELECT * FROM transactions";
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Transaction transaction = Transaction.parse(cursor);
                    transactions.add(transaction);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }
        return transactions;
    }

    public static List<Transaction> getTransactions(int waypointId) {
        // Returns the waypoint's transactions with newStatus set to success on each object. That
        // value exists only in memory and is not written back to the table.
        List<Transaction> transactions;
        try {
            lock.writeLock().lock();
            transactions = new ArrayList<Transaction>();
            String query = "SELECT * FROM transactions WHERE waypoint_id = " + waypointId;
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Transaction transaction = Transaction.parse(cursor);
                    // Overrides whatever new_status was loaded from the row.
                    transaction.setNewStatus("success");
                    transactions.add(transaction);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }
        return transactions;
    }

    public static List<Transaction> getTransactionsForSync(int waypointId) {
        // Same query as getTransactions, but the objects keep the status values stored in the
        // table, which is what a sync needs to send.
        List<Transaction> transactions;
        try {
            lock.writeLock().lock();
            transactions = new ArrayList<Transaction>();
            String query = "SELECT * FROM transactions WHERE waypoint_id = " + waypointId;
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Transaction transaction = Transaction.parse(cursor);
                    transactions.add(transaction);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return transactions;
    }

    /**
     * Writes the same value to status and new_status and replaces comments.
     */
    public static void updateTransaction(int transactionId, String newStatus, String comments, boolean rescheduleReset) {
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("status", newStatus);
            values.put("new_status", newStatus);
            values.put("comments", comments);
            // When rescheduleReset is true, the reschedule fields are reset to an empty date and a
            // time window of -5; when false they are left as they are.
            if (rescheduleReset) {
                values.put("reschedule_date", "");
                values.put("reschedule_timewindow", -5);
            }
            mDatabase.update("transactions", values, "_id=" + transactionId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static List<COD> getCODByWaypointId(int waypointId) {
        // Returns one COD entry per transaction of the waypoint, including those with no cod_id,
        // or an empty list when the waypoint has none.
        List<COD> cods;
        try {
            lock.writeLock().lock();
            cods = new ArrayList<COD>();
            // COD.parse gets a cursor with exactly three columns, cod_id, tracking_id and
            // cod_total, in that order.
            String query = "SELECT cod_id, tracking_id, cod_total FROM transactions WHERE waypoint_id = " + waypointId;
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    COD cod = COD.parse(cursor);
                    cods.add(cod);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return cods;
    }

    public static BigDecimal getCashByCodId(int codId) {
        // Returns zero when no transaction has this cod_id; when several do, only the first row's
        // amount is used.
        BigDecimal cash;
        try {
            lock.writeLock().lock();
            cash = new BigDecimal(0);
            String query = "SELECT cod_total FROM transactions WHERE cod_id = " + codId;
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                // The stored amount is text and is converted through Utils.setStringToMoneyFormat.
                cash = Utils.setStringToMoneyFormat(cursor.getString(0));
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return cash;
    }

    public static void updateRescheduleTransaction(int waypointId, String date, long timeWindow) {
        // Applies the same reschedule date and time window to every transaction of the waypoint,
        // not to a single one.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("reschedule_date", date);
            values.put("reschedule_timewindow", timeWindow);
            mDatabase.update("transactions", values, "waypoint_id=" + waypointId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    /////////////////////////////// LOCATIONS ///////////////////////////////////////////////////

    public static void addLocationToQueue(double latitude, double longitude, String timeStamp) {
        // Appends a GPS fix to the upload queue; the location is removed only when locationSynced
        // is called with the same timestamp.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("timestamp", timeStamp);
            mDatabase.insert("locations", null, values);
        }finally {
            lock.writeLock().unlock();
        }

    }

    public static List<Location> getLocationsToSync(int limit) {
        // Returns up to limit locations, oldest first by timestamp. SQLite compares the stored
        // timestamp values, so text timestamps sort as text. A limit of 0 gives an empty list,
        // while a negative limit lets SQLite return every row.
        try {
            lock.writeLock().lock();
            List<Location> locations = new ArrayList<Location>();
            String query = "SELECT * FROM locations ORDER BY timestamp ASC LIMIT " + limit;
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Location location = Location.parse(cursor);
                    locations.add(location);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return locations;
        }finally {
            lock.writeLock().unlock();
        }

    }

    public static void locationSynced(String timeStamp) {
        // Deletes every queued location whose timestamp equals the given text, so two fixes stored
        // with the same timestamp are removed together. The timestamp is also printed to standard
        // output.
        try {
            lock.writeLock().lock();
            System.out.println("Location deleted with timestamp: " + timeStamp);
            mDatabase.delete("locations", "timestamp = ?", new String[]{String.valueOf(timeStamp)});
        }finally {
            lock.writeLock().unlock();
        }
    }

    ///////////////////////////////// ROUTES ////////////////////////////////////////////////////

    public static void addRoute(long id, int version,String unlockPassword, int firstWaypointId, String comments,boolean isCDSRoute, int driverId, int parentId, String globalPassword, int jobsAvailable, int jobsClaimed,int hubId ) {
        // Plain insert: if a route with this id already exists, Android's insert returns -1 and
        // the stored route is left unchanged. The flag isCDSRoute is stored as 1 or 0.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("version",version);
            values.put("unlock_password", unlockPassword);
            values.put("first_waypoint_id", firstWaypointId);
            values.put("comments",comments);
            values.put("cds_route", (isCDSRoute)? 1 : 0);
            values.put("driver_id",driverId);
            values.put("parent_id",parentId);
            values.put("global_password",globalPassword);
            values.put("jobs_available",jobsAvailable);
            values.put("jobs_claimed",jobsClaimed);
            values.put("hub_id",hubId);

            mDatabase.insert("routes", null, values);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static void updateOrInsertRoute(long id, int version,String unlockPassword, int firstWaypointId, String comments,boolean isCDSRoute, int driverId, int parentId, String globalPassword, int jobsAvailable, int jobsClaimed,int hubId )
    {
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("version",version);
            values.put("unlock_password", unlockPassword);
            values.put("first_waypoint_id", firstWaypointId);
            values.put("comments",comments);
            values.put("cds_route", (isCDSRoute)? 1 : 0);
            values.put("driver_id",driverId);
            values.put("parent_id",parentId);
            values.put("global_password",globalPassword);
            values.put("jobs_available",jobsAvailable);
            values.put("jobs_claimed",jobsClaimed);
            values.put("hub_id",hubId);

            // REPLACE deletes the conflicting row and inserts a new one, so columns not set here
            // go back to their defaults: isOutBounded returns to 0, and scanned_parcels and
            // unscanned_parcels become NULL, under the deleteAllRoutes schema.
            mDatabase.insertWithOnConflict("routes", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } finally {
            lock.writeLock().unlock();
        }
    }

    public static int deleteAllRoutes() {
        // Recreates routes; under this schema hub_id defaults to 1 and isOutBounded and cds_route
        // to 0.
        return deleteTable("routes","CREATE TABLE routes(id int(11) primary key, version int(11), isOutBounded int(1) DEFAULT 0, scanned_parcels VARCHAR(512), unscanned_parcels VARCHAR(512), unlock_password VARCHAR(100), first_waypoint_id int(11), comments VARCHAR(255), cds_route int(1) DEFAULT 0, driver_id int(11), parent_id int(11), global_password VARCHAR(100), jobs_available int(11), jobs_claimed int(11), hub_id int(11) DEFAULT 1);");
    }

    public static int  deleteRouteById(long routeId)
    {
        try {
            lock.writeLock().lock();
            return mDatabase.delete("routes", "id = '" + routeId + "'", null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static List<Route> getAllRoutes() {
        // Returns every route in query order, or an empty list when there are none.
        List<Route> routes;
        try {
            lock.writeLock().lock();
            Cursor cursor = mDatabase.query("routes", ALL_ROUTES_COLUMNS, null, null, null, null, null);
            routes = new ArrayList<Route>();
            if (cursor.moveToFirst()) {
                do {
                    Route route = Route.parseCursor(cursor);
                    routes.add(route);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }


        return routes;
    }

    public static List<Route> getAllMyRoutes(int driverId) {
        // Filters on driver_id alone; the result is an empty list when the driver has no routes.
        List<Route> routes;
        try {
            lock.writeLock().lock();
            Cursor cursor = mDatabase.query("routes", ALL_ROUTES_COLUMNS, "driver_id=" + driverId, null, null, null, null);
            routes = new ArrayList<Route>();
            if (cursor.moveToFirst()) {
                do {
                    Route route = Route.parseCursor(cursor);
                    routes.add(route);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return routes;
    }

    public static List<Route> getAllCDSRoutes() {
        // Selects routes flagged as CDS whose parent_id is -1, so CDS routes with any other
        // parent_id are excluded.
        List<Route> routes;
        try {
            lock.writeLock().lock();
            Cursor cursor = mDatabase.query("routes", ALL_ROUTES_COLUMNS, "cds_route=1 AND parent_id= -1", null, null, null, null);
            routes = new ArrayList<Route>();
            if (cursor.moveToFirst()) {
                do {
                    Route route = Route.parseCursor(cursor);
                    routes.add(route);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return routes;
    }

    public static Route getRouteById(long routeId) {
        // Returns null when no route has the id.
        Route route;
        try {
            lock.writeLock().lock();
            Cursor cursor = mDatabase.query("routes", ALL_ROUTES_COLUMNS, "id=" + routeId, null, null, null, null);
            route = null;
            if (cursor.moveToFirst()) {
                route = Route.parseCursor(cursor);
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return route;
    }

    public static void updateOutBoundedRoute(String id) {
        // Sets isOutBounded to 1 for the route whose id equals the given text, bound as an
        // argument. Only updateOrInsertRoute or recreating the table resets it.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("isOutBounded", 1);

            String where = "id=?";
            String whereArgs[] = {id};
            mDatabase.update("routes", values, where, whereArgs);
        }finally {
            lock.writeLock().unlock();
        }

    }

    public static void updateRouteParcels(long routeId, String scannedParcels, String unscannedParcels) {
        // Stores both parcel lists exactly as the strings given, replacing what was there.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("scanned_parcels", scannedParcels);
            values.put("unscanned_parcels", unscannedParcels);

            mDatabase.update("routes", values, "id = " + routeId, null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static String getRouteScannedParcels(long routeId) {
        // Returns null both when the route does not exist and when its scanned_parcels column is
        // NULL.
        String scannedParcels;
        try {
            lock.writeLock().lock();
            String query = "SELECT scanned_parcels FROM routes WHERE id = " + routeId;
            Cursor cursor = mDatabase.rawQuery(query, null);

            scannedParcels = null;
            if (cursor.moveToFirst()) {
                scannedParcels = cursor.getString(0);
            }

            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return scannedParcels;
    }

    public static int getFirstWaypointId(long routeId) {
        // Returns -1 when the route does not exist; for an existing route it returns the stored
        // first_waypoint_id.
        int firstWaypointId;
        try {
            lock.writeLock().lock();
            String query = "SELECT first_waypoint_id FROM routes WHERE id = " + routeId;
            Cursor cursor = mDatabase.rawQuery(query, null);

            firstWaypointId = -1;
            if (cursor.moveToFirst()) {
                firstWaypointId = cursor.getInt(0);
            }

            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return firstWaypointId;
    }

    ///////////////////////////////// Route Waypoint ////////////////////////////////////////////

    public static void addRouteWaypoint(long routeId, long waypointId) {
        // Links a waypoint to a route. The mapping id is assigned by SQLite, and the same pair can
        // be linked twice, which then makes the joined waypoint queries return that waypoint
        // twice.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("route_id", routeId);
            values.put("waypoint_id", waypointId);

            mDatabase.insert("route_waypoints", null, values);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static int deleteWayPointFromRouteWaypointMapping(long waypointId)
    {
        try {
            lock.writeLock().lock();
            return mDatabase.delete("route_waypoints", "waypoint_id = '" + waypointId + "'", null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static int deleteAllWaypointFromRouteWaypointMapping(long routeId)
    {
        try {
            lock.writeLock().lock();
            return mDatabase.delete("route_waypoints", "route_id = '" + routeId + "'", null);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static int deleteRouteWaypointMappings() {
        // Recreates route_waypoints; its INTEGER PRIMARY KEY id is filled in by SQLite on each
        // insert.
        return deleteTable("route_waypoints", "CREATE TABLE route_waypoints(id INTEGER PRIMARY KEY, route_id int(11), waypoint_id int(11));");
    }

    public static List<Waypoint> getAllWayPointsByRouteId(long routeId) {
        // Joins waypoints to route_waypoints and routes, so a waypoint appears only when both its
        // mapping and the route row exist.
        List<Waypoint> waypoints;
        try {
            lock.writeLock().lock();
            // SELECT * here returns the waypoint columns first, followed by the route_waypoints
            // and routes columns; Waypoint.parseSQL receives this wider cursor.
            String query = "SELECT * FROM waypoints INNER JOIN route_waypoints ON route_waypoints.waypoint_id = waypoints._id INNER JOIN routes ON route_waypoints.route_id = routes.id WHERE routes.id = " + routeId + ";";
            Cursor cursor = mDatabase.rawQuery(query, null);
            // Unlike the single-table queries, this returns null rather than an empty list when
            // the route has no waypoints, so callers must check for null.
            waypoints = null;
            if (cursor.moveToFirst()) {
                waypoints = new ArrayList<Waypoint>();
                do {
                    Waypoint waypoint = Waypoint.parseSQL(cursor);
                    waypoints.add(waypoint);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return waypoints;
    }

    public static List<Waypoint> getAllPendingWaypointsByRouteId(int routeId) {
        // Keeps only the route's waypoints whose status is exactly All pending; null when there
        // are none.
        List<Waypoint> waypoints;
        try {
            lock.writeLock().lock();
            String query = "SELECT * FROM waypoints INNER JOIN route_waypoints ON route_waypoints.waypoint_id = waypoints._id INNER JOIN routes ON route_waypoints.route_id = routes.id WHERE routes.id = " + routeId + " AND (overall_status = 'All pending');";

            Cursor cursor = mDatabase.rawQuery(query, null);
            waypoints = null;
            if (cursor.moveToFirst()) {
                waypoints = new ArrayList<Waypoint>();
                do {
                    Waypoint waypoint = Waypoint.parseSQL(cursor);
                    waypoints.add(waypoint);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return waypoints;
    }

    public static List<Waypoint> getNonInboundedPendingWaypointsByRouteId(int routeId) {
        // Narrows the pending waypoints of the route to those with waypoint_colour_type 0, the
        // default in the waypoints schema; null when none match.
        List<Waypoint> waypoints;
        try {
            lock.writeLock().lock();
            String query = "SELECT * FROM waypoints INNER JOIN route_waypoints ON route_waypoints.waypoint_id = waypoints._id INNER JOIN routes ON route_waypoints.route_id = routes.id " +
                    "WHERE routes.id = " + routeId + " AND (overall_status = 'All pending' AND waypoint_colour_type = 0);";

            Cursor cursor = mDatabase.rawQuery(query, null);
            waypoints = null;
            if (cursor.moveToFirst()) {
                waypoints = new ArrayList<Waypoint>();
                do {
                    Waypoint waypoint = Waypoint.parseSQL(cursor);
                    waypoints.add(waypoint);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return waypoints;
    }

    public static List<Waypoint> getAllCompletedWaypointsByRouteId(int routeId) {
        // Counts a waypoint as completed when its status is All success, Partial success or All
        // fail; any other status text is left out. Null when none match.
        List<Waypoint> waypoints;
        try {
            lock.writeLock().lock();
            String query = "SELECT * FROM waypoints INNER JOIN route_waypoints ON route_waypoints.waypoint_id = waypoints._id INNER JOIN routes ON route_waypoints.route_id = routes.id " +
                    "WHERE routes.id = " + routeId +
                    " AND (overall_status = 'All success' " +
                    " OR overall_status = 'Partial success' " +
                    " OR overall_status = 'All fail'" +
                    ");";

            Cursor cursor = mDatabase.rawQuery(query, null);
            waypoints = null;
            if (cursor.moveToFirst()) {
                waypoints = new ArrayList<Waypoint>();
                do {
                    Waypoint waypoint = Waypoint.parseSQL(cursor);
                    waypoints.add(waypoint);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return waypoints;
    }

    public static int getTotalWayPointForRoute(long routeId) {
        // Counts mapping rows, not waypoints, so a waypoint linked twice is counted twice and a
        // mapping whose waypoint was deleted is still counted.
        try {
            lock.writeLock().lock();
            int count = 0;
            String query = "SELECT COUNT(*) FROM route_waypoints WHERE route_id = " + routeId;
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            return count;
        }finally {
            lock.writeLock().unlock();
        }

    }

    public static void deleteAllDriverData() {
        // Clears the driver's work data by recreating transactions, route_waypoints, waypoints,
        // routes, driver_comments, logs, reservation_orders and scanned_parcels. Preferences,
        // queued locations, messages and attached stamps are kept. Each table is recreated by its
        // own statement, so a failure partway leaves the tables before it already empty.
        deleteTransactions();
        deleteRouteWaypointMappings();
        deleteWaypoints();
        deleteAllRoutes();
        deleteAllComments();

        clearAllLogs();
        deleteReservationOrders();
        deleteScannedParcels();

    }

    ///////////////////////////////// LOGGING ////////////////////////////////////////////////////

    public static void addLog(String log) {
        // Appends one log entry. Only the text is written; under the schema in clearAllLogs the
        // timestamp column has no default and stays NULL.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("log", log);
            mDatabase.insert("logs", null, values);
        }finally {
            lock.writeLock().unlock();
        }

    }

    public static List<Log> getAllLogs() {
        // Returns the logs in ascending id order, which is insertion order, or null when there are
        // none.
        List<Log> waypoints;
        try {
            lock.writeLock().lock();
            String query = "SELECT * FROM logs ORDER BY id ASC;";
            Cursor cursor = mDatabase.rawQuery(query, null);
            waypoints = null;
            if (cursor.moveToFirst()) {
                waypoints = new ArrayList<Log>();
                do {
                    Log log = Log.parseCursor(cursor);
                    waypoints.add(log);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return waypoints;
    }

    public static void clearAllLogs() {
        // Recreating the table also restarts the id sequence, so after a clear the next log gets
        // id 1.
        deleteTable("logs"  ,"CREATE TABLE logs(id INTEGER PRIMARY KEY, log VARCHAR(512),timestamp TIMESTAMP);");
    }

    public static void deleteLogsById(int startId, int endId) {
        // BETWEEN is inclusive at both ends, e.g. startId 3 and endId 7 removes ids 3, 4, 5, 6 and
        // 7; if startId is greater than endId nothing is removed.
        try {
            lock.writeLock().lock();
            mDatabase.delete("logs", "id BETWEEN " + startId + " AND " + endId, null);
        }finally {
            lock.writeLock().unlock();
        }

    }

    ////////////////////////////// DRIVER COMMENTS ///////////////////////////////////////////////

    public static void addComment(int transactionId, String comment) {
        // Stores the comment in two places: the driver_comments column of the transaction and the
        // driver_comments table keyed by transaction id.
        try {

            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            ContentValues valuesForTransaction = new ContentValues();

            values.put("driver_comment", comment);
            valuesForTransaction.put("driver_comments", comment);

            mDatabase.update("transactions",valuesForTransaction, "_id=" + transactionId, null);
            // Updates first and inserts only when no row was updated, so each transaction keeps at
            // most one comment row created here.
            int nRowsEffected = mDatabase.update("driver_comments", values, "transaction_id=" + transactionId, null);
            if (nRowsEffected == 0) {
                values.put("transaction_id", transactionId);
                mDatabase.insert("driver_comments", null, values);
            }
        }finally {
            lock.writeLock().unlock();
        }

    }

    public static String getCommentById(int transactionId) {
        // Reads the comment from the transactions table, not from driver_comments. Returns an
        // empty string when the transaction does not exist, and whatever getString gives for a
        // NULL column when it exists without a comment.
        try {
            lock.writeLock().lock();

            String query = "SELECT driver_comments FROM transactions WHERE _id = " + transactionId;
            String comment = "";

            Cursor cursor = mDatabase.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                comment = cursor.getString(0);
            }
            cursor.close();
            return comment;
        }finally {
            lock.writeLock().unlock();
        }
    }

    public static List<DriverComment> getAllComments() {
        // Returns every row of driver_comments, or null when the table is empty.
        List<DriverComment> comments;
        try {
            lock.writeLock().lock();
            String query = "SELECT * FROM driver_comments";
            Cursor cursor = mDatabase.rawQuery(query, null);
            comments = null;
            if (cursor.moveToFirst()) {
                comments = new ArrayList<DriverComment>();
                do {
                    DriverComment comment = DriverComment.parseCursor(cursor);
                    comments.add(comment);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return comments;
    }

    public static void deleteCommentByTransactionId(int transactionId)
    {
        // Removes only the driver_comments row; the copy in transactions stays, so getCommentById
        // still returns it afterwards.
        try {

            lock.writeLock().lock();
            mDatabase.delete("driver_comments", "transaction_id = '" + transactionId + "'", null);
        }finally {
            lock.writeLock().unlock();
        }
    }
    public static void deleteAllComments()
    {
        // Recreates driver_comments with transaction_id as its primary key, allowing one comment
        // row per transaction.
        deleteTable("driver_comments" , "CREATE TABLE driver_comments(transaction_id int(11) primary key, driver_comment VARCHAR(512));");
    }


    /////////////////////////////// MESSENGER ////////////////////////////////////////////////////

    public static void addMessage(String from, String title, String content, String sent, String timeStamp) {
        // The sent argument is stored in the timestamp column and timeStamp in timestamp_received;
        // read and sent start at 0 under the schema in deleteAllMessages.
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("sender_name", from);
            values.put("title", title);
            values.put("content", content);
            values.put("timestamp", sent);
            values.put("timestamp_received", timeStamp);
            mDatabase.insert("messenger", null, values);
        }finally {
            lock.writeLock().unlock();
        }

    }

    public static List<Message> getAllSortedMessages() {
        // Orders by timestamp_received descending, so the latest received message comes first when
        // the stored values sort correctly as text. Returns null when there are no messages.
        List<Message> messages;
        try {
            lock.writeLock().lock();
            String query = "SELECT * FROM messenger ORDER BY timestamp_received DESC";
            Cursor cursor = mDatabase.rawQuery(query, null);
            messages = null;
            if (cursor.moveToFirst()) {
                messages = new ArrayList<Message>();
                do {
                    Message message = Message.parseCursor(cursor);
                    messages.add(message);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            lock.writeLock().unlock();
        }

        return messages;
    }

    public static Message getMessage(int id) {
        // Takes the read lock; returns null when no message has the id.
        Message message;
        try {
            lock.readLock().lock();
            message = null;
            String query = "SELECT * FROM messenger WHERE _id = " + id;
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                message = Message.parseCursor(cursor);
            }
            cursor.close();
        }finally {
            lock.readLock().unlock();
        }

        return message;
    }

    public static void updateMessage(Message message) {
        // Writes only the read flag, as 1 or 0, from the given object; no other field of the
        // message is updated.
        try {

            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("read", message.isRead() ? 1 : 0);
            mDatabase.update("messenger", values, "_id=" + message.getId(), null);
        }finally {
            lock.writeLock().unlock();
        }

    }

    public static void deleteAllMessages() {
        // Recreates messenger, deleting every message; deleteAllDriverData does not call this.
        deleteTable("messenger","CREATE TABLE messenger(_id INTEGER primary key, sender_name VARCHAR(512), title VARCHAR(512), content VARCHAR(512), timestamp TIMESTAMP, timestamp_received TIMESTAMP, read int(1) DEFAULT 0, sent int(1) DEFAULT 0);");
    }

    /**
     * Records a stamp attached to a tracking id together with the waypoint and route it belongs
     * to; duplicates are not prevented.
     */
    public static void addTagStamps(String trackId, String stamp, int waypointId, int routeId) {
        try {
            lock.writeLock().lock();
            ContentValues values = new ContentValues();
            values.put("tracking_id", trackId);
            values.put("stamp_id", stamp);
            values.put("waypoint_id", waypointId);
            values.put("route_id", routeId);
            mDatabase.insert("attached_stamps", null, values);
        } finally {
            lock.writeLock().unlock();
        }
    }
    public static List<AttachedStamp> getAllTagStamps() {
        // Returns every attached stamp, or null when there are none.
        List<AttachedStamp> tag_stamps;
        try {
            lock.writeLock().lock();
            tag_stamps = null;
            String query = "Select * from attached_stamps";
            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                tag_stamps = new ArrayList<>();
                do {
                    AttachedStamp stamp = AttachedStamp.parse(cursor);
                    tag_stamps.add(stamp);
                } while (cursor.moveToNext());

            }
            cursor.close();
        } finally {
            lock.writeLock().unlock();
        }
        return tag_stamps;
    }
    public static void deleteStampsByWaypointId(int waypointId) {
        // Removes all stamps recorded for the waypoint, whatever their route or tracking id.
        try {
            lock.writeLock().lock();
            mDatabase.delete("attached_stamps", "waypoint_id = '" + waypointId + "'", null);
        } finally {
            lock.writeLock().unlock();
        }
    }


}
