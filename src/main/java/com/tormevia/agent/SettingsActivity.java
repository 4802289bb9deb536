/*
 * Builds the settings screen from two preference XML resources and mirrors several choices into
 * the MyPrimaryDBHelper "Settings" store. Each change listener does this by calling getsInstance,
 * then updateAllInfo, then close. The privacy and user-profile lists start from stored indexes,
 * and the profile listener also rewrites privacy, background scan and the auto-scan widgets, so
 * each profile acts as a preset. The shared-salt and scan-frequency listeners refuse values
 * outside fixed limits with a toast. An accepted frequency re-arms the repeating alarm that
 * broadcasts to ScanAlarmReceiver. Listeners use sharedSalt, BGScanFreq and nextBGScan before
 * those fields are assigned; this works because listeners run only on user changes, after onCreate
 * returns.
 */
package com.tormevia.agent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.support.v4.app.NavUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

public class SettingsActivity extends SherlockPreferenceActivity {

	/**
	 * Holds this activity so the anonymous listeners can pass it to toasts and to getsInstance.
	 */
	Context context;
	/**
	 * Shared by onCreate and every listener; it is fetched from getsInstance before each read or
	 * write and closed right after.
	 */
	MyPrimaryDBHelper dbs;
	/**
	 * Assigned after the checkSalt listener that enables or disables it is registered.
	 */
	EditTextPreference sharedSalt;
	EditTextPreference BGScanFreq;
	Preference nextBGScan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
		addPreferencesFromResource(R.xml.pref_version_specific);

		context = this;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// validate timeout range
		EditTextPreference timeoutPref = (EditTextPreference) getPreferenceScreen().findPreference("timeout");
		// The timeout limits 250 and 15000 go to NumericValidator, which decides whether an entry
		// is kept.
		timeoutPref.setOnPreferenceChangeListener(new NumericValidator(this, 250L, 15000L));

		// validate hops range
		EditTextPreference hopsPref = (EditTextPreference) getPreferenceScreen().findPreference("hops");
		// The hops limits 2 and 255 go to the same validator.
		hopsPref.setOnPreferenceChangeListener(new NumericValidator(this, 2L, 255L));

		final ListPreference listPref = (ListPreference) this.getPreferenceScreen().findPreference("privCheckbox");

		dbs = MyPrimaryDBHelper.getsInstance(context);
		
		// Both values are read once here. next_bgscan is captured by the listeners, so their
		// titles show the time stored when the screen opened.
		final int privacy_pref = dbs.getInt("PrivPref", "Settings");
		final String next_bgscan = dbs.getString("NextBGScan", "Settings");
		dbs.close();
		
		// The stored integer is used as a position in the list's entries, so it must be within the
		// entry count.
		listPref.setValueIndex(privacy_pref);

		listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				dbs = MyPrimaryDBHelper.getsInstance(context);
				// newValue is the chosen entry value as a string. It is stored as text and parsed
				// back as an index, which assumes each entry value equals its position: value "1"
				// selects index 1.
				dbs.updateAllInfo("PrivPref", "Settings", newValue + "");
				dbs.close();
				listPref.setValueIndex(Integer.parseInt((String)newValue));
				return true;
			}
		});


		CheckBoxPreference checkSalt = (CheckBoxPreference) getPreferenceScreen().findPreference("checkSalt");

		checkSalt.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The salt field can be edited only while this box is ticked, and its enabled
				// state follows each new value.
				sharedSalt.setEnabled((Boolean) newValue);
				return true;
			}
		});
		sharedSalt = (EditTextPreference) getPreferenceScreen().findPreference("sharedSalt");
		sharedSalt.setEnabled(checkSalt.isChecked());
		sharedSalt.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean returnValue = true;
				// Length is counted after trimming, but the untrimmed text is what gets saved.
				// Example: 14 characters with 2 leading spaces counts as 12 and passes.
				if (newValue.toString().trim().length() < 12) {
					Toast.makeText(context, "Minimum Length: 12 Characters", Toast.LENGTH_LONG).show();
					// Returning false makes the preference keep its previous value.
					returnValue = false;
				} else {
					if (newValue.toString().trim().length() > 80) {
						Toast.makeText(context, "Maximum Length: 80 Characters", Toast.LENGTH_LONG).show();
						returnValue = false;
					} else {
						try {
							dbs = MyPrimaryDBHelper.getsInstance(context);
							dbs.updateAllInfo("SharedSalt", "Settings", newValue.toString());
							dbs.close();
							Toast.makeText(context, "Shared Salt Updated", Toast.LENGTH_LONG).show();
							returnValue = true;
						} catch (Exception e) {
						}
					}
				}	
				return returnValue;
			}
		});

		CheckBoxPreference ignoreGatewayValidation = (CheckBoxPreference) getPreferenceScreen().findPreference("gatewayValidation");

		ignoreGatewayValidation.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The checkbox only takes the new value; it stays enabled, so it can be set back.
				ignoreGatewayValidation.setChecked((Boolean) newValue);
				return true;
			}
		});
		
		final CheckBoxPreference openOnStartUp = (CheckBoxPreference) getPreferenceScreen().findPreference("openOnStartUp");
		final CheckBoxPreference bgScan = (CheckBoxPreference) getPreferenceScreen().findPreference("bgScan");

		bgScan.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				dbs = MyPrimaryDBHelper.getsInstance(context);
				// Stored as 1 or 0 rather than a boolean; the checkbox itself still persists its
				// own boolean.
				dbs.updateAllInfo("BGScan", "Settings", (((Boolean)newValue) ? 1 : 0) + "");
				dbs.close();
				BGScanFreq.setEnabled((Boolean) newValue);
				nextBGScan.setEnabled((Boolean) newValue);
				if((Boolean)newValue) {
					nextBGScan.setTitle("Next Auto-scan at: " + next_bgscan );
				} else {
					nextBGScan.setTitle("Auto-scan disabled");
				}
				return true;
			}
		});

		nextBGScan = getPreferenceScreen().findPreference("NextbgScan");
		// The starting state matches the saved bgScan checkbox, just as the listener does on later
		// changes.
		nextBGScan.setEnabled(bgScan.isChecked());
		if(bgScan.isChecked()) {
			nextBGScan.setTitle("Next Auto-scan at: " + next_bgscan );
		} else {
			nextBGScan.setTitle("Auto-scan disabled");
		}

		BGScanFreq = (EditTextPreference) getPreferenceScreen().findPreference("bgScanFreq");
		BGScanFreq.setEnabled(bgScan.isChecked());
		BGScanFreq.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean returnValue = true;
				if (newValue.toString().trim().equals("")) {
					Toast.makeText(context, "Minimum Frequency: 10 mins", Toast.LENGTH_LONG).show();					
					returnValue = false;
				} else {
					// 10 or more passes; for example, 9 is refused with the same toast as an empty
					// entry.
					if (Integer.parseInt(newValue.toString()) < 10) {
						Toast.makeText(context, "Minimum Frequency: 10 mins", Toast.LENGTH_LONG).show();
						returnValue = false;
					} else {
						try {
							dbs = MyPrimaryDBHelper.getsInstance(context);
							dbs.updateAllInfo("BGScanFreq", "Settings", Integer.parseInt(newValue.toString()) + "");
							dbs.close();
							Calendar.getInstance();

							// Reschedule the repeating background scan alarm with the new interval in minutes
							Intent startintent = new Intent(getApplicationContext(), ScanAlarmReceiver.class);
							// Request code 1 with this intent matches any existing broadcast
							// PendingIntent built the same way, so the cancel below removes the
							// earlier alarm before the new one is set.
							PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, startintent, PendingIntent.FLAG_UPDATE_CURRENT);         
							AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
							am.cancel(pendingIntent);
							// The first run fires at once. The interval turns minutes into
							// milliseconds: 15 gives 15 × 1000 × 60 = 900000. The 1000L keeps the
							// product in long arithmetic.
							am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), (Integer.parseInt(newValue.toString())) * 1000L * 60, pendingIntent); 
							Toast.makeText(context, "Background Scanning set to: " + newValue + " minutes.", Toast.LENGTH_LONG).show();
							returnValue = true;
						} catch (Exception e) {
						}
					}
				}	
				return returnValue;
			}
		});
		final ListPreference userList = (ListPreference) this.getPreferenceScreen().findPreference("userProfile");
		dbs = MyPrimaryDBHelper.getsInstance(context);
		// The stored profile is used as a list position, as PrivPref is above.
		int userType = dbs.getInt("UserProfile", "Settings");
		dbs.close();
		userList.setValueIndex(userType);
		userList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				dbs = MyPrimaryDBHelper.getsInstance(context);
				dbs.updateAllInfo("UserProfile", "Settings",  newValue + "");
				dbs.close();
				userList.setValueIndex(Integer.parseInt((String)newValue));
				// Profile 0 turns background scanning and open-on-startup off and disables the
				// scan widgets. setChecked does not run the bgScan listener, so BGScan is written
				// to the store here directly.
				if(Integer.parseInt((String)newValue) == 0) {
					dbs = MyPrimaryDBHelper.getsInstance(context);
					dbs.updateAllInfo("BGScan", "Settings", "0");
					dbs.close();
					openOnStartUp.setChecked(false);
					bgScan.setChecked(false);
					BGScanFreq.setEnabled(false);
					nextBGScan.setEnabled(false);
					nextBGScan.setTitle("Auto-scan disabled");
					
				} else if(Integer.parseInt((String)newValue) == 1) {
					// Profile 1 selects privacy index 0, stores PrivPref 0 and turns scanning on.
					listPref.setValueIndex(0);
					dbs = MyPrimaryDBHelper.getsInstance(context);
					dbs.updateAllInfo("BGScan", "Settings", "1");
					dbs.updateAllInfo("PrivPref", "Settings", "0");
					dbs.close();
					openOnStartUp.setChecked(true);
					bgScan.setChecked(true);
					BGScanFreq.setEnabled(true);
					nextBGScan.setEnabled(true);	
					nextBGScan.setTitle("Next Auto-scan at: " + next_bgscan);
					
				} else if(Integer.parseInt((String)newValue) == 2) {
					// Profile 2 selects privacy index 1, stores PrivPref 1 and turns scanning on.
					listPref.setValueIndex(1);
					dbs = MyPrimaryDBHelper.getsInstance(context);
					dbs.updateAllInfo("BGScan", "Settings", "1");
					dbs.updateAllInfo("PrivPref", "Settings", "1");
					dbs.close();
					openOnStartUp.setChecked(true);
					bgScan.setChecked(true);
					BGScanFreq.setEnabled(true);
					nextBGScan.setEnabled(true);	
					nextBGScan.setTitle("Next Auto-scan at: " + next_bgscan);
				}
				return true;
			}
		});

		
		// Only before Honeycomb is the legacy thread-count entry looked up and given a 1 to 32
		// range check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			EditTextPreference legacyThreadCountPref = (EditTextPreference) getPreferenceScreen().findPreference("legacy_thread_count");
			// set allowable range of values for 1 to 32 threads
			legacyThreadCountPref.setOnPreferenceChangeListener(new NumericValidator(this, 1L, 32L));
		}

	} // End OnCreate
	
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.actionbarsherlock.app.SherlockPreferenceActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home item navigates up to DeviceListActivity; any other item goes to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, DeviceListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
