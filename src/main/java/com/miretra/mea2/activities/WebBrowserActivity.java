package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.fragments.DisplayPhoneNumberDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * In-app browser. Shows either a web page (EXTRA_URL) or an HTML text (EXTRA_HTML); for admission
 * info the ticket phone number and ticket website are offered as buttons above the text.
 */
public class WebBrowserActivity extends ActionBarFragmentActivity {

	private static final String TAG = WebBrowserActivity.class.getCanonicalName();
	public static final String EXTRA_URL = TAG + ".url";
	public static final String EXTRA_HTML = TAG + ".html";
	public static final String EXTRA_TICKET_PHONE = TAG + ".ticket_phone";
	public static final String EXTRA_TICKET_URL = TAG + ".ticket_url";
	public static final String EXTRA_TITLE = "title";

	private static final String GOOGLE_DOCS_VIEWER_URL = "https://docs.google.com/viewer?embedded=true&url=";
	/** Documents a web view cannot show itself; they are shown through the Google Docs viewer. */
	private static final String[] DOCUMENT_EXTENSIONS = { ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx" };

	private WebView webView;

	public static void startActivityForUrl(Activity parent, String title, String url) {
		Intent intent = new Intent(parent, WebBrowserActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_URL, url);
		parent.startActivity(intent);
	}

	/**
	 * True when the URL points to a document that should be opened through the Google Docs viewer.
	 */
	public static boolean isGoogleDocsViewerUrl(String url) {
		if (url == null)
			return false;
		String path = Uri.parse(url).getPath();
		if (path == null)
			return false;
		path = path.toLowerCase(Locale.ENGLISH);
		for (String extension : DOCUMENT_EXTENSIONS) {
			if (path.endsWith(extension))
				return true;
		}
		return false;
	}

	public static String buildGoogleDocsViewerUrl(String url) {
		try {
			return GOOGLE_DOCS_VIEWER_URL + URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null)
			setTitle(title);

		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Links open in this view rather than in another browser.
		webView.setWebViewClient(new WebViewClient());

		String url = intent.getStringExtra(EXTRA_URL);
		String html = intent.getStringExtra(EXTRA_HTML);
		if (url != null)
			webView.loadUrl(url);
		else if (html != null)
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

		setupTicketButtons(intent.getStringExtra(EXTRA_TICKET_PHONE), intent.getStringExtra(EXTRA_TICKET_URL));
	}

	private void setupTicketButtons(final String ticketPhone, final String ticketUrl) {
		Button phoneButton = (Button) findViewById(R.id.ticket_phone_button);
		Button urlButton = (Button) findViewById(R.id.ticket_url_button);
		if (ticketPhone != null) {
			phoneButton.setText(getString(R.string.ticket_phone_label, ticketPhone));
			phoneButton.setVisibility(View.VISIBLE);
			phoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTicketPhoneClicked(ticketPhone);
				}
			});
		}
		if (ticketUrl != null) {
			urlButton.setVisibility(View.VISIBLE);
			urlButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForUrl(WebBrowserActivity.this, getString(R.string.buy_tickets), ticketUrl);
				}
			});
		}
		if (ticketPhone != null || ticketUrl != null)
			findViewById(R.id.ticket_buttons).setVisibility(View.VISIBLE);
	}

	private void onTicketPhoneClicked(String phoneNumber) {
		// Devices without telephony cannot dial, so the number is shown in a dialog instead.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber)));
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "Could not find an app that handles telephone intents");
			}
		} else
			DisplayPhoneNumberDialog.showDialog(this, phoneNumber);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the pages visited in the view before leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
