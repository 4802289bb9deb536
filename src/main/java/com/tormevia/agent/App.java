package com.tormevia.agent;

import android.app.Application;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Holds the one ScanManager and the wake locks shared between receivers.
 */
public class App extends Application {
	private ScanManager sm = null;
	private boolean app_firstrun = true;
	public static PowerManager.WakeLock wakeLock;
	public static PowerManager.WakeLock api_wakeLock;

	public ScanManager getScanManager() {
		// The manager is created lazily. The wifi STATE_CHANGE receiver is registered only here,
		// once per application instance.
		if (sm == null) {
			sm = new ScanManager(this);
			
			// Listen for wifi network state changes
			IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
			registerReceiver(sm.connectivityChangeReceiver, intentFilter);
			
		}
		return sm;
	}
	
	/**
	 * Releases the auto-scan's wake lock, if one is held. Nulled so the same lock is not released
	 * twice: a scan's end, a cancelled scan and a failed start all release it here.
	 */
	public static void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Releases the online calls' wake lock, if one is held. Nulled so that a later call finds null
	 * and does not release the same lock again.
	 */
	public static void releaseApiWakeLock() {
		if (api_wakeLock != null) {
			api_wakeLock.release();
			api_wakeLock = null;
		}
	}

	public boolean getFirstRun() {
		return this.app_firstrun;
	}
	
	public void setFirstRun() {
		this.app_firstrun = false;
	}
}
