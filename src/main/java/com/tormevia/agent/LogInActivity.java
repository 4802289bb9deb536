package com.tormevia.agent;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Chooses the sign-in or sign-out layout from tokens stored in "Settings", and runs the sign-in
 * and sign-out requests in the background.
 */
public class LogInActivity extends SherlockFragmentActivity {
	//Define all of our declarations needed.
	Button signIn;
	Button signOut;
	TextView agentKeyText;
	EditText email;
	EditText password;
	String code;
	String error;
	Context context;
	MyPrimaryDBHelper dbs;
	Cursor rsCount;
	TextView signup;
	TextView learnMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		/**
		 * We need to make sure the current information exists
		 * in the database prior to laying out the view form
		 * or our Log In activity, or Log Out activity. Allowing 
		 * a logged in session to continue to function over
		 * the API while allowing the Log Out button to clear
		 * the session and token variables. 
		 *  */
		dbs = MyPrimaryDBHelper.getsInstance(context);
		String[] columns = {"APISession2", "AgentKey"};
		rsCount = dbs.getMultiple(columns, "Settings");
		String webToken = dbs.getString("WebPubToken", "Settings");
		String api_session = "";
		String agentkey = "";
		if(rsCount.moveToFirst()){
			api_session = rsCount.getString(0);
			agentkey = rsCount.getString(1);
		}
		rsCount.close();
		dbs.close();
		
