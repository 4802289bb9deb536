/*
 * Hosts the device-list screen and ties it to the shared ScanManager. On creation it can run a
 * first-run path. That path schedules two repeating alarms, reads the Wi-Fi DHCP addresses into
 * static fields, and brings the settings database up to version 104 according to its stored
 * version. onStart registers four scan callbacks and onStop removes them. Between those calls,
 * scan events update the status line, the scan button's spinner and the list fragment. Selecting
 * an item sends its Neighbour to a detail fragment or a detail activity. A nested AsyncTask posts
 * the stored device table to the REST service and writes the returned field changes back.
 */
package com.tormevia.agent;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An activity representing a list of Devices. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link DeviceDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 */
public class DeviceListActivity extends SherlockFragmentActivity 
		implements DeviceListFragment.Callbacks{

	/**
	 * Base address for the REST calls; sync_devices appends endpoint names such as "sync_device"
	 * and "getupdate" to it.
	 */
	static final String WEB_URL = "https://api.netwatch.example/v200/rest/";
	/**
	 * Settings and device database helper; each use fetches it again through getsInstance and
	 * closes it afterwards.
	 */
	private MyPrimaryDBHelper dbs;
	private Cursor dbTest;
	private Cursor count; //for API
	private Cursor deviceCount; //for API
	
	/**
	 * Taken from the App object and static, so it outlives one activity instance; onStart fetches
	 * it again when it is null.
	 */
	static ScanManager sm = null; // drop scan manager here
	/**
	 * True while the last reported status was SCANNING; onPrepareOptionsMenu reads it to show or
	 * hide the spinner on the scan button.
	 */
	private boolean scanning = false; // drop scanning status here
	/**
	 * Last status text; onResume writes it back into the status line.
	 */
	private String status = ""; // message shown in scanning progress spinner
	
	//for alarms
	static boolean firstrun = false; //check if first run
	/**
	 * Assigned only in do_firstrun; the database calls in onCreate, in the online report menu case
	 * and in sync_devices pass it to getsInstance.
	 */
	private Context context; //to get context easier
	
	private WifiManager wifiManager;
	private String api_session = "";
	private TextView statusBar = null;
	
	/**
	 * Static so other classes can read the addresses derived from DHCP in do_firstrun.
	 */
	static String s_ipAddress;
	static String s_gatewayAddress;
	/**
	 * Subnet as the first three octets plus a "1-254" host range, built by intToIPRange.
	 */
	static String s_ipRange;
	
	/**
	 * DHCP snapshot read once in do_firstrun; its ipAddress and gateway feed the static address
	 * fields.
	 */
	private DhcpInfo d;
	
	/**
	 * Format of the NextBGScan setting written in do_firstrun.
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SecureRandom random = new SecureRandom();

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;

	/**
	 * Builds the layout, detects two-pane mode, and runs the one-time setup and database upgrade
	 * only when App reports a first run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity XML file
		setContentView(R.layout.activity_device_list);
		// get actionbar object
		ActionBar actionBar = getSupportActionBar();
		// Show custom view, title and home icon
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

		// Kept so that status callbacks and onResume can write the scan status into it.
		statusBar = (TextView) findViewById(R.id.status_line);
		
		if (findViewById(R.id.device_detail_container) != null) {
			// The detail container view is only present in the two-pane
			// layouts, so the activity runs in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((DeviceListFragment) getSupportFragmentManager().findFragmentById(
					R.id.device_list)).setActivateOnItemClick(true);
		}
		
		//detect if first time being run to perform first time setup	
	    sm = ((App)getApplication()).getScanManager();
		// Read before setFirstRun clears the flag, so the first-run block below runs only once per
		// App first-run flag.
		firstrun = ((App)getApplication()).getFirstRun();
		
		//if first run, perform the necessary first time setup
		if(firstrun) {
			// Must come before the database work below, because it assigns the context that
			// getsInstance and SetupWizardActivity receive.
			do_firstrun();
           
			((App)getApplication()).setFirstRun(); //set first run to false
			
            //upgrade or initialize the database depending on its version
            dbs = MyPrimaryDBHelper.getsInstance(context);
            boolean newDB = false;
            try {
            	// Every int is at least Integer.MIN_VALUE, so newDB is true whenever reading
            	// UserProfile returns without throwing, and false when it throws.
            	if(dbs.getInt("UserProfile", "Settings") >= Integer.MIN_VALUE) {
            		newDB = true;
            	}
            } catch(Exception e) {
            	newDB = false;
            }
            // Each older version runs only the alter steps it still lacks to reach 104. For
            // example, 103 runs alterTables4 alone, while 102 runs alterTables2 and then
            // alterTables4.
            if(!dbs.getString("DBVersion", "Settings").trim().equals("104")) {
            	if(dbs.getString("DBVersion", "Settings").trim().equals("103")) {
            		dbs.alterTables4();
            	} else if(dbs.getString("DBVersion", "Settings").trim().equals("102")) {
            		dbs.alterTables2();
            		dbs.alterTables4();
            	} else if(dbs.getString("DBVersion", "Settings").trim().equals("101")) {
            		dbs.alterTables();
            		String token = dbs.getString("WebPubToken", "Settings");
            		// An empty or blank WebPubToken leaves UserProfile unchanged; any stored token
            		// sets it to "2".
            		if(!token.trim().equals("") && !token.trim().equals(" ")) {
            			dbs.updateAllInfo("UserProfile", "Settings", "2");
            		}
                    dbs.alterTables2();
                    dbs.alterTables4();
            	} else if(dbs.getString("DBVersion", "Settings").trim().equals("100")) {
            		dbs.alterTables();
            		String token = dbs.getString("WebPubToken", "Settings");
            		if(!token.trim().equals("") && !token.trim().equals(" ")) {
            			dbs.updateAllInfo("UserProfile", "Settings", "2");
            		}
                    dbs.alterTables2();
                    dbs.alterTables4();
            	} else if(newDB) {
	                     try {
	                            dbs.firstRun(); //do first time setup
	                            Intent intentSetup = new Intent(context, SetupWizardActivity.class);
	                        	context.startActivity(intentSetup); //launch setup
	
	                     } catch (Exception e) {
	                            // A failure here is written to the log database instead of being
	                            // thrown, so onCreate still finishes and closes dbs.
	                            MySQLiteHelper db = new MySQLiteHelper(context);
	                            db.sendLog("Error in firstRun()" + e.toString());
	                            db.close();
	                            
	                     }
	             } else {
	            	// Runs when the version is unknown and reading UserProfile threw; it adds the
	            	// shared key and then applies the full chain of alter steps.
	            	dbs.addSharedKey();
             		dbs.alterTables();
             		String token = dbs.getString("WebPubToken", "Settings");
             		if(!token.trim().equals("") && !token.trim().equals(" ")) {
             			dbs.updateAllInfo("UserProfile", "Settings", "2");
             		}
                    dbs.alterTables2();
                    dbs.alterTables4();
	           }
           }
            // Closes the helper that the upgrade steps shared.
            dbs.close();
		}
	}

    /**
     * Schedules the scan and API alarms and records the next background scan time. It then reads
     * the Wi-Fi DHCP addresses, even when the alarm setup fails.
     */
    public void do_firstrun() {
        	   //setup alarms
    	   int scanfreq = 10; //in minutes
    	   context = this; //save context globally
    	   
           MySQLiteHelper db = new MySQLiteHelper(this);
   		   db.sendLog("System Started");
   		   db.close();

    	   dbs = MyPrimaryDBHelper.getsInstance(context);
    	   try{
	        	   dbs = MyPrimaryDBHelper.getsInstance(context);
		       // -9999 is the value read as "no interval stored", so the default of 10 minutes is
		       // kept.
		       if(!(dbs.getInt("BGScanFreq", "Settings") == -9999)) {
		    	    scanfreq = dbs.getInt("BGScanFreq", "Settings");
		       }         		  
		       //set alarm
		         Calendar cal = Calendar.getInstance();
		         Intent intent = new Intent(getApplicationContext(), ScanAlarmReceiver.class);
		         Intent intent2 = new Intent(getApplicationContext(), APIAlarmReceiver.class);
		         
		         // Request codes 1 and 2 keep the two PendingIntents distinct; FLAG_UPDATE_CURRENT
		         // reuses a matching existing one and refreshes its extras.
		         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 
		        		                                                          PendingIntent.FLAG_UPDATE_CURRENT);
		         PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 2, intent2, 
                        										        PendingIntent.FLAG_UPDATE_CURRENT);
		         
				 AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				 // Cancels before setRepeating so that an alarm left from an earlier run with the
				 // same PendingIntent is replaced rather than added to.
				 alarmManager2.cancel(pendingIntent2);
				 // The API alarm first fires 5 seconds from now and then repeats every 8 hours,
				 // which is 28,800,000 ms.
				 alarmManager2.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						 SystemClock.elapsedRealtime() + (5 * 1000),8*60 * 60 * 1000,pendingIntent2);

		         AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		         alarmManager.cancel(pendingIntent);
		         // The scan alarm first fires after 60 seconds and then repeats every scanfreq
		         // minutes. The 1000L forces long arithmetic; for example, 10 minutes gives
		         // 600,000 ms.
		         alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		                                 SystemClock.elapsedRealtime() + (60 * 1000),scanfreq * (1000L * 60),pendingIntent);
		         
			     // Stores now plus 60 s plus one interval; with scanfreq 10 the stored time is 11
			     // minutes from now.
			     dbs.updateAllInfo("NextBGScan", "Settings", ""+simpleDateFormat.format(new Date(cal.getTimeInMillis() + (60 * 1000) + (scanfreq * (1000L * 60)))));
			     // Clears the API session, so the online report asks for sign-in until a session
			     // is stored again.
			     dbs.updateAllInfo("APISession2", "Settings", "");
			     dbs.close();
    		} catch(Exception e) {
    			db = new MySQLiteHelper(this);
    			db.sendLog("Error in do_firstrun()" + e.toString());
    			db.close();
    	}
    	
    	
    	   // Outside the try block, so the addresses are read even when alarm setup threw.
    	   wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	   d = wifiManager.getDhcpInfo(); 
           s_ipAddress = intToIP(d.ipAddress);
           s_gatewayAddress = intToIP(d.gateway);
           s_ipRange = intToIPRange(d.ipAddress);
           
           
       } // end first run

	/**
	 * Callback method from {@link DeviceListFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		// In both modes the whole Neighbour from ScanManager is sent under "item_neighbour", not
		// the id.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			//send neighbour info over instead of id
			Bundle arguments = new Bundle();
			arguments.putSerializable("item_neighbour", sm.getNeighbour(id)); 
			DeviceDetailFragment fragment = new DeviceDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.device_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, DeviceDetailActivity.class);
			
			//send neighbour info over instead of id
			detailIntent.putExtra("item_neighbour", sm.getNeighbour(id));
			startActivity(detailIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.device_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Takes the scan button to be the first item of device_list_menu.
		MenuItem scanButton = menu.getItem(0);
		
		// The spinner layout replaces the button while a scan runs; when it ends, the action view
		// is collapsed and removed.
		if(scanning) {
			scanButton.setActionView(R.layout.scanning_progress_bar);
			scanButton.expandActionView();
		}
		else if(!scanning) {
			scanButton.collapseActionView();
			scanButton.setActionView(null);
		}
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_scan:
			try {
				// Throws WiFiNotConnectedException when there is no Wi-Fi connection; the dialog
				// below then offers a shortcut to the Wi-Fi settings.
				sm.scan(this);
			}
			catch (ScanManager.WiFiNotConnectedException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.must_connect_explanation));
				builder.setTitle(getString(R.string.must_connect_title));
				
				// The dialog has only this button; it opens the system Wi-Fi settings screen.
				builder.setPositiveButton(R.string.wifi_settings_button, new DialogInterface.OnClickListener() {       
				    public void onClick(DialogInterface dialog, int id) {
				    	Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				    	startActivity(i);
				    }
				});
				
				AlertDialog alert = builder.create();
				
				alert.show();
			}
			return true;
		case R.id.settings:
	         Intent i = new Intent(this, SettingsActivity.class);
	    	 startActivity(i);  
	    return true; 
		case R.id.log_in:
			Intent k = new Intent(this, LogInActivity.class);
	    	 startActivity(k);
	    	 return true;
	    	
		case R.id.online_report:
			 // Reads the session stored in APISession2, which do_firstrun clears.
			 dbs = MyPrimaryDBHelper.getsInstance(context);
			 api_session = dbs.getString("APISession2", "Settings");
			 dbs.close();
			 
			 // An empty or single-space session counts as signed out, so the user is sent to
			 // LogInActivity instead of the report.
			 if(api_session.trim().equals("") || api_session.trim().equals(" ") || api_session == null) {
				 try {
					 Toast.makeText(this, "Please sign in for Analytics Reports", Toast.LENGTH_LONG).show();
					 Intent n = new Intent(this, LogInActivity.class);
					 startActivity(n);
					 return true;
				 } catch (Exception e) {
					 return true;
				 }
			 }
		     // Opens the report page in an external viewer; with no app able to handle it,
		     // ActivityNotFoundException is caught and the menu event still counts as handled.
		     try { 	
		            Intent l = new Intent(Intent.ACTION_VIEW,
		            		Uri.parse("https://app.netwatch.example/report.php"));
		    		 startActivity(l);
		    		
		    		 return true;
		     } catch(ActivityNotFoundException e) {
		    	 return true;
		     }
		case R.id.gateway_check:
			Intent m = new Intent(this, GatewayCheckActivity.class);
			startActivity(m);
			return true;
		case R.id.error_logs:
			Intent e = new Intent(this, ErrorLoggingActivity.class);
			startActivity(e);
			return true;
		case R.id.help:
			Intent j = new Intent(this, HelpActivity.class);
			startActivity(j);
			return true;
		default:
			// Unhandled ids, such as home, go to the superclass.
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The static sm can be null here when onCreate's fetch has not run in this process.
		if(sm == null) {
			sm = ((App)getApplication()).getScanManager();
		}
		try {
			// Registers all four callbacks for the time the activity is visible; any exception is
			// swallowed, leaving whatever registration already succeeded.
			sm.addExceptionHandler(exceptionHandler);
			sm.addSetStatusCallback(setStatusCallback);
			sm.addResetNeighbourhoodCallback(resetNeighbourhoodCallback);
			sm.addNeighbourFoundCallback(neighbourFoundCallback);
			if(statusBar == null) {
				statusBar = (TextView) findViewById(R.id.status_line);
			}
		} catch(Exception e) {
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Removes each callback onStart added, so that scan events do not reach a stopped
			// activity.
			sm.removeNeighbourFoundCallback(neighbourFoundCallback);
			sm.removeResetNeighbourhoodCallback(resetNeighbourhoodCallback);
			sm.removeSetStatusCallback(setStatusCallback);
			sm.removeExceptionHandler(exceptionHandler);
		} catch(Exception e) {
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(statusBar != null) {
			// Puts back the last status, which may have changed while the activity was hidden.
			statusBar.setText(status); //update status bar readout
		}
		
		// Only scanId 1 starts a scan; a missing extra defaults to 100. The extra is taken off the
		// launching intent, so a later resume does not repeat the scan.
		int scanId = getIntent().getIntExtra("scanId", 100);
		getIntent().removeExtra("scanId");
		
		if(scanId == 1) {
			try {
				sm = ((App)getApplication()).getScanManager();
				sm.scan(this);
			} catch(Exception e) {
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	// conversion function
	public String intToIP(int i) {
	    return ( i &0xFF)+ "." +
	            ((i >> 8 ) & 0xFF) + "." +
	            ((i >> 16 ) & 0xFF) + "." +
	            ( i >> 24 & 0xFF) ;
	}
	public String intToIPRange(int i) {
	    return (i &0xFF)+ "." +
	            ((i >> 8 ) & 0xFF) + "." +
	            ((i >> 16 ) & 0xFF) + "." +
	            "1-254";
	}
	//------------------------------NEIGHBOR DISCOVERY SETUP------------------------------------------//
	private ScanManager.ExceptionHandler exceptionHandler = new ScanManager.ExceptionHandler() {
		// Each error shows a toast and returns false, apart from the two IO handlers at the end,
		// which return true without a toast, and the thread-overload handler, which returns what
		// the superclass returns.
		@Override
		public boolean handleException(Exception e) {
			Toast.makeText(DeviceListActivity.this, getText(R.string.unknown_error), Toast.LENGTH_LONG).show();
			return false;
		}
		@Override
		public boolean handleSocketException(SocketException e) {
			Toast.makeText(DeviceListActivity.this, getText(R.string.scan_socket_error), Toast.LENGTH_LONG).show();
			return false;
		}
		@Override
		public boolean handleUnscannableAddressException(ScannableNetwork.UnscannableAddressException e) {
			Toast.makeText(DeviceListActivity.this, getText(R.string.unscannable_error), Toast.LENGTH_LONG).show();
			return false;
		}
		@Override
		public boolean handleInsufficientNetmaskException(ScannableNetwork.InsufficientNetmaskException e) {
			Toast.makeText(DeviceListActivity.this, getText(R.string.too_large_error), Toast.LENGTH_LONG).show();
			return false;
		}
		@Override
		public boolean handleThreadOverloadException(ParallelNeighbourScanner.ThreadOverloadException e) {
			Toast.makeText(DeviceListActivity.this, getText(R.string.too_many_threads_error), Toast.LENGTH_LONG).show();
			// Shows the toast and then leaves the return value to ScanManager.ExceptionHandler's
			// own default.
			return super.handleThreadOverloadException(e);
		}
		@Override
		public boolean handleParallelScannerIOException(IOException e) {
			// this error does not warrant user interruption
			return true;
		}
		@Override
		public boolean handleArpTableIOException(IOException e) {
			// this error does not warrant user interruption
			return true;
		}
	};
	/**
	 * Turns each ScanManager status into status-line text, shows toasts only for statuses not
	 * marked fromCache, and refreshes the menu when scanning starts or stops.
	 */
	private ScanManager.SetStatusCallback setStatusCallback = new ScanManager.SetStatusCallback() {
		@Override
		public void setStatus(ScanManager.Status status, boolean fromCache) {
			boolean shouldRefreshOptionsMenu = false;
			// With no ScanManager the stored text is left as it is, but it is still written to the
			// status line below.
			if (sm == null) {
				//do nothing
			} else {
				DeviceListFragment dlf = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.device_list);
				// Changes only when the status moves into or out of SCANNING. For example,
				// CONNECTED to SCANNING flips the flag, while SCANNING to SCANNING does not, so
				// the menu is not rebuilt on every update.
				if (scanning != (status == ScanManager.Status.SCANNING)) {
					scanning = status == ScanManager.Status.SCANNING;
					shouldRefreshOptionsMenu = true;
				}
				switch (status) {
				case CONNECTED:
					DeviceListActivity.this.status = String.format(getString(R.string.connected_to_status), sm.getSSID());
					break;
				case CONNECTION_DROPPED:
					// Cached statuses update only the text, so statuses marked fromCache raise no
					// toasts.
					if (!fromCache) {
						Toast.makeText(DeviceListActivity.this, String.format(getString(R.string.disconnected_from_status), sm.getOldSSID()), Toast.LENGTH_SHORT).show();
					}
					DeviceListActivity.this.status = getString(R.string.not_connected_status);
					break;
				case CONNECTION_INTERRUPTED:
					if (!fromCache) {
						Toast.makeText(DeviceListActivity.this, String.format(getString(R.string.connection_interrupted_status), sm.getSSID()), Toast.LENGTH_LONG).show();
					}
					DeviceListActivity.this.status = String.format(getString(R.string.connected_to_status), sm.getSSID());
					break;
				case NOT_CONNECTED:
					DeviceListActivity.this.status = getString(R.string.not_connected_status);
					break;
				case SCAN_CANCELLED:
					if (!fromCache) {
						Toast.makeText(DeviceListActivity.this, String.format(getString(R.string.scan_cancelled_status), sm.getSSID()), Toast.LENGTH_LONG).show();
					}
					DeviceListActivity.this.status = String.format(getString(R.string.connected_to_status), sm.getSSID());
					break;
				case SCAN_COMPLETE:
					if (!fromCache) {
						Toast.makeText(DeviceListActivity.this, String.format(getString(R.string.scan_completed), sm.getSSID()), Toast.LENGTH_SHORT).show();
					}
					// Shows how many neighbours were found together with the network SSID.
					DeviceListActivity.this.status = String.format(getString(R.string.found_devices_status), sm.getNeighbourhoodSize(), sm.getSSID());
					break;
				case SCANNING:
					DeviceListActivity.this.status = String.format(getString(R.string.scanning_status), sm.getSSID());
					break;
				case SSID_CHANGED:
					if (!fromCache) {
						Toast.makeText(DeviceListActivity.this, String.format(getString(R.string.wifi_switched_status), sm.getOldSSID(), sm.getSSID()), Toast.LENGTH_LONG).show();
					}
					DeviceListActivity.this.status = String.format(getString(R.string.connected_to_status), sm.getSSID());
					break;
				default:
					// An unrecognised status clears the text and, unless it is cached, shows the
					// generic error toast.
					if (!fromCache) {
						Toast.makeText(DeviceListActivity.this, getText(R.string.unknown_error), Toast.LENGTH_LONG).show();
					}
					DeviceListActivity.this.status = "";
					break;
				}
			}
			if (shouldRefreshOptionsMenu) {
				// Causes onPrepareOptionsMenu to run again and show or hide the spinner according
				// to the new scanning value.
				supportInvalidateOptionsMenu();
			}
			
			if(statusBar != null) {
				statusBar.setText(DeviceListActivity.this.status); //update status bar readout
			}
		}
	};
	private ScanManager.NeighbourFoundCallback neighbourFoundCallback = new ScanManager.NeighbourFoundCallback() {
		@Override
		public void neighbourFound(Neighbour... neighbours) {
				// The list fragment may be missing, for example in a layout without it, so new
				// neighbours are dropped in that case.
				DeviceListFragment dlf = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.device_list);
				if (dlf != null) {
					dlf.addNeighbours(neighbours);
				}
		}
	};
	private ScanManager.ResetNeighbourhoodCallback resetNeighbourhoodCallback = new ScanManager.ResetNeighbourhoodCallback() {
		@Override
		public void resetNeighbourhood() {
				// Empties the list fragment when ScanManager resets its neighbourhood, if the
				// fragment is present.
				DeviceListFragment dlf = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.device_list);
				if (dlf != null) {
					dlf.clearNeighbours();
				}
		}
	};
	//------------------------------NEIGHBOR DISCOVERY SETUP------------------------------------------//
	//------------------------------API CALL SETUP------------------------------------------//
    private class sync_devices extends AsyncTask<String, String, String> {
            /**
             * Sends every row of the Devices table to sync_device as a JSON array whose first
             * element is params[0]. An example body is ["P",{"macaddress":"m","desc":"
             * ","known":"1"}]. It then fetches getupdate with ["P"] and writes each returned
             * change into Devices. It returns null on success and the exception text on failure.
             */
            protected String doInBackground(String... params) {
                    Cursor devices = null;
                    try{
                    	HttpClient httpClient = new DefaultHttpClient();
                    	HttpPost httpPost = new HttpPost(WEB_URL + "sync_device");
                    	dbs = MyPrimaryDBHelper.getsInstance(context);
                    	StringBuilder sb = new StringBuilder();
                    	String[] columns = {"macAddress", "Description", "known"};
    	                    	
                    	devices = dbs.getMultiple(columns, "Devices");   
                		if(devices.moveToFirst()) {
                			// An empty table, or a blank MAC in the first row, sends nothing and
                			// returns null, so the success toast still shows.
                			if(!devices.getString(0).trim().equals("")) { // at least one device to send
                				sb.append("[\"" + params[0] + "\"");
                				while(true) {
                					if(devices.getString(1).trim().equals("")) {
                						// An empty description is sent as a single space;
                						// non-empty ones go through JSONObject.quote.
                						sb.append(",{" + "\"macaddress\":\"" + devices.getString(0)  +"\", \"desc\":\" \", \"known\":\"" + 
                								Integer.toString(devices.getInt(2)) + "\"}");  	
                					} else {
                						sb.append(",{" + "\"macaddress\":\"" + devices.getString(0)  +"\", \"desc\":" + JSONObject.quote(devices.getString(1)) +
                								", \"known\":\"" + 
                								Integer.toString(devices.getInt(2)) + "\"}");                   						
                					}
              							
                					// Stops the loop after the last row has been appended.
                					if(!devices.moveToNext()) {
                						break;
                					}       						
                				} 
                				sb.append("]");
        					
            					httpPost.setEntity(new StringEntity(sb.toString()));
            					// The response to sync_device is not read; only the getupdate
            					// response below is parsed.
            					httpClient.execute(httpPost);
            					
            					HttpClient httpClient1 = new DefaultHttpClient();
            			    	HttpPost httpPost1 = new HttpPost(WEB_URL + "getupdate");
            			    	
            					httpPost1.setEntity(new StringEntity("[\"" + params[0] + "\"]"));
            					HttpResponse response1 = httpClient1.execute(httpPost1);
            					BufferedReader br = new BufferedReader(
            			                new InputStreamReader(response1.getEntity().getContent()));
            					
            					StringBuilder builder1 = new StringBuilder();
            					String line;
            					while ((line = br.readLine()) != null) {
            					    builder1.append(line);
            					} 		
            					br.close();
            					// Both clients are shut down only after the getupdate body has
            					// been read in full.
            					httpClient.getConnectionManager().shutdown();
            					httpClient1.getConnectionManager().shutdown();
            					
            			    	// Expects an array of objects with fieldname, macaddress and
            			    	// newval. A fieldname of "desc" updates Description, "known"
            			    	// updates known, and any other fieldname is ignored.
            			    	JSONArray jsonArray = new JSONArray(builder1.toString());
            					for(int count = 0; count < jsonArray.length(); count++) {
            						String fieldname = jsonArray.getJSONObject(count).getString("fieldname");
            						if(fieldname.trim().equals("desc")) {
            							dbs.updateInfoWhere("Description", "Devices", jsonArray.getJSONObject(count).
            										getString("macaddress"), "macAddress",
            										jsonArray.getJSONObject(count).getString("newval"));
            						} else if (fieldname.trim().equals("known")) {
            							dbs.updateInfoWhere("known", "Devices", jsonArray.getJSONObject(count).
        										getString("macaddress"), "macAddress",
        										jsonArray.getJSONObject(count).getString("newval"));
            					}
            				}						
                		}
                	}
                } catch(Exception e) {
                	// Any failure along the way, whether network, JSON or database, ends here, and
                	// onPostExecute then shows the failure toast.
                	return e.toString();
                } finally {
                // Closes the cursor and the helper whether the sync succeeded or failed.
                if(devices != null) {
                	devices.close();
                }
                dbs.close();
                }
                
                return null;
            }

            /**
             * Runs on the UI thread with doInBackground's result and shows the toast through the
             * context field.
             */
            protected void onPostExecute(String result) {
            	// doInBackground returns null on success and the error otherwise.
            	Toast.makeText(context, result == null ? "Devices Synced!" : "Devices could not be synced.", Toast.LENGTH_SHORT).show();
            }
    }
	//------------------------------API CALL SETUP------------------------------------------//
}
