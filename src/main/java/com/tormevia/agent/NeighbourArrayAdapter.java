/*
 * Backs a list view of Neighbour objects. Each row is inflated from the neighbour row layout,
 * shows the neighbour's IP text and gets an icon chosen from its flags, while addNeighbours
 * appends a whole batch of neighbours at once.
 */
package com.tormevia.agent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NeighbourArrayAdapter extends ArrayAdapter<Neighbour> {
	private final Context context;
	SQLiteDatabase sqLiteDatabase;
	Cursor rsCount;
	TextView textView;
	
	public NeighbourArrayAdapter (Context context) {
		super(context, R.layout.neighbour_row_layout );
		this.context = context;
	}
	
	/**
	 * Agent status wins over gateway status when both flags are set; with neither set, the icon
	 * from the layout is kept.
	 */
	public View getView (int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.neighbour_row_layout, parent, false);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.neighbour_row_icon);
		textView = (TextView) rowView.findViewById(R.id.neighbour_row_description);
		
		textView.setText(getItem(position).toString());
		if (getItem(position).isAgent()) {
			imageView.setImageResource(R.drawable.iphone);
		} else {
		    if(getItem(position).isGateway()){
			    imageView.setImageResource(R.drawable.router);
		    }
		}
		
		return rowView;
	}
	
	/**
	 * The varargs addAll exists from Honeycomb on, so older releases add the devices one at a
	 * time; either way they keep the given order.
	 */
	@SuppressLint("NewApi")
	public void addNeighbours (Neighbour... devices) {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			super.addAll(devices);
		} else {
			for (Neighbour neigh : devices) {
				super.add(neigh);
			}
		}
	}
}