		// A public token counts as present only if its trimmed length is exactly 40. An empty or
		// shorter token shows the sign-in form.
		if(webToken.trim().length() != 40){
			/** Then no API token has been created. We must create one. Display Login Page **/
			setContentView(R.layout.activity_log_in);
			signIn = (Button) findViewById(R.id.log_in_button);
			signup = (TextView) findViewById(R.id.log_in_activity_sign_up);
			learnMore = (TextView) findViewById(R.id.learnMoreButton);
			learnMore.setText(Html.fromHtml(String.format("<a href=\"%s\">Learn More</a> ", "https://vendor.example/online")));
			learnMore.setMovementMethod(LinkMovementMethod.getInstance());
			
			MyPrimaryDBHelper dbs = MyPrimaryDBHelper.getsInstance(context);
			String signupURL = "https://vendor.example/demo/";
			dbs.close();
			String linkedText = String.format("<a href=\"%s\">Sign Up</a> ", signupURL);
			signup.setText(Html.fromHtml(linkedText));
			signup.setMovementMethod(LinkMovementMethod.getInstance());

			signIn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When we serve the form to the user Call an AsyncTask to
					// Create the connection.
					try{
						// Disabled so repeated taps cannot start overlapping requests.
						// onPostExecute enables it again whatever the outcome.
						signIn.setEnabled(false);
						Toast.makeText(context, "Attempting to Sign in.", Toast.LENGTH_SHORT).show();
						new LogInAPICall().execute(email.getText().toString(), password.getText().toString());
					}catch(Exception e){
						
					}
				}
			});
		}else if(api_session.trim().equals("") && webToken.trim().length() == 40){
			/** Then the API token exists, but the session does not. Put them on the log out page
			 * allowing them to reset their credentials easily, or to wait till their session token
			 * connects again. **/
			setContentView(R.layout.activity_log_out);
			agentKeyText = (TextView) findViewById(R.id.agentKeyText);
			agentKeyText.setText("Attempting to connect to online analytics.");
			signOut = (Button) findViewById(R.id.log_out_button);
			signOut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When we serve the form to the user Call an AsyncTask to
					// delete the current connection.
					new LogOutAPICall().execute();
				}
			});
		}else{
			//show the user the log out page.
			setContentView(R.layout.activity_log_out);
			agentKeyText = (TextView) findViewById(R.id.agentKeyText);
			agentKeyText.setText("Agent Key:\n" + agentkey);
			signOut = (Button) findViewById(R.id.log_out_button);
			signOut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When we serve the form to the user Call an AsyncTask to
					// delete the current connection.
					new LogOutAPICall().execute();
				}
			});
		}
		
		// These fields are read only by the sign-in click handler, after onCreate has assigned
		// them.
		email = (EditText) findViewById(R.id.log_in_activity_email);
		password = (EditText) findViewById(R.id.log_in_activity_password);
		//Used for back navigation action bar button.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, DeviceListActivity.class));
                return true;
        default:
                return super.onOptionsItemSelected(item);
	    }
	}
	
	/**  
	 * LogIn AsyncTask 
	 * for the API validation
	 * and session creation.
	 * 
	 * **/
	private class LogInAPICall extends AsyncTask<String,String,String> {

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpPost httpPost = new HttpPost(
		    		"https://api.vendor.example/v200/rest/hw_gentoken");
		    
		    //Retrieve agentkey value from Database if possible.
		    dbs = MyPrimaryDBHelper.getsInstance(context);
		    rsCount = dbs.get("AgentKey","Settings");
		    String agentkey = "";
		    if(rsCount.moveToFirst()){
		    	agentkey = rsCount.getString(0);
		    }
		    rsCount.close();
		    
		    String json_temp="";
		    try{
		    	if(agentkey.trim().equals("")){
		    		//Be sure to add a device type when requesting a new session
		    		//Android device type is ID # 7
		    		httpPost.setEntity(new StringEntity("{\"email\":" + JSONObject.quote(params[0]) + ",\"password\":" + JSONObject.quote(params[1]) + ",\"agentkey\":\"\",\"agenttype\":\"7\"}"));
		    	}else{
		    		// With a stored agent key, the request reuses it and sends no agenttype.
		    		httpPost.setEntity(new StringEntity("{\"email\":" + JSONObject.quote(params[0]) + ",\"password\":" + JSONObject.quote(params[1]) + ",\"agentkey\":\"" + agentkey + "\"}"));
		    	}
		    
		        HttpResponse response = httpClient.execute(httpPost);
		        json_temp = EntityUtils.toString(response.getEntity()); 
		        JSONObject jsonObject = new JSONObject(json_temp);
		        code = jsonObject.getString("code");
		        // The response's "code" field is compared as a string. Only "200" stores the
		        // returned keys and tokens.
		        if(code.trim().equals("200")){
			        //then the authentication was successful create the token in our local database. This is our API token.
		        	dbs.updateAllInfo("AgentKey", "Settings", jsonObject.getString("agentkey"));
		        	dbs.updateAllInfo("WebPubToken", "Settings", jsonObject.getString("publictoken"));
		        	dbs.updateAllInfo("WebPrivToken", "Settings", jsonObject.getString("privatetoken"));
		        	/**
		        	 * If the authentication was successful then we need to start an alarm 
		        	 * to ensure a session token gets established for use.
		        	 *  */
		    		Intent alarmIntent = new Intent(context, APIAlarmReceiver.class);
		    		// Request code 3 and flags 0 identify this broadcast. A later call with the
		    		// same intent and request code gets the same PendingIntent.
		    		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, alarmIntent, 0);

		    		//Fire the alarm right away, based on elapsed realtime.
		    		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);		    		
		    		// A trigger time of the current elapsedRealtime fires at once.
		    		// ELAPSED_REALTIME does not wake a sleeping device.
		    		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), pendingIntent);
		        }else{
		        	error = jsonObject.getString("error");
		        }
		    }
		    catch(Exception e){
	            // A network or JSON failure sets a blank code, which onPostExecute reports with
	            // this message instead of a previous attempt's.
	            code = "";
	            error = "Could not sign in. Please try again.";
	            return null;
		    }
	        finally{
	        	// Closes the helper on success, server error and exception alike.
	        	dbs.close();
	        }
	        return null;
		}
		
        protected void onPostExecute(String result){
        	/***
        	 * Onpost execute is used to decide whether or not the user provided
        	 * correct credentials or not. If Their is an error from the code
        	 * then report it. Otherwise ,end the view and
        	 * return to the main view so that the alarm can kick in.
        	 */
        	try{
        		//Incase user moves to the next activity before this is complete. We must catch the rollback.
        		signIn.setEnabled(true);
        	}catch(NullPointerException e){
        		//So we just set this to incase this has troubles, its an extra safety net for this whole thing.
        		signIn = (Button) findViewById(R.id.log_in_button);
            	signIn.setEnabled(true);
        		
        	}
        	try{
	        	// 403 shows the server's error text and a blank code the failure message. Any
	        	// other non-200 code shows no message.
	        	if(code.trim().equals("403") || code.trim().equals("")){
	        		Toast.makeText(context, error, Toast.LENGTH_LONG).show();
	        		
	        	}else if(code.trim().equals("200")){
	        		Toast.makeText(context, "You are signed in.", Toast.LENGTH_LONG).show();
	        		NavUtils.navigateUpTo((Activity) context, new Intent(context, DeviceListActivity.class));
	        	}
        	}catch(Exception e){
        		//Incase user moves to the next activity before this is complete.
        	}
        		
        }

	}
	
	
	/*******
	 * 
	 * LogOut AsyncTask 
	 * for Removal of the 
	 * current session
	 * 
	 * ****/
	private class LogOutAPICall extends AsyncTask<String,String,String> {

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpPost httpPost = new HttpPost(
		    		"https://api.vendor.example/v200/rest/hw_remtoken");
		    
		    //Retrieve the tokens and agentkey from the Database.
		    dbs = MyPrimaryDBHelper.getsInstance(context);
		    String[] columns = {"WebPubToken", "WebPrivToken","AgentKey"};
		    rsCount = dbs.getMultiple(columns, "Settings");
		    try{
			    if(rsCount.moveToFirst()){
			    	// With no Settings row, no request is sent, but the local tokens below are
			    	// still cleared.
			    	httpPost.setEntity(new StringEntity("{\"publictoken\":\"" + rsCount.getString(0) + "\",\"privatetoken\":\"" + rsCount.getString(1) + "\",\"agentkey\":\"" + rsCount.getString(2) + "\"}"));
				
				    HttpResponse response = httpClient.execute(httpPost);
				    String json_temp = EntityUtils.toString(response.getEntity()); 
			        JSONObject jsonObject = new JSONObject(json_temp);
			        // code is set before "error" is read. If the response has no "error" field,
			        // the exception is swallowed and code keeps the server's value.
			        code = jsonObject.getString("code");
			        error = jsonObject.getString("error");
			    }
		    }catch(Exception e){
		    }
		    rsCount.close();
        	//UpdateAll fields to nothing as we have logged off.
	        dbs.updateAllInfo("WebPubToken", "Settings", "");
	        dbs.updateAllInfo("WebPrivToken", "Settings", "");
	        dbs.updateAllInfo("APISession2", "Settings", "");
	        dbs.close();
        	return null;
		}
		
        protected void onPostExecute(String result){
        	/***
        	 * Report a 403 error from the server, then return
        	 * to the main view.
        	 */
        	if(code != null && code.trim().equals("403")){
        		Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        		
        	}
        	// The user is always returned to the device list and told they are signed out, even
        	// after a 403.
        	NavUtils.navigateUpTo((Activity) context, new Intent(context, DeviceListActivity.class));
        	Toast.makeText(context, "You have been signed out.", Toast.LENGTH_LONG).show();
        }
	}
}
