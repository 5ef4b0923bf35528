/*
 * Shows an HTML snippet inside a WebView, optionally topped by a tappable header image from a page
 * or event, all wrapped in a ScrollView. newFragmentInstance packs the title, HTML, optional model
 * ids and button HTML into the argument bundle; onCreate copies them into fields, and onCreateView
 * builds the views from those fields. The page is assembled from a bundled script asset, the data,
 * the button HTML and a suffix asset. Link taps are routed to mail, phone, in-app browser or
 * generic view intents. Page script reads and writes per-user values through the MEA bridge, keyed
 * by whichever ids were supplied.
 */
package com.miretra.mea2.activities.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.ImageDetailsActivity;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.util.IOUtils;
import com.miretra.util.ImageLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

@SuppressLint({"SetJavaScriptEnabled", "ValidFragment"})
public class WebViewFragment extends Fragment {

	private static final String TAG = WebViewClient.class.getCanonicalName();

	// Every key is prefixed with TAG, which keeps these entries apart from any other keys in the
	// same argument bundle.
	private static final String BUNDLE_KEY_TITLE = TAG + ".title",
			                    BUNDLE_KEY_DATA = TAG + ".data",
			                    BUNDLE_KEY_PAGE_ID = TAG + ".pageId",
			                    BUNDLE_KEY_EVENT_ID = TAG + ".eventId",
			                    BUNDLE_KEY_NEWS_ITEM_ID = TAG + ".newsItemId",
			                    BUNDLE_KEY_BUTTON_HTML = TAG + ".buttonHTML";

	private String title = null, data = null, buttonHTML;
	private AppState appState;
	// -1 means not supplied. Every check below uses "> -1", so any id of -1 or lower counts as
	// absent.
	private long pageId = -1, eventId = -1, newsItemId = -1;

