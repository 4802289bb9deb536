/*
 * The wizard is the activity that the first launch of the list activity starts, and openWizard
 * builds it from that intent. The tests press back and next through its stages (welcome, analytics
 * or security, profile, and summary). They check the text shown, which controls are visible, the
 * Settings row and default shared preferences written, and the activity started on finishing.
 */
package com.tormevia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The setup wizard that the first run opens. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest extends AgentTestBase {

	private SetupWizardActivity openWizard() {
		Robolectric.buildActivity(DeviceListActivity.class).setup();
		return Robolectric.buildActivity(SetupWizardActivity.class, nextStarted()).setup().get();
	}

	private void click(SetupWizardActivity wizard, int button) {
		wizard.findViewById(button).performClick();
	}

	@Test
	public void backAndNextWalkEveryStageAndTheChoicesAreSaved() {
		SetupWizardActivity wizard = openWizard();
		TextView text = (TextView) wizard.findViewById(R.id.setupText);
		assertEquals(wizard.getString(R.string.welcomeText), text.getText().toString());
		// On the welcome stage the back button is invisible.
		assertEquals(View.INVISIBLE, wizard.findViewById(R.id.back_button).getVisibility());

		click(wizard, R.id.next_button);
		assertEquals(wizard.getString(R.string.WifiOrSecurity), text.getText().toString());
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.radioGroupAnalyticsSecurity).getVisibility());
		// Back returns to welcome, and next is pressed again before the choice is made.
		click(wizard, R.id.back_button);
		assertEquals(wizard.getString(R.string.welcomeText), text.getText().toString());
		click(wizard, R.id.next_button);
		((RadioButton) wizard.findViewById(R.id.wifiAnalytics)).setChecked(true);

		click(wizard, R.id.next_button);
		assertEquals("Please select your user profile.", text.getText().toString());
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.radioGroupProfiles).getVisibility());
		((RadioButton) wizard.findViewById(R.id.governmentLibrary)).setChecked(true);

		// On the summary stage the next button reads Finish.
		click(wizard, R.id.next_button);
		assertEquals("Finish", ((TextView) wizard.findViewById(R.id.next_button)).getText().toString());
		assertTrue(text.getText().toString().startsWith("You're almost done"));
		// Going back and then forward again returns to the summary.
		click(wizard, R.id.back_button);
		assertEquals("Please select your user profile.", text.getText().toString());
		click(wizard, R.id.next_button);

		// The choices are saved by now, although Finish has not been pressed. wifiAnalytics gives
		// AnalyticsProfile 1, and governmentLibrary gives UserProfile 2, BGScan 1 and PrivPref 2,
		// with both the auto-scan and open-on-start-up preferences on.
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
		assertEquals(1, dbs.getInt("AnalyticsProfile", "Settings"));
		assertEquals(2, dbs.getInt("UserProfile", "Settings"));
		assertEquals(1, dbs.getInt("BGScan", "Settings"));
		assertEquals(2, dbs.getInt("PrivPref", "Settings"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("bgScan", false));
		assertTrue(prefs.getBoolean("openOnStartUp", false));

		// Finish starts LogInActivity and closes the wizard.
		click(wizard, R.id.next_button);
		assertEquals(LogInActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void onlyTheAnalyticsProfilesGoOnToSignIn() {
		// Each choice's index is also the UserProfile and BGScan value it should save: homeUser 0,
		// financeSecurity 1.
		int[] profiles = {R.id.homeUser, R.id.financeSecurity};
		for (int profile = 0; profile < profiles.length; profile++) {
			SetupWizardActivity wizard = openWizard();
			click(wizard, R.id.next_button);
			((RadioButton) wizard.findViewById(R.id.Security)).setChecked(true);
			click(wizard, R.id.next_button);
			((RadioButton) wizard.findViewById(profiles[profile])).setChecked(true);
			// The first press reaches the summary, and the second is Finish.
			click(wizard, R.id.next_button);
			click(wizard, R.id.next_button);

			MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(app);
			assertEquals(0, dbs.getInt("AnalyticsProfile", "Settings"));
			assertEquals(profile, dbs.getInt("UserProfile", "Settings"));
			assertEquals(profile, dbs.getInt("BGScan", "Settings"));
			assertEquals(0, dbs.getInt("PrivPref", "Settings"));
			// The lookup's default is true, so a false result proves false was written; only
			// financeSecurity leaves open-on-start-up on.
			assertEquals(profile == 1, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("openOnStartUp", true));
			Intent next = nextStarted();
			// homeUser with Security starts nothing after Finish, while financeSecurity goes on to
			// LogInActivity.
			if (profile == 0) {
				assertNull(next);
			} else {
				assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
			}
			assertTrue(wizard.isFinishing());
		}
	}
}
