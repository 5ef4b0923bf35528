/*
 * Shows an information item in a WebView, loading either a remote link or an HTML page passed in
 * the intent. onCreate configures the WebView and sets up two clients. A chrome client feeds the
 * window progress bar, logs console output and asks the user before a page gets location. A
 * WebViewClient sends mailto, callto, document-viewer and non-web URLs to other apps or to
 * WebBrowserActivity. For inline pages, buildHTMLContent wraps the body with a script and a suffix
 * read from assets. The result is kept in htmlPage so onBackPressed can rebuild the start page
 * instead of relying on WebView history.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.IOUtils;

import java.io.IOException;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class InfoItemActivity extends ActionBarFragmentActivity implements
		AppData.AppDataListener {
	/**
	 * The canonical class name also serves as the prefix of the intent extra keys below.
	 */
	private static final String TAG = InfoItemActivity.class.getCanonicalName();

	/**
	 * When both the link and the page extras are present, onCreate uses the link and ignores the
	 * page.
	 */
	public final static String INFO_ITEM_TITLE_KEY = TAG + ".infoItemTitle";
	public final static String INFO_ITEM_LINK_KEY = TAG + ".infoItemLink";
	public final static String INFO_ITEM_PAGE_KEY = TAG + ".infoItemPage";

	private AppState appState;
	private WebView webView;
	/**
	 * Stays null when a link is loaded; onBackPressed uses that to tell the two modes apart.
	 */
	private String htmlPage = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);

		appState = new AppState(this);

		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		this.requestSupportWindowFeature(Window.FEATURE_PROGRESS);
		this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_START);

		setContentView(R.layout.activity_info_item);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent theIntent = getIntent();
		final String title = theIntent.getStringExtra(INFO_ITEM_TITLE_KEY);
		setTitle(title);

		webView = (WebView) findViewById(R.id.infoWebView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, while the window progress bar runs from
				// 0 to 10000, so 50 becomes 5000.
				setProgress(progress * 100);
			}

			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.i(TAG,
						consoleMessage.message() + " from "
								+ consoleMessage.sourceId() + " line "
								+ consoleMessage.lineNumber());
				// Returning true marks the message as handled after logging it.
				return true;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				// The page gets the location only if the user allows it, for this visit only
				DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
					}
				};
				// Not cancelable, so the dialog can only close through one of the two buttons, and
				// the callback gets an answer.
				new AlertDialog.Builder(InfoItemActivity.this)
						.setMessage(getString(R.string.info_item_location_prompt, origin))
						.setPositiveButton(R.string.yes, answer)
						.setNegativeButton(R.string.no, answer)
						.setCancelable(false)
						.show();
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(getApplicationContext(), description,
						Toast.LENGTH_SHORT).show();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// False lets the WebView load the URL itself; only http and https URLs that are
				// not document-viewer links keep that default.
				boolean override = false;

				// mailto links go to an email app, and the URL counts as handled even when no app
				// is found, so the WebView never tries to load it.
				if (MailTo.isMailTo(url)) {
					Intent i = new Intent(Intent.ACTION_SENDTO);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException ex) {
						Log.w(TAG,
								"Could not find an app that handles email intents");
					}
					override = true;
				} else if (url.startsWith("callto:")) {
					PackageManager pm = getPackageManager();
					if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						url = url.replace("callto:", "tel:");
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
						try {
							startActivity(i);
						} catch (ActivityNotFoundException ex) {
							Log.w(TAG,
									"Could not find an app that handles telephone intents");
						}
					}
					override = true;
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					// Document-viewer links open in WebBrowserActivity, under this item's title.
					if (WebBrowserActivity.isGoogleDocsViewerUrl(url)) {
						final String docsViewerUrl = WebBrowserActivity
								.buildGoogleDocsViewerUrl(url);
						WebBrowserActivity.startActivityForUrl(
								InfoItemActivity.this, title, docsViewerUrl);
						override = true;
					}
				} else {
					// Any other scheme is handed to the system to find a matching app.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException ex) {
						Log.w(TAG, "Could not find an app that handles URL: "
								+ url);
					}
					override = true;
				}

				return override;
			}
		});

		if (theIntent.hasExtra(INFO_ITEM_LINK_KEY)) {
			final String link = theIntent.getStringExtra(INFO_ITEM_LINK_KEY);
			// Remote pages are laid out at their own width and zoomed out to fit the screen.
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webView.loadUrl(link);
		} else if (theIntent.hasExtra(INFO_ITEM_PAGE_KEY)) {
			htmlPage = theIntent.getStringExtra(INFO_ITEM_PAGE_KEY);
			webSettings.setDefaultTextEncodingName("utf-8");
			// A null result means the page could not be wrapped, and the raw text is shown
			// instead.
			final String htmlPageContent = buildHTMLContent(htmlPage); 
			if (htmlPageContent != null ) {
				// Back from a followed link reloads the page as built here
				htmlPage = htmlPageContent;
				webView.loadDataWithBaseURL(null, htmlPageContent, "text/html",
						"utf-8", null);
			} else {
				// Failed to build html content, fallback to the provided body content
				webView.loadDataWithBaseURL(null, htmlPage, "text/html",
						"utf-8", null);
			}
		}
	}

	protected static final String BODY = "<body>";
	/**
	 * Length of "<body>", which is 6; used to cut just past the opening tag.
	 */
	protected static final int BODY_LEN = BODY.length();

	/**
	 * Builds a page from four parts in order. First comes the input up to and including "<body>",
	 * or a stub head when there is no such tag. Then comes an inline script read from assets, then
	 * the body's inner content, then the suffix asset, and finally the closing tags. For example,
	 * "<html><body>Hi</body></html>" becomes "<html><body>", then the script, then "Hi", then the
	 * suffix, then "</body></html>". Anything after "</body>" in the input is dropped. Returns
	 * null for null input, or for "<body>" with no later "</body>".
	 */
	private String buildHTMLContent(String inPageBody) {
		if (inPageBody == null) {
			return null;
		}
		final StringBuilder builder = new StringBuilder();

		final int bodyIdxBegin = inPageBody.indexOf(BODY);

		if (bodyIdxBegin == -1) {
			// Without a body tag, the whole input is treated as body content.
			builder.append("<html><head><title></title></head><body>");
		} else {
			builder.append(inPageBody.substring(0, bodyIdxBegin + BODY_LEN));
		}
		builder.append("<script type=\"text/javascript\">\n");

		// A missing asset is logged and reported, and the page is still built without it.
		try {
			builder.append(new String(IOUtils.readFullBytes(getAssets().open(
					"zepto.min.js"))));
		} catch (IOException e) {
			Log.e(TAG, "Unable to load zepto.");
			Crashlytics.logException(e);
		}
		builder.append("</script>");

		// returns null if can't find the closing body tag
		if (bodyIdxBegin == -1) {
			builder.append(inPageBody);
		} else {
			// The search starts at the opening tag, so a closing tag earlier in the text is not
			// matched.
			final int bodyIdxEnd = inPageBody.indexOf("</body>", bodyIdxBegin);
			if (bodyIdxEnd == -1) {
				//Can't find the </body> tag !!
				Log.e(TAG, "Failed to build HTML content, can't find </body> tag in the page body: " + inPageBody);
				return null;
			}
			builder.append(inPageBody.substring(bodyIdxBegin + BODY_LEN,
					bodyIdxEnd));
		}
		try {
			builder.append(new String(IOUtils.readFullBytes(getAssets().open(
					"suffix.html"))));
		} catch (IOException e) {
			Log.e(TAG, "Unable to load page append code.");
			Crashlytics.logException(e);
		}
		builder.append("</body></html>");

		return builder.toString();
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

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			// If there is no entry two steps back, going back would reach the built page. So it is
			// reloaded from htmlPage, and the history is cleared.
			if ((htmlPage != null) && !webView.canGoBackOrForward(-2)) {
				// Reload the main page
				webView.loadDataWithBaseURL(null, htmlPage, "text/html",
						"utf-8", null);
				webView.clearHistory();
			} else {
				// dispatch state back to the web browser
				webView.goBack();
			}
		} else { // just allow the super-class to handle it
			// With no WebView history left, Back falls through to the default behavior, which
			// leaves the activity.
			super.onBackPressed();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		appState.addListener(this);
		startService(new Intent(getApplicationContext(),
				DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
	}

	/**************************************************************************
	 * AppDataListener implementation
	 **************************************************************************/

	@Override
	public void onAppDataChanged(DataUpdateResult inResult) {

	}

}
