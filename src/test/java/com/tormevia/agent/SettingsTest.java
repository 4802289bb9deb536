/*
 * Each test opens the list activity and then SettingsActivity. It changes a preference by calling
 * that preference's own change listener, whose return value tells whether the edit is accepted.
 * The effects are read back from preferences, alert dialogs, toasts, the Settings table and the
 * alarms Robolectric records.
 */
package com.tormevia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AgentTestBase {
	private SettingsActivity settings;

	@Before
	public void openSettings() {
		Robolectric.buildActivity(DeviceListActivity.class).setup();
		settings = Robolectric.setupActivity(SettingsActivity.class);
	}

	private Preference pref(String key) {
		return settings.getPreferenceScreen().findPreference(key);
	}

	/** What the screen does with an edit: the preference's own change listener decides. */
	private boolean change(String key, Object value) {
		// Calling the listener directly skips the preference's own save, so only what the listener
		// itself does takes effect.
		return pref(key).getOnPreferenceChangeListener().onPreferenceChange(pref(key), value);
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void numbersOutsideTheirRangeAreRefused() {
		// Timeout accepts 250 to 15000; the padded " 800 " passes, so spaces around a number are
		// allowed.
		assertFalse(change("timeout", "100"));
		assertEquals("Enter a whole number from 250 to 15000.", dialogMessage());
		assertTrue(change("timeout", " 800 "));
		// Hops accepts 2 to 255, and a word such as "two" is refused.
		assertFalse(change("hops", "256"));
		assertEquals("Enter a whole number from 2 to 255.", dialogMessage());
		assertTrue(change("hops", "2"));
		assertFalse(change("hops", "two"));
	}

	@Test
	public void theSharedSaltMustBeTwelveToEightyCharacters() {
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		// The salt field stays disabled until checkSalt is switched on.
		assertFalse(pref("sharedSalt").isEnabled());
		change("checkSalt", true);
		assertTrue(pref("sharedSalt").isEnabled());

		// The spaced input is 16 characters long but only 10 without its outer spaces. It is
		// refused as too short, so the length is counted after trimming.
		assertFalse(change("sharedSalt", "   short salt   "));
		assertEquals("Minimum Length: 12 Characters", ShadowToast.getTextOfLatestToast());
		// 81 characters exceed the maximum of 80. Neither refusal touches the stored salt, and
		// exactly 12 characters is accepted and saved.
		assertFalse(change("sharedSalt", new String(new char[81]).replace('\0', 's')));
		assertEquals("Maximum Length: 80 Characters", ShadowToast.getTextOfLatestToast());
		assertEquals("", dbs.getString("SharedSalt", "Settings"));
		assertTrue(change("sharedSalt", "twelve chars"));
		assertEquals("twelve chars", dbs.getString("SharedSalt", "Settings"));
	}

	@Test
	public void aGoodScanFrequencyReschedulesTheAlarm() {
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		// A blank value and 9 are both refused, and the stored frequency stays 10.
		assertFalse(change("bgScanFreq", " "));
		assertFalse(change("bgScanFreq", "9"));
		assertEquals("Minimum Frequency: 10 mins", ShadowToast.getTextOfLatestToast());
		assertEquals(10, dbs.getInt("BGScanFreq", "Settings"));

		// 15 is saved and leaves exactly one scan alarm, repeating every 15 * 60 * 1000 = 900000
		// ms.
		assertTrue(change("bgScanFreq", "15"));
		assertEquals(15, dbs.getInt("BGScanFreq", "Settings"));
		List<ScheduledAlarm> scanAlarms = alarmsFor(ScanAlarmReceiver.class);
		assertEquals(1, scanAlarms.size());
		assertEquals(15 * 60 * 1000, scanAlarms.get(0).interval);
	}

	@Test
	public void autoScanAndProfileChoicesReachTheDatabaseAndTheirPreferences() {
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		assertTrue(pref("NextbgScan").getTitle().toString().startsWith("Next Auto-scan at: "));

		// Turning auto-scan off clears BGScan, disables the frequency and retitles the next-scan
		// line.
		change("bgScan", false);
		assertEquals(0, dbs.getInt("BGScan", "Settings"));
		assertFalse(pref("bgScanFreq").isEnabled());
		assertEquals("Auto-scan disabled", pref("NextbgScan").getTitle().toString());

		// Profile 2 turns auto-scan back on, sets PrivPref 1 and checks open-on-start-up; profile
		// 0 then turns both checkboxes off.
		change("userProfile", "2");
		assertEquals(2, dbs.getInt("UserProfile", "Settings"));
		assertEquals(1, dbs.getInt("BGScan", "Settings"));
		assertEquals(1, dbs.getInt("PrivPref", "Settings"));
		assertTrue(((CheckBoxPreference) pref("openOnStartUp")).isChecked());
		assertTrue(pref("bgScanFreq").isEnabled());

		change("userProfile", "0");
		assertEquals(0, dbs.getInt("BGScan", "Settings"));
		assertFalse(((CheckBoxPreference) pref("bgScan")).isChecked());
		assertFalse(((CheckBoxPreference) pref("openOnStartUp")).isChecked());

		// PrivPref takes the value of the chosen privacy option.
		change("privCheckbox", "2");
		assertEquals(2, dbs.getInt("PrivPref", "Settings"));

		change("gatewayValidation", false);
		assertTrue(pref("gatewayValidation").isEnabled()); // so it can be checked again
	}
}
