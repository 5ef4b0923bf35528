package com.miretra.mea2.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.SponsorFragmentAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Sponsor;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Shows one sponsor (extra "sponsorId"): its title and description.
 */
public class SponsorActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {

	private static final String TAG = SponsorActivity.class.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_sponsors);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		new AppState(this).loadData(this);
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		long sponsorId = getIntent().getLongExtra("sponsorId", -1);
		Sponsor sponsor = appData.findSponsorById(sponsorId);
		if (sponsor == null) {
			Log.d(TAG, "Sponsor not found: " + sponsorId);
			finish();
			return;
		}
		setTitle(sponsor.getTitle());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new SponsorFragmentAdapter(getSupportFragmentManager(), this, sponsor));
		PageIndicator pageIndicator = (TabPageIndicator) findViewById(R.id.titles);
		pageIndicator.setViewPager(pager);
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
