/*
 * Drives DeviceListActivity's scan menu against the emulated Wi-Fi, whose network holds hosts .1,
 * .2, .10 and .11. It checks both the list shown and the Subnet and Devices tables, read through
 * MyPrimaryDBHelper. setGateway moves the gateway to test a second network or an unreachable one.
 * The detail tests tap a listed address and edit that device, either in DeviceDetailActivity on a
 * phone or in the list's own detail pane on a large screen, and editAndUpdate checks both cases
 * the same way.
 */
package com.tormevia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Scanning the stand-in LAN, and a device's details. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AgentTestBase {

	@Test
	public void theFirstScanStoresTheNetworkAndListsTheLan() throws Exception {
		DeviceListActivity list = openList();
		shadowOf(list).clickMenuItem(R.id.action_scan);
		// Confirming an unknown network stores it as a Subnet row: the host range 1-254, the
		// gateway's address and ARP MAC, and Scannable 1.
		AlertDialog firstTime = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(firstTime).getMessage().toString().startsWith("This is the First Time this network has been seen."));
		MenuScreensTest.press(firstTime, DialogInterface.BUTTON_POSITIVE);
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		assertEquals("192.168.77.1-254", dbs.getString("IPRange", "Subnet"));
		assertEquals("192.168.77.1", dbs.getString("gatewayIP", "Subnet"));
		assertEquals("02:77:00:00:00:01", dbs.getString("gatewayMac", "Subnet"));
		assertEquals(1, dbs.getInt("Scannable", "Subnet"));

		awaitScan(list);
		String ssid = DeviceListActivity.sm.getSSID();
		// Four devices are found: the gateway .1 plus .2, .10 and .11.
		assertEquals("Found 4 devices on " + ssid, ((TextView) list.findViewById(R.id.status_line)).getText().toString());
		// rows() sorts the addresses as strings, so the expected order is .1, .10, .11, .2.
		assertEquals(lanRows(), rows(list));
		assertEquals("02:77:00:00:00:0A", macOf("192.168.77.10"));
		assertEquals("02:77:00:00:00:0B", macOf("192.168.77.11"));
		assertEquals("02:77:00:00:00:01", macOf("192.168.77.1"));
		// The MAC stored for .2 is not fixed here; the test only requires that one exists.
		assertNotNull(macOf("192.168.77.2"));

		// Backdating every lastFound and scanning again shows that a rescan refreshes the known
		// rows and adds none: the date changes and the count stays 4.
		dbs.updateAllInfo("lastFound", "Devices", "2000-01-01 00:00:00");
		shadowOf(list).clickMenuItem(R.id.action_scan);
		awaitScan(list);
		assertFalse(dbs.getString("lastFound", "Devices").startsWith("2000"));
		assertEquals(4, count("Devices"));

		// Another network, behind .10, is stored beside this one, which keeps its gateway.
		setGateway(10);
		// The new gateway brings the first-time dialog back, and it must be confirmed before that
		// scan runs.
		shadowOf(list).clickMenuItem(R.id.action_scan);
		MenuScreensTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		awaitScan(list);
		assertEquals(2, count("Subnet"));
		Cursor first = dbs.getWhere("gatewayIP", "Subnet", "gatewayMac", "02:77:00:00:00:01");
		assertTrue(first.moveToFirst());
		assertEquals("192.168.77.1", first.getString(0));
		first.close();
	}

	/** The phone's Wi-Fi with its gateway at 192.168.77.host. */
	private void setGateway(int host) {
		// Reads the current DhcpInfo and changes only its gateway before handing it back through
		// the shadow, so the other DHCP fields stay as they were set up.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		dhcp.gateway = ipToInt(host);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	@Test
	public void aGatewayMissingFromTheArpTableIsNoNetworkToStore() throws Exception {
		DeviceListActivity list = openList();
		setGateway(0); // the subnet's own address, which nothing reaches, so the ARP table has no row for it
		// preScan is called directly with the list as context. It returns false, shows a toast
		// instead of a dialog, and stores no Subnet row.
		assertFalse(new MACAddressCheckActivity().preScan(list));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Error the Gateway MAC address is null.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("Subnet"));
	}

	@Test
	public void withoutWifiADialogOffersTheSettingsAndNothingIsScanned() throws Exception {
		DeviceListActivity list = openList();
		setWifi(app, false);
		// With Wi-Fi off, the scan item only offers the Wi-Fi settings. Accepting starts that
		// system screen, and both tables stay empty.
		shadowOf(list).clickMenuItem(R.id.action_scan);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.must_connect_title), shadowOf(dialog).getTitle().toString());
		MenuScreensTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
		assertEquals(0, count("Devices"));
		assertEquals(0, count("Subnet"));
	}

	@Test
	public void tappingADeviceShowsItsDetailsAndUpdateStoresTheEdit() throws Exception {
		DeviceListActivity list = scannedList();
		tap(list, "192.168.77.10");
		// On a phone-sized screen the tap starts DeviceDetailActivity, and that same intent is
		// then used to build it, so it shows the tapped device.
		Intent opened = nextStarted();
		assertEquals(DeviceDetailActivity.class.getName(), opened.getComponent().getClassName());
		DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, opened).setup().get();
		editAndUpdate(detail.findViewById(R.id.device_detail_container));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onALargeScreenTheDetailsShowBesideTheList() throws Exception {
		DeviceListActivity list = scannedList();
		tap(list, "192.168.77.10");
		// Idling the main looper lets pending fragment work run before the pane is read; in this
		// layout no activity is started.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(nextStarted());
		editAndUpdate(list.findViewById(R.id.device_detail_container));
	}

	/**
	 * Used by both layouts: checks the fields shown for .10, then edits the description and known
	 * status, and checks the Devices row after Update.
	 */
	private void editAndUpdate(android.view.View detail) {
		assertEquals("192.168.77.10", text(detail, R.id.device_ip_address));
		assertEquals("02:77:00:00:00:0A", text(detail, R.id.device_mac_address));
		// The hostname field shows the address itself, and the description shows its placeholder
		// text.
		assertEquals("192.168.77.10", text(detail, R.id.device_hostname));
		assertEquals("TYPE IN NAME", text(detail, R.id.device_description));
		// First found must look like yyyy-MM-dd HH:mm:ss; last found is only checked to have that
		// format's 19 characters.
		assertTrue(text(detail, R.id.device_first_found).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(19, text(detail, R.id.device_last_found).length());

		((EditText) detail.findViewById(R.id.device_description)).setText("Printer");
		((RadioButton) detail.findViewById(R.id.device_detail_known_radio)).setChecked(true);
		// Update saves the edit: the toast confirms it, and the row holds Description Printer and
		// known 1.
		detail.findViewById(R.id.device_detail_update_button).performClick();
		assertEquals("Information Updated!", ShadowToast.getTextOfLatestToast());
		Cursor row = MyPrimaryDBHelper.getsInstance(app).getMultipleWhere(new String[] {"Description", "known"}, "Devices", "IP", "192.168.77.10");
		assertTrue(row.moveToFirst());
		assertEquals("Printer", row.getString(0));
		assertEquals(1, row.getInt(1));
		row.close();
	}

	/**
	 * Reads a TextView's text under root; a view with that id that is not a TextView throws
	 * ClassCastException.
	 */
	static String text(android.view.View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The expected list rows, already in the string order that rows() produces.
	 */
	static List<String> lanRows() {
		List<String> rows = new ArrayList<String>();
		for (String host : new String[] {"1", "10", "11", "2"}) {
			rows.add("192.168.77." + host);
		}
		return rows;
	}

	static ListView listView(DeviceListActivity list) {
		return ((DeviceListFragment) list.getSupportFragmentManager().findFragmentById(R.id.device_list)).getListView();
	}

	/**
	 * Reads each adapter item's toString, which is the address shown, and sorts the result so the
	 * check does not depend on the adapter's order.
	 */
	static List<String> rows(DeviceListActivity list) {
		ListView view = listView(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			rows.add(view.getAdapter().getItem(i).toString());
		}
		java.util.Collections.sort(rows);
		return rows;
	}

	/**
	 * Clicks the first row whose item text equals ip, passing its position as both position and
	 * id. An address that is not listed fails the test with an AssertionError.
	 */
	static void tap(DeviceListActivity list, String ip) {
		ListView view = listView(list);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (view.getAdapter().getItem(i).toString().equals(ip)) {
				view.performItemClick(view, i, i);
				return;
			}
		}
		throw new AssertionError(ip + " is not listed");
	}

	/**
	 * Looks up the stored MAC for an address, giving null when no Devices row has it; the cursor
	 * is closed before returning.
	 */
	String macOf(String ip) {
		Cursor row = MyPrimaryDBHelper.getsInstance(app).getWhere("macAddress", "Devices", "IP", ip);
		String mac = row.moveToFirst() ? row.getString(0) : null;
		row.close();
		return mac;
	}
}
