package com.tormevia.agent;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

/**
 * A list fragment representing the list of Devices. Touching a row tells the activity, through
 * {@link Callbacks}, the IP address of that row's Neighbour.
 */
public class DeviceListFragment extends ListFragment {

	/**
	 * The activity holding this fragment implements this to hear which device was selected.
	 */
	public interface Callbacks {
		public void onItemSelected(String id);
	}

	private Callbacks mCallbacks;
	private NeighbourArrayAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new NeighbourArrayAdapter(getActivity());
		setListAdapter(adapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		mCallbacks.onItemSelected(adapter.getItem(position).getIpString());
	}

	/**
	 * In two-pane mode a touched row stays activated.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	public void addNeighbours(Neighbour... neighbours) {
		adapter.addNeighbours(neighbours);
	}

	public void clearNeighbours() {
		adapter.clear();
	}
}
