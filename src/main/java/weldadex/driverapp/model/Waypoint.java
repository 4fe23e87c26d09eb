/*
 * Holds one stop of a driver's route as a mutable bean: its address and coordinates, status,
 * recipient and signature details, parcel counts, cash-on-delivery values and shipper reservation
 * data. parseSQL builds an instance from the row a Cursor currently points to. It reads the
 * columns by fixed index, turns SQL NULL into a default chosen per column, and passes the values
 * to the constructor in parameter order. Most fields have a getter and a setter. The fields with
 * only a getter cannot be changed through this class once the object is built.
 */
package weldadex.driverapp.model;

import android.database.Cursor;

public class Waypoint {
	/**
	 * Read from column 0, which is the only column parseSQL reads without checking for NULL first.
	 */
	private int id;
	/**
	 * Comes from column 20, not from the second column. It is separate from waypointType, which
	 * comes from column 31.
	 */
	private String type;
	private String address1;
	private String address2;
	private String postcode;
	private String city;
	private String country;
	private String contact;
	/**
	 * Longitude and latitude come from columns 8 and 9 and are 0 when those columns are NULL. A
	 * waypoint with no stored position therefore reads as (0, 0) rather than as missing.
	 */
	private double longitude;
	private double latitude;
	private String overallStatus;
	private String recipientName;
	private String recipientContact;
	private String contactName;
	private String recipientSignature;
	private String arriveTime;
	private String signTime;
	/**
	 * Coordinates of the place where the signature was taken, from columns 16 and 17. They follow
	 * the same NULL-to-0 rule as the waypoint position.
	 */
	private double signLocLat;
	private double signLocLong;
	private int parcelQuantity;
	/**
	 * Integer flag from column 19; a NULL column gives 0.
	 */
	private int needSync;
	private int pickupCount;
	private int deliveryCount;
	private String verificationCode;
	private String hiddenLocation;
	private String timeSensitivity;
	/**
	 * Column 27. Unlike most strings here, a NULL column becomes an empty string rather than null.
	 * The constructor and setter still accept null, though.
	 */
	private String timeWindow;
	/**
	 * Column 28. A NULL column becomes -1 rather than 0, so a missing distance can be told apart
	 * from a stored distance of 0.
	 */
	private double distanceAway;
	/**
	 * Integer from column 29, 0 when NULL. It pairs with collectedCOD from column 30, and neither
	 * field has a setter.
	 */
	private int isCOD;
	private String collectedCOD;

	private String waypointType;
	private int reservationId;
	private int shipperId;
	private String shipperName;
	private String approxVolume;
	/**
	 * shipperComment, readyTime and latestTime (columns 36 to 38) and comments (column 42) also
	 * turn NULL into "" rather than null.
	 */
	private String shipperComment;
	private String readyTime;
	private String latestTime;
	private int parcelsWithOrder;
	private int parcelsWithoutOrder;
	/**
	 * parcelsReceived (column 41) and receivedParcels (column 46) are two separate values, each
	 * with its own accessors. Setting one leaves the other unchanged.
	 */
	private int parcelsReceived;
	private String comments;
	private String dOImageString;
	private String standingInstrType;
	private String standingInstrDesc;
	private int receivedParcels;
	private String receiptNotes;
	private int waypointColourType;
	private String recipientIcNumber;

	/**
	 * Parameters follow the cursor's column order, not the order the fields are declared in. id
	 * matches column 0, and every later parameter n matches column n: type, for example, is the
	 * twentieth parameter and column 20. A new field must be inserted at the same position here
	 * and in parseSQL. Otherwise every later value shifts into the wrong field, and because many
	 * neighbouring parameters share a type, the compiler catches few such shifts.
	 */
	public Waypoint(int id, String address1, String address2, String postcode, String city, String country,
			String contact, double longitude, double latitude, String overallStatus, String recipientName,
			String recipientContact, String recipientSignature, String arriveTime, String signTime, double signLocLat,
			double signLocLong, int parcelQuantity, int needSync, String type,int pickupCount,int deliveryCount,
			String contactName,String verificationCode,String hiddenLocation, String timeSensitivity, String timeWindow,
			double distanceAway,int isCOD,String collectedCOD, String waypointType, int reservationId, int shipperId,
			String shipperName, String approxVolume, String shipperComment, String readyTime, String latestTime,
            int parcelsWithOrder, int parcelsWithoutOrder,int parcelsReceived, String comments, String dOImageString,
			String standingInstrType, String standingInstrDesc, int receivedParcels, String receiptNotes,
			int waypointColourType, String recipientIcNumber) {

		this.id = id;
		this.address1 = address1;
		this.address2 = address2;
		this.postcode = postcode;
		this.city = city;
		this.country = country;
		this.contact = contact;
		this.longitude = longitude;
		this.latitude = latitude;
		this.overallStatus = overallStatus;
		this.recipientName = recipientName;
		this.recipientContact = recipientContact;
		this.recipientSignature = recipientSignature;
		this.arriveTime = arriveTime;
		this.signTime = signTime;
		this.signLocLat = signLocLat;
		this.signLocLong = signLocLong;
		this.parcelQuantity = parcelQuantity;
		this.needSync = needSync;
		this.type = type;
		this.pickupCount = pickupCount;
		this.deliveryCount = deliveryCount;
		this.contactName = contactName;
		this.verificationCode = verificationCode;
		this.hiddenLocation = hiddenLocation;
		this.timeSensitivity = timeSensitivity;
		this.timeWindow = timeWindow;
		this.distanceAway = distanceAway;
		this.isCOD = isCOD;
		this.collectedCOD = collectedCOD;
		this.waypointType = waypointType;
		this.reservationId = reservationId;
		this.shipperId = shipperId;
		this.shipperName = shipperName;
		this.approxVolume = approxVolume;
		this.shipperComment = shipperComment;
		this.readyTime = readyTime;
		this.latestTime = latestTime;
		this.parcelsWithOrder = parcelsWithOrder;
		this.parcelsWithoutOrder = parcelsWithoutOrder;
		this.parcelsReceived = parcelsReceived;
		this.comments = comments;
		this.dOImageString = dOImageString;
		this.standingInstrType = standingInstrType;
		this.standingInstrDesc = standingInstrDesc;
		this.receivedParcels = receivedParcels;
		this.receiptNotes = receiptNotes;
		this.waypointColourType = waypointColourType;
		this.recipientIcNumber = recipientIcNumber;
	}
	
