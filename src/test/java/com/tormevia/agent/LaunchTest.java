/*
 * Covers what DeviceListActivity does at start on a first run and on later runs, how an older
 * Settings table is brought up to version 104, and the boot receiver. Each test builds the
 * activity with Robolectric and then reads MyPrimaryDBHelper's settings, the static network
 * fields, the scheduled alarms and the next activity started.
 */
package com.tormevia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Launch and first run, and the start on boot. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AgentTestBase {

	@Test
	public void firstRunWritesDefaultsSchedulesAlarmsAndOpensTheWizard() {
		// No database exists yet, so this launch is a first run.
		Robolectric.buildActivity(DeviceListActivity.class).setup();

		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		assertEquals("104", dbs.getString("DBVersion", "Settings"));
		assertEquals(10, dbs.getInt("BGScanFreq", "Settings"));
		assertEquals(1, dbs.getInt("BGScan", "Settings"));
		// A salt longer than 100 characters is generated on the first run.
		assertTrue(dbs.getString("Salt", "Settings").length() > 100);
		assertEquals("System Started", lastLog());
		// These fields come from AgentTestBase's DHCP values: address .2 and gateway .1. The
		// netmask 0x00FFFFFF, in Android's byte order, is /24, which gives the range 1-254.
		assertEquals("192.168.77.2", DeviceListActivity.s_ipAddress);
		assertEquals("192.168.77.1", DeviceListActivity.s_gatewayAddress);
		assertEquals("192.168.77.1-254", DeviceListActivity.s_ipRange);

		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Exactly two alarms: one for scans and one for the API.
		assertEquals(2, alarms.size());
		// The BGScanFreq default of 10 minutes becomes 10 × 60 × 1000 = 600,000 ms. The API alarm
		// repeats every 8 hours, which is 28,800,000 ms.
		assertEquals(10 * 60 * 1000, alarmsFor(ScanAlarmReceiver.class).get(0).interval);
		assertEquals(8 * 60 * 60 * 1000, alarmsFor(APIAlarmReceiver.class).get(0).interval);

		// Only the first run opens SetupWizardActivity.
		assertEquals(SetupWizardActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void laterRunsSetTheNextScanClearTheSessionAndSkipTheWizard() {
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		dbs.firstRun(); // the row an earlier run left
		// A session left from an earlier run must be emptied when the app launches.
		dbs.updateAllInfo("APISession2", "Settings", "old-session");

		Robolectric.buildActivity(DeviceListActivity.class).setup();

		assertEquals("", dbs.getString("APISession2", "Settings"));
		assertTrue(dbs.getString("NextBGScan", "Settings").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// A Settings row that already exists means the wizard is not started.
		assertNull(nextStarted());
	}

	@Test
	public void olderDatabasesAreMigratedTo104() {
		String token = "0123456789012345678901234567890123456789";
		// A version 101 database with only four columns is written by hand to the app's WIOMW.db.
		// The launch must add the missing columns and keep the values already there.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("WIOMW.db"), null);
		old.execSQL("CREATE TABLE Settings(DBVersion VARCHAR(10) NOT NULL DEFAULT '', WebPubToken VARCHAR(40) NOT NULL DEFAULT '',"
				+ " BGScanFreq INT(6) NOT NULL DEFAULT '5', SharedSalt VARCHAR(155) NOT NULL DEFAULT '')");
		old.execSQL("INSERT INTO Settings VALUES('101', ?, '15', '')", new Object[] {token});
		old.close();

		Robolectric.buildActivity(DeviceListActivity.class).setup();

		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		assertEquals("104", dbs.getString("DBVersion", "Settings"));
		// The added columns take their defaults, 2, 0 and an empty session, while the stored
		// WebPubToken survives the upgrade.
		assertEquals(2, dbs.getInt("UserProfile", "Settings"));
		assertEquals(0, dbs.getInt("AnalyticsProfile", "Settings"));
		assertEquals("", dbs.getString("APISession2", "Settings"));
		assertEquals(token, dbs.getString("WebPubToken", "Settings"));
		assertNull(nextStarted());
	}

	@Test
	public void bootOpensTheListOnlyWhenOpenOnStartUpIsOn() {
		// The list is opened first so that the Settings row exists before the boot broadcasts.
		openList();
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);

		// With openOnStartUp off, boot starts no activity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("openOnStartUp", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(nextStarted());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("openOnStartUp", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent opened = nextStarted();
		assertEquals(DeviceListActivity.class.getName(), opened.getComponent().getClassName());
		// The list is started from a receiver, outside any activity, so the intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Boot writes a fixed NextBGScan value, single quotes included, unlike the timestamp form
		// that a launch writes.
		assertEquals("'1990-12-30 00:00:00'", dbs.getString("NextBGScan", "Settings"));
	}
}
