/*
 * Owns the SQLite database WIOMW.db with its Settings, Subnet and Devices tables, and offers
 * generic reads and writes on them, usually through the one instance from getsInstance. Table and
 * column names are concatenated into SQL, while match values and inserted values are passed as
 * bound arguments. Methods that return a Cursor leave it open for the caller to close. The writers
 * close the database after each call, and SQLiteOpenHelper reopens it on the next
 * getReadableDatabase or getWritableDatabase. After creation, the schema changes only through the
 * ALTER methods, since onUpgrade is empty.
 */
package com.tormevia.agent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * MyPrimaryDBHelper.java Purpose: This class is a simple SQLite database wrapper class
 * that provides the use with methods to open and close the database, select
 * and update data
 */

public class MyPrimaryDBHelper extends SQLiteOpenHelper {

	// Initializing Statics
	private static final int DATABASE_VERSION = 104;
	/**
	 * Created lazily by getsInstance and kept for the life of the process.
	 */
	private static MyPrimaryDBHelper sInstance;
	private static final String DATABASE_NAME = "WIOMW.db";



	/**
	 * Still public, so code can also create helpers outside the singleton.
	 */
	public MyPrimaryDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * synchronized, so concurrent first calls create just one instance; the context of the first
	 * call is kept and later context arguments are ignored.
	 */
	public static synchronized MyPrimaryDBHelper getsInstance(Context context) {

		if (sInstance == null) {
			sInstance = new MyPrimaryDBHelper(context);
		}

		return sInstance;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet; IF NOT EXISTS
	 * makes each statement skip a table that is already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Create tables
		String CREATE_PROFILE_TABLE = "CREATE TABLE IF NOT EXISTS Settings("
				+ "DBVersion VARCHAR(10) NOT NULL DEFAULT '',"
				+ " WebPubToken VARCHAR(40) NOT NULL DEFAULT '',"
				+ " WebPrivToken VARCHAR(128) NOT NULL DEFAULT '',"
				+ " AgentKey VARCHAR(60) NOT NULL DEFAULT '',"
				+ " APISession VARCHAR(40) NOT NULL DEFAULT '',"
				+ " BGScanFreq INT(6) NOT NULL DEFAULT '5',"
				+ " BGScan INT(1) NOT NULL DEFAULT '1',"
				+ " OnStartupBGScan INT(1) NOT NULL DEFAULT '1',"
				+ " ScanningNow INT(1) NOT NULL DEFAULT '0',"
				+ " GUIOpen INT(1) NOT NULL DEFAULT '1',"
				+ " PrivPref INT(1) NOT NULL DEFAULT '0',"
				+ "Salt VARCHAR(155) NOT NULL DEFAULT'',"
				+ "NextBGScan VARCHAR(20) NOT NULL DEFAULT '1990-12-31 12:59:59',"
				+ "SharedSalt VARCHAR(155) NOT NULL DEFAULT '',"
				+ "UserProfile INT(1) NOT NULL DEFAULT '0',"
				+ "AnalyticsProfile INT(1) NOT NULL DEFAULT '0', APISession2 VARCHAR(45) NOT NULL DEFAULT '');";

		// The positional INSERT in insertSubnet relies on this column order: IPRange, gatewayIP,
		// gatewayMac, SSID, Scannable.
		String CREATE_RANGE_TABLE = "CREATE TABLE IF NOT EXISTS Subnet("
				+ "IPRange VARCHAR(15) NOT NULL DEFAULT '', "
				+ "gatewayIP VARCHAR(15) NOT NULL DEFAULT '',"
				+ "gatewayMac VARCHAR(17) NOT NULL DEFAULT '',"
				+ "SSID VARCHAR(80) NOT NULL DEFAULT '',"
				+ "Scannable INTEGER(1) NOT NULL DEFAULT'0');";

		// The positional INSERT in insertDevices relies on this order, with firstFound and
		// lastFound as the fifth and sixth values.
		String CREATE_DEVICES_TABLE = "CREATE TABLE IF NOT EXISTS Devices("
				+ "IP VARCHAR(15) NOT NULL DEFAULT '', "
				+ "macAddress VARCHAR(17) NOT NULL DEFAULT '',"
				+ "Hostname VARCHAR(60) NOT NULL DEFAULT '',"
				+ "Description VARCHAR(50) DEFAULT 'TYPE IN NAME',"
				+ "firstFound TIMESTAMP," + "lastFound TIMESTAMP,"
				+ "known INTEGER(1) NOT NULL DEFAULT'0');";

		// Execute Queries
		db.execSQL(CREATE_PROFILE_TABLE);
		db.execSQL(CREATE_RANGE_TABLE);
		db.execSQL(CREATE_DEVICES_TABLE);

	}

