/*
 * Each test runs app code on Robolectric's Android and checks a rule by its visible result:
 * NumericValidator's return value and alert dialog, what MySQLiteHelper's log keeps, and the
 * Settings row that the startup upgrade leaves. launchOn writes an older database file before any
 * activity starts, so opening DeviceListActivity upgrades that file.
 */
package com.tormevia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules under the offline jobs: number validation, the log's limit, the database migrations. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AgentTestBase {

	@Test
	public void numericValidatorAcceptsOnlyWholeNumbersWithinBothBounds() {
		// The validator gets a live Activity because a refusal can show an alert dialog, which
		// ShadowAlertDialog then records.
		DeviceListActivity context = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		NumericValidator validator = new NumericValidator(context, 100L);
		// Both bounds are inclusive: 0 and 100 pass and raise no dialog.
		assertTrue(validator.onPreferenceChange(null, "0"));
		assertTrue(validator.onPreferenceChange(null, "100"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A fraction is refused without any dialog, while an out-of-range whole number such as -1
		// brings up the bounds message.
		assertFalse(validator.onPreferenceChange(null, "12.5"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(validator.onPreferenceChange(null, "-1"));
		assertEquals("Enter a whole number from 0 to 100.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(validator.onPreferenceChange(null, "101"));
	}

	@Test
	public void macHashesKeepTheShapeOfAMac() {
		ScanManager sm = ((App) app).getScanManager();
		// SHA-1 of "abc" is A9993E364706816ABA3E25717850C26C9CD0D89D
		assertEquals("A9:99:3E:36:47:06", sm.MacToSHA1("abc"));
		// The count argument shortens the result: 2 keeps the first three pairs, and 3 yields an
		// empty string.
		assertEquals("A9:99:3E", sm.MacToSHA1("abc", 2));
		assertEquals("", sm.MacToSHA1("abc", 3));
	}

	@Test
	public void theTwoThousandAndFirstLogLineStartsTheLogAfresh() {
		MySQLiteHelper log = new MySQLiteHelper(app);
		// There are 2001 writes, and afterwards only the last line is left, so crossing the
		// 2000-line limit empties the log rather than dropping just the oldest line.
		for (int i = 1; i <= 2001; i++) {
			log.sendLog("line " + i);
		}
		assertEquals(1, log.getLogs().size());
		assertEquals("line 2001", log.getLogs().get(0)[0]);
	}

	/**
	 * Creates the database file with only a Settings table of the two base columns plus the given
	 * ones. It closes the file so the app opens it itself, then launches the list activity, whose
	 * startup runs the upgrade, and returns the helper singleton.
	 */
	private MyPrimaryDBHelper launchOn(String dbVersion, String columns) {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("WIOMW.db"), null);
		old.execSQL("CREATE TABLE Settings(DBVersion VARCHAR(10) NOT NULL DEFAULT '', WebPubToken VARCHAR(40) NOT NULL DEFAULT ''" + columns + ")");
		// Only DBVersion is given, so every other column starts at its DEFAULT.
		old.execSQL("INSERT INTO Settings(DBVersion) VALUES(?)", new Object[] {dbVersion});
		old.close();
		Robolectric.buildActivity(DeviceListActivity.class).setup();
		return MyPrimaryDBHelper.getsInstance(app);
	}

	@Test
	public void version103OnlyGainsTheNewSession() {
		// At version 103 the salt and profile columns already exist with default 1. The upgrade
		// only moves the version to 104 and adds an empty APISession2, leaving both profiles at 1.
		MyPrimaryDBHelper dbs = launchOn("103", ", SharedSalt VARCHAR(155) NOT NULL DEFAULT '', UserProfile INT(1) NOT NULL DEFAULT '1',"
				+ " AnalyticsProfile INT(1) NOT NULL DEFAULT '1'");
		assertEquals("104", dbs.getString("DBVersion", "Settings"));
		assertEquals(1, dbs.getInt("UserProfile", "Settings"));
		assertEquals(1, dbs.getInt("AnalyticsProfile", "Settings"));
		assertEquals("", dbs.getString("APISession2", "Settings"));
	}

	@Test
	public void aDatabaseWithoutVersionRunsEveryStepAndKeepsProfileZeroWithoutAToken() {
		// With an empty version and no extra columns, every step runs: SharedSalt ends as "0" and
		// both profiles as 0. The token column stays empty and no activity is started.
		MyPrimaryDBHelper dbs = launchOn("", "");
		assertEquals("104", dbs.getString("DBVersion", "Settings"));
		assertEquals("0", dbs.getString("SharedSalt", "Settings"));
		assertEquals(0, dbs.getInt("UserProfile", "Settings"));
		assertEquals(0, dbs.getInt("AnalyticsProfile", "Settings"));
		assertNull(nextStarted());
	}
}
