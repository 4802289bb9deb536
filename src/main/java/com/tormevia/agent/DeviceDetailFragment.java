/*
 * Shows and edits one device's stored details. onCreate takes the Neighbour from the arguments and
 * the application context. onCreateView fills the fields from the Devices row matching the
 * neighbour's IP; with no such row, it shows scan data or a privacy notice depending on PrivPref
 * and disables the update button. Clicking update saves the description and known flag by MAC
 * address, then sends the saved row to the server through syncDeviceAPI if a session is stored.
 * Each step takes the shared helper from getsInstance and closes it afterwards.
 */
package com.tormevia.agent;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a single Neighbour detail screen.
 */
public class DeviceDetailFragment extends Fragment {
	/**
	 * The fragment argument holding the Neighbour that this fragment
	 * represents.
	 */
	public static final String ARG_NEIGHBOUR = "item_neighbour";

	/**
	 * Neighbour object for this fragment.
	 */
	private Neighbour neighbour = null;
	/**
	 * Enabled by default and disabled only when the device has no stored row.
	 */
	private Button button;
	private MyPrimaryDBHelper dbs;
	/**
	 * Set only when the neighbour argument is present; the helper lookups and the toast use it.
	 */
	private Context context;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public DeviceDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments().containsKey(ARG_NEIGHBOUR)) {
			// Load the Neighbour
			neighbour = (Neighbour) getArguments().getSerializable(ARG_NEIGHBOUR);
		    
			// Get Context
			try {
				context = getActivity().getApplicationContext();
			} catch (Exception e) {
				// Do nothing
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_device_detail,container, false);

		button = (Button) rootView.findViewById(R.id.device_detail_update_button);
		// Re-enabled on every view creation, so a read-only state from an earlier view does not
		// carry over.
		button.setEnabled(true);
		
		try {
			this.dbs = MyPrimaryDBHelper.getsInstance(context);
			String[] columns={"IP", "macAddress", "Hostname", "Description", "firstFound", "lastFound", "known"};
		    // Looked up by IP. The view then reads columns by position in this array's order, with
		    // known at index 6.
		    Cursor rsDevices = this.dbs.getMultipleWhere(columns, "Devices", "IP", neighbour.getIpString());
		
		    if (neighbour != null) {
		    	// A stored row fills every field from the database; known is shown checked for any
		    	// non-zero value.
		    	if (rsDevices.moveToFirst()) { // HAS ROWS
			    	((TextView) rootView.findViewById(R.id.device_ip_address)).setText(rsDevices.getString(0));
			    	((TextView) rootView.findViewById(R.id.device_mac_address)).setText(rsDevices.getString(1));
			    	((TextView) rootView.findViewById(R.id.device_hostname)).setText(rsDevices.getString(2));
			    	((EditText) rootView.findViewById(R.id.device_description)).setText(rsDevices.getString(3));
			    	((RadioButton) rootView.findViewById(R.id.device_detail_known_radio)).setChecked(rsDevices.getInt(6) != 0);
			    	((TextView) rootView.findViewById(R.id.device_first_found)).setText(rsDevices.getString(4));
			    	((TextView) rootView.findViewById(R.id.device_last_found)).setText(rsDevices.getString(5));
			    } else {
			    	((TextView) rootView.findViewById(R.id.device_ip_address)).setText(neighbour.getIpString());
			    	
			    	// Set fragment to read only
			    	button.setEnabled(false);
			    	
			    	// Fill in knowns
			    	((TextView) rootView.findViewById(R.id.device_mac_address)).setText("Local device data removed because device privacy feature is enabled.");
			    	
			    	//check for privacy mode
			    	Cursor rsPrivacy = null;
			    	try {
			    		rsPrivacy = dbs.get("PrivPref", "Settings");
			    	} catch (Exception e) {
			    		// Do nothing
			    	}
					// PrivPref 0 replaces the privacy notice with the scanned MAC and hostname and
					// blanks the other fields. Any other value keeps the notice.
					if (rsPrivacy.moveToFirst()) {
						if (rsPrivacy.getInt(0) == 0) {
							((TextView) rootView.findViewById(R.id.device_mac_address)).setText(neighbour.getMacAddress());
							((TextView) rootView.findViewById(R.id.device_hostname)).setText(neighbour.getHostname());
							((EditText) rootView.findViewById(R.id.device_description)).setText("");
							((RadioButton) rootView.findViewById(R.id.device_detail_known_radio)).setChecked(false);
							((TextView) rootView.findViewById(R.id.device_first_found)).setText("");
							((TextView) rootView.findViewById(R.id.device_last_found)).setText("");
						}
					}
					rsPrivacy.close();
			    }
		    
		    	rsDevices.close();
		    }
		    // Any exception above is swallowed, leaving whatever fields were already set.
		    this.dbs.close();
		} catch (Exception e) {
			// Do nothing
		}
		
		// The MAC used as the key comes from the displayed text. This only reaches a real address
		// on the stored-row path, since the no-row path disables the button.
		button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	try {
	        		dbs = MyPrimaryDBHelper.getsInstance(context);
	        		dbs.updateInfoWhere("Description", "Devices", ((TextView) rootView.findViewById(R.id.device_mac_address)).getText().toString(), "macAddress", ((EditText) rootView.findViewById(R.id.device_description)).getText().toString());
	        		// The radio state is stored as "1" or "0" in the known column.
	        		dbs.updateInfoWhere("known", "Devices", ((TextView) rootView.findViewById(R.id.device_mac_address)).getText().toString(), "macAddress", ((RadioButton) rootView.findViewById(R.id.device_detail_known_radio)).isChecked() ? "1" : "0");
	        		
	        		Cursor APISesh = dbs.get("APISession2", "Settings");
					String[] columns={"macAddress", "IP", "Hostname", "Description", "known"};
				    // Re-read after the updates, so the sync sends the values just saved rather
				    // than the ones shown at load.
				    Cursor rsDevices = dbs.getMultipleWhere(columns, "Devices", "macAddress", ((TextView) rootView.findViewById(R.id.device_mac_address)).getText().toString());
				
					// Both cursors need a row, and a blank session skips the sync while the local
					// save still stands.
					if (APISesh.moveToFirst() && rsDevices.moveToFirst()) {
						if (!APISesh.getString(0).trim().equals("")) {
							try {
								// Parameter order: session, MAC, IP, hostname, description, known.
								// This matches params[0..5] in syncDeviceAPI.
								new syncDeviceAPI().execute(APISesh.getString(0), rsDevices.getString(0), rsDevices.getString(1), rsDevices.getString(2), rsDevices.getString(3), Integer.toString(rsDevices.getInt(4)));
							} catch (CursorIndexOutOfBoundsException exce) {
								// Do nothing
							} catch (Exception e) {
								// Do nothing
							}
						}
					}
					APISesh.close();
					rsDevices.close();
				    dbs.close();
	        	} catch (Exception e) {
	        		// Do nothing
	        	}
				// Shown on every click, including when the save or sync setup threw.
				Toast.makeText(context, "Information Updated!", Toast.LENGTH_LONG).show();
	        }
	    });

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Reset neighbour
		this.neighbour = null;
		super.onDestroy();
	}
	
	/**
	 * Sends one device's edits as a JSON array holding the session id, then the device object. The
	 * response and any errors are ignored, and the connection is shut down either way.
	 */
	private class syncDeviceAPI extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.lanagent.example/v200/rest/sync_savechanges");
			
			try {
				// Build the payload with JSON escaping so user text cannot break the request
				JSONObject device = new JSONObject();
				// String.valueOf turns a null parameter into the text "null" rather than a JSON
				// null.
				device.put("macaddress", String.valueOf(params[1]));
				device.put("ipaddress", String.valueOf(params[2]));
				device.put("netbios", String.valueOf(params[3]));
				device.put("desc", String.valueOf(params[4]));
				device.put("known", String.valueOf(params[5]));
				device.put("block", "0");
				JSONArray payload = new JSONArray();
				// The session comes first, giving for example
				// ["abc",{"macaddress":"...","block":"0"}].
				payload.put(String.valueOf(params[0]));
				payload.put(device);
				httpPost.setEntity(new StringEntity(payload.toString()));
				httpClient.execute(httpPost);
			} catch (Exception e) {
			} finally {
				// Shuts the connection down after success or failure alike.
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
}
