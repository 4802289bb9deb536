/*
 * Decides whether the current Wi-Fi network may be scanned, keyed on the gateway's MAC address.
 * preScan reads the gateway IP from DHCP, finds that IP's MAC in the kernel ARP table, and looks
 * the MAC up in the Subnet table through MyPrimaryDBHelper. A known network gets an answer at
 * once. An unknown one prompts the user: by notification from a restricted context, or by dialog
 * otherwise, and the dialog's answer stores a Subnet row. The same class also receives the
 * notification's "No" broadcast and cancels that notification.
 */
package com.tormevia.agent;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigInteger;
import java.net.InetAddress;

public class MACAddressCheckActivity extends
        android.content.BroadcastReceiver {

	/**
	 * Result of preScan, reset to false at the start of each call and written only through
	 * setFlag; the dialog's click handler sets it to true after preScan has already returned.
	 */
	private boolean flag;
	/**
	 * Shared singleton helper; the dialog handler reassigns it and closes it in its finally block.
	 */
	private MyPrimaryDBHelper dbs;

	public MACAddressCheckActivity() {

		// This constructor is empty.
	}

	/**
	 * Returns true only when a usable gateway MAC matches a stored Subnet row that is not blocked.
	 * Every other path returns false, including both prompts and any exception, so a first-seen
	 * network needs a second call after the user answers.
	 */
	public boolean preScan(Context c) throws ScanManager.WiFiNotConnectedException {

		setFlag(0);

		final Context context = c;

		final WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		try {

			DhcpInfo d = wifiManager.getDhcpInfo();
			String routerAddress = Formatter.formatIpAddress(d.gateway);

			// Grab the Routers Mac Address
			final String routerMACAddress = getRouterMACAddress(
					routerAddress).toUpperCase();

			dbs = MyPrimaryDBHelper.getsInstance(context);

			Cursor rsSubnet = dbs.getWhere("Scannable", "Subnet",
					"gatewayMac", routerMACAddress.toUpperCase());

			boolean subnet_exists = false;
			int scannable = 0;

			// Only the first matching row counts; a MAC stored twice uses whichever row the query
			// returns first.
			if (rsSubnet.moveToFirst()) {

				subnet_exists = true;
				scannable = rsSubnet.getInt(0);

			}

			rsSubnet.close();

			boolean empty_router_mac = false;

			// An all-zero MAC, the INVALID placeholder of a gateway missing from the ARP table, or
			// one shorter than 6 characters, is treated as no usable gateway MAC.
			if (routerMACAddress == null
					|| routerMACAddress.equals("00:00:00:00:00:00")
					|| routerMACAddress.equals("INVALID")) {
				empty_router_mac = true;
			}

			if (routerMACAddress.length() < 6) {
				empty_router_mac = true;
			}

			// Only continue when a usable gateway MAC address was found
			if (empty_router_mac != true) {

				if (subnet_exists == true) {

					// A stored Scannable of 0 or less blocks only callers whose context string
					// contains "Restricted"; any other caller gets true for a known network
					// whatever its Scannable value.
					if (scannable <= 0
							&& context.toString().contains("Restricted")) {

						setFlag(0);

					} else {

						setFlag(1);

					}

				} else {

					MySQLiteHelper db = new MySQLiteHelper(c);
					db.sendLog("The Gateway MAC Address was not found in Gateway List.");
					db.close();

					// From a restricted context the question goes out as a notification instead of
					// a dialog, and nothing is stored in Subnet on this path.
					if (context.toString().contains("Restricted")
							|| context.isRestricted()) {

						int notificationId = 0;

						Intent clickIntent = new Intent(context,
								DeviceListActivity.class);
						PendingIntent clickPendingIntent = PendingIntent
								.getActivity(context, 0, clickIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);

						// "No" broadcasts back to this receiver with notificationId 0, which
						// onReceive uses to cancel the notification.
						Intent dismissIntent = new Intent(context,
								MACAddressCheckActivity.class);
						dismissIntent.putExtra("notificationId",
								notificationId);

						PendingIntent piDismiss = PendingIntent.getBroadcast(
								context, 0, dismissIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						Intent scanIntent = new Intent(context,
								DeviceListActivity.class);
						// "Yes" opens DeviceListActivity with scanId 1 in its extras.
						scanIntent.putExtra("scanId", 1);
						// Request code 1 keeps this apart from the body's PendingIntent, which
						// would otherwise share its extras.
						PendingIntent piScan = PendingIntent.getActivity(
								context, 1, scanIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								context);
						mBuilder.setSmallIcon(R.drawable.ic_launcher);
						mBuilder.setContentTitle("Scan Error");
						mBuilder.setContentText("The Gateway MAC Address was not found in Gateway list.");
						mBuilder.setContentIntent(clickPendingIntent);

						mBuilder.setStyle(new NotificationCompat.BigTextStyle()
								.bigText("This is the First Time this network has been seen. \nDo you want to auto-scan this network?"));

						mBuilder.addAction(R.drawable.abs__ic_clear, "No",
								piDismiss);

						mBuilder.addAction(R.drawable.abs__ic_go, "Yes",
								piScan);

						NotificationManager mNotificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);

						// Fires the notification
						mNotificationManager.notify(notificationId,
								mBuilder.build());

					} else {

						// Runs once per button press. It builds the range string, stores the
						// network with Scannable 1 for Yes or 0 for No, then in finally closes the
						// helper, sets flag and asks the user to press Scan again.
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {

									cIsIPUtils oIPUtils = new cIsIPUtils();

									String ipToCombine = "";
									String rangeSize = "1-254";

									// The int IP from WifiManager becomes bytes through
									// BigInteger.toByteArray, and those bytes pass through
									// oIPUtils.reverseArray before InetAddress.getByAddress.
									InetAddress myAddress = InetAddress
											.getByAddress(oIPUtils
													.reverseArray(BigInteger
															.valueOf(
																	wifiManager
																			.getConnectionInfo()
																			.getIpAddress())
															.toByteArray()));

									String ipAddr = myAddress
											.getHostAddress();

									if (!ipAddr.trim().equals("INVALID")) {

										String[] tempIP = ipAddr.split("\\.");

										tempIP[tempIP.length - 1] = rangeSize;

										for (int i = 0; i < tempIP.length; i++) {
											ipToCombine += tempIP[i] + ".";
										}

										ipToCombine = ipToCombine.substring(
												0,
												ipToCombine.length() - 1);

									}

									dbs = MyPrimaryDBHelper

									.getsInstance(context);

									switch (which) {

									case DialogInterface.BUTTON_POSITIVE:

										dbs.insertSubnet(
												ipToCombine,
												intToIP(wifiManager
														.getDhcpInfo().gateway),
												routerMACAddress
														.toUpperCase(),
												wifiManager
														.getConnectionInfo()
														.getSSID(),
												1);

										// If this network's stored row has a different
										// gatewayIP, every row with that old value is rewritten to
										// the current gateway.
										Cursor rsGatewayIP = dbs.getWhere("gatewayIP",
												"Subnet", "gatewayMac",
												routerMACAddress.toUpperCase());
										if (rsGatewayIP.moveToFirst()) {
											insertNewIPAddress(
													intToIP(wifiManager
															.getDhcpInfo().gateway),
													rsGatewayIP.getString(0));
										}
										rsGatewayIP.close();

										break;

									case DialogInterface.BUTTON_NEGATIVE:

										dbs.insertSubnet(
												ipToCombine,
												intToIP(wifiManager
														.getDhcpInfo().gateway),
												routerMACAddress
														.toUpperCase(),
												wifiManager
														.getConnectionInfo()
														.getSSID(),
												0);

										break;
									}

								} catch (Exception e) {

									// A failure is logged to the error database, and finally still
									// runs.
									MySQLiteHelper db = new MySQLiteHelper(context);
									db.sendLog("The network could not be stored: " + e.getMessage());
									db.close();

								} finally {

									dbs.close();
									setFlag(1);
									Toast.makeText(context,
											"Please press Scan again.",
											Toast.LENGTH_LONG).show();

								}

							}
						};

						if (c.getApplicationContext() != null) {

							AlertDialog.Builder builder = new AlertDialog.Builder(c);

							builder.setMessage(
									"This is the First Time this network has been seen.\n Would you like the Application to Auto-Scan it?")
									.setPositiveButton("Yes",
											dialogClickListener)
									.setNegativeButton("No",
											dialogClickListener);

							final AlertDialog alert = builder.create();

							alert.show();

							final Handler handler = new Handler();
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									if (alert.isShowing()) {
										alert.dismiss();
									}
								}
							};

							// Removing the pending runnable on any dismissal stops it from firing
							// after the user has already answered.
							alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									handler.removeCallbacks(runnable);
								}
							});

							// The dialog closes itself after 10 seconds (10 * 1000 ms). Closing
							// without a button press calls no click handler, so no Subnet row is
							// stored and the next call prompts again.
							handler.postDelayed(runnable, 10 * 1000);

						}
					}
				}

			} else {

				// The MAC string, which may be "INVALID", goes into the error log.
				MySQLiteHelper db = new MySQLiteHelper(c);
				db.sendLog("The Gateway MAC address is "
						+ routerMACAddress + " . Aborting scan.");
				db.close();

				Toast.makeText(context,
						"Error the Gateway MAC address is null.",
						Toast.LENGTH_LONG).show();

				setFlag(0);
			}

		} catch (Exception e) {
			// Do Nothing
		}

		return flag;
	}

	/**
	 * Only 0 and 1 change flag; any other value leaves it as it was.
	 */
	private void setFlag(int i) {

		switch (i) {
		case 0:
			flag = false;
			break;
		case 1:
			flag = true;
			break;
		}

	}

	/**
	 * Rewrites every Subnet row whose gatewayIP equals oldIPAddress to ipAddress; when the two are
	 * equal, no database write happens.
	 */
	private void insertNewIPAddress(String ipAddress, String oldIPAddress) {

		if (!oldIPAddress.equals(ipAddress)) {
			dbs.updateInfoWhere("gatewayIP", "Subnet", oldIPAddress,
					"gatewayIP", ipAddress);

		}

	}

	/**
	 * Splits each line of /proc/net/arp on runs of spaces, taking the IP from index 0 and the
	 * hardware address from index 3. The first line whose IP matches decides: a six-pair colon
	 * address is returned, and anything else gives "INVALID". A null or " " input, no matching
	 * line, or a read error also give "INVALID". The header line never matches, because its first
	 * field is the word IP.
	 */
	private String getRouterMACAddress(String ipAddress) {

		String mac = "INVALID";

		try {

			if (ipAddress == null || ipAddress.equals(" ")) {
				return mac;
			} else {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader("/proc/net/arp"));
					String line;
					while ((line = br.readLine()) != null) {
						String[] splitted = line.split(" +");
						if (splitted != null && splitted.length >= 4) {
							String device = splitted[0];
							if (ipAddress.equals(device)) {

								mac = splitted[3];
								// Any two characters per pair pass, e.g. "aa:bb:cc:dd:ee:ff";
								// preScan uppercases the result.
								if (mac.matches("..:..:..:..:..:..")) {

									break;

								} else {
									mac = "INVALID";
									break;
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						br.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			// do nothing

		}

		return mac;
	}

	/**
	 * Reads the packed address low byte first, so 0x0101A8C0 gives 192.168.1.1.
	 */
	private String intToIP(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
				+ ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);

	}

	/**
	 * Handles the notification's "No" broadcast; an intent without notificationId defaults to 999
	 * and cancels nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		int notificationId = intent.getIntExtra("notificationId", 999);

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		switch (notificationId) {

		case 0:

			manager.cancel(notificationId);

			break;

		}

	}

}
