/*
 * Shows the alerts the user has not dismissed, oldest update first, and opens AlertDetailsDialog
 * for the tapped one. Data is loaded through AppState when the view is created. It is loaded again
 * each time AppState reports a data change, which can only reach this fragment while it is
 * registered between onStart and onStop. Each load rebuilds the adapter from scratch in
 * onAppDataLoad.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Alert;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/***
 * A fragment to display Alerts
 */
public class AlertsFragment extends Fragment implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {
	private ListView list;
	private TextView emptyMessage;
	private AppState appState;

	public static AlertsFragment newInstance() {
		return new AlertsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragmentLayout = inflater.inflate(R.layout.fragment_list, null);

		this.list = (ListView) fragmentLayout.findViewById(R.id.listView1);
		this.emptyMessage = (TextView) fragmentLayout.findViewById(R.id.empty_message);
		
		this.appState = new AppState(this.getActivity());
		this.appState.loadData(this);
		
		return fragmentLayout;

	}
	
	public void onStart() {
	    super.onStart();
	    // Registering here and removing in onStop limits change callbacks to the time the fragment
	    // is started.
	    appState.addListener(this);
	  }

	  public void onStop() {
	    super.onStop();
	    appState.removeListener(this);
	  }

	@Override
	public void onAppDataChanged(DataUpdateResult updateResult){
		refreshContent();
	}
	
	@Override
	public void onAppDataLoad(AppData appData) {		
		List<Alert> alerts = appData.getAlerts();
		// Alerts the user dismissed are not listed.
		for (Iterator<Alert> it = alerts.iterator(); it.hasNext();) {
			if (appState.getUser().isAlertDismissed(it.next())) {
				it.remove();
			}
		}
		Collections.sort(alerts, new Comparator<Alert>(){
			public int compare(Alert lhs, Alert rhs)
			{
			    // Orders by lastUpdated ascending: an alert updated earlier returns -1 and comes
			    // first. Equal dates give 0, so Collections.sort, being stable, keeps their
			    // existing order.
			    return lhs.getLastUpdated().before(rhs.getLastUpdated()) ? -1 : lhs.getLastUpdated().after(rhs.getLastUpdated()) ? 1 : 0;
			}
			});
		
		AlertsAdapter adapter = new AlertsAdapter(getActivity().getApplicationContext(), R.layout.info_list_item, alerts);
		list.setAdapter(adapter);
		list.setEmptyView(this.emptyMessage);
	}
	
	private class AlertsAdapter extends ArrayAdapter<Alert> {

		public AlertsAdapter(Context context, int textViewResourceId,
				List<Alert> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused as is; only its text and click listener are replaced below.
			if (convertView == null){
				convertView = TextView.inflate(getContext(), R.layout.info_list_item, null);
			}
			
			TextView itemText = (TextView)convertView.findViewById(R.id.text1);
			itemText.setText(getItem(position).getTitle());
				
			// The listener is set on every call, so a recycled row opens the alert at its new
			// position, not the one it first showed.
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Alert alert = getItem(position);
					AlertDetailsDialog.showDialog(AlertsFragment.this.getActivity(), alert);
				}
			});

			return convertView;
		}
	}
	
	public void refreshContent(){
		this.appState.loadData(this);
	}
	
}
