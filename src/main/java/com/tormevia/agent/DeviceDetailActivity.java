package com.tormevia.agent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * An activity representing a single Neighbour detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link DeviceDetailFragment}.
 */
public class DeviceDetailActivity extends SherlockFragmentActivity {

	/**
	 * Shared app-wide ScanManager. This activity only attaches and detaches its status callback.
	 */
	private ScanManager sm = null;
	private ScanManager.SetStatusCallback setStatusCallback = new ScanManager.SetStatusCallback() {		
		@Override
		public void setStatus(ScanManager.Status status, boolean cacheResult) {
			if (sm != null) {
				switch (status) {
		    	case CONNECTED:
		    		break;
		    	case NOT_CONNECTED:
		    		break;
		    	case SCAN_COMPLETE:
		    		if (!cacheResult) {
		    			Toast.makeText(DeviceDetailActivity.this, String.format(getString(R.string.scan_completed),sm.getSSID()), Toast.LENGTH_SHORT).show();
		    		}
		    		break;
		    	case CONNECTION_INTERRUPTED:
		    		if (!cacheResult) {
		    			Toast.makeText(DeviceDetailActivity.this, String.format(getString(R.string.connection_interrupted_status),sm.getSSID()),Toast.LENGTH_LONG).show();
		    		}
		    		break;
		    	case CONNECTION_DROPPED:
		    		if (!cacheResult) {
		    			// Dropped and switched messages use getOldSSID. The switch message takes
		    			// the old SSID first, then the new one.
		    			Toast.makeText(DeviceDetailActivity.this, String.format(getString(R.string.disconnected_from_status),sm.getOldSSID()),Toast.LENGTH_SHORT).show();
		    		}
		    		break;
		    	case SSID_CHANGED:
		    		if (!cacheResult) {
		    			Toast.makeText(DeviceDetailActivity.this, String.format(getString(R.string.wifi_switched_status),sm.getOldSSID(), sm.getSSID()),Toast.LENGTH_LONG).show();
		    		}
		    		break;
		    	case SCANNING:
		    		break;
		    	case SCAN_CANCELLED:
		    		if (!cacheResult) {
		    			Toast.makeText(DeviceDetailActivity.this, String.format(getString(R.string.scan_cancelled_status),sm.getSSID()),Toast.LENGTH_LONG).show();
		    		}
					break;
		    	default:
		    		if (!cacheResult) {
		    			Toast.makeText(DeviceDetailActivity.this, getText(R.string.unknown_error),Toast.LENGTH_LONG).show();
		    		}
		    		break;
		    	}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get the Scan Manager
		sm = ((App)getApplication()).getScanManager();
		
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putSerializable(DeviceDetailFragment.ARG_NEIGHBOUR, getIntent()
					.getSerializableExtra(DeviceDetailFragment.ARG_NEIGHBOUR));
			DeviceDetailFragment fragment = new DeviceDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.device_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up button: navigate back to the device list.
			NavUtils.navigateUpTo(this, new Intent(this,DeviceListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Paired with onStart, so the callback is registered only while the activity is started.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		this.sm.removeSetStatusCallback(this.setStatusCallback);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// getScanManager returns the same shared instance each time, so this only restores the
		// reference.
		if (this.sm == null)  {
			this.sm = ((App)getApplication()).getScanManager();
		}
		this.sm.addSetStatusCallback(this.setStatusCallback);
	}
}
