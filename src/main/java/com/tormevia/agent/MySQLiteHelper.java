package com.tormevia.agent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Counts sendLog calls since the process started, not rows in Errors. A restart resets it to 0
	 * while the rows remain.
	 */
	private static int CURRENT_COUNT = 0;

	// Database Version
	private static final int DATABASE_VERSION = 1;
	// Database Name
	private static final String DATABASE_NAME = "ErrorsDB";

	// Table Name
	private static final String TABLE_ERRORS = "Errors";

	// Table Columns names
	private static final String KEY_ID = "id";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String[] COLUMNS = { KEY_ID, KEY_MESSAGE, KEY_TIMESTAMP };

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String CREATE_ERROR_TABLE = "CREATE TABLE Errors( " +

		"id INTEGER PRIMARY KEY," + "message TEXT," + "timestamp TEXT)";

		// create errors table
		db.execSQL(CREATE_ERROR_TABLE);

	}

	/*
	 * Upgrade database
	 */

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Upgrading discards all stored logs.
		db.execSQL("DROP TABLE IF EXISTS Errors");

		this.onCreate(db);

	}

	/**
	 * Function used for storing errors into the local database
	 * 
	 * @param message the error text to store
	 */
	public void sendLog(String message) {

		CURRENT_COUNT++;

		// The 2001st call empties Errors and then inserts its own row.
		if (CURRENT_COUNT > 2000) {

			cleanDB();

		}

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		Calendar c = Calendar.getInstance();

		values.put(KEY_MESSAGE, message);
		// Date.toString text does not sort by time, which is why getLogs orders by id.
		values.put(KEY_TIMESTAMP, c.getTime().toString());

		db.insert(TABLE_ERRORS, // table
				null, // nullColumnHack
				values); // key/value -> keys = column names/ values = column
							// values

		// 4. close
		db.close();
	}

	/**
	 * Gets all the errors in the local errors database, and sends them back in
	 * a list
	 * 
	 * @return list of message and timestamp pairs, newest first
	 */
	public List<String[]> getLogs() {

		List<String[]> errorList = new LinkedList<String[]>();

		// 1. build the query
		String query = "SELECT * FROM Errors ORDER BY id DESC ";

		// 2. get reference to readable DB
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(query, null);

		// 3. go over each row, build the log entry and add it to list
		if (cursor.moveToFirst()) {

			do {

				// Indexes 1 and 2 are message and timestamp, following the column order in
				// onCreate.
				String[] logs = new String[] { cursor.getString(1),
						cursor.getString(2) };

				errorList.add(logs);

			} while (cursor.moveToNext());

		}

		cursor.close();

		return errorList;

	}

	/**
	 * Delete all the errors from the local database
	 */
	public void cleanDB() {

		SQLiteDatabase db = this.getWritableDatabase();

		String clearTable = "DELETE from Errors";

		db.execSQL(clearTable);

		CURRENT_COUNT = 0;

	}

}
