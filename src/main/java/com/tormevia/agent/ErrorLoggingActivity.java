package com.tormevia.agent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
* Error logging screen. Displays current log information that has been
* captured, with the time of each entry.
*
*/
public class ErrorLoggingActivity extends SherlockFragmentActivity {
	/**
	 * Shows at most 500 entries. offer() silently drops the rest.
	 */
	private BlockingQueue<String[]> errorStrings = new ArrayBlockingQueue<String[]>(500);
	private MySQLiteHelper db;
	private TextView errorLogFeed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Set the activity XML
		setContentView(R.layout.activity_error_logs);
		errorLogFeed = (TextView) findViewById(R.id.error_log_text);
		db = new MySQLiteHelper(this);
		
		//Retrieve Log entries
		List<String[]> errorList = db.getLogs();
		
		for(String[] temp : errorList) {
			errorStrings.offer(temp);
		}
		
		// Number of entries held. For example, 620 stored logs give 500 shown and 120 dropped.
		int spaceTakenUp = 500 - errorStrings.remainingCapacity();
		for(int i = 0; i < spaceTakenUp; i++){
			String[] temp = errorStrings.remove();
			// Each entry is [message, time] and is displayed as "time, message".
			String time = temp[1];
			
			//Set text of scrolling window
			errorLogFeed.append(time + ", " + temp[0] + "\n\n");
		}
		
		//clean the log database when there are no entries
		if(spaceTakenUp <= 0) {
			// Runs only when no log entries were read.
			db.cleanDB();
		}
		
		db.close();
	}
	
	//Handle the up button in the actionbar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home: //return to the device list
			NavUtils.navigateUpTo(this, new Intent(this, DeviceListActivity.class));
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		
		return retVal;
	}
}
