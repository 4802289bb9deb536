/*
 * Finds the devices on the current Wi-Fi network, stores them in a local database and, when a
 * session is stored, uploads them to a remote service. A broadcast receiver follows Wi-Fi
 * connectivity and moves the manager through its Status values. scan() checks Wi-Fi and a pre-scan
 * test, then actualscan() starts one ParallelNeighbourScanner for each site-local IPv4 interface
 * address, using an address range stored for the gateway's MAC. Found neighbours go into a map
 * keyed by IP and are pushed to weakly held listeners. When a scanner finishes, MACs from the
 * kernel neighbour table are attached, Devices rows are written, an upload task is started and the
 * app wake lock is released.
 */
package com.tormevia.agent;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScanManager
{

	//********************** Private Fields **********************//

	private final SortedMap<String, Neighbour> neighbourhood = new TreeMap<String, Neighbour>();

	/**
	 * Listener sets are backed by a WeakHashMap, so a listener that nothing else references can
	 * vanish without a remove call. Adding the same listener twice keeps a single entry.
	 */
	private final Set<SetStatusCallback> setStatusCallbacks = Collections.newSetFromMap(new WeakHashMap<SetStatusCallback, Boolean>(1));

	private final Set<NeighbourFoundCallback> neighbourFoundCallbacks = Collections
			.newSetFromMap(new WeakHashMap<NeighbourFoundCallback, Boolean>(1));

	private final Set<ResetNeighbourhoodCallback> resetNeighbourhoodCallbacks = Collections
			.newSetFromMap(new WeakHashMap<ResetNeighbourhoodCallback, Boolean>(1));

	/**
	 * Scanners still running. Each completion removes its scanner, and the status becomes
	 * SCAN_COMPLETE only when the list is empty.
	 */
	private final List<ParallelNeighbourScanner> parallelNeighbourScanners = new LinkedList<ParallelNeighbourScanner>();

	private final Set<ExceptionHandler> exceptionHandlers = Collections
			.newSetFromMap(new WeakHashMap<ExceptionHandler, Boolean>(1));

	/**
	 * Read by scan() to refuse a second scan and by cancelScan() to decide whether scanners need
	 * cancelling.
	 */
	private Status status = Status.NEW;

	private String SSID = null;

	/**
	 * Holds the SSID from before the latest connectivity broadcast. The receiver compares it with
	 * the new SSID to choose between CONNECTED, SSID_CHANGED, NOT_CONNECTED and
	 * CONNECTION_DROPPED.
	 */
	private String oldSSID = null;

	/**
	 * Range text read from the Subnet table for the current gateway MAC and passed to
	 * generate_ips. When no row matches, it keeps the value from an earlier scan, or null before
	 * the first match.
	 */
	private String IPRange = null;

	/**
	 * Uppercased result of getRouterMACAddress, so it is "INVALID" when /proc/net/arp has no
	 * well-formed entry for the gateway.
	 */
	private String gatewayMac = null;

	/**
	 * IP string to MAC string. Filled by resyncArpTable with REACHABLE or DELAY entries only, plus
	 * each local interface's own address added in actualscan.
	 */
	private Map<String, String> arpTable = new HashMap<String, String>();
	/**
	 * MACs of this device's own interfaces. A neighbour whose MAC is in this list is marked as the
	 * agent.
	 */
	private List<String> localMacAddresses = new LinkedList<String>();
	/**
	 * Dotted gateway IPs from DHCP. A neighbour whose IP is in this list is marked as the gateway.
	 */
	private List<String> gatewayAddresses = new LinkedList<String>();

	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



	//********************** Public Fields **********************//

	public MyPrimaryDBHelper dbs;

	/**
	 * These cursor fields are shared by scancomplete_lookuparp and the sendDeviceAPI background
	 * task. Whichever runs last reassigns them, so each user opens and closes its own query in
	 * turn.
	 */
	public Cursor rsCount;
	public Cursor rsIPRange;
	public Cursor rsSubnet;
    public Cursor rsOneDevice;

	/**
	 * Replaced on every scan() call and used later by the completion callback and both AsyncTasks.
	 * It is null until the first scan.
	 */
	public Context context;

	/**
	 * Built in the constructor and has no effect until it is registered with a Context for
	 * connectivity broadcasts.
	 */
	public final BroadcastReceiver connectivityChangeReceiver;



	//********************** Constructor **********************//

	public ScanManager(final App app)
	{
		connectivityChangeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Every connectivity broadcast stops a running scan, even when the SSID is
				// unchanged. cancelScan also releases the app wake lock.
				cancelScan();

				// Must be saved before the condition below overwrites SSID.
				ScanManager.this.oldSSID = ScanManager.this.SSID;

				ConnectivityManager conManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
				WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

				NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// The condition assigns SSID as a side effect. If Wi-Fi reports connected but
				// getSSID() returns null, the else branch runs and resets SSID to null.
				if (networkInfo.isConnected() && wifiManager.isWifiEnabled() && (ScanManager.this.SSID = wifiManager.getConnectionInfo().getSSID()) != null)
				{
					if (ScanManager.this.oldSSID == null)
					{
						setStatus(Status.CONNECTED);
					}
					else
					{
						// Only the old SSID is trimmed. If the SSID is unchanged, no status is set
						// and listeners hear nothing.
						if (!ScanManager.this.oldSSID.trim().equals(ScanManager.this.SSID))
							setStatus(Status.SSID_CHANGED);
					}
				}
				else
				{
					ScanManager.this.SSID = null;

					if (ScanManager.this.oldSSID == null)
						setStatus(Status.NOT_CONNECTED);
					else
						setStatus(Status.CONNECTION_DROPPED);
				}
			}
		};
	}



	//********************** Public Methods **********************//

	public void addExceptionHandler(ExceptionHandler eh)
	{
		// Null handlers are ignored.
		if (eh != null)
			this.exceptionHandlers.add(eh);
	}



	public void removeExceptionHandler(ExceptionHandler eh)
	{
		this.exceptionHandlers.remove(eh);
	}



	public void addSetStatusCallback(SetStatusCallback ssc)
	{
		if (ssc != null)
		{
			// The new listener gets the current status with initial=true before it is added. After
			// that it hears every change with initial=false.
			ssc.setStatus(this.status, true);
			this.setStatusCallbacks.add(ssc);
		}
	}



	public void removeSetStatusCallback(SetStatusCallback ssc)
	{
		this.setStatusCallbacks.remove(ssc);
	}



	public void addNeighbourFoundCallback(NeighbourFoundCallback nfc)
	{
		if (nfc != null)
		{
			// Replays neighbours already found one at a time, in the map's string order, so a late
			// listener starts with the full list.
			for (Neighbour neigh : this.neighbourhood.values())
				nfc.neighbourFound(neigh);

			this.neighbourFoundCallbacks.add(nfc);
		}
	}



	public void removeNeighbourFoundCallback(NeighbourFoundCallback nfc)
	{
		this.neighbourFoundCallbacks.remove(nfc);
	}



	public void addResetNeighbourhoodCallback(ResetNeighbourhoodCallback rnc)
	{
		if (rnc != null)
		{
			// Told to reset at once so it starts empty. Neighbours already found are replayed only
			// through addNeighbourFoundCallback.
			rnc.resetNeighbourhood();
			this.resetNeighbourhoodCallbacks.add(rnc);
		}
	}



	public void removeResetNeighbourhoodCallback(ResetNeighbourhoodCallback rnc)
	{
		this.resetNeighbourhoodCallbacks.remove(rnc);
	}



	public Neighbour getNeighbour(String addr)
	{
		// Returns null when addr is not a key. Keys are in the format produced by getIpString.
		return this.neighbourhood.get(addr);
	}



	public String getSSID()
	{
		return this.SSID;
	}



	public String getOldSSID()
	{
		return this.oldSSID;
	}



	/**
	 * Logs the start and returns silently if a scan is already running. Throws if Wi-Fi is not
	 * connected. Otherwise it fires the update request when a session is stored and runs the
	 * pre-scan check, and actualscan does the rest.
	 */
	public void scan(Context contextin) throws WiFiNotConnectedException
	{

		MySQLiteHelper db = new MySQLiteHelper(contextin);
		// The log entry is written even when the scan is refused just below.
		db.sendLog("Scan Started");
		db.close();
		
		if (this.status == Status.SCANNING) {return;}
        context=contextin;

		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// context has already been replaced at this point even when this throws.
		if (!networkInfo.isConnected())  {throw new WiFiNotConnectedException();}
		dbs = MyPrimaryDBHelper.getsInstance(context);
		// The first column of the first Settings row is taken as the session id. An empty or
		// whitespace-only value skips the update request.
		Cursor resultSet = dbs.get("APISession2", "Settings");

		if (resultSet.moveToFirst())
		{
			if (resultSet.getString(0) != null && !resultSet.getString(0).trim().equals("") && !resultSet.getString(0).trim().equals(" "))
			{
				// The update runs on an AsyncTask, so its result may be applied while the scan is
				// still running.
				new updateAPI().execute(resultSet.getString(0));
			}
		}
		resultSet.close();
		dbs.close();

		final MACAddressCheckActivity checkBeforeScan = new MACAddressCheckActivity();

		// Decides whether the scan runs, unless the preference below overrides it.
		boolean flag =  checkBeforeScan.preScan(context);

		//with gateway validation turned on the scan always runs
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
		// The preference defaults to true, so when the key was never stored the pre-scan result is
		// ignored and the scan runs.
		boolean gateway = prefs.getBoolean("gatewayValidation",true);
			if (gateway) {
				flag = true;
			}

		if (flag) {
			actualscan(contextin);
		} else {
			// No scan starts, so none will release an auto-scan's wake lock.
			App.releaseWakeLock();
		}


	}








	/**
	 * For each interface with a hardware address and each site-local IPv4 address on it, records
	 * gateway and local MAC data, builds the address list and starts a scanner. Each caught
	 * exception type goes to the matching handler method. Any handler returning false cancels the
	 * scan, and with no handlers registered the scan carries on.
	 */
	private void actualscan(Context contextin)
	{

//Clear previous notifications
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notifications with ids 0 and 1 posted through this NotificationManager.
		manager.cancel(0);
		manager.cancel(1);

		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Reset comes before SCANNING, so listeners see an empty list before the new status.
		resetNeighbourhood();

		// Set before any scanner starts, so a second scan() call made meanwhile returns early.
		setStatus(Status.SCANNING);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);

		try
		{
			Enumeration<NetworkInterface> ifEnum = NetworkInterface.getNetworkInterfaces();

			// Cleared and refilled from "ip neigh" so entries from an earlier network are dropped.
			arpTable.clear();
			resyncArpTable();

			while (ifEnum.hasMoreElements())
			{
				NetworkInterface iface = ifEnum.nextElement();

				byte[] macBytes = iface.getHardwareAddress();
				String iface_macAddress = null;
				if (macBytes != null)
				{
					// Formats the first six bytes. Formatter prints a negative Byte as its
					// unsigned value, so 0xAB becomes "AB". A hardware address shorter than six
					// bytes throws a RuntimeException, which the last catch handles.
					iface_macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5]);
				}

				for (InterfaceAddress ifAddr : iface.getInterfaceAddresses())
				{

					// site-local means 10/8, 172.16/12 or 192.168/16.
					if (iface_macAddress != null && ifAddr.getAddress().isSiteLocalAddress() && InetAddressUtils.isIPv4Address(ifAddr.getAddress().getHostAddress()))
					{
						this.localMacAddresses.add(iface_macAddress);
						// Both the gateway IP and its MAC come from the DHCP info, whichever
						// interface this is.
						this.gatewayAddresses.add(Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway));
						// getRouterMACAddress never returns null, so toUpperCase is applied to
						// either a MAC or "INVALID".
						this.gatewayMac = getRouterMACAddress(Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway)).toUpperCase();
						// Puts the device's own address into the table, so scancomplete_lookuparp
						// can store it and mark it as the agent.
						this.arpTable.put(ifAddr.getAddress().getHostAddress(), iface_macAddress);

						this.SSID = wifiManager.getConnectionInfo().getSSID();
						dbs = MyPrimaryDBHelper.getsInstance(context);
						// The stored range is looked up by gateway MAC, so each network remembered
						// in Subnet gets its own range.
						rsIPRange = dbs.getWhere("IPRange", "Subnet", "gatewayMac", this.gatewayMac);
						if (rsIPRange.moveToFirst())
						{
							this.IPRange = rsIPRange.getString(0);
						}
						rsIPRange.close();
						dbs.close();

						cIsIPUtils oIPUtils = new cIsIPUtils();
						ArrayList<String> string_addrs = oIPUtils.generate_ips(this.IPRange);
						int addressCount = string_addrs.size();
						InetAddress addresses[] = new InetAddress[addressCount];
						// An address that fails to resolve leaves a null slot, and the array keeps
						// its full length.
						for (int i = 0; i < string_addrs.size(); i++)
						{

							try
							{
								addresses[i] = InetAddress.getByName(string_addrs.get(i));

							}
							catch (Exception e)
							{
							}

						}

						InetAddress[] addrs;

						// Falls back to the range derived from the interface address and netmask
						// when the stored range produced nothing.
						if (addresses.length > 0)
						{

							addrs = addresses;
						}
						else
						{

							addrs = ScannableNetwork.newScannableNetwork(ifAddr).scannableAddresses();
						}

						if (addrs.length > 0)
						{

							// One scanner for each matching interface address.
							ParallelNeighbourScanner pns = new ParallelNeighbourScanner(iface);

							pns.setOnScanCompleteCallback(new ParallelNeighbourScanner.OnScanCompleteCallback()
							{
								@Override
								public void onScanComplete(ParallelNeighbourScanner that)
								{
									// Runs each time any scanner finishes, so with several
									// scanners the lookup, database writes, upload and wake-lock
									// release happen once per scanner.
									arpifyNeighbours(ScanManager.this.neighbourhood.values());
									scancomplete_lookuparp(ScanManager.this.neighbourhood.values(), context);
									// Remove first, then test for empty, so SCAN_COMPLETE is set
									// only after the last scanner finishes.
									ScanManager.this.parallelNeighbourScanners.remove(that);
									if (ScanManager.this.parallelNeighbourScanners.isEmpty())
										setStatus(Status.SCAN_COMPLETE);
								}
							});

							pns.setOnIOExceptionCallback(new ParallelNeighbourScanner.OnIOExceptionCallback()
							{
								@Override
								public void onIOException(IOException... exceptions)
								{
									// Every exception is offered to every handler. One refusal is
									// enough to cancel.
									boolean cancel = false;

									for (IOException e : exceptions)
									{
										for (ExceptionHandler eh : ScanManager.this.exceptionHandlers)
											if (!eh.handleParallelScannerIOException(e))
												cancel = true;
									}

									if (cancel)
										cancelScan();
								}
							});

							pns.setOnNeighbourFoundCallback(new ParallelNeighbourScanner.OnNeighbourFoundCallback()
							{
								@Override
								public void onNeighbourFound(Neighbour... neighbours)
								{
									// Neighbours are stored and announced as each batch arrives,
									// not at the end.
									addNeighbour(neighbours);
								}
							});

							pns.executeScan(settings, addrs);

							this.parallelNeighbourScanners.add(pns);
						}
					}
				}
			}
		}
		catch (SocketException e)
		{
			boolean cancel = false;

			for (ExceptionHandler handler : this.exceptionHandlers)
				if (!handler.handleSocketException(e))
					cancel = true;

			if (cancel)
				cancelScan();
		}
		catch (ScannableNetwork.UnscannableAddressException e)
		{
			boolean cancel = false;

			for (ExceptionHandler handler : this.exceptionHandlers)
				if (!handler.handleUnscannableAddressException(e))
					cancel = true;

			if (cancel)
				cancelScan();
		}
		catch (ScannableNetwork.InsufficientNetmaskException e)
		{
			boolean cancel = false;

			for (ExceptionHandler handler : this.exceptionHandlers)
				if (!handler.handleInsufficientNetmaskException(e))
					cancel = true;

			if (cancel)
				cancelScan();
		}
		catch (ParallelNeighbourScanner.ThreadOverloadException e)
		{
			boolean cancel = false;

			for (ExceptionHandler handler : this.exceptionHandlers)
				if (!handler.handleThreadOverloadException(e))
					cancel = true;

			if (cancel)
				cancelScan();
		}
		catch (RuntimeException e)
		{
			boolean cancel = false;

			for (ExceptionHandler eh : this.exceptionHandlers)
			{
				// Each handler gets its own wrapper around the same RuntimeException.
				UncaughtRuntimeException ure = new UncaughtRuntimeException(e);

				if (!eh.handleUncaughtRuntimeException(ure))
					cancel = true;
			}

			if (cancel)
				cancelScan();
		}
	}



	/**
	 * Scanners are cancelled, SCAN_CANCELLED is set and the neighbour list is cleared only while
	 * SCANNING. The wake-lock release and list clear below happen on every call.
	 */
	public void cancelScan()
	{
		if (this.status == Status.SCANNING)
		{
			for (ParallelNeighbourScanner pns : this.parallelNeighbourScanners)
				pns.cancel();

			setStatus(Status.SCAN_CANCELLED);

			resetNeighbourhood();
		}

//********************Release wake lock *********************//
		App.releaseWakeLock();

		// Drops scanners even when the status was not SCANNING.
		this.parallelNeighbourScanners.clear();
	}



	public int getNeighbourhoodSize()
	{
		return this.neighbourhood.size();
	}



	//********************** Private Methods **********************//

	private void setStatus(Status status)
	{
		// The field is set before listeners are called, so a listener that reads it sees the new
		// value. Setting the same status again notifies the listeners again.
		this.status = status;

		for (SetStatusCallback callback : this.setStatusCallbacks)
			callback.setStatus(status, false);
	}



	/**
	 * Puts each neighbour into the map, replacing any entry with the same IP. It then re-reads the
	 * kernel table once per neighbour, which launches "ip neigh" once per neighbour. Listeners get
	 * the whole batch in one call.
	 */
	private void addNeighbour(Neighbour[] neighbours)
	{
		for (Neighbour neigh : neighbours)
		{
			this.neighbourhood.put(neigh.getIpString(), neigh);
			resyncArpTable();
		}

		for (NeighbourFoundCallback nfc : this.neighbourFoundCallbacks)
			nfc.neighbourFound(neighbours);
	}



	private void resetNeighbourhood()
	{
		this.neighbourhood.clear();

		for (ResetNeighbourhoodCallback rnc : this.resetNeighbourhoodCallbacks)
			rnc.resetNeighbourhood();
	}



	/**
	 * Logs completion and reads all stored MACs. For each ARP entry it inserts a row if the MAC is
	 * new, refreshes lastFound and IP, queues an upload row if a session exists, and stores a
	 * hostname. Entries the scanner missed are added as neighbours. If a session is stored, the
	 * upload task is then started, and the wake lock is released at the end.
	 */
	private void scancomplete_lookuparp(Collection<Neighbour> neighbours, Context context)
	{

		MySQLiteHelper db = new MySQLiteHelper(context);
		db.sendLog("Scan Completed");
		db.close();
		boolean add_neighbour;
		ArrayList<String[]> devicesToSend = new ArrayList<String[]>();
        ArrayList<String> macsInDB = new ArrayList<String>();
        try{
            dbs = MyPrimaryDBHelper.getsInstance(context);
            Cursor resultSet = dbs.get("macAddress", "Devices");

            if (resultSet.moveToFirst())
            {do {
                    // Stored MACs are uppercased so the contains check below ignores case. A
                    // failure here is swallowed and leaves the list partial.
                    macsInDB.add(resultSet.getString(0).toUpperCase());
                }
                while (resultSet.moveToNext());

            }
            resultSet.close();
        }
        catch (Exception e) {

        }

		// Picks up kernel entries that appeared while the scanners ran.
		resyncArpTable();

		// An exception anywhere in the loop skips the remaining ARP entries, but the upload below
		// still runs with the rows gathered so far.
		try
		{
			// A copy of the keys: addNeighbour resyncs the table, which may add entries.
			for (String arpipaddr : new ArrayList<String>(arpTable.keySet()))
			{
				InetAddress temp_inet = InetAddress.getByName(arpipaddr);
				Neighbour newneigh = new Neighbour(temp_inet);

				add_neighbour = true;


				dbs = MyPrimaryDBHelper.getsInstance(context);


				// macsInDB is read once before the loop, so the check is against the table as it
				// was when processing began.
				if ( !macsInDB.contains(arpTable.get(arpipaddr).toUpperCase()) ) {
					dbs.insertDevices(arpipaddr, arpTable.get(arpipaddr).toUpperCase(), arpipaddr, "TYPE IN NAME", "datetime('now','localtime')","datetime('now','localtime')",0);
				}
				// Both updates are keyed by the uppercased MAC and run for every ARP entry,
				// whether or not the row was just inserted.
				dbs.updateInfoWhere("lastFound",  "Devices", arpTable.get(arpipaddr).toUpperCase(), "macAddress", "datetime('now','localtime')");
				dbs.updateInfoWhere("IP",  "Devices", arpTable.get(arpipaddr).toUpperCase(), "macAddress", arpipaddr);



				// Re-queried for each entry and closed at the end of the iteration.
				rsCount = dbs.get("APISession2", "Settings");

                String[] columns = new String[]{"macAddress","IP","Hostname","Description","known"};
                // The column order sets the read indexes: 0 MAC, 1 IP, 2 Hostname, 3 Description,
                // 4 known.
                rsOneDevice = dbs.getMultipleWhere(columns, "Devices", "macAddress", arpTable.get(arpipaddr).toUpperCase());

				if (rsCount.moveToFirst() && rsOneDevice.moveToFirst())
				{
					if  (!rsCount.getString(0).trim().equals(""))

					{
						try
						{
                            // Upload row layout: [0] session, [1] MAC, [2] IP, [3] hostname, [4]
                            // description, [5] known as a decimal string. sendDeviceAPI reads
                            // indexes 1 to 5 and gets the session from Settings itself.
                            String[] oneDeviceArray = new String[6];
                            oneDeviceArray[0] = rsCount.getString(0);
                            oneDeviceArray[1]=rsOneDevice.getString(0);
                            oneDeviceArray[2]=rsOneDevice.getString(1);
                            oneDeviceArray[3]=rsOneDevice.getString(2);
                            oneDeviceArray[4]=rsOneDevice.getString(3);
                            oneDeviceArray[5]=Integer.toString(rsOneDevice.getInt(4));
				    		devicesToSend.add(oneDeviceArray);
						}
						catch (CursorIndexOutOfBoundsException e)
						{

						}
						catch (Exception e)
						{

						}
					}
				}


				for (Neighbour neigh : neighbours)

				{
					// Matches a scanned neighbour by MAC, ignoring case. A neighbour with a null
					// MAC never matches, because equalsIgnoreCase(null) is false.
					if (arpTable.get(arpipaddr).trim().equalsIgnoreCase(neigh.getMacAddress()))
					{
						add_neighbour = false;

						dbs.updateInfoWhere("Hostname", "Devices", neigh.getMacAddress().toUpperCase(), "macAddress", neigh.getHostname());

					}
				}
				// The entry is in the kernel table but the scanners did not find it, so a
				// neighbour is built from the table with its IP as hostname.
				if (add_neighbour)
				{
					Neighbour[] newneigh_array = new Neighbour[1];

					String macAddress = arpTable.get(arpipaddr);

					newneigh.setMacAddress(macAddress);

					newneigh.setHostname(arpipaddr);

					if (localMacAddresses.contains(macAddress))
					{
						newneigh.setAgent();
					}
					if (gatewayAddresses.contains(arpipaddr))
					{
						newneigh.setGateway();
					}


					dbs = MyPrimaryDBHelper.getsInstance(context);
					dbs.updateInfoWhere("Hostname", "Devices", newneigh.getMacAddress().toUpperCase(), "macAddress", newneigh.getHostname());

					newneigh_array[0] = newneigh;
					addNeighbour(newneigh_array);


				}
                // The cursors and helper are closed at the end of each entry, so the next entry
                // reopens them.
                rsCount.close();
                rsOneDevice.close();
                dbs.close();
			}
		}
		catch (Exception e)
		{

		}

		try
		{
			// Closes the helper again in case the loop exited early through the catch.
			dbs.close();
		}
		catch (Exception e)
		{

		}

		try
		{

			dbs = MyPrimaryDBHelper.getsInstance(context);
			Cursor rsSession = dbs.get("APISession2", "Settings");
			boolean upload = false;

			// Only a non-blank session enables the upload. An empty devicesToSend is still sent
			// and produces an empty "devices" array.
			if (rsSession.moveToFirst())
			{

				if (rsSession.getString(0) != null && !rsSession.getString(0).trim().equals("") && !rsSession.getString(0).trim().equals(" "))
				{

					upload = true;

				}
			}
			rsSession.close();
			dbs.close();
			// Started only after the shared helper is closed: closing it while the upload's thread
			// reads from it would drop the upload.
			if (upload)
			{
				new sendDeviceAPI().execute(devicesToSend);
			}

		}
		catch (Exception e)
		{

		}

		// Releases the wake lock taken for an automatic scan, whatever happened above.
		App.releaseWakeLock();

	}



	/**
	 * Attaches MACs by IP and sets the agent and gateway flags. The kernel table is re-read at
	 * most once per call, on the first miss. Example: with A missing and B missing, A triggers the
	 * re-read, and B gets whatever the refreshed table holds, possibly null.
	 */
	private void arpifyNeighbours(Collection<Neighbour> neighbours)
	{
		boolean resynced = false;
		for (Neighbour neigh : neighbours)
		{
			String macAddress = arpTable.get(neigh.getIpString());

			if (macAddress == null && !resynced)
			{
				resyncArpTable();
				resynced = true;
				macAddress = arpTable.get(neigh.getIpString());
			}

			neigh.setMacAddress(macAddress);

			// localMacAddresses only gets non-null entries, so a null MAC never marks the agent.
			if (this.localMacAddresses.contains(macAddress))
				neigh.setAgent();
			if (this.gatewayAddresses.contains(neigh.getIpString()))
				neigh.setGateway();
		}
	}



	private void resyncArpTable()
	{

		BufferedReader br;
		String line;
		String splitLine[];

		try
		{
			Process p = Runtime.getRuntime().exec("ip neigh");

			// The output is read only after the command has exited.
			p.waitFor();
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while ((line = br.readLine()) != null)
			{
				splitLine = line.split(" ");
				if ((splitLine.length == 6))
				{
					if (splitLine[5].trim().equals("REACHABLE") || splitLine[5].trim().equals("DELAY"))
					{

						this.arpTable.put(splitLine[0], splitLine[4]);
					}
				}
			}
			br.close();
			p.destroy();
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
		catch (InterruptedException e)
		{

			e.printStackTrace();
		}
	}



	///////////////////////////////////////////////////////////////
	// Update API

	public class updateAPI extends AsyncTask<String, String, String>
	{
		/**
		 * HTTP status code as text. It stays "" when the request throws, so onPostExecute then
		 * does nothing.
		 */
		String post_status = "";
		String postResult = "";


		/**
		 * Posts {"sessionid": session} and reads the whole response body into postResult. Failures
		 * are logged through the helper. Results reach onPostExecute through the fields, not the
		 * return value.
		 */
		protected String doInBackground(String... params)
		{

			MySQLiteHelper log_db = new MySQLiteHelper(context);
			log_db.sendLog("GetUpdate called");
			log_db.close();

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.scanservice.example/v200/rest/getupdate");

			try
			{
				JSONObject json_tosend = new JSONObject();
				json_tosend.put("sessionid", params[0]);

				httpPost.setEntity(new StringEntity(json_tosend.toString()));
				HttpResponse response = httpClient.execute(httpPost);
				this.post_status = String.valueOf(response.getStatusLine().getStatusCode()).trim();
				BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

				StringBuilder response_text = new StringBuilder();

				String line = null;
				while ((line = br.readLine()) != null)
				{
					response_text.append(line);
				}

				this.postResult = response_text.toString().trim();
				br.close();
			}
			catch (Exception e)
			{
				MySQLiteHelper db = new MySQLiteHelper(context);
				db.sendLog("Online Get Update Error:" + e.getMessage());
				db.close();


			}
			finally
			{
				// Runs whether the request succeeds or fails.
				httpClient.getConnectionManager().shutdown();
			}

			return null;

		}



		/**
		 * On 403 it schedules APIAlarmReceiver at once with request code 4. On 200 it parses an
		 * "updates" array of objects with fieldname, macaddress and newval. "desc" goes to
		 * Description, "known" goes to known, and any other fieldname is ignored. A parse error
		 * stops the remaining updates.
		 */
		protected void onPostExecute(final String result)
		{

			if (this.post_status.equals("403"))
			{
				Intent intent4 = new Intent(context, APIAlarmReceiver.class);
				PendingIntent pendingIntent4 = PendingIntent.getBroadcast(context, 4 , intent4, 0);
				AlarmManager alarmManager4 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// An elapsed-realtime wakeup alarm set to now fires as soon as possible, waking
				// the device if needed.
				alarmManager4.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent4);

			}
			else if (this.post_status.equals("200"))
			{
				try
				{
					JSONObject json_response = new JSONObject(this.postResult);
					JSONArray json_updates = json_response.getJSONArray("updates");

					// Uses the outer shared helper field, which scan code may also reassign.
					dbs = MyPrimaryDBHelper.getsInstance(context);

					for (int counter = 0; counter < json_updates.length(); counter++)
					{
						String fieldname = json_updates.getJSONObject(counter).getString("fieldname");

						if (fieldname.trim().equals("desc"))
						{
							dbs.updateInfoWhere("Description", "Devices", json_updates.getJSONObject(counter).getString("macaddress").toUpperCase(), "macAddress",
									json_updates.getJSONObject(counter).getString("newval"));
						}
						else if (fieldname.trim().equals("known"))
						{
							dbs.updateInfoWhere("known", "Devices", json_updates.getJSONObject(counter).getString("macaddress").toUpperCase(), "macAddress",
									json_updates.getJSONObject(counter).getString("newval"));
						}
					}
				}
				catch (Exception e)
				{

				}
			}

		}
	}



	///////////////////////////////////////////////////////////////
	// Send devices API

	private class sendDeviceAPI extends AsyncTask<ArrayList<String[]>, Void, String>
	{
		String post_status = "";
		String postResult = "";



		/**
		 * Reads PrivPref, Salt and APISession2 from Settings and continues only with a non-blank
		 * session. It builds one JSON object per queued device according to the privacy setting,
		 * then posts them all in a single request.
		 */
		protected String doInBackground(ArrayList<String[]>... params)
		{
			MySQLiteHelper log_db = new MySQLiteHelper(context);

			log_db.sendLog("Log_Network Called");
			log_db.close();

			dbs = MyPrimaryDBHelper.getsInstance(context);

			String[] columns = new String[] {"PrivPref","Salt","APISession2"};

			rsCount = dbs.getMultiple(columns, "Settings");
			String sessionid = "";
			int privacySetting = 0;
			String salt  = "";
			if (rsCount.moveToFirst())
				{privacySetting= rsCount.getInt(0);
				salt= rsCount.getString(1).trim();
				sessionid=rsCount.getString(2).trim();
			}
			rsCount.close();

			// A whitespace-only session is trimmed to "" above and so skips the upload.
			if (! sessionid.equals("") &&  !sessionid.equals(" "))
			{

				try
				{
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost("https://api.scanservice.example/v200/rest/log_network");

                       JSONObject json_tosend = new JSONObject();           //json object to be send

                       JSONArray deviceArray = new JSONArray();            //array of device objects

                    json_tosend.put("sessionid", sessionid);             //session id of user



		        	for(String[] singleDevice_array : params[0])        //each device

                    {


                        JSONObject device = new JSONObject();         //each device


                        // With privacy 0 every field is sent as stored. A blank description is
                        // replaced by a single space.
                        if (privacySetting==0) //no pref, ie standard

                        {
                            device.put("macaddress",singleDevice_array[1].toUpperCase());
                            device.put("ipv4",singleDevice_array[2]);
                            device.put("hostname",singleDevice_array[3]);
                            device.put("desc",singleDevice_array[4].trim().equals("") ? " " : singleDevice_array[4]);
                            device.put("known",singleDevice_array[5]);
                            device.put("block", "0");

                            deviceArray.put(device);
                        }




                        else if (privacySetting>0) //pref > 0

						{


                            // The known column was read with getInt and stored as text, so "1"
                            // means the device is known.
                            if (Integer.parseInt(singleDevice_array[5]) == 1)   //known devices are sent unchanged

                            {
                                device.put("macaddress", singleDevice_array[1].toUpperCase());
                                device.put("ipv4", singleDevice_array[2]);
                                device.put("hostname", singleDevice_array[3]);
                                device.put("desc",singleDevice_array[4].trim().equals("") ? " " : singleDevice_array[4]);
                                device.put("known", singleDevice_array[5]);
                                device.put("block", 0);

                                deviceArray.put(device);


                            }



                            else //device unknown, apply privacy settings
                            {
                                // With readAgain false, the XML defaults are applied only if they
                                // have not been applied before.
                                PreferenceManager.setDefaultValues(context, R.xml.pref_general, false);
                                SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
                                // When checkSalt is on and SharedSalt in Settings is non-empty,
                                // that value is the salt. Otherwise the Salt value read above is
                                // used.
                                boolean checkSalt= sharedPreferences.getBoolean("checkSalt",false); //check if new salt is in use
                                // The uppercased MAC plus the salt is hashed, and the first six
                                // hash bytes are sent as a MAC-like string. Example: a hash
                                // starting "0123456789AB" becomes "01:23:45:67:89:AB". For a
                                // privacy value other than 1 or 2, no macaddress key is put.
                                if (privacySetting == 1)                //whole MAC hashed
                                    {
                                       if ( checkSalt && ! dbs.getString("SharedSalt", "Settings").equals("") ) {device.put("macaddress", MacToSHA1(singleDevice_array[1].toUpperCase() +  dbs.getString("SharedSalt", "Settings")));}
                                           else {device.put("macaddress", MacToSHA1(singleDevice_array[1].toUpperCase() + salt)); }
                                    }
                                else if (privacySetting == 2) //vendor part kept, rest hashed
                                    {
                                       if ( checkSalt && ! dbs.getString("SharedSalt", "Settings").equals("") )
                                           {
                                           // For a MAC like "AA:BB:CC:DD:EE:FF", substring(0, 8)
                                           // keeps "AA:BB:CC" and substring(9, 17) takes
                                           // "DD:EE:FF". The hashed tail adds three more groups,
                                           // so the result still has six colon-separated groups.
                                           // Input shorter than 17 characters throws, and the
                                           // catch below then drops the whole upload.
                                           String newmac = singleDevice_array[1].toUpperCase().substring(0, 8) + ":";//keep the first three bytes of the mac (with colons)
                                           newmac += MacToSHA1(singleDevice_array[1].toUpperCase().substring(9, 17) +  dbs.getString("SharedSalt", "Settings"), 2);
                                           device.put("macaddress", newmac);
                                           }
                                       else {
                                           String newmac = singleDevice_array[1].toUpperCase().substring(0, 8) + ":";
                                           newmac += MacToSHA1(singleDevice_array[1].toUpperCase().substring(9, 17) + salt, 2);
                                           device.put("macaddress", newmac);
                                           }
                                    }

                                // For unknown devices the IP and known flag are kept, while
                                // hostname and description are replaced with "PRIVATE".
                                device.put("ipv4", singleDevice_array[2]);
                                device.put("hostname", "PRIVATE");
                                device.put("desc", "PRIVATE");
                                device.put("known", singleDevice_array[5]);
                                device.put("block", 0);

                                deviceArray.put(device);


                            }

						}


                       }                                          //end of for loop

                    json_tosend.put("devices", deviceArray);

				if (privacySetting > 0)
				{
					// Called before the request, so its effect on Devices holds even if the post
					// fails.
					dbs.deleteFromWhere("known","Devices","0");
				}

                    httpPost.setEntity(new StringEntity(json_tosend.toString()));
                    HttpResponse response = httpClient.execute(httpPost);
                    this.post_status = String.valueOf(response.getStatusLine().getStatusCode()).trim();
                    BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                    StringBuilder response_text = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null)
                    {
                        response_text.append(line);
                    }
                    this.postResult = response_text.toString().trim();
                    br.close();
                    httpClient.getConnectionManager().shutdown();
                }
                catch (Exception e)
				{
					MySQLiteHelper db = new MySQLiteHelper(context);
					db.sendLog("Online Log Network Error:" + e.getMessage());
					db.close();
				}
				finally
				{
					dbs.close();
				}
			}

			return null;

		}



		/**
		 * On 403 it schedules the same receiver with request code 5, which keeps its PendingIntent
		 * separate from updateAPI's code 4. Other statuses are ignored.
		 */
		protected void onPostExecute(final String result)
		{
			try
			{
				if (this.post_status.equals("403"))
				{
					Intent intent5 = new Intent(context, APIAlarmReceiver.class);
					PendingIntent pendingIntent5 = PendingIntent.getBroadcast(context, 5 , intent5, 0);
					AlarmManager alarmManager5 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager5.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent5);

				}
			}
			catch (Exception e)
			{
			}

		}
	}



	/**
	 * Same as the two-argument form with 1, giving six colon-separated groups.
	 */
	public String MacToSHA1(String toHash)
	{
		return MacToSHA1(toHash,1);
	}

	/**
	 * Takes the SHA-1 of the UTF-8 bytes as 40 uppercase hex characters. With 1 it returns the
	 * first 12 characters as six groups, with 2 the first 6 as three groups, and with any other
	 * value "". Each byte gives two characters: 0xAB is 171, so 171>>>4=10 gives 'A' and
	 * 171&0x0F=11 gives 'B'.
	 */
	public String MacToSHA1(String toHash, int privacyPref)
	{
		String hash = null;
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = null;

			bytes = toHash.getBytes("UTF-8");

			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();

			char[] hexChars = new char[bytes.length * 2];

			for (int counter = 0; counter < bytes.length; counter++)
			{
				int v = bytes[counter] & 0xFF;
				hexChars[counter * 2] = hexArray[v >>> 4];
				hexChars[counter * 2 + 1] = hexArray[v & 0x0F];
			}

			hash = new String(hexChars);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		String result = "";

		if(privacyPref == 1)
		{
			result = hash.substring(0, 2) + ":" + hash.substring(2, 4) + ":" + hash.substring(4, 6) + ":" + hash.substring(6, 8) + ":" + hash.substring(8, 10) + ":" + hash.substring(10, 12);
		}
		else if(privacyPref == 2)
		{
			result = hash.substring(0, 2) + ":" + hash.substring(2, 4) + ":" + hash.substring(4, 6);
		}

		return result;
	}

	//Looks up the MAC address for the given IP in /proc/net/arp
	private String getRouterMACAddress(String ip)
	{
	    // Returned when ip is null or " ", when no line matches, or when the matched field fails
	    // the pattern.
	    String MACaddress = "INVALID";
	    BufferedReader br = null;
	    String line;
	    String[] splitUp;
	    if(ip!=null && !ip.equals(" "))
	    {
	        try
	        {
	            br = new BufferedReader(new FileReader("/proc/net/arp"));
	            while ( (line = br.readLine()) != null)
	            {
	                // Splits on runs of spaces. Field 3 of a /proc/net/arp line is the hardware
	                // address. The header line starts with "IP", so it never equals an address.
	                splitUp = line.split(" +");

	                if (splitUp!=null && splitUp.length >= 4 && ip.equals(splitUp[0]))
	                {
	                    MACaddress = splitUp[3];
	                    // Requires the 17-character colon form, for example "AA:BB:CC:DD:EE:FF".
	                    if (! MACaddress.matches("..:..:..:..:..:.."))
	                    {
	                        MACaddress = "INVALID";
	                    }
	                    break;
	                }
	            }
	        }
	        catch (Exception e )
	        {
	            e.printStackTrace();
	        } finally {
	            try {
	                br.close();

	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	        }
	    }
	    return MACaddress;
	}


	//********************** Public Interfaces **********************//
	///////////////////////////////////////////////////////////////////////////
	// ExceptionHandler interface
	///////////////////////////////////////////////////////////////////////////
	public static abstract class ExceptionHandler
	{
		/**
		 * Each specific method defers to handleException unless overridden. Returning false from
		 * any of them asks ScanManager to cancel the scan, and true lets it continue.
		 */
		public abstract boolean handleException(Exception e);



		public boolean handleSocketException(SocketException e)
		{
			return handleException(e);
		}



		public boolean handleUnscannableAddressException(ScannableNetwork.UnscannableAddressException e)
		{
			return handleException(e);
		}



		public boolean handleInsufficientNetmaskException(ScannableNetwork.InsufficientNetmaskException e)
		{
			return handleException(e);
		}



		public boolean handleThreadOverloadException(ParallelNeighbourScanner.ThreadOverloadException e)
		{
			return handleException(e);
		}



		public boolean handleUncaughtRuntimeException(UncaughtRuntimeException e)
		{
			return handleException(e);
		}



		public boolean handleParallelScannerIOException(IOException e)
		{
			return handleException(e);
		}



		public boolean handleArpTableIOException(IOException e)
		{
			return handleException(e);
		}
	}



	///////////////////////////////////////////////////////////////////////////
	// SetStatusCallback interface
	///////////////////////////////////////////////////////////////////////////
	public static interface SetStatusCallback
	{
		/**
		 * initial is true only for the replay made when the listener is added.
		 */
		public void setStatus(Status status, boolean initial);
	}

	///////////////////////////////////////////////////////////////////////////
	// NeighbourFoundCallback interface
	///////////////////////////////////////////////////////////////////////////
	public static interface NeighbourFoundCallback
	{
		/**
		 * Receives either one replayed neighbour or a whole batch from a scanner or the lookup.
		 */
		public void neighbourFound(Neighbour... neighbours);
	}

	///////////////////////////////////////////////////////////////////////////
	// ResetNeighbourhoodCallback interface
	///////////////////////////////////////////////////////////////////////////
	public static interface ResetNeighbourhoodCallback
	{
		public void resetNeighbourhood();
	}



	//********************** Public Classes **********************//

	public static class WiFiNotConnectedException extends Exception
	{
		private static final long serialVersionUID = 6811080767238372583L;
	}



	//********************** Public Enumerations **********************//

	public static enum Status
	{
		/**
		 * In this file the receiver sets NOT_CONNECTED, CONNECTED, SSID_CHANGED and
		 * CONNECTION_DROPPED. actualscan sets SCANNING, the last finished scanner sets
		 * SCAN_COMPLETE, and cancelScan sets SCAN_CANCELLED.
		 */
		NEW, NOT_CONNECTED, CONNECTED, SCANNING, SCAN_COMPLETE, CONNECTION_DROPPED, CONNECTION_INTERRUPTED, SSID_CHANGED, SCAN_CANCELLED, UNKNOWN
	}
}
