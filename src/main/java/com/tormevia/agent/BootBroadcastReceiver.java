/*
 * On a broadcast, if the openOnStartUp preference is true (it defaults to true when unset), writes
 * a fixed quoted timestamp into NextBGScan in Settings. It then starts DeviceListActivity in a new
 * task, because the receiver has no activity of its own.
 */
package com.tormevia.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class BootBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("openOnStartUp", true)) {
			//Reset scheduled scan
			try {
				MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(context);
				// A failed write is ignored, and the activity is still launched.
				dbs.updateAllInfo("NextBGScan", "Settings", "'1990-12-30 00:00:00'");
				dbs.close();
			} catch (Exception e) {
				// Do nothing
			}
			
			Intent bootIntent = new Intent(context, DeviceListActivity.class);
			bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(bootIntent);
		}
	}
}
