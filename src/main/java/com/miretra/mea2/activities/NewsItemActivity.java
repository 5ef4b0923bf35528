/*
 * Shows one news item, passed as a parcelable extra, as HTML in a WebView once AppState has loaded
 * data. The title comes from the "title" extra when present. Between onStart and onStop the
 * activity is registered with AppState and starts DataSynchronizer, but data change callbacks are
 * ignored, so the page is not refreshed.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.AppState.OnAppDataLoadedListener;
import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.AppData.AppDataListener;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.services.DataSynchronizer;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class NewsItemActivity extends ActionBarFragmentActivity implements AppDataListener, OnAppDataLoadedListener {

	public static final String EXTRA_NEWS_ITEM = "EXTRA_NEWS_ITEM";

	private AppState appState;

	private WebView descriptionView = null;

	private NewsItem newsItem;

	private String title;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);

		setContentView(R.layout.activity_newsitem);

		if (getIntent().hasExtra("title")) {
			this.title = getIntent().getStringExtra("title");
			this.setTitle(this.title);
		}

		appState.loadData(this);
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
	 */
	@Override
	public void onAppDataLoad(AppData appData) {

		// extract/fetch the news item
		this.newsItem = getIntent().getExtras().getParcelable(EXTRA_NEWS_ITEM);
		// The unparcelled item is given the loaded AppData, when it is an AbstractJsonObject,
		// before its description is read.
		if (this.newsItem instanceof AbstractJsonObject) {
			((AbstractJsonObject) this.newsItem).setAppData(appData);
		}

		descriptionView = (WebView) findViewById(R.id.newsitem_description);
		descriptionView.getSettings().setDefaultTextEncodingName("utf-8");

		String desc = newsItem.getDescription();
		// With a source URL, a "read more" link paragraph is appended; without one, only the
		// description is shown.
		if (newsItem.getSourceUrl() != null) {
			desc += "<p><a href=\"" + newsItem.getSourceUrl() + "\">" + getString(R.string.news_read_more) + "</a></p>";
		}

		descriptionView.loadDataWithBaseURL(/* baseUrl */null, desc, "text/html", "utf-8",
				/* historyUrl, none since this does not have history */null);

		// The up button is enabled only after data has loaded.
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

}
