/*
 * Serializable record of one job transaction on a parcel, carrying its status, instructions,
 * comments, cash-on-delivery link, reschedule details and requirement flags. parse builds it from
 * a cursor row of columns 0 to 21 and replaces null columns with fixed placeholder values. Callers
 * can later change the id, type, tracking id, status, instructions, comments and new status
 * through setters; the remaining fields have only getters and keep their constructed values.
 */
package weldadex.driverapp.model;

import android.database.Cursor;

import java.io.Serializable;

import weldadex.driverapp.fragment.RescheduleDialogFragment;

public class Transaction implements Serializable {

    private String trackingId;
    private String type;
    private int id;
    private String status;
    private String comments;
    private String newStatus;
    private String instruction;
    private String orderInstruction;
    private String shipperName;
    /**
     * Kept as text rather than a number; it is "Nil" when the column is null.
     */
    private String codTotal;
    /**
     * Set to -1 when column 12 is null.
     */
    private int codId;

    private String driverComments;
    private String rescheduleDate;
    /**
     * Holds RescheduleDialogFragment.UNASSIGNED_TIMEWINDOW when column 14 is null.
     */
    private int rescheduleTimeWindow;
    private String confirmCode;
    /**
     * This field and signRequired stay as raw ints from columns 16 and 17, 0 when null, rather
     * than being turned into booleans the way vanFromWeldadex is.
     */
    private int deliveryOrderRequired;
    private int signRequired;
    /**
     * True only when column 18 equals exactly 1; a null, 0 or any other value gives false.
     */
    private boolean vanFromWeldadex;
    private String orderType;
    private String stampId;
    /**
     * Set to -1 when column 21 is null.
     */
    private int dpId;


    /**
     * Arguments are positional and most are Strings, so swapping a pair such as comments and
     * newStatus would still compile; parse passes them in exactly this order.
     */
    public Transaction(int id, String type, String trackingId, String status, String instruction,
                       String orderInstruction, String comments, String newStatus, String shipperName,
                       String codTotal, String driverComments, int codId,
                       String rescheduleDate, int rescheduleTimeWindow, String confirmCode,
                       int deliveryOrderRequired, int signRequired, boolean vanFromWeldadex,
                       String orderType, String stampId, int dpId) {

        this.id = id;
        this.type = type;
        this.trackingId = trackingId;
        this.status = status;
        this.instruction = instruction;
        this.orderInstruction = orderInstruction;
        this.comments = comments;
        this.newStatus = newStatus;
        this.shipperName = shipperName;
        this.codTotal = codTotal;
        this.driverComments = driverComments;
        this.codId = codId;
        this.rescheduleDate = rescheduleDate;
        this.rescheduleTimeWindow = rescheduleTimeWindow;
        this.confirmCode = confirmCode;
        this.deliveryOrderRequired = deliveryOrderRequired;
        this.signRequired = signRequired;
        this.vanFromWeldadex = vanFromWeldadex;
        this.orderType = orderType;
        this.stampId = stampId;
        this.dpId = dpId;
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

    public String getTrackingId() {
        return trackingId;
    }

    /**
     * The parameter is named parcelId but sets trackingId, the same way parse reads column 3 into
     * a local named parcelId.
     */
    public void setTrackingId(String parcelId) {
        this.trackingId = parcelId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getOrderInstruction() {
        return orderInstruction;
    }

    public void setOrderInstruction(String orderInstruction) {
        this.orderInstruction = orderInstruction;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getNewStatus() {
        return newStatus;
    }

    public void setNewStatus(String newStatus) {
        this.newStatus = newStatus;
    }

    /**
     * Reads column 0 and columns 2 to 21, and never column 1. Null text columns become the literal
     * string "Nil" rather than null or empty, so a missing value appears as "Nil". Columns are not
     * read in field order: column 8 supplies orderInstruction while 6 and 7 give comments and
     * newStatus, and column 11 gives codTotal while 10 gives driverComments.
     */
    public static Transaction parse(Cursor cursor) {
        int id = cursor.getInt(0);
        String type = cursor.isNull(2) ? "Nil" : cursor.getString(2);
        String parcelId = cursor.isNull(3) ? "Nil" : cursor.getString(3);
        String status = cursor.isNull(4) ? "Nil" : cursor.getString(4);
        String instruction = cursor.isNull(5) ? "Nil" : cursor.getString(5);
        String orderInstruction = cursor.isNull(8) ? "Nil" : cursor.getString(8);
        String comments = cursor.isNull(6) ? "Nil" : cursor.getString(6);
        String newStatus = cursor.isNull(7) ? "Nil" : cursor.getString(7);
        String shipperName = cursor.isNull(9) ? "Nil" : cursor.getString(9);
        String codTotal = cursor.isNull(11) ? "Nil" : cursor.getString(11);
        String driverComments = cursor.isNull(10) ? "Nil" : cursor.getString(10);
        int codId = cursor.isNull(12) ? -1 : cursor.getInt(12);
        String rescheduleDate = cursor.isNull(13) ? "Nil" : cursor.getString(13);
        int rescheduleTimeWindow = cursor.isNull(14) ? RescheduleDialogFragment.UNASSIGNED_TIMEWINDOW : cursor.getInt(14);
        String confirmCode = cursor.isNull(15) ? "Nil" : cursor.getString(15);
        int deliveryOrderRequired = cursor.isNull(16) ? 0 : cursor.getInt(16);
        int signRequired = cursor.isNull(17) ? 0 : cursor.getInt(17);
        boolean vanFromWeldadex = cursor.isNull(18) ? false : cursor.getInt(18) == 1;
        String orderType = cursor.isNull(19) ? "Nil" : cursor.getString(19);
        String stampId = cursor.isNull(20) ? "Nil" : cursor.getString(20);
        int dpId = cursor.isNull(21) ? -1 : cursor.getInt(21);
        return new Transaction(id, type, parcelId, status, instruction, orderInstruction, comments, newStatus, shipperName,
                codTotal, driverComments, codId, rescheduleDate, rescheduleTimeWindow, confirmCode,
                deliveryOrderRequired, signRequired, vanFromWeldadex, orderType, stampId, dpId);
    }

    public String getShipperName() {
        return shipperName;
    }

    public String getDriverComments() {
        return driverComments;
    }

    public String getCodTotal() {
        return codTotal;
    }

    public int getCodId() {
        return codId;
    }

    public String getRescheduleDate() {
        return rescheduleDate;
    }

    public int getRescheduleTimeWindow() {
        return rescheduleTimeWindow;
    }

    public String getConfirmCode() {
        return confirmCode;
    }

    public int getDeliveryOrderRequired() {
        return deliveryOrderRequired;
    }

    public int getSignRequired() {
        return signRequired;
    }

    public boolean getVanFromWeldadex() {
        return vanFromWeldadex;
    }

    public String getOrderType() {
        return orderType;
    }
    public String getStampId() {
        return stampId;
    }

    public int getDpId() { return dpId; }
}
