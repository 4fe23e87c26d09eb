/*
 * Defines the app's SQLite schema as CREATE statements built from column-name constants, and opens
 * nvdriverapp.db through SQLiteOpenHelper. On a device without the file, the first
 * getWritableDatabase call runs onCreate, which executes every CREATE statement. When
 * DATABASE_VERSION is above the stored version, onUpgrade drops each table and calls onCreate
 * again, so all stored rows are lost. Data sources such as PreferencesDataSource build their
 * queries from the public constants, so changing a constant's text changes the column those
 * queries reach. The class also keeps one shared timestamp formatter behind a synchronized method.
 */
package weldadex.driverapp.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Stored inside the database file. Raising it by any amount triggers onUpgrade on the next
	 * open, which erases every table, including the preferences row that makes isLoggedIn return
	 * true.
	 */
	private static final int DATABASE_VERSION = 23;
	/**
	 * File name in the app's database directory; changing it opens a new, empty database and
	 * leaves the old file in place.
	 */
	public static final String DATABASE_NAME = "nvdriverapp.db";

	// Preference table fields
	public static final String TABLE_PREFERENCES_NAME = "preferences";
	/**
	 * Used in allColumns and in every WHERE clause of PreferencesDataSource.
	 */
	public static final String COLUMN_KEY = "key";
	public static final String COLUMN_VALUE = "value";
	/**
	 * The key is the primary key, so keys are unique, and value is not null, so a null value is
	 * rejected. SQLite gives varchar(255) text affinity and does not enforce the 255 length.
	 */
	public static final String TABLE_PREFERENCES_CREATE =
		"create table " + TABLE_PREFERENCES_NAME
		+ "(" + COLUMN_KEY + " varchar(255) primary key, "
		+ COLUMN_VALUE + " varchar(255) not null"
		+ ");";

	// Route table fields
	public static final String TABLE_ROUTES_NAME = "routes";
	public static final String COLUMN_ROUTES_ID = "id";
	/**
	 * No default, so a route inserted without it reads back as NULL.
	 */
	public static final String COLUMN_ROUTES_VERSION = "version";
	public static final String COLUMN_ROUTES_IS_OUT_BOUNDED = "isOutBounded";
	public static final String COLUMN_ROUTES_UNSCANNED_PARCELS = "unscanned_parcels";
	public static final String COLUMN_ROUTES_SCANNED_PARCELS = "scanned_parcels";
	public static final String COLUMN_ROUTES_FIRST_WAYPOINT_ID = "first_waypoint_id";
	public static final String COLUMN_ROUTES_COMMENTS = "comments";
	public static final String COLUMN_ROUTES_UNLOCK_PASSWORD = "unlock_password";
	public static final String COLUMN_ROUTES_CDS = "cds_route";
	public static final String COLUMN_ROUTES_DRIVER_ID = "driver_id";
	public static final String COLUMN_ROUTES_PARENT_ROUTE_ID = "parent_id";
	public static final String COLUMN_ROUTES_GLOBAL_PASSWORD = "global_password";
	public static final String COLUMN_ROUTES_JOBS_AVAILABLE = "jobs_available";
	public static final String COLUMN_ROUTES_JOBS_CLAIMED = "jobs_claimed";
	public static final String COLUMN_ROUTE_HUB_ID = "hub_id";

	/**
	 * SQLite gives int(11) and int(1) integer affinity because the type names contain "INT", and
	 * it ignores the sizes. id is declared "int(11) primary key" rather than "INTEGER PRIMARY
	 * KEY", so it is not an alias for the rowid and is never assigned automatically; an insert
	 * must supply it. hub_id becomes 1 when an insert omits it.
	 */
	public static final String TABLE_ROUTES_CREATE =
		"CREATE TABLE " + TABLE_ROUTES_NAME
		+ "(" + COLUMN_ROUTES_ID + " int(11) primary key, "
		+ COLUMN_ROUTES_VERSION + " int(11), "
		+ COLUMN_ROUTES_IS_OUT_BOUNDED + " int(1) DEFAULT 0, "
		+ COLUMN_ROUTES_SCANNED_PARCELS + " VARCHAR(512), "
		+ COLUMN_ROUTES_UNSCANNED_PARCELS + " VARCHAR(512), "
		+ COLUMN_ROUTES_UNLOCK_PASSWORD + " VARCHAR(100), "
		+ COLUMN_ROUTES_FIRST_WAYPOINT_ID + " int(11), "
		+ COLUMN_ROUTES_COMMENTS + " VARCHAR(255), "
		+ COLUMN_ROUTES_CDS + " int(1) DEFAULT 0, "
		+ COLUMN_ROUTES_DRIVER_ID + " int(11), "
		+ COLUMN_ROUTES_PARENT_ROUTE_ID + " int(11), "
		+ COLUMN_ROUTES_GLOBAL_PASSWORD + " VARCHAR(100), "
		+ COLUMN_ROUTES_JOBS_AVAILABLE + " int(11), "
		+ COLUMN_ROUTES_JOBS_CLAIMED + " int(11), "
		+ COLUMN_ROUTE_HUB_ID + " int(11) DEFAULT 1"
		+ ");";
	/**
	 * The same text also names a column of the routes table; only the FROM table of a query
	 * decides which one is meant.
	 */
	public static final String TABLE_SCANNED_PARCELS_NAME = "scanned_parcels";
	public static final String COLUMN_SCANNED_PARCELS_ID = "_id";
	public static final String COLUMN_PARCEL_RESERVATION_ID = "reservation_id";
	public static final String COLUMN_PARCEL_TRACKING_ID = "tracking_id";
	/**
	 * _id is an int(11) primary key, so it is unique but not generated; two inserts with the same
	 * id conflict.
	 */
	public static final String TABLE_SCANNED_PARCELS_CREATE =
			"CREATE TABLE " + TABLE_SCANNED_PARCELS_NAME
			+ "(" + COLUMN_SCANNED_PARCELS_ID + " int(11) primary key, "
			+ COLUMN_PARCEL_RESERVATION_ID + " int(11), "
			+ COLUMN_PARCEL_TRACKING_ID + " VARCHAR(512)"
			+ ");";
	// Parcels of order that has been placed for reservation
	public static final String TABLE_RESERVATION_ORDER_NAME = "reservation_orders";
	public static final String COLUMN_ORDER_ID = "_id";
	public static final String COLUMN_ORDER_SHIPPER_ID = "shipper_id";
	/**
	 * Same text as COLUMN_PARCEL_TRACKING_ID, COLUMN_TRANSACTIONS_TRACKING_ID and
	 * COLUMN_ATTACHED_STAMP_TRACKING_ID; in SQL these constants are interchangeable, and the table
	 * in the query picks the column.
	 */
	public static final String COLUMN_TRACKING_ID = "tracking_id";
	public static final String COLUMN_STAMP_ID = "stamp_id";
	public static final String TABLE_RESERVATION_ORDER_CREATE =
			"CREATE TABLE " + TABLE_RESERVATION_ORDER_NAME
			+ "(" + COLUMN_ORDER_ID + " int(11) primary key, "
			+ COLUMN_ORDER_SHIPPER_ID + " int(11), "
			+ COLUMN_TRACKING_ID + " VARCHAR(512), "
			+ COLUMN_STAMP_ID + " VARCHAR(512)"
			+ ");";

		
	// Waypoint, reservation, and claimed table fields
	public static final String TABLE_WAYPOINTS_NAME = "waypoints";
	/**
	 * Also used to build the locations table, so _id is the primary key column of both tables.
	 */
	public static final String COLUMN_WAYPOINTS_ID = "_id";
	public static final String COLUMN_WAYPOINTS_SEQ_NO = "seq_no";
	public static final String COLUMN_WAYPOINTS_ADDRESS1 = "address1";
	public static final String COLUMN_WAYPOINTS_ADDRESS2 = "address2";
	public static final String COLUMN_WAYPOINTS_POSTCODE = "postcode";
	public static final String COLUMN_WAYPOINTS_CITY = "city";
	public static final String COLUMN_WAYPOINTS_COUNTRY = "country";
	public static final String COLUMN_WAYPOINTS_LONGITUDE = "longitude";
	public static final String COLUMN_WAYPOINTS_LATITUDE = "latitude";
	public static final String COLUMN_WAYPOINTS_CONTACT = "contact";
	public static final String COLUMN_WAYPOINTS_OVERALL_STATUS = "overall_status";
	public static final String COLUMN_WAYPOINTS_RECIPIENT_NAME = "recipient_name";
	public static final String COLUMN_WAYPOINTS_RECIPIENT_CONTACT = "recipient_contact";
	public static final String COLUMN_WAYPOINTS_RECIPIENT_SIGNATURE = "recipient_signature";
	public static final String COLUMN_WAYPOINTS_ARRIVE_TIME = "arrive_time";
	public static final String COLUMN_WAYPOINTS_SIGN_TIME = "sign_time";
	public static final String COLUMN_WAYPOINTS_SIGN_LAT_LOCATION = "sign_lat";
	public static final String COLUMN_WAYPOINTS_SIGN_LONG_LOCATION = "sign_long";
	public static final String COLUMN_WAYPOINTS_PARCEL_QUANTITY = "parcel_quantity";
	/**
	 * Declared int(1) with no default, so a row inserted without it reads back as NULL rather than
	 * 0.
	 */
	public static final String COLUMN_WAYPOINTS_NEED_SYNC = "need_sync";
	public static final String COLUMN_WAYPOINTS_PP_COUNT = "pp_count";
	public static final String COLUMN_WAYPOINTS_DD_COUNT = "dd_count";
	public static final String COLUMN_WAYPOINTS_CONTACT_NAME = "contact_name";
	public static final String COLUMN_WAYPOINTS_VERIFICATION_CODE = "verification_code";
	public static final String COLUMN_WAYPOINTS_HIDDEN_LOCATION = "hidden_location";
	public static final String COLUMN_WAYPOINTS_TIME_SENSITIVITY = "time_sensitivity";
	public static final String COLUMN_WAYPOINTS_TIME_WINDOW = "time_window";
	/**
	 * The default is the text '-1', but the column's double type gives it real affinity, so a row
	 * inserted without a distance stores the number -1.0.
	 */
	public static final String COLUMN_WAYPOINTS_DISTANCE_AWAY = "distance_away";
	public static final String COLUMN_WAYPOINTS_IS_COD = "is_cod"; // Default is 0.
	public static final String COLUMN_LATEST_TIME = "latest_time";
	public static final String COLUMN_READY_TIME = "ready_time";
	public static final String COLUMN_WAYPOINT_TYPE = "waypoint_type"; // Default is null.
	public static final String COLUMN_WAYPOINT_RECEIVED_PARCELS = "handed_parcels";
	public static final String COLUMN_WAYPOINT_STANDING_INSTRUCTION_TYPE = "standing_instruction_type";
	public static final String COLUMN_WAYPOINT_STANDING_INSTRUCTION_DESC = "standing_instruction_desc";
	public static final String COLUMN_WAYPOINT_RECEIPT_NOTES = "receipt_note";
	public static final String COLUMN_WAYPOINT_RECIPIENT_IC_NUMBER = "recipient_ic_number";

	// For reservation tasks & claimed tasks (same as reservation task but use different data received in the waypoint object)
	public static final String COLUMN_RESERVATION_SHIPPER_NAME = "shipper_name";
	public static final String COLUMN_RESERVATION_ID = "reservation_id";
	public static final String COLUMN_SHIPPER_ID = "shipper_id";
	/**
	 * Same text as COLUMN_RESERVATION_SHIPPER_NAME; only this constant appears in the CREATE
	 * statement, and both name the one shipper_name column.
	 */
	public static final String COLUMN_SHIPPER_NAME = "shipper_name";
	public static final String COLUMN_APPROX_VOLUME = "approx_volume";
	public static final String COLUMN_WAYPOINT_DO_PHOTO = "do_image";
	public static final String COLUMN_SHIPPER_COMMENTS = "shipper_comments";
	public static final String COLUMN_COUNT_PARCEL_WITH_ORDER = "ordered_parcels";
	public static final String COLUMN_COUNT_PARCEL_W_O_ORDER = "non_order_parcels";
	public static final String COLUMN_COUNT_PARCEL_RECEIVED = "received_parcels";
	public static final String COLUMN_WAYPOINT_COMMENTS = "comments";
	public static final String COLUMN_WAYPOINT_COLOUR_TYPE = "waypoint_colour_type";
	/**
	 * Two columns are named by literals instead of constants: "type" has the same text as
	 * COLUMN_TRANSACTIONS_TYPE, and "cod_collected" the same as COLUMN_COD_COLLECTED, so those
	 * constants also reach these columns. double gives real affinity, TIME gives numeric affinity,
	 * and text is stored as given. Every column without a DEFAULT reads back as NULL when an
	 * insert leaves it out.
	 */
	public static final String TABLE_WAYPOINTS_CREATE =
		"create table " + TABLE_WAYPOINTS_NAME
		+ "(" + COLUMN_WAYPOINTS_ID + " int(11) primary key, "
		+ COLUMN_WAYPOINTS_SEQ_NO + " int(11), "
		+ COLUMN_WAYPOINTS_ADDRESS1 + " varchar(255), "
		+ COLUMN_WAYPOINTS_ADDRESS2 + " varchar(255), "
		+ COLUMN_WAYPOINTS_POSTCODE + " varchar(255),  "
		+ COLUMN_WAYPOINTS_CITY + " varchar(255), "
		+ COLUMN_WAYPOINTS_COUNTRY + " varchar(255), "
		+ COLUMN_WAYPOINTS_CONTACT + " varchar(255), "
		+ COLUMN_WAYPOINTS_LONGITUDE + " double, "
		+ COLUMN_WAYPOINTS_LATITUDE + " double, "
		+ COLUMN_WAYPOINTS_OVERALL_STATUS + " varchar(255), "
		+ COLUMN_WAYPOINTS_RECIPIENT_NAME + " varchar(255), "
		+ COLUMN_WAYPOINTS_RECIPIENT_CONTACT + " varchar(255), "
		+ COLUMN_WAYPOINTS_RECIPIENT_SIGNATURE + " text, "
		+ COLUMN_WAYPOINTS_ARRIVE_TIME + " varchar(255), "
		+ COLUMN_WAYPOINTS_SIGN_TIME + " varchar(255), "
		+ COLUMN_WAYPOINTS_SIGN_LAT_LOCATION + " double, "
		+ COLUMN_WAYPOINTS_SIGN_LONG_LOCATION + " double, "
		+ COLUMN_WAYPOINTS_PARCEL_QUANTITY + " int(11),"
		+ COLUMN_WAYPOINTS_NEED_SYNC + " int(1), "
		+ "type varchar(5), "
		+ COLUMN_WAYPOINTS_PP_COUNT	+ " int(11), "
		+ COLUMN_WAYPOINTS_DD_COUNT + " int(11), "
		+ COLUMN_WAYPOINTS_CONTACT_NAME + " varchar(255), "
		+ COLUMN_WAYPOINTS_VERIFICATION_CODE + " varchar(20), "
		+ COLUMN_WAYPOINTS_HIDDEN_LOCATION + " varchar(255), "
		+ COLUMN_WAYPOINTS_TIME_SENSITIVITY + " varchar(255), "
		+ COLUMN_WAYPOINTS_TIME_WINDOW + " varchar(255), "
		+ COLUMN_WAYPOINTS_DISTANCE_AWAY + " double DEFAULT '-1', "
		+ COLUMN_WAYPOINTS_IS_COD + " int(1) DEFAULT 0, "
		+ "cod_collected varchar(255), "

		// For reservation tasks
		+ COLUMN_WAYPOINT_TYPE + " varchar(5), "
		+ COLUMN_RESERVATION_ID + " int(11), "
		+ COLUMN_SHIPPER_ID + " int(11), "
		+ COLUMN_SHIPPER_NAME + " varchar(100), "
		+ COLUMN_APPROX_VOLUME + " varchar(100), "
		+ COLUMN_SHIPPER_COMMENTS + " VARCHAR(512), "
		+ COLUMN_READY_TIME + " TIME, "
		+ COLUMN_LATEST_TIME + " TIME, "
		+ COLUMN_COUNT_PARCEL_WITH_ORDER + " int(11), "
		+ COLUMN_COUNT_PARCEL_W_O_ORDER + " int(11), "
		+ COLUMN_COUNT_PARCEL_RECEIVED + " int(11), "
		+ COLUMN_WAYPOINT_COMMENTS + " VARCHAR(255), "
		+ COLUMN_WAYPOINT_DO_PHOTO + " text, "
		+ COLUMN_WAYPOINT_STANDING_INSTRUCTION_TYPE + " varchar(20), "
		+ COLUMN_WAYPOINT_STANDING_INSTRUCTION_DESC + " varchar(255), "
		+ COLUMN_WAYPOINT_RECEIVED_PARCELS + " int(11), "
		+ COLUMN_WAYPOINT_RECEIPT_NOTES + " varchar(255), "
		+ COLUMN_WAYPOINT_COLOUR_TYPE + " int(1) DEFAULT 0, "
		+ COLUMN_WAYPOINT_RECIPIENT_IC_NUMBER + " varchar(255)"
		+ ");";
	
	// Transactions Table fields
	public static final String TABLE_TRANSACTIONS_NAME = "transactions";
	public static final String COLUMN_TRANSACTIONS_ID = "_id";
	public static final String COLUMN_TRANSACTIONS_WAYPOINT_ID = "waypoint_id";
	public static final String COLUMN_TRANSACTIONS_TYPE = "type";
	public static final String COLUMN_TRANSACTIONS_TRACKING_ID = "tracking_id";
	public static final String COLUMN_TRANSACTIONS_STATUS = "status";
	public static final String COLUMN_TRANSACTIONS_INSTRUCTION = "instruction";
	public static final String COLUMN_TRANSACTIONS_COMMENTS = "comments";
	public static final String COLUMN_TRANSACTIONS_NEW_STATUS = "new_status"; // To indicate a scan transaction's new status
	public static final String COLUMN_TRANSACTIONS_ORDER_INSTRUCTION = "order_instruction";
	public static final String COLUMN_TRANSACTIONS_DRIVER_COMMENTS = "driver_comments";
	public static final String COLUMN_TRANSACTION_ORDER_TYPE = "order_type";
	/*
	 * cod_total is the total cod to be collected at this waypoint
	 * cod_collected is the amount of cod to be collected at this waypoint (may diff from total)
	 */
	public static final String COLUMN_COD_TOTAL = "cod_total";
	public static final String COLUMN_TRANSACTION_STAMP_ID = "stamp_id";
	/**
	 * The transactions table creates no column with this name; in the schema this text matches
	 * only the literal cod_collected column of waypoints.
	 */
	public static final String COLUMN_COD_COLLECTED = "cod_collected";
	public static final String COLUMN_COD_ID = "cod_id";
	public static final String COLUMN_TRANSACTION_DP_ID = "dp_id";
	public static final String COLUMN_RESCHEDULE_DATE = "reschedule_date";
	/**
	 * Declared int(1), so the stored value has integer affinity, unlike reschedule_date, which is
	 * kept as text.
	 */
	public static final String COLUMN_RESCHEDULE_TIMEWINDOW = "reschedule_timewindow";
	public static final String COLUMN_CONFIRM_CODE = "confirm_code";
	public static final String COLUMN_TRANSACTION_D_O_REQUIRED = "d_o_required"; // Default is false.
	public static final String COLUMN_TRANSACTION_SIGN_REQUIRED = "sign_required"; // Default is false.
	// Stored in the inbound_type column
	public static final String COLUMN_TRANSACTION_VAN_FROM_WELDADEX = "inbound_type";
	/**
	 * shipper_name is a literal here with the same text as COLUMN_SHIPPER_NAME. _id is an int(11)
	 * primary key, so transaction ids come from the inserting code, not from SQLite. The three
	 * int(1) flags read 0 when an insert omits them.
	 */
	public static final String TABLE_TRANSACTIONS_CREATE =
		"create table " + TABLE_TRANSACTIONS_NAME
		+ "(" + COLUMN_TRANSACTIONS_ID + " int(11) primary key, "
		+ COLUMN_TRANSACTIONS_WAYPOINT_ID + " int(11), "
		+ COLUMN_TRANSACTIONS_TYPE + " varchar(255), "
		+ COLUMN_TRANSACTIONS_TRACKING_ID + " varchar(255), "
		+ COLUMN_TRANSACTIONS_STATUS + " varchar(255), "
		+ COLUMN_TRANSACTIONS_INSTRUCTION + " varchar(255), "
		+ COLUMN_TRANSACTIONS_COMMENTS + " varchar(255), "
		+ COLUMN_TRANSACTIONS_NEW_STATUS + " varchar(255), "
		+ COLUMN_TRANSACTIONS_ORDER_INSTRUCTION + " varchar(255), "
		+ "shipper_name varchar(255), "
		+ COLUMN_TRANSACTIONS_DRIVER_COMMENTS + " varchar(255), "
		+ COLUMN_COD_TOTAL + " varchar(255), "
		+ COLUMN_COD_ID + " int(11), "
		+ COLUMN_RESCHEDULE_DATE + " varchar(255), "
		+ COLUMN_RESCHEDULE_TIMEWINDOW + " int(1), "
		+ COLUMN_CONFIRM_CODE + " varchar(20), "
		+ COLUMN_TRANSACTION_D_O_REQUIRED + " int(1) DEFAULT 0, "
		+ COLUMN_TRANSACTION_SIGN_REQUIRED + " int(1) DEFAULT 0, "
		+ COLUMN_TRANSACTION_VAN_FROM_WELDADEX + " int(1) DEFAULT 0, "
		+ COLUMN_TRANSACTION_ORDER_TYPE + " varchar(100), "
		+ COLUMN_TRANSACTION_STAMP_ID + " varchar(255), "
		+ COLUMN_TRANSACTION_DP_ID + " int(11)"
		+ ");";

	// Locations Table fields
	public static final String TABLE_LOCATIONS_NAME = "locations";
	/**
	 * Stored as varchar(255) here, while logs and messenger declare TIMESTAMP. Text compares
	 * character by character, so ordering by this column follows time only when the strings share
	 * a fixed-width layout such as convertToTimestampString's.
	 */
	public static final String COLUMN_LOCATIONS_TIMESTAMP = "timestamp";
	/**
	 * Reuses the waypoint constants, so the columns are _id, latitude, longitude and timestamp.
	 */
	public static final String TABLE_LOCATIONS_CREATE =
		"create table " + TABLE_LOCATIONS_NAME
		+ "(" + COLUMN_WAYPOINTS_ID + " int(11) primary key, "
		+ COLUMN_WAYPOINTS_LATITUDE + " double, "
		+ COLUMN_WAYPOINTS_LONGITUDE + " double, "
		+ COLUMN_LOCATIONS_TIMESTAMP + " varchar(255)"
		+ ");";

	// Table to store driver logs
	public static final String TABLE_LOG_NAME = "logs";
	public static final String COLUMN_LOG_ID = "id";
	public static final String COLUMN_LOG_LOG = "log";
	public static final String COLUMN_LOG_TIMESTAMP = "timestamp";
	/**
	 * INTEGER PRIMARY KEY makes id the rowid alias, so SQLite assigns the next id when an insert
	 * leaves it out. TIMESTAMP gets numeric affinity, but a "yyyy-MM-dd HH:mm:ss" string stays
	 * text because it does not parse as a number.
	 */
	public static final String TABLE_LOG_CREATE =
		"CREATE TABLE " + TABLE_LOG_NAME +
		"(" + COLUMN_LOG_ID + " INTEGER PRIMARY KEY, "
		+ COLUMN_LOG_LOG + " VARCHAR(512),"
		+ COLUMN_LOG_TIMESTAMP + " " + "TIMESTAMP" +
		");";

	// Route-waypoint table to keep track of the associations between route and waypoint
	public static final String TABLE_ROUTE_WAYPOINT_NAME = "route_waypoints";
	public static final String COLUMN_ROUTE_WAYPOINT_ID = "id";
	public static final String COLUMN_ROUTE_WAYPOINT_ROUTE_ID = "route_id";
	public static final String COLUMN_ROUTE_WAYPOINT_WAYPOINT_ID = "waypoint_id";
	/**
	 * id is a rowid alias and generated. Nothing makes (route_id, waypoint_id) unique, so
	 * inserting the same pair twice leaves two rows.
	 */
	public static final String TABLE_ROUTE_WAYPOINT_CREATE =
		"CREATE TABLE " + TABLE_ROUTE_WAYPOINT_NAME +
		"(" + COLUMN_ROUTE_WAYPOINT_ID + " INTEGER PRIMARY KEY, "
		+ COLUMN_ROUTE_WAYPOINT_ROUTE_ID + " int(11), "
		+ COLUMN_ROUTE_WAYPOINT_WAYPOINT_ID + " int(11)"
		+ ");";

	// Driver comments table to store driver comments per transaction
	public static final String TABLE_DRIVER_COMMENT_NAME = "driver_comments";
	public static final String COLUMN_TRANSACTION_ID = "transaction_id";
	public static final String COLUMN_DRIVER_COMMENT = "driver_comment";
	/**
	 * transaction_id is the primary key, so each transaction holds at most one comment; a second
	 * plain insert for the same id fails instead of replacing the first.
	 */
	public static final String TABLE_COMMENT_CREATE =
			"CREATE TABLE " + TABLE_DRIVER_COMMENT_NAME +
			"(" + COLUMN_TRANSACTION_ID + " int(11) primary key, "
			+ COLUMN_DRIVER_COMMENT + " VARCHAR(512)"
			+ ");";

	// Messenger table to store messages
	public static final String TABLE_MESSENGER_NAME = "messenger";
	public static final String COLUMN_MESSAGE_ID = "_id";
	public static final String COLUMN_MESSAGE_SENDER_NAME = "sender_name";
	public static final String COLUMN_MESSAGE_TITLE = "title";
	public static final String COLUMN_MESSAGE_CONTENT = "content";
	public static final String COLUMN_MESSAGE_TIMESTAMP = "timestamp";
	public static final String COLUMN_MESSAGE_TIMESTAMP_RECEIVED = "timestamp_received";
	/**
	 * Both flags are int(1) and default to 0, so a message inserted without them counts as unread
	 * and unsent.
	 */
	public static final String COLUMN_MESSAGE_IS_READ = "read";
	public static final String COLUMN_MESSAGE_IS_SENT = "sent";
	/**
	 * SQLite matches type names case-insensitively, so "INTEGER primary key" also makes _id the
	 * rowid alias and generates it on insert.
	 */
	public static final String TABLE_MESSENGER_CREATE =
		"CREATE TABLE " + TABLE_MESSENGER_NAME +
		"(" + COLUMN_MESSAGE_ID + " INTEGER primary key, "
		+ COLUMN_MESSAGE_SENDER_NAME + " VARCHAR(512), "
		+ COLUMN_MESSAGE_TITLE + " VARCHAR(512), "
		+ COLUMN_MESSAGE_CONTENT + " VARCHAR(512), "
		+ COLUMN_MESSAGE_TIMESTAMP + " " + "TIMESTAMP" + ", "
		+ COLUMN_MESSAGE_TIMESTAMP_RECEIVED + " " + "TIMESTAMP" + ", "
		+ COLUMN_MESSAGE_IS_READ + " int(1) DEFAULT 0, "
		+ COLUMN_MESSAGE_IS_SENT + " int(1) DEFAULT 0"
		+ ");";

	// Table for stamps attached to parcels
	public static final String TABLE_ATTACHED_STAMP_NAME = "attached_stamps";
	public static final String COLUMN_ATTACHED_STAMP_ID = "_id";
	public static final String COLUMN_ATTACHED_STAMP_TRACKING_ID = "tracking_id";
	public static final String COLUMN_ATTACHED_STAMP_STAMP_ID = "stamp_id";
	public static final String COLUMN_ATTACHED_STAMP_WAYPOINT_ID = "waypoint_id";
	public static final String COLUMN_ATTACHED_STAMP_ROUTE_ID = "route_id";
	/**
	 * _id is int(11) and not generated. Nothing makes tracking_id and stamp_id unique, so one
	 * parcel can have several stamp rows.
	 */
	public static final String TABLE_ATTACHED_STAMP_CREATE =
			"CREATE TABLE " + TABLE_ATTACHED_STAMP_NAME +
			"(" + COLUMN_ATTACHED_STAMP_ID + " int(11) primary key, "
			+ COLUMN_ATTACHED_STAMP_TRACKING_ID + " varchar(255), "
			+ COLUMN_ATTACHED_STAMP_STAMP_ID + " varchar(255), "
			+ COLUMN_ATTACHED_STAMP_WAYPOINT_ID + " int(11), "
			+ COLUMN_ATTACHED_STAMP_ROUTE_ID + " int(11)"
			+ ");";

	// Common formatter to be used for date and time
	private static final SimpleDateFormat SQL_TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	/**
	 * Passing null as the factory gives default cursors. The file is not opened here, only on the
	 * first getWritableDatabase or getReadableDatabase call.
	 */
	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file has no schema yet, and SQLiteOpenHelper runs it inside a
	 * transaction, so a failing statement leaves no partial schema. No table declares a foreign
	 * key, so the statements can run in any order.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_PREFERENCES_CREATE);
		database.execSQL(TABLE_WAYPOINTS_CREATE);
		database.execSQL(TABLE_TRANSACTIONS_CREATE);
		database.execSQL(TABLE_LOCATIONS_CREATE);
		// Writes the routes DDL to the debug log before running it.
		Log.d("DB",TABLE_ROUTES_CREATE);
		database.execSQL(TABLE_ROUTES_CREATE);
		database.execSQL(TABLE_ROUTE_WAYPOINT_CREATE);
		database.execSQL(TABLE_LOG_CREATE);
		database.execSQL(TABLE_COMMENT_CREATE);
		database.execSQL(TABLE_MESSENGER_CREATE);
		database.execSQL(TABLE_RESERVATION_ORDER_CREATE);
		database.execSQL(TABLE_SCANNED_PARCELS_CREATE);
		database.execSQL(TABLE_ATTACHED_STAMP_CREATE);
	}

	/**
	 * Called for any increase of DATABASE_VERSION, whatever oldVersion is. IF EXISTS lets each
	 * drop succeed even when a table did not exist at the old version. The list must name every
	 * table onCreate makes, because those CREATE statements have no IF NOT EXISTS and fail on a
	 * table that survived.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(SQLiteHelper.class.getName(),
			"Upgrading database will destroy all data!");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFERENCES_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WAYPOINTS_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSACTIONS_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTES_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTE_WAYPOINT_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRIVER_COMMENT_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSENGER_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESERVATION_ORDER_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCANNED_PARCELS_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHED_STAMP_NAME);
		// Rebuilds the full schema, empty, at the new version inside the same upgrade transaction.
		onCreate(db);
	}

	// Helper method to convert date object to sql friendly string; synchronized, as the one
	// formatter is shared by every thread that writes a timestamp
	public static synchronized String convertToTimestampString(Date date) {
		// For four-digit years the result is 19 characters with zero-padded fields, in the default
		// time zone, so such strings sort as text in time order.
		return SQL_TIMESTAMP_FORMATTER.format(date);
	}

}
