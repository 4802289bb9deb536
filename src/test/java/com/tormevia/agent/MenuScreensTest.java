/*
 * Reaches each offline menu target the way the app does. It clicks the item on the device list,
 * takes the intent that was started, and builds that activity from it, so the screen sees the
 * app's own extras. It checks the sign-in redirect when there is no session, the help screen's
 * version text, the order of the error log, and the gateway list's toggle, range edit and forget
 * actions. Results are read back from the database, the toasts and the list adapter.
 */
package com.tormevia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu's offline screens: the online report without a session, the gateway list, the error log and help. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends AgentTestBase {

	/** Opens the device list and picks a menu item; returns the activity that item started. */
	private Intent pick(int item) {
		// openList has already taken the wizard's intent, so nextStarted returns the activity this
		// menu item started, or null if there was none.
		shadowOf(openList()).clickMenuItem(item);
		return nextStarted();
	}

	/** A dialog button's click reaches its listener through the main looper. */
	static void press(AlertDialog dialog, int button) {
		// Idling the main looper after the click makes the listener's database and UI changes
		// visible to the next assert.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onlineReportWithoutASessionAsksToSignIn() {
		// After a first run there is no online session, so the report item shows a toast and sends
		// the user to LogInActivity.
		Intent opened = pick(R.id.online_report);
		assertEquals("Please sign in for Analytics Reports", ShadowToast.getTextOfLatestToast());
		assertEquals(LogInActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void helpShowsTheVersionName() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, pick(R.id.help)).setup().get();
		// The text comes from the package's version name.
		assertEquals("Version: 1.0", ((TextView) help.findViewById(R.id.versionNumber)).getText().toString());
	}

	@Test
	public void errorLogShowsTimeAndMessageNewestFirst() {
		Intent opened = pick(R.id.error_logs);
		MySQLiteHelper log = new MySQLiteHelper(app);
		// The lines are written after the menu click but before the screen is built, so the screen
		// reads them when it is created; each log row holds the message at index 0 and the time at
		// index 1.
		log.sendLog("older line");
		log.sendLog("newer line");
		String time = log.getLogs().get(0)[1];

		ErrorLoggingActivity screen = Robolectric.buildActivity(ErrorLoggingActivity.class, opened).setup().get();
		String text = ((TextView) screen.findViewById(R.id.error_log_text)).getText().toString();
		// Each entry is "time, message" followed by a blank line, with the newest first.
		assertTrue(text, text.startsWith(time + ", newer line\n\n"));
		assertTrue(text.indexOf("newer line") < text.indexOf("older line"));
		// The launch's own "System Started" line appears too.
		assertTrue(text.contains(", System Started\n\n"));
	}

	@Test
	public void gatewayListSetsScannableEditsTheRangeAndForgets() {
		Intent opened = pick(R.id.gateway_check);
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		// The first network is stored as not scannable and the second as scannable; the adapter
		// lists them in the order they were inserted.
		dbs.insertSubnet("192.168.77.1-254", "192.168.77.1", "02:77:00:00:00:01", SSID, 0);
		dbs.insertSubnet("10.0.0.1-254", "10.0.0.1", "02:10:00:00:00:01", "\"Office\"", 1);

		GatewayCheckActivity screen = Robolectric.buildActivity(GatewayCheckActivity.class, opened).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.gatewayList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Name: " + SSID + "\t Scannable: No\n IP Range: 192.168.77.1-254\t Mac: 02:77:00:00:00:01",
				list.getAdapter().getItem(0));

		list.performItemClick(null, 0, 0);
		// A tap opens a question; its positive button marks the tapped network scannable, and the
		// row's text changes from No to Yes.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, dbs.getInt("Scannable", "Subnet"));
		assertTrue(list.getAdapter().getItem(0).toString().contains("\t Scannable: Yes\n"));

		// A long press opens a dialog whose positive button is Edit and whose negative button is
		// Forget.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // Edit
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText range = (EditText) edit.findViewById(R.id.ipRange);
		assertEquals("192.168.77.1-254", range.getText().toString());
		range.setText("192.168.77.1-20");
		// Saving writes IPRange, shows a toast with the new range and refreshes the row's text.
		press(edit, DialogInterface.BUTTON_POSITIVE); // Save
		assertEquals("IP Range set to: 192.168.77.1-20", ShadowToast.getTextOfLatestToast());
		assertEquals("192.168.77.1-20", dbs.getString("IPRange", "Subnet"));
		assertTrue(list.getAdapter().getItem(0).toString().endsWith("\n IP Range: 192.168.77.1-20\t Mac: 02:77:00:00:00:01"));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // Edit again
		edit = ShadowAlertDialog.getLatestAlertDialog();
		// Opening Edit again shows the saved range; the negative button closes the dialog without
		// a change.
		assertEquals("192.168.77.1-20", ((EditText) edit.findViewById(R.id.ipRange)).getText().toString());
		press(edit, DialogInterface.BUTTON_NEGATIVE);

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Forget deletes the first network's row, leaving only the office network, whose MAC and
		// scannable flag are now the ones read back.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // Forget
		assertEquals("02:10:00:00:00:01", dbs.getString("gatewayMac", "Subnet"));
		assertEquals(1, dbs.getInt("Scannable", "Subnet"));
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0); // now the office network
		// The negative answer to the tap question turns scanning off for that network.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, dbs.getInt("Scannable", "Subnet"));
	}
}
