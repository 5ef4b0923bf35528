/*
 * Lists the festival's alert channels with the user's saved subscription for each, plus one
 * checkbox for push alerts, and writes both back when the screen pauses. onCreateView seeds the
 * checkbox from AppState and asks AppState to load data, passing this fragment as the callback.
 * onAppDataLoad then builds the list adapter from the loaded channels and the saved subscriptions.
 * onPause reads the adapter's current subscriptions and the checkbox state and hands them to
 * AppState together, so the adapter must exist before the first pause.
 */
package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AlertChannelSubscriptions;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.AlertChannelListAdapter;
import com.miretra.mea2.models.AlertChannel;
import com.miretra.mea2.models.AppData;

import java.util.List;

/**
 * Allows festival patrons to subscribe to receive push messages for only the alert
 * channels which they choose. Individual alert channels can be turned on or off at any time.
 */
public class AlertChannelsFragment extends Fragment implements AppState.OnAppDataLoadedListener {
	private ListView list;
	private TextView emptyMessage;
	private AlertChannelListAdapter adapter;
	private CheckBox pushesEnabledCheckBox;
	private AppState appState;

	public static AlertChannelsFragment newInstance() {
		return new AlertChannelsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentLayout = inflater.inflate(R.layout.fragment_alert_channels, null);
		
		this.list = (ListView) fragmentLayout.findViewById(R.id.channel_list);
		this.emptyMessage = (TextView) fragmentLayout.findViewById(R.id.channel_list_empty_message);
		this.appState = new AppState(this.getActivity());
		this.pushesEnabledCheckBox = (CheckBox) fragmentLayout.findViewById(R.id.push_permission_checkbox);
		// The checkbox starts from the stored setting, so onPause saves that same value unless the
		// user toggles it.
		this.pushesEnabledCheckBox.setChecked(this.appState.isAlertPushNotificationEnabled());
		
		this.appState.loadData(this);
		
		return fragmentLayout;	
	}
	
	@Override
	public void onAppDataLoad(AppData appData) {		
		List<AlertChannel> channels = appData.getAlertChannels();
		AlertChannelSubscriptions subscriptions = this.appState.getSavedAlertChannelSubscriptions();
		adapter = new AlertChannelListAdapter(getActivity(), channels, subscriptions);
		list.setAdapter(adapter);
		// When there are no channels, the list is replaced by the empty message view.
		list.setEmptyView(this.emptyMessage);
	}
	
	@Override
	public void onPause() {
		this.appState.updateAlertChannelSubscriptions(adapter.getAlertChannelSubscriptions(), pushesEnabledCheckBox.isChecked());
		super.onPause();
	}
}
