package com.miretra.mea2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miretra.mea.app.R;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Shows the target page of a tapped banner (see BannerView) under the banner's title.
 */
public class BannerDetailsActivity extends ActionBarFragmentActivity {

	private static final String TAG = BannerDetailsActivity.class.getCanonicalName();
	public static final String EXTRA_TITLE = TAG + ".title";
	public static final String EXTRA_URL = TAG + ".url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null)
			setTitle(title);

		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
