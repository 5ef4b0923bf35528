/*
 * Lists news items sorted by publish date, taken from the intent's NEWS_ITEM_LIST extra when
 * present, otherwise all news items from the loaded app data. As on the map landing screen,
 * orientation is portrait unless the intent flags a slideshow. Landscape, at creation or on a
 * configuration change, starts SlideshowActivity, and data is loaded only in portrait. Between
 * onStart and onStop the activity is registered with AppState and starts DataSynchronizer, but
 * change callbacks are ignored, so the list stays as first loaded.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.AppState.OnAppDataLoadedListener;
import com.miretra.mea2.adapters.NewsItemListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.AppData.AppDataListener;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.SlideshowLayout;

import java.util.Collections;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class NewsItemListActivity extends ActionBarFragmentActivity implements AppDataListener, OnAppDataLoadedListener {

	private static final String TAG = NewsItemListActivity.class.getCanonicalName();

	/**
	 * Intent key for a parcelable list of news items that replaces the full news list.
	 */
	public static final String NEWS_ITEM_LIST = "NEWS_ITEM_LIST";

	private AppState appState;

	private String title;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);

		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		if (hasSlideshow) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_newsitems);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent().hasExtra("title")) {
			// The title is kept in a field because it is later handed to the list adapter; it
			// stays null without the extra.
			this.title = getIntent().getStringExtra("title");
			this.setTitle(this.title);
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In landscape no data is loaded, so the list stays empty and the slideshow is shown
			// instead.
			appState.loadData(this);
		} else {
			SlideshowActivity.startActivity(this);
		}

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
		// Balances addListener in onStart.
		appState.removeListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "Switching orientation on the news list screen: " + newConfig.orientation);

		// Only a switch to landscape reacts; returning to portrait does not reload the list.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SlideshowActivity.startActivity(this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon
			this.finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onAppDataChanged(DataUpdateResult result) {
	}

	/**
	 * Callback: app data has been loaded by AppState.
	 * 
	 * Uses the news items passed in the intent if any, otherwise all news items, and displays them.
	 */
	@Override
	public void onAppDataLoad(AppData appData) {

		// do we have news items passed to us?
		List<NewsItem> data;
		// A passed list takes priority, so a caller can show a subset such as search results;
		// otherwise every news item is shown.
		if (getIntent().hasExtra(NEWS_ITEM_LIST)) {
			data = getIntent().getParcelableArrayListExtra(NEWS_ITEM_LIST);
		} else {
			data = appData.getNewsItems();
		}

		// Sorted in place with SORT_PUBLISH_DATE, whichever source the list came from.
		Collections.sort(data, NewsItem.SORT_PUBLISH_DATE);

		// The adapter receives the title, which is null when no "title" extra was given.
		NewsItemListAdapter adapter = new NewsItemListAdapter(this, data, title);

		ListView lv = (ListView) findViewById(R.id.newsitems_List);
		lv.setAdapter(adapter);

	}

}
