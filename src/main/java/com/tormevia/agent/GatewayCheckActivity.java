package com.tormevia.agent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * Lists every network stored in the "Subnet" table. A tap sets whether that network is scannable.
 * A long press edits its IP range or deletes the row.
 */
public class GatewayCheckActivity extends SherlockFragmentActivity {
	/** GlobalArrayLists  **/
	ListView list;
	ArrayAdapter<String> adapter;
	/**
	 * Macs, IPRanges and the adapter values are filled in the same loop, so index i in each refers
	 * to the same row. The list position is used to index Macs and IPRanges.
	 */
	ArrayList<String> Macs;
	
	Context context;
	
	MyPrimaryDBHelper dbs;
	Cursor count;
	
	String ipRange = "";
	ArrayList<String> IPRanges;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_check);
		context = this;
		
		
		/** Initialize our UI Elements for setup  **/
		list = (ListView) findViewById(R.id.gatewayList);
		final ArrayList<String> values = new ArrayList<String>();
		
		//Clearing the list to prevent duplicate selectable names
		values.clear();
		
		// Register for context menu 
		registerForContextMenu(list);
        list.setOnCreateContextMenuListener(this);
		
		/** Get the Gateway Macs that are stored **/
		/** This requires GatewayMac be the first value   **/
		IPRanges = new ArrayList<String>();
		Macs = new ArrayList<String>();
		dbs = MyPrimaryDBHelper.getsInstance(context);
		// The cursor indexes below depend on this order: 0 gatewayMac, 1 SSID, 2 Scannable, 3
		// IPRange.
		String[] columns = {"gatewayMac", "SSID", "Scannable", "IPRange"};
		count = dbs.getMultiple(columns, "Subnet");
		String stringToAdd = "";
		// With no stored networks, moveToFirst is false and the list is shown empty.
		if(count.moveToFirst()){
			do{
				Macs.add(count.getString(0));
				IPRanges.add(count.getString(3));
				// Only a stored Scannable of 1 shows "Yes"; any other value shows "No". A row
				// reads like "Name: Home\t Scannable: Yes\n IP Range: <range>\t Mac: <mac>".
				stringToAdd = "Name: "+count.getString(1) + "\t Scannable: "+(count.getInt(2) == 1 ? "Yes" : "No") +"\n IP Range: "+count.getString(3) +"\t Mac: "+count.getString(0); 
				values.add(stringToAdd);
			}while(count.moveToNext());
		}
		
		// Close cursor and db connection
		count.close();
		// The helper is closed once loading finishes, so every click handler below fetches it
		// again before writing.
		dbs.close();
		// Create the Adapter to control the UI List.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, values);
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id){				
				/** Record the position of this item so we know which network to update **/
				final int POSITION = position;
				/** 
				 * Capture the onClick event and do something with it based on user input. 
				 * Prompt user to select yes or no for scannable 
				 **/
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dbs = MyPrimaryDBHelper.getsInstance(context);
						switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							//This is where we update the boolean.
							try{
								// Rows are matched by gatewayMac, not by position. "1" and "0" are
								// the two values the display check above distinguishes.
								dbs.updateInfoWhere("Scannable", "Subnet", Macs.get(POSITION), "gatewayMac", "1");
							}catch(Exception e){
								//Nothing changed
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							dbs.updateInfoWhere("Scannable", "Subnet", Macs.get(POSITION), "gatewayMac", "0");
							break;
						}
						// The row's text shows the answer just stored.
						values.set(POSITION, values.get(POSITION).replaceFirst("\t Scannable: (Yes|No)\n", "\t Scannable: " + (which == DialogInterface.BUTTON_POSITIVE ? "Yes" : "No") + "\n"));
						adapter.notifyDataSetChanged();
						// Runs after either button, so the helper fetched at the top of onClick is
						// always closed.
						dbs.close();
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    		builder.setMessage("Do you want this network to be scannable?")
	    		.setPositiveButton("Yes", dialogClickListener)
	    		.setNegativeButton("No", dialogClickListener)
	    		.show();
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id){
				final int POSITION = position ;
				/** 
				 * Capture the onClick event and do something with it based on user input. 
				 * Prompt user to edit or forget the network 
				 **/
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							//Button should display "edit"
							//Prompt the user again for which Range to scan
							
							// get user_input_iprange.xml view
							LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
							View mView = layoutInflaterAndroid.inflate(R.layout.user_input_iprange, null);
							AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
							alertDialogBuilderUserInput.setView(mView);
							// Prefills the edit box with this row's range, as loaded in onCreate or
							// last saved here.
							String ipToCombine = IPRanges.get(POSITION);
							final EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.ipRange);
							userInputDialogEditText.setText(ipToCombine, TextView.BufferType.EDITABLE);
							
							alertDialogBuilderUserInput
							.setCancelable(false)
							.setPositiveButton("Save", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogBox, int id) {
										ipRange = userInputDialogEditText.getText().toString();
										
										try{
											// Update the IP Range for the current ssid
											dbs = MyPrimaryDBHelper.getsInstance(context);
											// The new range is written to the row whose gatewayMac
											// matches the long-pressed item. Any exception skips
											// both the write and the confirmation toast.
											dbs.updateInfoWhere("IPRange", "Subnet", Macs.get(POSITION), "gatewayMac", ipRange);
											dbs.close();
											IPRanges.set(POSITION, ipRange);
											values.set(POSITION, values.get(POSITION).substring(0, values.get(POSITION).indexOf("\n IP Range: ")) + "\n IP Range: " + ipRange + "\t Mac: " + Macs.get(POSITION));
											adapter.notifyDataSetChanged();
											
											/** 
											 * Information message to the user saying that
											 * the IP Range is set to this.
											 *  */
											Toast.makeText(getApplicationContext(), "IP Range set to: " + ipRange, Toast.LENGTH_LONG).show();
										}catch(Exception e){
											//Nothing to report. If Exception is thrown
											//there will be no information message and the 
											//IP will not be updated into the list. Meaning
											//The user knows it didn't happen.
										}
									}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogBox, int id) {
											Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_LONG).show();
											dialogBox.cancel();
										}
									});
							// create alert dialog
							AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
									
							// show it
							alertDialogAndroid.show();
							
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							//Button should display "forget"
							try{
								dbs = MyPrimaryDBHelper.getsInstance(context);
								// Deletes every Subnet row whose gatewayMac equals the selected
								// network's MAC.
								dbs.deleteFromWhere("gatewayMac", "Subnet", Macs.get(POSITION));
								dbs.close();
								// The row leaves the list too, so later positions index the rows
								// that remain.
								Macs.remove(POSITION);
								IPRanges.remove(POSITION);
								values.remove(POSITION);
								adapter.notifyDataSetChanged();
							}catch(Exception e){
								// Nothing changed in the database do nothing
							}
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							//Button should display "cancel"
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    		builder.setMessage("Would you like to Forget or Edit this network?")
	    		.setPositiveButton("Edit", dialogClickListener)
	    		.setNeutralButton("Cancel", dialogClickListener)
	    		.setNegativeButton("Forget", dialogClickListener)
	    		.show();
	            // Returning true consumes the long press, so the tap listener does not also open
	            // the scannable dialog.
	            return true;
			}
		});
		
		//Used for back navigation action bar button.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
                // Up always goes to DeviceListActivity, whichever screen opened this one.
                NavUtils.navigateUpTo(this, new Intent(this, DeviceListActivity.class));
                return true;
        default:
                return super.onOptionsItemSelected(item);
	    }
	}
	

}
