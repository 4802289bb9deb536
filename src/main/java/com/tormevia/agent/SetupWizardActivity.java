/*
 * Runs a four-stage setup wizard on one layout, where the integer stage decides what the shared
 * next and back buttons do. Stage 0 is the welcome page, 1 the analytics-or-security choice, 2 the
 * user-profile choice and 3 the summary. Each move calls start, wifiOrSecurity, next or lastPage,
 * and these swap the text and which radio group is visible. Choices are saved on the way forward:
 * next stores the analytics choice, and lastPage stores the profile in both the MyPrimaryDBHelper
 * "Settings" store and the default shared preferences. Finishing opens LogInActivity when
 * loginPage is set and then closes the wizard.
 */
package com.tormevia.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class SetupWizardActivity extends SherlockFragmentActivity {
	Context context;
	/**
	 * Lets the anonymous click listener call finish on the wizard.
	 */
	final Activity activity = this;
	/**
	 * Current page, 0 to 3. After onCreate only buttonListener changes it, always before it calls
	 * the matching page method.
	 */
	int stage;
	/**
	 * Set by lastPage for the two profiles that need sign-in, and read when Finish is pressed.
	 */
	boolean loginPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		stage = 0;
		loginPage = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setup_wizard);
		// radioGroupProfiles serves only as a handle to reach the root view, whose background is
		// then made white.
		findViewById(R.id.radioGroupProfiles).getRootView().setBackgroundColor(getResources().getColor(android.R.color.white));

		start();
	}
	
	/**
	 * Both buttons share this listener: back moves one stage down and next one stage up. Going
	 * back from stage 3 runs next again, so the analytics choice is saved a second time from
	 * whatever the group shows now.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
                switch(v.getId()){
                case R.id.back_button:
                   if (stage == 1) {
                		stage = 0;
                		start();
                   } else if (stage == 2)  {
                		stage = 1;
                		wifiOrSecurity();
                   } else if (stage == 3)  {
                		stage = 2;
                		next();
                   }
                   break;
                   
                case R.id.next_button:
                	if (stage == 0) {
                		stage = 1;
                		wifiOrSecurity();
                   } else if (stage == 1) {
                		stage = 2;
                		next();
                   } else if (stage == 2) {
                		stage = 3;
                		lastPage();
                   } else if (stage == 3) {
                	   // LogInActivity starts only when lastPage set loginPage; the wizard closes
                	   // either way.
                	   if (loginPage) {
                		   Intent intentSetup = new Intent(context, LogInActivity.class);
                		   context.startActivity(intentSetup);
                	   }
	          		   activity.finish();
                   }
                   break;
        	}
        }  	
	};
	
    /**
     * Shows the profile page and saves the analytics choice from the page before: wifiAnalytics
     * stores 1 and Security stores 0. With nothing checked the id is -1, so nothing is written.
     */
    private void next() {
    	TextView text = (TextView) findViewById(R.id.setupText);
   	    text.setText("Please select your user profile.");

   	    Button nextButton = (Button) findViewById(R.id.next_button);
   	    nextButton.setText("Next");
   	    Button backButton = (Button) findViewById(R.id.back_button);
   	    backButton.setVisibility(View.VISIBLE);

   	    RadioGroup userProfiles = (RadioGroup) findViewById(R.id.radioGroupProfiles);
		userProfiles.setVisibility(View.VISIBLE);
   	    RadioGroup analyticsSecurity = (RadioGroup) findViewById(R.id.radioGroupAnalyticsSecurity);
		// INVISIBLE hides the group but keeps its space in the layout.
		analyticsSecurity.setVisibility(View.INVISIBLE);
		
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(context);

		switch(analyticsSecurity.getCheckedRadioButtonId()) {
        case R.id.wifiAnalytics:   
 			dbs.updateAllInfo("AnalyticsProfile", "Settings", "1"); 
           break;
        case R.id.Security:
         	dbs.updateAllInfo("AnalyticsProfile", "Settings", "0"); 
           break;
		}
		dbs.close();
    } 
    
    /**
     * Applies the chosen profile's presets, shows the matching message and relabels next as
     * Finish.
     */
    private void lastPage() {
		MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(context);
		String message = "";

		Button finishButton = (Button) findViewById(R.id.next_button);
   	    finishButton.setText("Finish");

   	    RadioGroup userProfiles = (RadioGroup) findViewById(R.id.radioGroupProfiles);
		userProfiles.setVisibility(View.INVISIBLE);
		RadioGroup analyticsSecurity = (RadioGroup) findViewById(R.id.radioGroupAnalyticsSecurity);
		analyticsSecurity.setVisibility(View.INVISIBLE);
		
		// With readAgain false, pref_general defaults are loaded only if they never were, and
		// existing values are kept. The explicit values put below are therefore the ones left in
		// place.
		PreferenceManager.setDefaultValues(context, R.xml.pref_general, false);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor sed = sp.edit();

		// homeUser stores profile 0 with scanning off. financeSecurity stores profile 1, scanning
		// on and PrivPref 0. governmentLibrary stores profile 2, scanning on and PrivPref 2. The
		// keys bgScan and openOnStartUp are the ones SettingsActivity's checkboxes use. If nothing
		// is checked, no case runs, the message stays empty and loginPage keeps its earlier value.
		switch(userProfiles.getCheckedRadioButtonId()) {
        case R.id.homeUser:   
        	message = "Congratulations on setting up your tablet! \r\n\r\n" + 
   	    			"Please press the Scan button on the next page to begin auto-scanning your network.";
 			dbs.updateAllInfo("UserProfile", "Settings", "0"); 
 			dbs.updateAllInfo("BGScan", "Settings", "0");
 			sed.putBoolean("bgScan", false);
 			sed.putBoolean("openOnStartUp", false);
 			sed.commit();
 			loginPage = false;
           break;
        case R.id.financeSecurity:
			message = "You're almost done setting up your tablet! \r\n\r\n" +
		    		  "On the next page, please enter your Who's On My WiFi Analytics email address and password and click 'Sign In'." + 
					  " Then please press the Scan button to setup auto-scanning on your network.";
         	dbs.updateAllInfo("UserProfile", "Settings", "1"); 
         	dbs.updateAllInfo("BGScan", "Settings", "1");
         	dbs.updateAllInfo("PrivPref", "Settings", "0");
 			sed.putBoolean("bgScan", true);
 			sed.putBoolean("openOnStartUp", true);
 			sed.commit();
         	loginPage = true;
            break;
        case R.id.governmentLibrary:
        	message = "You're almost done setting up your tablet! \r\n\r\n" +
        			"On the next page, please enter your Who's On My WiFi Analytics email address and password and click 'Sign In' \r\n\r\n" + 
   					"Then press the Scan button to setup auto-scanning on your network.";
           	dbs.updateAllInfo("UserProfile", "Settings", "2"); 
         	dbs.updateAllInfo("BGScan", "Settings", "1");
         	dbs.updateAllInfo("PrivPref", "Settings", "2");
 			sed.putBoolean("bgScan", true);
 			sed.putBoolean("openOnStartUp", true);
 			sed.commit();
         	loginPage = true;
            break;  
		}
		dbs.close();
    	TextView text = (TextView) findViewById(R.id.setupText);
    	text.setText(message);
    } 

    /**
     * Shows the welcome page and attaches buttonListener to both buttons, which must happen before
     * any click works. Back and both radio groups are hidden.
     */
    private void start() {
    	TextView text = (TextView) findViewById(R.id.setupText);
   	    text.setText(R.string.welcomeText);

   	    Button nextButton = (Button) findViewById(R.id.next_button);
   	    nextButton.setOnClickListener(buttonListener);
   	    nextButton.setText(R.string.next);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(buttonListener);
        backButton.setVisibility(View.INVISIBLE); 

   	    RadioGroup userProfiles = (RadioGroup) findViewById(R.id.radioGroupProfiles);
		userProfiles.setVisibility(View.INVISIBLE);   	    
		RadioGroup analyticsSecurity = (RadioGroup) findViewById(R.id.radioGroupAnalyticsSecurity);
		analyticsSecurity.setVisibility(View.INVISIBLE);
    } 
    
    /**
     * Stage 1 page: only the analytics-or-security group is shown and back becomes visible. The
     * same listener is attached again.
     */
    private void wifiOrSecurity() {
    	TextView text = (TextView) findViewById(R.id.setupText);
   	    text.setText(R.string.WifiOrSecurity);

   	    Button nextButton = (Button) findViewById(R.id.next_button);
   	    nextButton.setOnClickListener(buttonListener);
   	    nextButton.setText(R.string.next);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(buttonListener);
        backButton.setVisibility(View.VISIBLE);

		RadioGroup userProfiles = (RadioGroup) findViewById(R.id.radioGroupProfiles);
		userProfiles.setVisibility(View.INVISIBLE);
   	    RadioGroup analyticsSecurity = (RadioGroup) findViewById(R.id.radioGroupAnalyticsSecurity);
		analyticsSecurity.setVisibility(View.VISIBLE);
    	
    }
	/*
	 * (non-Javadoc)
	 * @see
	 * com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home item navigates up to DeviceListActivity.
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, DeviceListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
