/*
 * Shows the help screen with the app's version name, or "Not Found" when the package manager
 * cannot find this package, and sends the action bar's home button up to DeviceListActivity.
 */
package com.tormevia.agent;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class HelpActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		TextView versionNumber = (TextView) findViewById(R.id.versionNumber);
		String version = "Not Found";
		try{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch (PackageManager.NameNotFoundException e) {
		  // Keep the "Not Found" default
		}
		versionNumber.setText("Version: "+version);

		//Used for back navigation action bar button.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Returning true marks the home press as handled. Any other menu item goes to the superclass,
	 * so this screen adds no menu actions of its own.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, DeviceListActivity.class));
                return true;
        default:
                return super.onOptionsItemSelected(item);
	    }
	}

}
