/*
 * On each alarm broadcast, reads the web tokens and agent key from Settings and, if the public
 * token is exactly 40 characters, holds a partial wake lock and starts a chain of two background
 * posts. LogInAPICall sends the credentials and, on code "200" with a 45-character session id,
 * stores that id in APISession2. Its onPostExecute reads the stored session, scan frequency and
 * privacy preference, then starts configAgent, which posts agent details and subnets. The wake
 * lock lives in App.api_wakeLock and is freed by App.releaseApiWakeLock, either when no session is
 * stored or after configAgent finishes. Every step shares the context and dbs fields, re-fetching
 * dbs from getsInstance before each use.
 */
package com.tormevia.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIAlarmReceiver extends BroadcastReceiver {
	/**
	 * Set in onReceive and read later by both inner tasks, after onReceive has returned.
	 */
	Context context;
	/**
	 * Reassigned from MyPrimaryDBHelper.getsInstance before each use and closed after it, so no
	 * step depends on an earlier step leaving it open.
	 */
	MyPrimaryDBHelper dbs;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Start log check internet
			MySQLiteHelper db = new MySQLiteHelper(context);
			db.sendLog ("Check Online Connection");
			db.close();
			// End log check internet
			
			this.context = context;
			// Empty defaults mean that a Settings table with no row fails the length check below,
			// so nothing is started.
			String webpubtoken = "";
			String webprivtoken = "";
			String agentkey = "";
			
			String[] columns={"WebPubToken", "WebPrivToken", "AgentKey"};
			this.dbs = MyPrimaryDBHelper.getsInstance(context);
	        // The columns are read back by position, so index 0 is WebPubToken, 1 is WebPrivToken
	        // and 2 is AgentKey.
	        Cursor rsCount = this.dbs.getMultiple(columns, "Settings");
	
	        if (rsCount.moveToFirst()) { // HAS ROWS
	        	// A null column makes trim throw, and the catch below logs the message instead of
	        	// starting a login.
	        	webpubtoken = rsCount.getString(0).trim();
	        	webprivtoken = rsCount.getString(1).trim();
	        	agentkey = rsCount.getString(2).trim();
	        }
	        rsCount.close();
	         
        	// Only a trimmed token of exactly 40 characters starts the online calls. An empty
        	// token, with length 0, skips everything, so no wake lock is taken.
        	if (webpubtoken.length() == 40) {
        		
        		//Logging
        		MySQLiteHelper db1 = new MySQLiteHelper(context);
    			db1.sendLog ("Online Connection");
    			db1.close();
        		
        		this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        		// The lock still held for an earlier alarm's calls is reused. Acquire only if the lock
        		// is not already held, so one acquire pairs with the single release when the calls end.
        		this.wakeLock = App.api_wakeLock != null ? App.api_wakeLock : this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "APIConnect");
        		if (this.wakeLock!= null && !this.wakeLock.isHeld()) {
        			this.wakeLock.acquire();
        		}
        		// Stored so that a later alarm reuses this lock and App.releaseApiWakeLock can
        		// find it to release it.
        		App.api_wakeLock = this.wakeLock;
        		
        		// The argument order becomes params[0..2] in doInBackground: public token, private
        		// token, agent key.
        		new LogInAPICall().execute(webpubtoken, webprivtoken, agentkey);
    		}
		} catch (Exception e) {
			// Start log check internet
			MySQLiteHelper db2 = new MySQLiteHelper(context);
			// A null message is appended as the text "null".
			db2.sendLog ("Check Online Connection Error:" + e.getMessage());
			db2.close();
			// End log check internet
		} finally {
			// Runs on the success path too, after LogInAPICall has been started; that task fetches
			// its own instance before it writes.
			this.dbs.close();
		}
	}

		
	public class LogInAPICall extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Start log attempt login
			MySQLiteHelper db = new MySQLiteHelper(APIAlarmReceiver.this.context);
			db.sendLog ("Online Login");
			db.close();
			// End log attempt login
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.lanagent.example/v200/rest/hw_login");
			
			String lccode="";
			String newsessionid="";
			String json_temp="";
			try {
				// The body is built by concatenating the three parameters into the publictoken,
				// privatetoken and agentkey fields.
				httpPost.setEntity(new StringEntity("{\"publictoken\":\"" + params[0] + "\",\"privatetoken\":\"" + params[1] + "\",\"agentkey\":\"" + params[2] + "\"}"));
				HttpResponse response = httpClient.execute(httpPost);
				json_temp = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(json_temp);
				// A missing "code" key throws a JSONException, which is logged below; no session
				// is stored.
				lccode = jsonObject.getString("code");
				newsessionid = "";
				// Any code other than "200" leaves newsessionid empty, so the length check below
				// fails.
				if (lccode.trim().equals("200")) {
					newsessionid = jsonObject.getString("sessionid");
				} 
				
				// Only a 45-character id is saved. Otherwise APISession2 keeps whatever value it
				// held before, and onPostExecute still uses that older session.
				if (newsessionid.length() == 45) {
					APIAlarmReceiver.this.dbs = MyPrimaryDBHelper.getsInstance(APIAlarmReceiver.this.context);
					APIAlarmReceiver.this.dbs.updateAllInfo("APISession2", "Settings", newsessionid);
					APIAlarmReceiver.this.dbs.close();
				} 					
			} catch (Exception e) {
				// Start log error
				MySQLiteHelper db2 = new MySQLiteHelper(APIAlarmReceiver.this.context);
				db2.sendLog ("Online Login Error:" + e.getMessage());
				db2.close();
				// End log error
			}
			// The result is unused; onPostExecute reads the session from the database instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			String[] columns={"APISession2", "BGScanFreq", "PrivPref"};
			APIAlarmReceiver.this.dbs = MyPrimaryDBHelper.getsInstance(APIAlarmReceiver.this.context);
	        Cursor rsCount = APIAlarmReceiver.this.dbs.getMultiple(columns, "Settings");
	        String[] agentConfig = null;
	        // A null or blank session leaves agentConfig null, which takes the release branch
	        // below.
	        if (rsCount.moveToFirst()) { 
	        	if (rsCount.getString(0) != null) {
	        		if (!rsCount.getString(0).trim().equals("") && !rsCount.getString(0).trim().equals(" ")) {
	        			// The ints become strings because configAgent takes String parameters. For
	        			// example, a BGScanFreq of 15 becomes "15" in params[1].
	        			agentConfig = new String[] {rsCount.getString(0), Integer.toString(rsCount.getInt(1)), Integer.toString(rsCount.getInt(2))};
	        		}
	        	}
	        }
	        rsCount.close();
	        APIAlarmReceiver.this.dbs.close();
	        // Started only after the shared helper is closed: closing it while configAgent's thread
	        // reads from it would lose the agent config.
	        if (agentConfig != null) {
	        	new configAgent().execute(agentConfig);
	        } else {
	        	// Without a session no configAgent runs to release the wake lock.
	        	App.releaseApiWakeLock();
	        }
		}
	}
	
	private  class configAgent extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Start log config network
			MySQLiteHelper db = new MySQLiteHelper(APIAlarmReceiver.this.context);
			db.sendLog ("Online Config_Network");
			db.close();
			// End log config network
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.lanagent.example/v200/rest/config_network");
			Calendar cal = Calendar.getInstance();
			Date date = cal.getTime();
			// Formats the device's local time in the default time zone, for example "2020-01-05
			// 14:03:09" style text.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String formattedDate = formatter.format(date);
			
			try {
				//Start Get User Profile
				APIAlarmReceiver.this.dbs = MyPrimaryDBHelper.getsInstance(APIAlarmReceiver.this.context);
				// Read before the JSON is built. If the read fails, the catch skips the post, but
				// the wake lock is still released in onPostExecute.
				int userProfile = APIAlarmReceiver.this.dbs.getInt("UserProfile", "Settings");
				APIAlarmReceiver.this.dbs.close();
				//End Get User Profile
			
				//Start Build Agent JSON
				int versioncode = APIAlarmReceiver.this.context.getPackageManager().getPackageInfo(APIAlarmReceiver.this.context.getPackageName(), 0).versionCode;
				String versionname = APIAlarmReceiver.this.context.getPackageManager().getPackageInfo(APIAlarmReceiver.this.context.getPackageName(), 0).versionName;
				
				JSONObject json_agent = new JSONObject();
				json_agent.put("frequency", params[1]);
				// For example, versionCode 12 gives "Android_mywifi_12".
				json_agent.put("agentversion", "Android_mywifi_" + String.valueOf(versioncode));
				json_agent.put("apiversion", "v200");
				json_agent.put("agentdetail", "Android Version " + versionname + " Detection Agent");
				json_agent.put("agenttime", formattedDate);
				json_agent.put("privacy_pref", params[2]);
				json_agent.put("block", "0");
				json_agent.put("agentblockmax", "0");
				json_agent.put("user_profile", userProfile);
				// Whatever address DeviceListActivity last stored in its static field.
				json_agent.put("agentip", DeviceListActivity.s_ipAddress);
				//End Build Agent JSON
				
				//Start Build Subnets JSON
				JSONArray json_subnets = new JSONArray();
				
				//Start Get Subnets
				APIAlarmReceiver.this.dbs = MyPrimaryDBHelper.getsInstance(APIAlarmReceiver.this.context);
				String[] columns={"gatewayMac", "gatewayIP", "IPRange", "Scannable"};
		        Cursor rsSubnet = APIAlarmReceiver.this.dbs.getMultiple(columns, "Subnet");
		        if (rsSubnet.moveToFirst()) { // HAS ROWS
		        	do { 
	        			String gatewaymac = rsSubnet.getString(0);
	        			String gatewayip = rsSubnet.getString(1);
	        			String iprange = rsSubnet.getString(2);
	        			
	        			// Rows with Scannable 0 are skipped. If every row is 0, the array is sent
	        			// empty, because the fallback below runs only when the table has no rows
	        			// at all.
	        			if (rsSubnet.getInt(3) > 0) {
			        		JSONObject json_subnet = new JSONObject();
			        		json_subnet.put("iprange", iprange);
			        		json_subnet.put("gateway", gatewayip);
			        		json_subnet.put("gatewaymac", gatewaymac);
			        		json_subnet.put("check_netbios", "0");
			    			json_subnet.put("check_ip", "0");
			    			
			    			json_subnets.put(json_subnet);
	        			}
		        	} while(rsSubnet.moveToNext());
		        } else {
		        	// Build base json object for the current subnet
		    		JSONObject json_subnet = new JSONObject();
		    		// With no Subnet rows, the current network from DeviceListActivity's static
		    		// fields is sent instead, without a gatewaymac.
		    		json_subnet.put("iprange", DeviceListActivity.s_ipRange);
		    		json_subnet.put("gateway", DeviceListActivity.s_gatewayAddress);
		    		json_subnet.put("check_netbios", "0");
	    			json_subnet.put("check_ip", "0");
	    			
	    			json_subnets.put(json_subnet);
		        }
		        rsSubnet.close();
		        APIAlarmReceiver.this.dbs.close();
		        //End Get Subnets
		        
				//End Build Subnets JSON
		        
		        //Start Build JSON to Send
		        JSONObject json_tosend = new JSONObject();
		        
		        // Request shape: sessionid, the agent object and the subnets array.
		        json_tosend.put("sessionid", params[0]);
		        json_tosend.put("agent", json_agent);
		        json_tosend.put("subnets", json_subnets);
		        
		        httpPost.setEntity(new StringEntity(json_tosend.toString()));
				// The response is ignored, and any failure is swallowed by the empty catch.
				httpClient.execute(httpPost);
		        //End Build JSON to Send
			} catch (Exception e) {
			} finally {
				// Shuts the connection down whether or not the post succeeded.
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs after every configAgent run, whether it succeeded or failed, ending the lock
			// acquired in onReceive.
			App.releaseApiWakeLock();
		}
	}
}