	/**
	 * Raising DATABASE_VERSION runs this empty method, so existing tables keep their columns until
	 * addSharedKey, alterTables, alterTables2 or alterTables4 are called.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Appends one Settings row whose 17 positional values follow the column order in onCreate. A
	 * second call adds a second row, while getInt and getString read only the first. The salt is a
	 * random number below 2^762 written in base 32: at most 153 characters, within the column's
	 * 155.
	 */
	public void firstRun() {

		// Insert the default settings row with a random salt.

		SecureRandom random = new SecureRandom();

		SQLiteDatabase db = this.getWritableDatabase();

		String DB_ADD = "INSERT INTO Settings Values('"
				+ DATABASE_VERSION
				+ "', '', '', '', '', '10', '1', '1', '0', '1', '0', '"
				+ new BigInteger(762, random).toString(32)
				+ "', '1990:12:31 12:59:59', '', '0','0','');";

		db.execSQL(DB_ADD);

		db.close();

	}

	/**
	 * Reads the column from the first row only; -9999 signals an empty table.
	 */
	public int getInt(final String column, final String table) {

		String selectQuery = "SELECT " + column + " FROM " + table;

		int number = -9999;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			number = cursor.getInt(0);
		}

		cursor.close();

		return number;

	}

	/**
	 * Same first-row rule as getInt; an empty table gives "".
	 */
	public String getString(final String column, final String table) {

		String selectQuery = "SELECT " + column + " FROM " + table;

		String item = "";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {

			item = cursor.getString(0);

		}

		cursor.close();

		return item;

	}

	/**
	 * Builds e.g. {"IP", "macAddress"} into "SELECT IP, macAddress FROM Devices", with setLength
	 * dropping the last comma. The caller closes the returned Cursor.
	 */
	public Cursor getMultiple(final String columns[], final String table) {

		StringBuilder selectQuery = new StringBuilder();
		selectQuery.append("SELECT");

		for (int setI = 0; setI < columns.length; setI++) {

			selectQuery.append(" " + columns[setI] + ",");

		}

		selectQuery.setLength(selectQuery.length() - 1);

		selectQuery.append(" FROM " + table);

		SQLiteDatabase db = this.getReadableDatabase();

		return db.rawQuery(selectQuery.toString(), null);
	}

	/**
	 * Returns an open Cursor over every row; the caller closes it.
	 */
	public Cursor get(String column, String table) {

		String selectQuery = "SELECT " + column + " FROM " + table;

		SQLiteDatabase db = this.getReadableDatabase();

		return db.rawQuery(selectQuery, null);

	}

	/**
	 * Only whereToUse is bound; String.valueOf turns a null into the text "null", which is then
	 * matched literally. The caller closes the Cursor.
	 */
	public Cursor getWhere(String column, String table, String where,
			String whereToUse) {

		String selectQuery = "SELECT " + column + " FROM " + table
				+ " WHERE " + where + " = ?";

		SQLiteDatabase db = this.getReadableDatabase();

		return db.rawQuery(selectQuery,
				new String[] { String.valueOf(whereToUse) });

	}

	/**
	 * Combines the column list of getMultiple with the bound match value of getWhere.
	 */
	public Cursor getMultipleWhere(final String columns[], final String table,
			String where, String whereToUse) {

		StringBuilder selectQuery = new StringBuilder();

		selectQuery.append("SELECT");

		for (int setI = 0; setI < columns.length; setI++) {

			selectQuery.append(" " + columns[setI] + ",");

		}

		selectQuery.setLength(selectQuery.length() - 1);

		selectQuery.append(" FROM " + table);

		selectQuery.append(" WHERE " + where + " = ?");

		SQLiteDatabase db = this.getReadableDatabase();

		return db.rawQuery(selectQuery.toString(),
				new String[] { String.valueOf(whereToUse) });
	}

	/**
	 * With no where clause, every row is updated.
	 */
	public void updateAllInfo(String column, String table, String valueToUse) {

		// The database is closed after the update, as in every writer below.
		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {

			ContentValues val = new ContentValues();

			// Set the updated

			val.put(column, valueToUse);

			db.update(table, val, null, null);

			db.close();

		}

	}

	/**
	 * whereToUse is the value matched and where is the column tested. For example,
	 * insertNewIPAddress passes ("gatewayIP", "Subnet", old, "gatewayIP", new) to move rows from
	 * the old gateway IP to the new one.
	 */
	public void updateInfoWhere(String column, String table,
			String whereToUse, String where, String valueToUse) {

		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {

			ContentValues val = new ContentValues();

			// Through ContentValues the text "datetime('now','localtime')" would be stored as
			// plain text, so it is replaced by the device's local time formatted as yyyy-MM-dd
			// HH:mm:ss.
			if (valueToUse.equals("datetime('now','localtime')")) {

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				Date date = new Date();

				val.put(column, dateFormat.format(date));

			} else {

				// Set the updated
				val.put(column, valueToUse);

			}

			db.update(table, val, where + " = ?",
					new String[] { String.valueOf(whereToUse) });

			db.close();

		}

	}

	/**
	 * Deletes every row of table whose column equals whereToUse; with no match, nothing is
	 * deleted.
	 */
	public void deleteFromWhere(String column, String table, String whereToUse) {

		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {

			db.delete(table, column + " = ?",
					new String[] { String.valueOf(whereToUse) });

			db.close();

		}

	}

	/**
	 * All five values are bound as strings in table column order; Scannable 1 becomes "1", which
	 * SQLite's INTEGER affinity stores as the number 1.
	 */
	public void insertSubnet(final String IPRange, final String gatewayIP,
			final String gatewayMac, final String SSID, final int Scannable) {

		final String DB_ADD = "INSERT INTO Subnet Values(?, ?, ?, ?, ?);";

		final Object[] args = { String.valueOf(IPRange),
				String.valueOf(gatewayIP), String.valueOf(gatewayMac),
				String.valueOf(SSID), String.valueOf(Scannable) };

		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {

			db.execSQL(DB_ADD, args);

			db.close();

		}

	}

	/**
	 * The bound values fill IP, macAddress, Hostname, Description and known, in that order;
	 * itemToInsert and itemToInsert2 land in firstFound and lastFound as raw SQL text.
	 */
	public void insertDevices(final String IP, final String macAddress,
			final String hostName, final String Description,
			final String itemToInsert, final String itemToInsert2,
			final int known) {

		// The timestamps are SQL expressions and stay inline; all other values are bound
		final String DB_ADD = "INSERT INTO Devices Values(?, ?, ?, ?, "
				+ itemToInsert + ", " + itemToInsert2 + ", ?);";

		final Object[] args = { String.valueOf(IP),
				String.valueOf(macAddress), String.valueOf(hostName),
				String.valueOf(Description), String.valueOf(known) };

		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {

			db.execSQL(DB_ADD, args);

			db.close();

		}

	}

	/**
	 * Upgrade step that sets DBVersion to 101. ALTER TABLE ADD throws an SQLiteException when
	 * SharedSalt already exists, as in any database made by onCreate here, and then neither update
	 * runs.
	 */
	public void addSharedKey() {
		
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("ALTER TABLE Settings ADD SharedSalt VARCHAR(155) NOT NULL DEFAULT '' ");

		ContentValues dbVersion = new ContentValues();

		ContentValues sharedSalt = new ContentValues();

		dbVersion.put("DBVersion", 101);

		sharedSalt.put("SharedSalt", 0);

		// Both updates touch every Settings row, since the where clause is null.
		db.update("Settings", dbVersion, null, null);
		db.update("Settings", sharedSalt, null, null);

		db.close();

	}

	/**
	 * Same pattern as addSharedKey, adding UserProfile and setting DBVersion to 102.
	 */
	public void alterTables() {

		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("ALTER TABLE Settings ADD UserProfile INT(1) NOT NULL DEFAULT '0' ");

		ContentValues dbVersion = new ContentValues();

		ContentValues userProfiles = new ContentValues();

		dbVersion.put("DBVersion", 102);

		userProfiles.put("UserProfile", 0);

		db.update("Settings", dbVersion, null, null);
		db.update("Settings", userProfiles, null, null);

		db.close();

	}

	/**
	 * Same pattern, adding AnalyticsProfile and setting DBVersion to 103.
	 */
	public void alterTables2() {

		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("ALTER TABLE Settings ADD AnalyticsProfile INT(1) NOT NULL DEFAULT '0' ");

		ContentValues dbVersion = new ContentValues();

		ContentValues userProfiles = new ContentValues();

		dbVersion.put("DBVersion", 103);

		userProfiles.put("AnalyticsProfile", 0);

		db.update("Settings", dbVersion, null, null);
		db.update("Settings", userProfiles, null, null);

		db.close();

	}

	/**
	 * Adds APISession2 and sets DBVersion to DATABASE_VERSION, 104, so across the four methods
	 * DBVersion steps 101, 102, 103, 104.
	 */
	public void alterTables4() {

		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("ALTER TABLE Settings ADD APISession2 VARCHAR(45) NOT NULL DEFAULT '' ");

		ContentValues dbVersion = new ContentValues();
		ContentValues apisession2 = new ContentValues();

		dbVersion.put("DBVersion", DATABASE_VERSION);

		apisession2.put("APISession2", "");

		db.update("Settings", dbVersion, null, null);
		db.update("Settings", apisession2, null, null);

		db.close();

	}

}
