/*
 * Tests the scan alarm receiver, Wi-Fi state broadcasts and the notification that asks before an
 * unknown network is scanned, all on Robolectric's main looper. Each test starts connected to the
 * Wi-Fi that AgentTestBase sets up. It reads the outcome from the app's settings and Devices
 * tables, the error log, toasts, notifications and App's static wake lock. alarm() fires the
 * receiver and drains the looper. awaitDevices() polls until a scan has stored its rows and let go
 * of its lock.
 */
package com.tormevia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Auto-scan, Wi-Fi changes and the new-network notification. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AgentTestBase {

	/**
	 * Both conditions must hold at once: the row count alone could be met while the scan still
	 * holds App.wakeLock, so the wait lasts until the field is back to null as well. idleUntil
	 * fails with an AssertionError after 60 seconds.
	 */
	private void awaitDevices(final int n) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count("Devices") == n && App.wakeLock == null;
			}
		}, 60000);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void alarm() {
		// An explicit broadcast to ScanAlarmReceiver takes the repeating alarm's place; idling the
		// main looper afterwards runs onReceive and anything it posts before the caller asserts.
		app.sendBroadcast(new Intent(app, ScanAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theScanAlarmScansAStoredNetworkWithoutAnyListScreen() throws Exception {
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		// firstRun writes the Settings row, and insertSubnet's last argument 1 stores this network
		// as scannable, so the alarm has a known network to scan.
		dbs.firstRun(); // left by an earlier run, which also stored this network
		dbs.insertSubnet("192.168.77.1-254", "192.168.77.1", "02:77:00:00:00:01", SSID, 1);
		// ScanningNow starts at 1, as if a scan were under way; the check after the alarm expects
		// the receiver to have set it back to 0.
		dbs.updateAllInfo("ScanningNow", "Settings", "1");

		alarm();
		// The lock object is kept because App.wakeLock is set to null when the scan ends; the
		// later isHeld check needs the same instance.
		PowerManager.WakeLock wakeLock = App.wakeLock;
		assertTrue(wakeLock.isHeld());
		assertEquals("WIOMW auto-scan", ShadowToast.getTextOfLatestToast());
		assertEquals(0, dbs.getInt("ScanningNow", "Settings"));
		// The receiver must store the next scan time in yyyy-MM-dd HH:mm:ss form, as the pattern
		// requires.
		assertTrue(dbs.getString("NextBGScan", "Settings").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// A second alarm arrives while the first scan runs; awaitDevices still needs four rows and
		// App.wakeLock back at null, so the overlap must not leave a lock behind.
		alarm(); // again while the scan runs
		awaitDevices(4);
		assertFalse(wakeLock.isHeld());
		assertEquals("Scan Completed", lastLog());
		// A scan of a stored, scannable network posts no notification.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void withAutoScanOffTheAlarmOnlyLogsAndWithoutWifiItWarns() throws Exception {
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		dbs.firstRun();
		// With BGScan at 0 the receiver only writes "Check Auto-Scan" to the log and takes no wake
		// lock.
		dbs.updateAllInfo("BGScan", "Settings", "0");
		alarm();
		assertEquals("Check Auto-Scan", lastLog());
		assertNull(App.wakeLock);

		dbs.updateAllInfo("BGScan", "Settings", "1");
		// Auto-scan is on again but Wi-Fi is off: the receiver logs the failure, posts a "WiFi
		// Error" notification under id 1, takes no lock and stores no devices.
		setWifi(app, false);
		alarm();
		assertTrue(lastLog().startsWith("Auto-Scan Failed Not Connected to WiFi"));
		assertNull(App.wakeLock);
		Notification warning = shadowOf(notifications()).getNotification(1);
		assertEquals("WiFi Error", shadowOf(warning).getContentTitle().toString());
		assertEquals(0, count("Devices"));
	}

	@Test
	public void wifiChangesCancelTheScanAndReachTheStatusLine() throws Exception {
		DeviceListActivity list = openList();
		TextView status = (TextView) list.findViewById(R.id.status_line);
		shadowOf(list).clickMenuItem(R.id.action_scan);
		assertTrue(status.getText().toString().startsWith("Scanning"));
		// The SSID comes from the running ScanManager rather than the SSID constant, because the
		// expected texts use whatever form the manager reports.
		String ssid = DeviceListActivity.sm.getSSID();

		// A STATE_CHANGE broadcast during a scan cancels it: the toast names the network, the
		// status line goes back to "Connected to", and the list is left with no rows.
		app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Scan of " + ssid + " cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals("Connected to " + ssid, status.getText().toString());
		assertEquals(0, ScanTest.rows(list).size());

		Intent detailIntent = new Intent(app, DeviceDetailActivity.class);
		detailIntent.putExtra(DeviceDetailFragment.ARG_NEIGHBOUR, new Neighbour(InetAddress.getByName("192.168.77.10")));
		// The detail screen is built so that the next Wi-Fi change reaches two screens; the count
		// check below expects a toast from each.
		Robolectric.buildActivity(DeviceDetailActivity.class, detailIntent).setup();
		// The count is taken after the detail screen exists, so only toasts from the switch are
		// counted.
		int toasts = ShadowToast.shownToastCount();
		// Still connected, but to another SSID, which yields the "switched from … to" toast rather
		// than a disconnect.
		setWifi(app, true, "\"Upstairs\"");
		app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		String upstairs = DeviceListActivity.sm.getSSID();
		assertEquals("Wi-Fi switched from " + ssid + " to " + upstairs, ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 2, ShadowToast.shownToastCount()); // the list's and the detail screen's
		assertEquals("Connected to " + upstairs, status.getText().toString());

		// Turning Wi-Fi off gives the disconnect toast and the "Not connected to Wi-Fi" status
		// line.
		setWifi(app, false);
		app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Disconnected from " + upstairs, ShadowToast.getTextOfLatestToast());
		assertEquals("Not connected to Wi-Fi", status.getText().toString());
	}

	/** What Android, unlike Robolectric, hands a manifest receiver: the application, restricted. */
	static class ReceiverRestrictedContext extends ContextWrapper {
		/**
		 * Adds nothing to ContextWrapper; it matters only because the receiver then gets a context
		 * that is not the Application object itself.
		 */
		ReceiverRestrictedContext(Context base) {
			super(base);
		}
	}

	@Test
	public void aBackgroundScanOfANewNetworkAsksThroughANotification() throws Exception {
		// No subnet is stored, so the network the phone is on is unknown to the app.
		MyPrimaryDBHelper.getsInstance(app).firstRun();
		// With gateway validation on, an unknown network is not scanned until the user agrees.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gatewayValidation", false).commit();
		Context receiverContext = new ReceiverRestrictedContext(app);
		// onReceive is called directly so that the receiver gets the wrapping context, not the one
		// a Robolectric broadcast would pass.
		new ScanAlarmReceiver().onReceive(receiverContext, new Intent(receiverContext, ScanAlarmReceiver.class));
		assertNull(App.wakeLock); // no scan runs to release it

		// The question is posted under id 0, and its content intent carries no scanId extra; "No"
		// is the first action and "Yes" the second.
		Notification ask = shadowOf(notifications()).getNotification(0);
		assertFalse(shadowOf(ask.contentIntent).getSavedIntent().hasExtra("scanId"));
		assertEquals("Scan Error", shadowOf(ask).getContentTitle().toString());
		assertEquals("No", ask.actions[0].title.toString());
		assertEquals("Yes", ask.actions[1].title.toString());
		assertEquals("The Gateway MAC Address was not found in Gateway List.", lastLog());
		// Sending No's PendingIntent and idling the looper removes the notification and starts no
		// scan, so Devices stays empty.
		ask.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(notifications()).getNotification(0));
		assertEquals(0, count("Devices"));

		new ScanAlarmReceiver().onReceive(receiverContext, new Intent(receiverContext, ScanAlarmReceiver.class));
		// A second alarm posts the question again; this time Yes is sent, which starts
		// DeviceListActivity.
		shadowOf(notifications()).getNotification(0).actions[1].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent yes = nextStarted();
		assertEquals(DeviceListActivity.class.getName(), yes.getComponent().getClassName());
		// The list is built from the Yes intent. The newest log line is still the gateway message,
		// and "Scan Started" is just before it. The dialog shown is the first-time-network prompt.
		ActivityController<DeviceListActivity> asked = Robolectric.buildActivity(DeviceListActivity.class, yes).setup();
		assertEquals("The Gateway MAC Address was not found in Gateway List.", lastLog());
		assertEquals("Scan Started", new MySQLiteHelper(app).getLogs().get(1)[0]);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("This is the First Time this network has been seen."));
		int logs = new MySQLiteHelper(app).getLogs().size();
		// Pausing and resuming must not ask for the scan again, so the number of log lines stays
		// the same.
		asked.pause().resume(); // back from another screen: the scan is not asked for again
		assertEquals(logs, new MySQLiteHelper(app).getLogs().size());
	}
}
