/*
 * Runs the app's online features against the WebApiStandIn server, which is started before each
 * test and whose accounts, sessions and device records the tests read directly. Sign-in stores
 * tokens and an agent key and schedules a one-shot API alarm. fireApiAlarm fires that alarm, which
 * gets a session into APISession2 and sends the agent's config. Later scans upload the devices,
 * keyed by MAC or by a hashed form depending on PrivPref. Edits made through report() on the
 * server come back with the next scan. online() runs the whole sign-in path in the order the app
 * needs.
 */
package com.tormevia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import standin.WebApiStandIn;

/**
 * Against the web API stand-in: sign-in and sign-out, the online session and agent config, uploads
 * and server edits, the online report, and the sync of a device's edit.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends AgentTestBase {
	/**
	 * The account the server accepts; report() sends the same pair as form fields.
	 */
	static final String EMAIL = "ana@example.org";
	static final String PASSWORD = "north-star-7";
	private MyPrimaryDBHelper dbs;

	@Before
	public void startWebApi() throws Exception {
		WebApiStandIn.start();
		// JUnit runs the superclass's @Before methods first, so app is already set here.
		dbs = MyPrimaryDBHelper.getsInstance(app);
	}

	/** Fills in and sends the sign-in form; returns the form once the answer is in. */
	private LogInActivity signIn(String email, String password) throws Exception {
		final LogInActivity form = Robolectric.buildActivity(LogInActivity.class).setup().get();
		((EditText) form.findViewById(R.id.log_in_activity_email)).setText(email);
		((EditText) form.findViewById(R.id.log_in_activity_password)).setText(password);
		final Button button = (Button) form.findViewById(R.id.log_in_button);
		button.performClick();
		// The button is disabled while the request is in flight and enabled again once the answer
		// arrives, so its state marks when the answer is in.
		assertFalse(button.isEnabled());
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return button.isEnabled();
			}
		}, 20000);
		return form;
	}

	/** The one-shot API alarms scheduled so far, oldest first. */
	private List<ScheduledAlarm> oneShotApiAlarms() {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarmsFor(APIAlarmReceiver.class)) {
			// An interval of 0 marks a one-shot alarm, which leaves out the repeating 8-hour API
			// alarm.
			if (alarm.interval == 0) {
				found.add(alarm);
			}
		}
		return found;
	}

	/** Fires the API alarm as the system would, and waits for the login and agent config to finish. */
	private void fireApiAlarm() throws Exception {
		List<ScheduledAlarm> alarms = oneShotApiAlarms();
		// The newest one-shot alarm is fired. The wait ends when the API wake lock is gone and the
		// last log line is "Online Config_Network", the last step of login plus config.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms.get(alarms.size() - 1));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return App.api_wakeLock == null && lastLog().equals("Online Config_Network");
			}
		}, 20000);
	}

	/** Signs in and gets a session, as the app does after the sign-in form. */
	private String online() throws Exception {
		// openList comes first so the Settings row exists, then sign-in schedules the alarm that
		// gets the session.
		openList();
		signIn(EMAIL, PASSWORD);
		fireApiAlarm();
		return dbs.getString("APISession2", "Settings");
	}

	private JSONObject uploaded(String session, String mac) {
		// Returns null while the server holds no device under that key.
		return WebApiStandIn.accountOfSession(session).devices.get(mac);
	}

	@Test
	public void signInStoresTheTokensAndSignOutForgetsThem() throws Exception {
		openList();
		// A wrong password and empty fields both give the same toast and leave WebPubToken empty.
		for (String[] wrong : new String[][] {{EMAIL, "south-star"}, {"", ""}}) {
			signIn(wrong[0], wrong[1]);
			assertEquals("Wrong email address or password.", ShadowToast.getTextOfLatestToast());
			assertEquals("", dbs.getString("WebPubToken", "Settings"));
		}
		signIn(EMAIL, PASSWORD);
		assertEquals("You are signed in.", ShadowToast.getTextOfLatestToast());
		String agentKey = dbs.getString("AgentKey", "Settings");
		// A successful sign-in stores a 32-character agent key and tokens of 40 and 64 characters.
		assertEquals(32, agentKey.length());
		assertEquals(40, dbs.getString("WebPubToken", "Settings").length());
		assertEquals(64, dbs.getString("WebPrivToken", "Settings").length());

		LogInActivity waiting = Robolectric.buildActivity(LogInActivity.class).setup().get();
		// Once signed in but with no session yet, the form shows a waiting message instead of the
		// key.
		assertEquals("Attempting to connect to online analytics.", ScanTest.text(waiting.getWindow().getDecorView(), R.id.agentKeyText));
		fireApiAlarm();
		String session = dbs.getString("APISession2", "Settings");
		LogInActivity signedIn = Robolectric.buildActivity(LogInActivity.class).setup().get();
		// With a session, the form shows the agent key.
		assertEquals("Agent Key:\n" + agentKey, ScanTest.text(signedIn.getWindow().getDecorView(), R.id.agentKeyText));

		signedIn.findViewById(R.id.log_out_button).performClick();
		// Sign-out finishes in the background, so the test waits for its toast. Tokens and session
		// are then emptied, and the server no longer knows the session.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "You have been signed out.".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 20000);
		assertEquals("", dbs.getString("WebPubToken", "Settings"));
		assertEquals("", dbs.getString("WebPrivToken", "Settings"));
		assertEquals("", dbs.getString("APISession2", "Settings"));
		assertNull(WebApiStandIn.accountOfSession(session));

		// Signing in again keeps the stored agent key rather than making a new one.
		signIn(EMAIL, PASSWORD); // the agent key is kept and sent again
		assertEquals(agentKey, dbs.getString("AgentKey", "Settings"));
	}

	@Test
	public void theApiAlarmGetsASessionAndSendsTheAgentAndItsScannableSubnets() throws Exception {
		openList();
		// One subnet is scannable and one is not; the server must receive only the scannable one.
		dbs.insertSubnet("192.168.77.1-254", "192.168.77.1", "02:77:00:00:00:01", SSID, 1);
		dbs.insertSubnet("10.0.0.1-254", "10.0.0.1", "02:10:00:00:00:01", "\"Office\"", 0);
		signIn(EMAIL, PASSWORD);
		fireApiAlarm();

		String session = dbs.getString("APISession2", "Settings");
		assertEquals(45, session.length());
		WebApiStandIn.Account account = WebApiStandIn.accountOfSession(session);
		// The frequency is the BGScanFreq default of 10, and the IP is the phone's address from
		// AgentTestBase.
		assertEquals("10", account.agent.getString("frequency"));
		assertEquals("Android_mywifi_1", account.agent.getString("agentversion"));
		assertEquals("192.168.77.2", account.agent.getString("agentip"));
		assertEquals(0, account.agent.getInt("user_profile"));
		assertEquals(1, account.subnets.length());
		assertEquals("192.168.77.1-254", account.subnets.getJSONObject(0).getString("iprange"));
		assertEquals("02:77:00:00:00:01", account.subnets.getJSONObject(0).getString("gatewaymac"));
	}

	@Test
	public void withAStoredTokenOfAnotherLengthTheAlarmStaysOffline() throws Exception {
		openList();
		// A stored token that is not 40 characters long makes the alarm log "Check Online
		// Connection" and get no session, and the form still offers sign-in.
		dbs.updateAllInfo("WebPubToken", "Settings", "short-token");
		app.sendBroadcast(new Intent(app, APIAlarmReceiver.class));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Check Online Connection", lastLog());
		assertEquals("", dbs.getString("APISession2", "Settings"));
		LogInActivity form = Robolectric.buildActivity(LogInActivity.class).setup().get();
		assertTrue(form.findViewById(R.id.log_in_button).isShown());

		// A token of the right length that the server refuses: no session, and the device may sleep.
		dbs.updateAllInfo("WebPubToken", "Settings", new String(new char[40]).replace('\0', 't'));
		// This alarm does reach the server, so the test waits for all background work; the refusal
		// leaves "Online Login" as the last log line and releases the API wake lock.
		app.sendBroadcast(new Intent(app, APIAlarmReceiver.class));
		awaitBackgroundWork();
		assertEquals("Online Login", lastLog());
		assertEquals("", dbs.getString("APISession2", "Settings"));
		assertNull(App.api_wakeLock);
	}

	@Test
	public void scansUploadTheDevicesAndReportPageEditsComeBack() throws Exception {
		String session = online();
		// The first upload sends the default description and known flag, with the IP address as
		// the hostname; the report lists the fields separated by tabs.
		DeviceListActivity list = scannedListWithUpload(session, "02:77:00:00:00:0A");
		JSONObject printer = uploaded(session, "02:77:00:00:00:0A");
		assertEquals("192.168.77.10", printer.getString("ipv4"));
		assertEquals("192.168.77.10", printer.getString("hostname"));
		assertEquals("TYPE IN NAME", printer.getString("desc"));
		assertEquals("0", printer.getString("known"));
		assertTrue(report("GET", "").contains("02:77:00:00:00:0A\t192.168.77.10\t192.168.77.10\tTYPE IN NAME\t0"));

		// Edits made through the report page are fetched by the next scan's sync, and the server
		// keeps them.
		report("POST", "&macaddress=02:77:00:00:00:0A&fieldname=desc&newval=Printer");
		report("POST", "&macaddress=02:77:00:00:00:0A&fieldname=known&newval=1");
		shadowOf(list).clickMenuItem(R.id.action_scan);
		awaitScan(list);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return uploaded(session, "02:77:00:00:00:0A").getString("desc").equals("Printer");
			}
		}, 20000);
		assertEquals("1", uploaded(session, "02:77:00:00:00:0A").getString("known"));
		awaitBackgroundWork(); // the upload closes the shared helper when it ends
		// The edit also reaches the local Devices row.
		android.database.Cursor row = dbs.getMultipleWhere(new String[] {"Description", "known"}, "Devices", "macAddress", "02:77:00:00:00:0A");
		assertTrue(row.moveToFirst());
		assertEquals("Printer", row.getString(0));
		assertEquals(1, row.getInt(1));
		row.close();
	}

	/** The list after a first scan whose upload reached the server. */
	private DeviceListActivity scannedListWithUpload(final String session, final String mac) throws Exception {
		// scannedList confirms the first scan, then the wait runs until the server holds a record
		// under the given key; awaitBackgroundWork keeps the upload task from running into later
		// steps.
		DeviceListActivity list = scannedList();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return uploaded(session, mac) != null;
			}
		}, 20000);
		awaitBackgroundWork();
		return list;
	}

	@Test
	public void privateLevelsHashUnknownDevicesAndDropThemLocally() throws Exception {
		String session = online();
		ScanManager sm = ((App) app).getScanManager();
		// PrivPref 1 hides unknown devices.
		dbs.updateAllInfo("PrivPref", "Settings", "1");
		// the shared salt from the settings takes the place of the agent's own
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkSalt", true).commit();
		dbs.updateAllInfo("SharedSalt", "Settings", "our shared salt");
		String hashed = sm.MacToSHA1("02:77:00:00:00:0A" + "our shared salt");
		scannedListWithUpload(session, hashed);
		JSONObject device = uploaded(session, hashed);
		// The name fields become PRIVATE, the IP is kept, and no record exists under the raw MAC.
		assertEquals("PRIVATE", device.getString("hostname"));
		assertEquals("PRIVATE", device.getString("desc"));
		assertEquals("192.168.77.10", device.getString("ipv4"));
		assertNull(uploaded(session, "02:77:00:00:00:0A"));
		android.database.Cursor rows = dbs.get("*", "Devices");
		assertEquals(0, rows.getCount()); // unknown devices are not kept locally
		rows.close();
	}

	@Test
	public void vendorLevelKeepsTheFirstHalfOfTheMac() throws Exception {
		String session = online();
		// trim drops any whitespace around the stored salt before it is hashed.
		String salt = dbs.getString("Salt", "Settings").trim();
		// PrivPref 2 keeps the first three octets and hashes only the last three with the agent's
		// own salt, through the two-argument MacToSHA1.
		dbs.updateAllInfo("PrivPref", "Settings", "2");
		ScanManager sm = ((App) app).getScanManager();
		String kept = "02:77:00:" + sm.MacToSHA1("00:00:0A" + salt, 2);
		scannedListWithUpload(session, kept);
		assertEquals("PRIVATE", uploaded(session, kept).getString("hostname"));
		assertEquals("192.168.77.10", uploaded(session, kept).getString("ipv4"));
		// MACs that differ only in their last digit stay apart
		assertEquals("192.168.77.11", uploaded(session, "02:77:00:" + sm.MacToSHA1("00:00:0B" + salt, 2)).getString("ipv4"));
	}

	@Test
	public void aSessionTheServerForgotGets403AndANewLogin() throws Exception {
		String session = online();
		DeviceListActivity list = scannedListWithUpload(session, "02:77:00:00:00:0A");
		// Once the server has forgotten every session, the next scan's upload leads the app to
		// schedule another one-shot API alarm. The wait ends when an alarm appears whose request
		// code is not 3.
		WebApiStandIn.forgetSessions();
		shadowOf(list).clickMenuItem(R.id.action_scan);
		awaitScan(list);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (ScheduledAlarm alarm : oneShotApiAlarms()) {
					if (shadowOf(alarm.operation).getRequestCode() != 3) {
						return true;
					}
				}
				return false;
			}
		}, 20000);
		// Firing it logs in again, and the new session differs from the old one.
		fireApiAlarm();
		String newSession = dbs.getString("APISession2", "Settings");
		assertEquals(45, newSession.length());
		assertNotEquals(session, newSession);
	}

	@Test
	public void updateOnTheDetailScreenSendsTheEdit() throws Exception {
		final String session = online();
		DeviceListActivity list = scannedListWithUpload(session, "02:77:00:00:00:0B");
		// Tapping the .11 row opens the detail screen; Update sends the new description and leaves
		// known at "0".
		ScanTest.tap(list, "192.168.77.11");
		DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, nextStarted()).setup().get();
		((EditText) detail.findViewById(R.id.device_description)).setText("Camera");
		detail.findViewById(R.id.device_detail_update_button).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return uploaded(session, "02:77:00:00:00:0B").getString("desc").equals("Camera");
			}
		}, 20000);
		assertEquals("0", uploaded(session, "02:77:00:00:00:0B").getString("known"));
	}

	@Test
	public void theOnlineReportOpensInTheBrowserWithASession() throws Exception {
		online();
		DeviceListActivity list = openList();
		// With a session, the report item opens the report page in a browser with ACTION_VIEW
		// rather than going to sign-in.
		shadowOf(list).clickMenuItem(R.id.online_report);
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://app.netwatch.example/report.php"), browser.getData());
	}

	/** Calls the report page as a signed-in browser would. */
	static String report(String method, String form) throws Exception {
		String credentials = "email=" + EMAIL + "&password=" + PASSWORD;
		// For GET the credentials go in the query string; for POST they go in the body, and form
		// starts with "&" so that it joins them.
		URL url = new URL("https://app.netwatch.example/report.php" + (method.equals("GET") ? "?" + credentials : ""));
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		if (method.equals("POST")) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write((credentials + form).getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// Any status but 200 fails the test; readAllBytes needs Java 9 or later.
		assertEquals(200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
