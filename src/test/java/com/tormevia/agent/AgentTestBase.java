package com.tormevia.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Shared set-up for the tests: a fresh process each test (the app's statics cleared), and the
 * phone on the stand-in Wi-Fi LAN that stubs/lan/bin/java runs the tests in.
 */
public abstract class AgentTestBase {
	static final String SSID = "\"StandInLAN\"";
	protected Application app;

	@Before
	public void onStandInWifi() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setWifi(app, true);
	}

	@After
	public void endProcess() throws Exception {
		// The test's background work ends with its process, so none of it reaches the next test.
		awaitBackgroundWork();
		Field instance = MyPrimaryDBHelper.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field logCount = MySQLiteHelper.class.getDeclaredField("CURRENT_COUNT");
		logCount.setAccessible(true);
		logCount.set(null, 0);
		DeviceListActivity.sm = null;
		App.wakeLock = null;
		App.api_wakeLock = null;
	}

	/** Runs the main looper until no background task of the app is left. */
	static void awaitBackgroundWork() throws Exception {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int idle = 0; idle < 3; idle++) {
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return pool.getActiveCount() == 0;
				}
			}, 60000);
			Thread.sleep(50);
		}
	}

	/** Robolectric's Wi-Fi state for the stand-in LAN: the phone is 192.168.77.2/24 behind .1. */
	static void setWifi(Context context, boolean connected) throws Exception {
		setWifi(context, connected, SSID);
	}

	static void setWifi(Context context, boolean connected, String ssid) throws Exception {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(connected);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = ipToInt(2);
		dhcp.gateway = ipToInt(1);
		dhcp.netmask = 0x00FFFFFF;
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.77.2"));
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
	}

	/** 192.168.77.host as Android stores it: first byte lowest. */
	static int ipToInt(int host) {
		return 192 | 168 << 8 | 77 << 16 | host << 24;
	}

	/** Runs the main looper until the condition holds, as the app's background work finishes. */
	static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next activity the app started, skipping none. */
	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The device list after the first run, its setup wizard set aside. */
	DeviceListActivity openList() {
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		nextStarted();
		return list;
	}

	/** Waits for the scan that the list shows to finish. */
	static void awaitScan(final DeviceListActivity list) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) list.findViewById(R.id.status_line)).getText().toString().startsWith("Found");
			}
		}, 60000);
	}

	/** The list after a first scan of the stand-in LAN, whose network was stored as scannable. */
	DeviceListActivity scannedList() throws Exception {
		DeviceListActivity list = openList();
		shadowOf(list).clickMenuItem(R.id.action_scan);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitScan(list);
		return list;
	}

	/** The alarms scheduled for a receiver, oldest first. */
	List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				found.add(alarm);
			}
		}
		return found;
	}

	/** How many rows a table of the app's database holds. */
	int count(String table) {
		Cursor rows = MyPrimaryDBHelper.getsInstance(app).get("*", table);
		int n = rows.getCount();
		rows.close();
		return n;
	}

	/** The newest error-log line's message. */
	String lastLog() {
		return new MySQLiteHelper(app).getLogs().get(0)[0];
	}
}