	/**
	 * Reads the row the cursor points to without moving the cursor, so the caller must position it
	 * on a row first. Column 1 is not read, and the query must return at least 50 columns in the
	 * constructor's order. Each column is checked with isNull first. NULL numbers become 0, except
	 * distanceAway, which becomes -1. NULL strings become null, except columns 27, 36, 37, 38 and
	 * 42, which become "". Example: a row with NULL in columns 8, 28 and 36 gives longitude 0,
	 * distanceAway -1 and shipperComment "".
	 */
	public static Waypoint parseSQL(Cursor cursor){
		return new Waypoint(cursor.getInt(0), cursor.isNull(2)?null:cursor.getString(2), 
				cursor.isNull(3)?null:cursor.getString(3), cursor.isNull(4)?null:cursor.getString(4), 
				cursor.isNull(5)?null:cursor.getString(5), cursor.isNull(6)?null:cursor.getString(6), 
				cursor.isNull(7)?null:cursor.getString(7), cursor.isNull(8)?0:cursor.getDouble(8), 
				cursor.isNull(9)?0:cursor.getDouble(9), cursor.isNull(10)?null:cursor.getString(10), 
				cursor.isNull(11)?null:cursor.getString(11), cursor.isNull(12)?null:cursor.getString(12), 
				cursor.isNull(13)?null:cursor.getString(13), cursor.isNull(14)?null:cursor.getString(14), 
				cursor.isNull(15)?null:cursor.getString(15), cursor.isNull(16)?0:cursor.getDouble(16), 
				cursor.isNull(17)?0:cursor.getDouble(17), cursor.isNull(18)?0:cursor.getInt(18), 
				cursor.isNull(19)?0:cursor.getInt(19), cursor.isNull(20)?null:cursor.getString(20),
				cursor.isNull(21)?0:cursor.getInt(21),cursor.isNull(22)?0:cursor.getInt(22),
				cursor.isNull(23)?null:cursor.getString(23),cursor.isNull(24)?null:cursor.getString(24),
				cursor.isNull(25)?null:cursor.getString(25), cursor.isNull(26)?null:cursor.getString(26),
				cursor.isNull(27)?"":cursor.getString(27),cursor.isNull(28)?-1:cursor.getDouble(28),
				cursor.isNull(29)?0:cursor.getInt(29),cursor.isNull(30)?null:cursor.getString(30),
				cursor.isNull(31)?null:cursor.getString(31),cursor.isNull(32)?0:cursor.getInt(32),
				cursor.isNull(33)?0:cursor.getInt(33),cursor.isNull(34)?null:cursor.getString(34),
				cursor.isNull(35)?null:cursor.getString(35),cursor.isNull(36)?"":cursor.getString(36),
				cursor.isNull(37)?"":cursor.getString(37),cursor.isNull(38)?"":cursor.getString(38),
				cursor.isNull(39)?0:cursor.getInt(39),cursor.isNull(40)?0:cursor.getInt(40),
				cursor.isNull(41)?0:cursor.getInt(41),cursor.isNull(42)?"":cursor.getString(42),
				cursor.isNull(43)?null:cursor.getString(43),cursor.isNull(44)?null:cursor.getString(44),
				cursor.isNull(45)?null:cursor.getString(45),cursor.isNull(46)?0:cursor.getInt(46),
				cursor.isNull(47)?null:cursor.getString(47),cursor.isNull(48)?0:cursor.getInt(48),
				cursor.isNull(49)?null:cursor.getString(49));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPickupCount() {
		return pickupCount;
	}

	public void setPickupCount(int pickupCount) {
		this.pickupCount = pickupCount;
	}

	public int getDeliveryCount() {
		return deliveryCount;
	}

	public void setDeliveryCount(int deliveryCount) {
		this.deliveryCount = deliveryCount;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getNeedSync() {
		return needSync;
	}

	public void setNeedSync(int needSync) {
		this.needSync = needSync;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getOverallStatus() {
		return overallStatus;
	}

	public void setOverallStatus(String overallStatus) {
		this.overallStatus = overallStatus;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public String getRecipientContact() {
		return recipientContact;
	}

	public void setRecipientContact(String recipientContact) {
		this.recipientContact = recipientContact;
	}

	public String getRecipientSignature() {
		return recipientSignature;
	}

	public void setRecipientSignature(String recipientSignature) {
		this.recipientSignature = recipientSignature;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getArriveTime() {
		return arriveTime;
	}

	public void setArriveTime(String arriveTime) {
		this.arriveTime = arriveTime;
	}

	public String getSignTime() {
		return signTime;
	}

	public void setSignTime(String signTime) {
		this.signTime = signTime;
	}

	public double getSignLocLat() {
		return signLocLat;
	}

	public void setSignLocLat(double signLocLat) {
		this.signLocLat = signLocLat;
	}

	public double getSignLocLong() {
		return signLocLong;
	}

	public void setSignLocLong(double signLocLong) {
		this.signLocLong = signLocLong;
	}

	/**
	 * There is no setter, so this value is fixed by column 18 or by the constructor argument.
	 */
	public int getParcelQuantity() {
		return parcelQuantity;
	}

	public String getVerificationCode() {
		return verificationCode;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}

	public String getHiddenLocation() {
		return hiddenLocation;
	}

	public void setHiddenLocation(String hiddenLocation) {
		this.hiddenLocation = hiddenLocation;
	}

	public String getTimeSensitivity() {
		return timeSensitivity;
	}

	public void setTimeSensitivity(String timeSensitivity) {
		this.timeSensitivity = timeSensitivity;
	}

	public String getTimeWindow() {
		return timeWindow;
	}

	public void setTimeWindow(String timeWindow) {
		this.timeWindow = timeWindow;
	}

	/**
	 * Returns -1 for a row whose distance column was NULL, and 0 only when 0 was actually stored
	 * or set.
	 */
	public double getDistanceAway() {
		return distanceAway;
	}

	public void setDistanceAway(double distanceAway) {
		this.distanceAway = distanceAway;
	}

	/**
	 * Returns 0 when column 29 was NULL. There is no setter, so the value is fixed when the object
	 * is built.
	 */
	public int getIsCOD() {
		return isCOD;
	}

	public String getCollectedCOD() {
		return collectedCOD;
	}

	public int getReservationId() {
		return reservationId;
	}

	public void setReservationId(int reservationId) {
		this.reservationId = reservationId;
	}

	public int getShipperId() {
		return shipperId;
	}

	public void setShipperId(int shipperId) {
		this.shipperId = shipperId;
	}

	public String getApproxVolume() {
		return approxVolume;
	}

	public void setApproxVolume(String approxVolume) {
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

	/**
	 * Accessors for the count from column 41. The count from column 46 is held separately in
	 * receivedParcels.
	 */
	public int getParcelsReceived() { return parcelsReceived; }

	public void setParcelsReceived(int parcelsReceived) { this.parcelsReceived = parcelsReceived; }

	public String getShipperComment() {
		return shipperComment;
	}

	/**
	 * Despite the parameter's name, this writes shipperComment. The comments field is changed only
	 * by setComments or the constructor.
	 */
	public void setShipperComment(String comments) {
		this.shipperComment = comments;
	}

	public String getWaypointType() {
		return waypointType;
	}

	public void setWaypointType(String waypointType) {
		this.waypointType = waypointType;
	}

	public String getShipperName() {
		return shipperName;
	}

	public String getReadyTime() {
		return readyTime;
	}

	public String getLatestTime() {
		return latestTime;
	}

	/**
	 * Kept apart from shipperComment. It is "" when column 42 was NULL and null only when passed
	 * in as null.
	 */
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getDOImageString() {
		return dOImageString;
	}

	public String getStandingInstrType() {
		return standingInstrType;
	}

	public String getStandingInstrDesc() {
		return standingInstrDesc;
	}

	/**
	 * Count from column 46, kept apart from parcelsReceived, which is read from column 41.
	 */
	public int getReceivedParcels() {
		return receivedParcels;
	}

	public void setReceivedParcels(int receivedParcels) {
		this.receivedParcels = receivedParcels;
	}

	public String getReceiptNotes() {
		return receiptNotes;
	}

	public void setReceiptNotes(String receiptNotes) {
		this.receiptNotes = receiptNotes;
	}

	/**
	 * Integer from column 48, 0 when NULL. There is no setter.
	 */
	public int getWaypointColourType() {
		return waypointColourType;
	}

	/**
	 * Comes from column 49, the last column parseSQL reads. It is null when that column is NULL
	 * and cannot be changed after construction.
	 */
	public String getRecipientIcNumber() {
		return recipientIcNumber;
	}
}