	// Ids are stored only for non-null models, and button HTML only when it is non-empty, so
	// onCreate keeps the defaults for anything left out. Example: newFragmentInstance("About",
	// html, page, null, null, "") stores the title, the data and the page id only.
	public static WebViewFragment newFragmentInstance(String title,
			String data, Page page, Event event, NewsItem newsItem, String buttonHTML) {

		WebViewFragment instance = new WebViewFragment();
		Bundle fragmentArguments = new Bundle();
		fragmentArguments.putString(BUNDLE_KEY_TITLE, title);
		fragmentArguments.putString(BUNDLE_KEY_DATA, data);
		if (page != null)
			fragmentArguments.putLong(BUNDLE_KEY_PAGE_ID, page.getId());
		if (event != null)
			fragmentArguments.putLong(BUNDLE_KEY_EVENT_ID, event.getId());
		if (newsItem != null)
			fragmentArguments.putLong(BUNDLE_KEY_NEWS_ITEM_ID, newsItem.getId());
		if (buttonHTML != null && !buttonHTML.isEmpty())
			fragmentArguments.putString(BUNDLE_KEY_BUTTON_HTML, buttonHTML);

		instance.setArguments(fragmentArguments);
		return instance;
	}

	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// Without arguments, every field keeps its default, so title and data stay null.
		if (arguments != null) {

			if (arguments.containsKey(BUNDLE_KEY_TITLE)) {
				title = arguments.getString(BUNDLE_KEY_TITLE);
			} else {
				// A missing title becomes an empty string rather than null. It is later passed as
				// the title of the in-app browser.
				title = "";
			}

			if (arguments.containsKey(BUNDLE_KEY_DATA))
				data = arguments.getString(BUNDLE_KEY_DATA);

			if (arguments.containsKey(BUNDLE_KEY_PAGE_ID))
				pageId = arguments.getLong(BUNDLE_KEY_PAGE_ID, -1);

			if (arguments.containsKey(BUNDLE_KEY_EVENT_ID))
				eventId = arguments.getLong(BUNDLE_KEY_EVENT_ID, -1);

			if (arguments.containsKey(BUNDLE_KEY_NEWS_ITEM_ID))
				newsItemId = arguments.getLong(BUNDLE_KEY_NEWS_ITEM_ID, -1);

			if (arguments.containsKey(BUNDLE_KEY_BUTTON_HTML))
				buttonHTML = arguments.getString(BUNDLE_KEY_BUTTON_HTML);
		}
	}

	// Builds a complete HTML document: the script asset inlined in a script element, then the
	// data, the optional button HTML and the suffix asset, all inside the body. If an asset cannot
	// be read, the failure is logged and that part is left out, while the rest is still built.
	// getActivity is used, so the fragment must be attached.
	private String buildHTMLContent() {
		StringBuilder content = new StringBuilder();
		content.append("<html><head><title></title></head><body>");
		content.append("<script type=\"text/javascript\">\n");
		try {
			// new String(byte[]) decodes the asset with the platform default charset.
			content.append(new String(IOUtils.readFullBytes(getActivity().getAssets().open("zepto.min.js"))));
		} catch(IOException e) {
			Log.e(TAG,"Unable to load zepto.");
			Crashlytics.logException(e);
		}
		content.append("</script>");
		content.append(data);
		if(buttonHTML != null)
			content.append(buttonHTML);
		try {
			content.append(new String(IOUtils.readFullBytes(getActivity().getAssets().open("suffix.html"))));
		} catch(IOException e) {
			Log.e(TAG,"Unable to load page append code.");
			Crashlytics.logException(e);
		}
		content.append("</body></html>");
		return content.toString();
	}

	/**
	 * Build a WebView showing the data.
	 * 
	 * @return The built WebView.
	 */
	private WebView buildWebView() {
		WebView webView = new WebView(getActivity());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");

        // The bridge is registered before the content is loaded, so the page's scripts find a
        // global object named MEA.
        webView.addJavascriptInterface(new MEAJavascript(), "MEA");
		String content = buildHTMLContent();
		// The document is passed as a string, not fetched from a URL, and no base URL or history
		// URL is given.
		webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

		webView.setWebViewClient(new WebViewClient() {
			/**
			 * Overriden to prevent navigating to external url when hyperlink is
			 * clicked.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "Loading URL: " + url);

				// contains matches the host text anywhere in the URL, including in a query string.
				// Such links are dropped: nothing is started, and true is still returned below.
				if (url.contains("virtual.conference-site.example")) {
					// Links to this host are ignored
				} else if (MailTo.isMailTo(url)) {
					// Send email intent if email link clicked
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					Uri emailUri = Uri.parse(url);
					emailIntent.setData(emailUri);
					try {
						startActivity(emailIntent);
					} catch (android.content.ActivityNotFoundException e) {
						Log.w(TAG, "Could not find an app that handles email intents");
					}
				} else if (url.startsWith("callto:")) {
					// Send call intent if telephone link clicked
					if (getActivity().getPackageManager()
							.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						// replace rewrites every occurrence of the scheme text, e.g. "callto:123"
						// becomes "tel:123". On devices without telephony, the link does nothing.
						String telUrl = url.replace("callto:", "tel:");
						Intent intent = new Intent(Intent.ACTION_VIEW, 
								Uri.parse(telUrl));
						try { 
							startActivity(intent); 
						} catch (ActivityNotFoundException e) { 
							Log.w(TAG, "Could not find an app that handles telephone intents");
						} 
					}
				} else if (url.startsWith("http:") 
						|| url.startsWith("https:")) {
					// Open external web links in the internal web browser
					if (WebBrowserActivity.isGoogleDocsViewerUrl(url)) {
						url = WebBrowserActivity.buildGoogleDocsViewerUrl(url);
					}
					WebBrowserActivity.startActivityForUrl(getActivity(), title, url);
				} else {
					// Try to start any other type of url
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(url));
					try { 
						startActivity(intent); 
					} catch (ActivityNotFoundException e) { 
						Log.w(TAG, "Could not find an app that handles URL: " + url);
					} 
				}
				// true is returned for every URL, so the WebView never navigates by itself. Each
				// link is either handled above or dropped.
				return true;
			}
		});

		webView.requestFocus(View.FOCUS_DOWN);
		webView.setVerticalScrollBarEnabled(false);
		// Each press and release gives the WebView focus back if it has lost it. Returning false
		// lets the WebView still handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		return webView;
	}

	/**
	 * Creates and fills the view for this fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		ScrollView sv = new ScrollView(this.getActivity());
		WebView webView = buildWebView();

		// The MEA bridge methods read appState, so this field must be set before page script calls
		// any of them.
		appState = new AppState(this.getActivity());
		if (eventId > -1 || pageId > -1) {
			AppData appData = appState.loadData();

			ImageView imageView = null;
			LinearLayout verticalLayout = new LinearLayout(this.getActivity());
			verticalLayout.setOrientation(LinearLayout.VERTICAL);

			// An event id takes precedence over a page id. A news item id alone never produces a
			// header image.
			if (eventId > -1)
				imageView = getEventImageView(eventId, appData, inflater, verticalLayout);
			else if (pageId > -1)
				imageView = getPageImageView(pageId, appData, inflater, verticalLayout);

			// With an image, the image sits above the web view in the vertical layout. Without
			// one, that layout is discarded and the web view goes straight into the ScrollView.
			if (imageView != null) {
				verticalLayout.addView(imageView);
				verticalLayout.addView(webView);
				sv.addView(verticalLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else {
				sv.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		} else {
			sv.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		return sv;
	}

	// Tapping the image opens ImageDetailsActivity with the same URL and the header image title
	// string.
	private ImageView getPageImageView(long pageId, AppData appData, LayoutInflater inflater, ViewGroup parent) {
		final URL imageUrl = getPageFirstImageUrl(pageId, appData);
		ImageView imageView = buildImageView(imageUrl, inflater, parent);
		if (imageView != null) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageDetailsActivity.startActivity(getActivity(), getString(R.string.header_image_title), imageUrl);
				}
			});
		}
		return imageView;
	}

	private ImageView getEventImageView(long eventId, AppData appData, LayoutInflater inflater, ViewGroup parent) {
		final URL imageUrl = getEventFirstImageUrl(eventId, appData);
		ImageView imageView = buildImageView(imageUrl, inflater, parent);
		if (imageView != null) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageDetailsActivity.startActivity(getActivity(), getString(R.string.header_image_title), imageUrl);
				}
			});
		}
		return imageView;
	}

	// A null URL yields a null view, which callers read as no header image. The view is inflated
	// with parent for its layout params but not attached, because the caller adds it.
	private ImageView buildImageView(URL imageUrl, LayoutInflater inflater, ViewGroup parent) {
		ImageView imageView;
		if (imageUrl == null) {
			imageView = null;
		} else {
			imageView = (ImageView) inflater.inflate(R.layout.webview_fragment_image, parent, false);
			ImageLoader loader = new ImageLoader(getActivity(), true);
			loader.loadInto(imageUrl, imageView);
		}
		return imageView;
	}

	// A non-empty profile image URL is preferred over the first photo. A NullPointerException
	// anywhere in the lookup, such as a null page or photo list, yields null. A malformed profile
	// URL is logged and also yields null.
	private URL getPageFirstImageUrl(long pageId, AppData appData) {
		URL url;
		try {
			Page page = appData.findPageById(pageId);
			String profileUrl = page.getProfileImageUrl();
			if (profileUrl != null && !profileUrl.isEmpty()) {
				url = new URL(profileUrl);
			} else {
				List<Image> photoList = page.getPhotos();
				url = photoList.isEmpty() ? null : photoList.get(0).getSafeURL();
			}
		} catch (NullPointerException e) {
			url = null;
		} catch (MalformedURLException e) {
			Crashlytics.logException(e);
			url = null;
		}
		return url;
	}

	// Events use only their photo list, and a NullPointerException in the lookup yields null, as
	// for pages.
	private URL getEventFirstImageUrl(long eventId, AppData appData) {
		URL url;
		try {
			Event event = appData.findEventById(eventId);
			List<Image> photoList = event.getPhotos();
			url = photoList.isEmpty() ? null : photoList.get(0).getSafeURL();
		} catch (NullPointerException e) {
			url = null;
		}
		return url;
	}

	/**
	 * Interface exposed to JavaScript in the webview.
	 */
	public class MEAJavascript {
		/**
		 * The value is written to every store whose id is set. A fragment given both a page id and
		 * an event id records the value in both.
		 */
		@JavascriptInterface
		public void setValue(String field, String value) {
			if(pageId > -1) {
				appState.getUser().setPageValue(pageId, field, value);
			}
			if(eventId > -1) {
				appState.getUser().setEventValue(eventId, field, value);
			}
			if(newsItemId > -1) {
				appState.getUser().setNewsItemValue(newsItemId, field, value);
			}
			Log.i(TAG, "Recording value " + value + " for " + field);
		}

		/**
		 * Only page values are read. When only an event or news item id is set, this returns an
		 * empty string even after setValue has recorded a value.
		 */
		@JavascriptInterface
		public String getValue(String name) {
			if(pageId > -1) {
				return appState.getUser().getPageValue(pageId, name);
			}
			return "";
		}

		/**
		 * Returns false when there is no network connection or when the sync throws
		 * SynchronizeException. Otherwise it returns the result of synchronize(true).
		 */
		@JavascriptInterface
		public boolean synchronize() {
			try {
				if(IOUtils.haveNetworkConnection(WebViewFragment.this.getActivity())) {
					return appState.getUser().synchronize(true);
				}
			} catch (SynchronizeException se) {
				Log.e(TAG, "Unable to sync user", se);
				Crashlytics.logException(se);
			}
			return false;
		}
		
		@JavascriptInterface
		public void reset() {
			// Clears the user's data whatever ids this fragment holds.
			appState.getUser().resetData();
		}
	}
}
