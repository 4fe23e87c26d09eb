/*
 * Stores key/value settings as rows of the preferences table, one row per key. The constructor
 * only builds the helper. open() must run before any other method, because database stays null
 * until getWritableDatabase returns it, and that call also creates or upgrades the schema. Every
 * read turns a cursor row into a Preference through cursorToPreference.
 */
package weldadex.driverapp.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import weldadex.driverapp.model.Preference;

public class PreferencesDataSource {
	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * The order matters: cursorToPreference reads index 0 as the key and index 1 as the value.
	 */
	private String[] allColumns = { SQLiteHelper.COLUMN_KEY, SQLiteHelper.COLUMN_VALUE };

	public PreferencesDataSource(Context context) {
		dbHelper = new SQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Works as an upsert. The key column is the table's primary key, so without the delete a
	 * second insert for the same key would fail instead of replacing the row. The row is then
	 * queried back, so the returned object holds what the table stores.
	 */
	public Preference createPreference(String key, String value) {
		// Delete older preference with the same key.
		deletePreference(key);
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.COLUMN_KEY, key);
		values.put(SQLiteHelper.COLUMN_VALUE, value);

		// Execute insert into preferences table
		database.insert(SQLiteHelper.TABLE_PREFERENCES_NAME, null, values);

		Cursor cursor = database.query(SQLiteHelper.TABLE_PREFERENCES_NAME,
			allColumns, SQLiteHelper.COLUMN_KEY + " = ?", new String[] { String.valueOf(key) },
			null, null, null);

		cursor.moveToFirst();
		Preference newPreference = cursorToPreference(cursor);
		cursor.close();

		return newPreference;
	}

	/**
	 * Returns null when no row has the key; the cursor is closed on both paths.
	 */
	public Preference getPreferenceByKey(String key) {
		Cursor cursor = database.query(SQLiteHelper.TABLE_PREFERENCES_NAME,
			allColumns, SQLiteHelper.COLUMN_KEY + "=?", new String[] { String.valueOf(key) },
			null, null, null);

		Preference preference = null;
		// Row exists
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			preference = cursorToPreference(cursor);
			cursor.close();

			return preference;
		}
		else {
			cursor.close();
			return preference;
		}
	}

	public void deletePreference(String key) {
		System.out.println("Preference deleted with key: " + key);
		database.delete(SQLiteHelper.TABLE_PREFERENCES_NAME,
			SQLiteHelper.COLUMN_KEY + " = ?", new String[] { String.valueOf(key) });
	}

	private Preference cursorToPreference(Cursor cursor) {
		Preference preference = new Preference();
		preference.setKey(cursor.getString(0));
		preference.setValue(cursor.getString(1));
		return preference;
	}

	/**
	 * True when a driver_id row exists, whatever its value; right after onUpgrade empties the
	 * tables this returns false.
	 */
	public boolean isLoggedIn() {
		Cursor cursor = database.query(SQLiteHelper.TABLE_PREFERENCES_NAME, 
				allColumns, SQLiteHelper.COLUMN_KEY + "='driver_id'", null, null, null, null);
		
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		} else {
			cursor.close();
			return true;
		}
	}
}
