/*
 * Represents one stored log line with an optional timestamp; parseCursor builds it from a row and
 * getContent renders it with the time in front.
 */
package weldadex.driverapp.model;

import android.database.Cursor;

import java.sql.Timestamp;

import weldadex.driverapp.dao.SQLiteHelper;

public class Log {
    final private int id;
    final private String content;
    final private Timestamp timestamp;

    public Log(int id, String content, Timestamp timestamp) {
        this.id = id;
        this.content = content;
        this.timestamp = timestamp;
    }

    public int getId() {
        return this.id;
    }

    /**
     * With a timestamp, the result is the time as formatted by SQLiteHelper, then " : ", then the
     * content; without one, only the raw content is returned.
     */
    public String getContent() {
        return (timestamp == null ? content : SQLiteHelper.convertToTimestampString(timestamp) + " : " + content);
    }

    public Timestamp getTimestamp() { return timestamp; }

    /**
     * The text in column 2 must match the yyyy-mm-dd hh:mm:ss[.f...] form that Timestamp.valueOf
     * accepts, otherwise it throws IllegalArgumentException.
     */
    public static Log parseCursor(Cursor cursor) {
        return new Log(
                cursor.getInt(0),
                cursor.isNull(1) ? "" : cursor.getString(1),
                cursor.isNull(2) ? null : Timestamp.valueOf(cursor.getString(2))
        );
    }

}
