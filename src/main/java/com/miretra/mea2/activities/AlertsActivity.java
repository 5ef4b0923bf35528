package com.miretra.mea2.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.AlertChannelsFragment;
import com.miretra.mea2.activities.fragments.AlertDetailsDialog;
import com.miretra.mea2.activities.fragments.AlertsFragment;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * The ALERTS button's screen: the alerts list above the alert channel subscriptions.
 * Dismissing an alert in its details dialog records it in the user data.
 */
public class AlertsActivity extends ActionBarFragmentActivity implements AlertDetailsDialog.AlertDetailsDialogListener {

	private AlertsFragment alertsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerts);
		if (getIntent().hasExtra("title"))
			setTitle(getIntent().getStringExtra("title"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			alertsFragment = AlertsFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.alerts_list_container, alertsFragment)
					.add(R.id.alert_channels_container, AlertChannelsFragment.newInstance())
					.commit();
		} else {
			alertsFragment = (AlertsFragment) getSupportFragmentManager().findFragmentById(R.id.alerts_list_container);
		}
	}

	@Override
	public void onDismissed(long alertId) {
		new AppState(this).getUser().dismissAlert(alertId);
		alertsFragment.refreshContent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
