package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.SponsorListFragmentAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.services.DataSynchronizer;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Lists the sponsors by weight. A tap on a sponsor opens SponsorActivity.
 */
public class SponsorListActivity extends ActionBarFragmentActivity implements AppData.AppDataListener {

	private AppState appState;
	private SponsorListFragmentAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		appState = new AppState(this);

		setContentView(R.layout.activity_sponsors);
		if (getIntent().hasExtra("title"))
			setTitle(getIntent().getStringExtra("title"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		adapter = new SponsorListFragmentAdapter(getSupportFragmentManager(), this);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		PageIndicator pageIndicator = (TabPageIndicator) findViewById(R.id.titles);
		pageIndicator.setViewPager(pager);
	}

	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		appState.addListener(this);
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		adapter.saveTabsState(outState);
	}

	@Override
	public void onAppDataChanged(DataUpdateResult result) {
		adapter.refreshContent();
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
