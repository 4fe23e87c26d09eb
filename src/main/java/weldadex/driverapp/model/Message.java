/*
 * Holds one row of the messenger table as read by parseCursor, which finds each column by the name
 * SQLiteHelper defines and turns the two integer flag columns into booleans. Only the read flag
 * can change after construction, through setRead; every other field is fixed.
 */
package weldadex.driverapp.model;

import android.database.Cursor;

import weldadex.driverapp.dao.SQLiteHelper;

/**
 * One row of the messenger table.
 */
public class Message {
    final private int id;
    final private String senderName;
    final private String title;
    final private String content;
    /**
     * Filled from the message timestamp column; unlike receivedAt, no getter returns it.
     */
    final private String sentTime;
    final private String receivedAt;
    /**
     * The one mutable field; setRead changes only this object, and nothing here writes the change
     * back to the table.
     */
    private boolean read;
    final private boolean sent;

    public Message(int id, String senderName, String title, String content, String sentTime,
                   String receivedAt, boolean read, boolean sent) {
        this.id = id;
        this.senderName = senderName;
        this.title = title;
        this.content = content;
        this.sentTime = sentTime;
        this.receivedAt = receivedAt;
        this.read = read;
        this.sent = sent;
    }

    public int getId() {
        return id;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getReceivedAt() {
        return receivedAt;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
     * query. A flag is true only when stored as exactly 1, so a stored 2 reads as false.
     */
    public static Message parseCursor(Cursor cursor) {
        return new Message(
                cursor.getInt(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_MESSAGE_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_MESSAGE_SENDER_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_MESSAGE_TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_MESSAGE_CONTENT)),
                cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_MESSAGE_TIMESTAMP)),
                cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_MESSAGE_TIMESTAMP_RECEIVED)),
                cursor.getInt(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_MESSAGE_IS_READ)) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow(SQLiteHelper.COLUMN_MESSAGE_IS_SENT)) == 1
        );
    }
}
