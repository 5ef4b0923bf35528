/*
 * Builds and runs an event app's landing screen: it asks AppState for the current app's data, and
 * when onAppDataLoad receives it, checks the API-lock user key and lays out buttons, banners,
 * background and slideshow, then schedules DataSynchronizer. A tapped button first passes an
 * optional access-code prompt, then the data is loaded again and the tap is dispatched by function
 * to another screen or to a local action such as refresh, check-in or tracking. Delegate check-in
 * and check-out send the page's tag list to the CMS through Retrofit and then store the check-in
 * info in AppState, which decides which buttons are shown. The shared dialog field holds the open
 * progress or message dialog so dismissDialog can close it. Pushed data changes, results from
 * child screens and notification intents all lead back to initLandingScreen or showAlert.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AlertChannelSubscriptions;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.AlertDetailsDialog;
import com.miretra.mea2.activities.fragments.LocationDisabledDialog;
import com.miretra.mea2.models.Alert;
import com.miretra.mea2.models.AlertChannel;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.InformationItem;
import com.miretra.mea2.models.JsonPage;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.ParseAlertNotification;
import com.miretra.mea2.models.RssNewsItem;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.LinkButtonConfig;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.configurations.QuizButtonConfig;
import com.miretra.mea2.models.configurations.RssButtonConfig;
import com.miretra.mea2.models.configurations.ScannerButtonConfig;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.rss.DownloadRssFeedTask;
import com.miretra.mea2.rss.RssMessage;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.mea2.services.StringConverter;
import com.miretra.mea2.services.TypedJsonString;
import com.miretra.mea2.views.AutoResizeTextView;
import com.miretra.mea2.views.AutoResizeTextViewGroup;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.HardwareUtils;
import com.miretra.util.ImageLoader;
import com.miretra.util.ShakeListener;
import com.google.gson.Gson;
import com.miretra.mea2.tasks.TrackerTask;
import com.whamcitylights.lib.WhamController;
import com.whamcitylights.lib.activity.WhamActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The landing screen of an app, showing its buttons, banners and background
 */
public class LandingActivity extends FragmentActivity implements
		AppData.AppDataListener, AppState.OnAppDataLoadedListener, AlertDetailsDialog.AlertDetailsDialogListener {
    /**
     * The name of the boolean result extra which tells that the user credentials have expired
     */
    public static final String EXTRA_ACTIVITY_RESULT_CREDENTIALS_EXPIRED = "EXTRA_ACTIVITY_RESULT_CREDENTIALS_EXPIRED";
	/**
	 * Closest-child and closest-place ids; onActivityResult copies them from a child-pick result
	 * into this screen's intent, and onButtonMapClicked forwards whichever are present to the map
	 * screens.
	 */
	public static final String EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID = "EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID";
	public static final String EXTRA_CLOSEST_BY_PLACE_CHILD_ID = "EXTRA_CLOSEST_BY_PLACE_CHILD_ID";
	public static final String EXTRA_CLOSEST_PLACE_ID = "EXTRA_CLOSEST_PLACE_ID";

	/**
	 * Mapping between the number of the buttons and a number of the columns with buttons
	 */
	private static final int[] COLUMN_COUNTS = {0,1,2,3,2,3,3,4,4,3,4,4,4,4,4,4,4};

	/**
	 * The canonical class name serves as the log tag and as the prefix of BUNDLE_KEY_SPLASH_IMAGE,
	 * which keeps that key distinct from other classes' keys.
	 */
	private static final String TAG = LandingActivity.class.getCanonicalName();
	public static final String BUNDLE_KEY_SPLASH_IMAGE = TAG + ".splashImageUrl";

	/**
	 * Request codes for picking a child festival and for the settings screen
	 */
	public static final int REQUEST_PICK_CHILD = 81;
	public static final int REQUEST_START_SETTINGS_ACTIVITY = 82;

	/**
	 * Request codes for the delegate login screen; the second one closes this screen
	 * when the login is cancelled
	 */
	private static final int REQUEST_DELEGATE_LOGIN = 83;
	/**
	 * onActivityResult finishes the landing screen on any non-OK result for this code;
	 * finishDelegateCheckout uses it, so backing out of the login after a check-out leaves this
	 * screen.
	 */
	private static final int REQUEST_DELEGATE_LOGIN_EXIT_ON_CANCEL = 84;


	/**
	 * Null until startBanners or a no-change child pick looks it up, and set back to null when
	 * child selection opens and on destroy, so every use checks for null first.
	 */
	private BannerView banners = null;
	/**
	 * Set only while laying out a WHAM_CITY_LIGHTS button; the click handler needs it non-null
	 * before it can open WhamActivity.
	 */
	private WhamController whamController = null;
	private ImageLoader imageLoader;
	/**
	 * Language code the buttons were last built in; onStart reloads when the current locale
	 * differs, and the WHAM_CITY_LIGHTS fallback chooses its English or French message by it.
	 */
	private String lastLocale;

	/**
	 * Latest data given to onAppDataLoad; many helpers read this field directly, so they rely on
	 * data having been delivered at least once.
	 */
	private AppData appData;
	private AppState appState;
	/**
	 * Snapshot taken in onStop and compared in onStart, so a switch to another app made on another
	 * screen triggers a reload.
	 */
	private long lastAppId;
	/**
	 * Zero means no timestamp has been recorded yet, which onStart treats as unchanged.
	 */
	private long dataLastUpdated;

	/**
	 * The one dialog dismissDialog can close; every progress or message dialog assigns itself
	 * here, so a newer dialog replaces the reference to an older one.
	 */
	private Dialog dialog;
	private View appSwitchProgressView;

	/**
	 * Created by startDataUpdateService; it stays null until the screen has been built once, which
	 * is why each stopService call checks it.
	 */
	private Intent dataUpdateServiceIntent;
	private final Handler dataUpdateHandler = new Handler();
	/**
	 * Posted with a delay by startDataUpdateService; onDestroy and onBackPressed remove it so the
	 * service is not started after the user has left.
	 */
	private final Runnable dataUpdateStart = new Runnable() {
		@Override
		public void run() {
			startService(dataUpdateServiceIntent);
		}
	};
	/**
	 * Last check-in info read through getCheckinInfo; onResume compares it with AppState's current
	 * value to rebuild the buttons after another screen checked in or out.
	 */
	private DelegatesChatCheckInInfo checkInInfo;
	/**
	 * Groups the middle button labels so they can be resized together; replaced with a new group
	 * on every button layout.
	 */
	private AutoResizeTextViewGroup middleButtonsGroup;
	/**
	 * Button title colour from the festival, or null to keep the layout's colour; the button
	 * builders force it opaque before applying it.
	 */
	private Integer buttonTitleColor;

	private ShakeListener shakeListener;
	private ShakeListener.OnShakeListener onShakeListener;
	/**
	 * Lazily filled cache of slideshow media, cleared by onAppDataChanged when media change so the
	 * next request searches again.
	 */
	private List<Media> slideshowImages;
	/**
	 * Set when the festival enables the slideshow and passed to started screens under
	 * SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW.
	 */
	private boolean hasSlideshow;
	/**
	 * Id of a notified alert not yet found in the data, or -1 when none; initLandingScreen tries
	 * to show it again after each rebuild.
	 */
	private long pendingAlertId = -1;

    /**
     * Initializes a new instance of the {@link LandingActivity}
     * <br/>Process of initialization includes: <br/>
     * 1) assigning lastAppID by a new value; <br/>
     * 2) loading data for current AppID and user; <br/>
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		Crashlytics.log("savedInstanceState is: " + ((savedInstanceState == null) ? "null" : "not null"));

		appState = new AppState(this);
		// An app id of -1 means no app has been chosen yet, so the initial app screen opens and
		// this one finishes before any layout is set.
		if(appState.getAppId() == -1){
			MyEventAppActivity.startActivity(this);
			finish();
		} else {
			setContentView(R.layout.activity_landing);
			// The switch-progress view covers the screen until initLandingScreen hides it once the
			// data has arrived.
			setAppSwitchProgressViewVisibility(true);
			lastLocale = this.getResources().getConfiguration().locale.getLanguage();
			imageLoader = new ImageLoader(this, true);
			lastAppId = appState.getAppId();
			// This activity is the listener, so the loaded data arrives in onAppDataLoad.
			appState.loadData(this);
		}
	}

    /**
     * Reloads the data if the current language or the current AppID differs from the last loaded one,
     * and restarts the banners and the slideshow
     */
    @Override
	public void onStart()
	{
		super.onStart();
		// AppState's last button id is reset to -1 whenever the landing screen becomes visible;
		// handleLandingButtonClicked sets it again on the next tap.
		AppState.setLastButtonId(-1);

		boolean loadDataRequired = false;
		// initLanguage runs before the locale comparison below, so the comparison sees the
		// configuration as it stands after that call.
		appState.initLanguage();

		// Three cases force a reload: the language differs from the one the screen was built in,
		// the stored data timestamp moved since onStop (ignored while dataLastUpdated is still 0),
		// or the current app id is no longer the one last shown.
		if (!getResources().getConfiguration().locale.getLanguage().equals(lastLocale)) {
			loadDataRequired = true;
		}
		else if (dataLastUpdated != 0 && dataLastUpdated != appState.getDataLastUpdated()) {
			loadDataRequired = true;
		}
		else if (lastAppId != appState.getAppId()) {
			loadDataRequired = true;
		}

		if (loadDataRequired) {
			appState.loadData(this);
		}
		// Added here and removed in onStop, so onAppDataChanged is only delivered while the screen
		// is visible.
		appState.addListener(this);

		// make sure the banners controlled are started
		if (banners != null) {
			Log.d(TAG, "Starting banners on the landing screen");
			banners.reload();
			banners.start();
		}

		// set up the slideshow
		SlideshowLayout slideshow = (SlideshowLayout) findViewById(R.id.layout_slideshow);
		if (slideshow != null) {
			slideshow.startUpdates();
		}
	}

    /**
     * Stops listening for data changes, the banners and the slideshow.
     * Updating last AppId and date of last data update
     */
    @Override
	public void onStop()
	{
		super.onStop();
		appState.removeListener(this);
		// Cancels the app version check that initLandingButtons starts, so it does not continue
		// while the screen is hidden.
		appState.cancelAppVersionUpdate();

		// control the banner
		if (banners != null) {
			Log.d(TAG, "Stopping banners on the landing screen");
			banners.stop();
		}

		// cancel the slideshow
		SlideshowLayout slideshow = (SlideshowLayout) findViewById(R.id.layout_slideshow);
		if (slideshow != null) {
			slideshow.stopUpdates();
		}

		// Snapshots for onStart's comparison; when no data was ever delivered, the app id recorded
		// in onCreate stays.
		if (appData != null) {
			lastAppId = appData.getAppId();
		}
		dataLastUpdated = appState.getDataLastUpdated();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The listener is detached as well as paused, so a rotation event cannot start the
		// slideshow while another screen is in front.
		if (shakeListener != null) {
			// pause motion Update
			shakeListener.pause();
			shakeListener.setOnShakeListener(null);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (shakeListener != null) {
			// resume motion Update
			try {
				shakeListener.resume();
			}
			catch (Exception e) {
				// no gyro available
			}
			shakeListener.setOnShakeListener(onShakeListener);
		}

		// check if the check-in status changed
		if (appState != null) {
			DelegatesChatCheckInInfo newInfo = appState.getDelegatesChatCheckInInfo();
			// Reference comparison first, then equals on whichever side is non-null; e.g. an old
			// null with a new non-null value gives newInfo.equals(null), which by the equals
			// contract is false, so the buttons are rebuilt.
			if (checkInInfo != newInfo) {
				boolean changed = true;
				if (checkInInfo != null) {
					if (checkInInfo.equals(newInfo)) {
						changed = false;
					}
				}
				else if (newInfo.equals(checkInInfo)) {
					changed = false;
				}
				if (changed) {
					onCheckinStatusChanged();
				}
			}
		}
	}

	/**
	 * Rebuilds the buttons because getButtons shows GUEST and AUTHED buttons by check-in state,
	 * then asks AppState to update alert channel subscriptions for the new state.
	 */
	private void onCheckinStatusChanged()
	{
		initLandingButtons(appData);
		appState.updateAlertChannelSubscriptions();
	}

	/**
	 * Clears some objects which are used in {@link LandingActivity}, such as list of banners,
	 * dialog boxes, and attributes of shaking
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		banners = null;
		// Drops any delayed DataSynchronizer start still waiting in the handler.
		dataUpdateHandler.removeCallbacks(dataUpdateStart);

		dismissDialog();

		if (shakeListener != null) {
			shakeListener.pause();
			shakeListener = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "Switching orientation on the landing screen: " + newConfig.orientation);

		// control the banner
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (banners != null) {
				Log.d(TAG, "Starting banners on the landing screen");
				banners.start();
			}
			appState.loadData(this);
		}
		else {
			if (banners != null) {
				Log.d(TAG, "Stopping banners on the landing screen");
				banners.stop();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any child screen can report expired credentials in an OK result; this is checked before
		// the request code, and the cached data supplies the app whose user key is cleared.
		if (resultCode == RESULT_OK && data != null && data.getBooleanExtra(EXTRA_ACTIVITY_RESULT_CREDENTIALS_EXPIRED, false)) {
			AppData appCacheData = appState.loadData();
			onCredentialsExpired(appCacheData);
			return;
		}

		// handle child festival selection
		if (requestCode == REQUEST_PICK_CHILD && resultCode == ChildSelectionActivity.RESULT_CHANGE)
		{
			// display switch to top selection, unless onStart has shown the chosen app already
			setAppSwitchProgressViewVisibility(appData == null || appData.getAppId() != appState.getAppId());
			// putExtras merges, so an id from an earlier pick stays on the intent unless this
			// result carries the same key.
			getIntent().putExtras(data); // the pick's closest-child extras, read by the map
		}
		else if (requestCode == REQUEST_PICK_CHILD
				&& resultCode != ChildSelectionActivity.RESULT_CHANGE) // no change, or Back from the list
		{
			// display switch to child selection
			banners = (BannerView) findViewById(R.id.banners);
			// control the banner
			if (banners != null) {
				Log.d(TAG, "Starting banners on the landing screen");
				banners.start();
			}
		}
		else if (requestCode == REQUEST_DELEGATE_LOGIN)
		{
			if (resultCode == RESULT_OK)
			{
				handleDelegateLoginResult(data);
			}

		}
		else if (requestCode == REQUEST_DELEGATE_LOGIN_EXIT_ON_CANCEL)
		{
			if (resultCode == RESULT_OK)
			{
				handleDelegateLoginResult(data);
			}
			else
			{
				// Any result other than OK, including Back from the login, closes the landing
				// screen.
				finish();
			}

		}

	}

	/**
	 * Reads the login screen's extras and checks the delegate in to the returned page unless it is
	 * already the checked-in page; a missing page_id defaults to 0 and does nothing. onAppDataLoad
	 * also passes the launch intent here, so the same extras there start a check-in.
	 */
	private void handleDelegateLoginResult(Intent data)
	{
		boolean showMe = data.getBooleanExtra(DelegateInternalLoginActivity.EXTRA_IS_SHOW_ME, false);
		// The profile picture URL is only passed on when the user chose to show it; otherwise null
		// goes on and the CMS body carries an empty string.
		boolean showMyPict = data.getBooleanExtra("is_show_my_profile_pic", false);

		String profileImageUrl = null;
		if (showMyPict)
		{
			profileImageUrl = data
					.getStringExtra("profile_pic_url");
		}

		long pageId = data.getLongExtra("page_id", 0);
		DelegatesChatCheckInInfo info = getCheckinInfo();
		long selfPageId = info != null ? info.getSelfPageId() : 0;

		// Example: page_id 12 with self page 12 is skipped as already checked in; page_id 12 with
		// nobody checked in (self page 0) is checked in.
		if (pageId != 0 && pageId != selfPageId)
		{
			checkInDelegate(pageId, showMe, profileImageUrl);
		}
	}

	private void checkInDelegate(long pageId, boolean publishCheckinStatus, String delegateProfileImageUrl)
	{
		Page page = appData.findPageById(pageId);
		checkInDelegateInCMS(page, publishCheckinStatus, delegateProfileImageUrl);
	}

	/**
	 * Builds a JSON body holding only tagIds and profileImageUrl, sends it as a page update to the
	 * CMS, and shows a non-cancellable progress dialog until Retrofit calls back; both callbacks
	 * close it before reporting.
	 */
	private void checkInDelegateInCMS(final Page page, final boolean publishCheckinStatus,
			final String userProfileImageUrl)
	{
		JSONObject pageUpdateObj = new JSONObject();

		// When the data has no "checkedin" tag, tagIds is left out of the body and only the
		// profile image URL is sent.
		PageTag checkedInTag = appData.getPageTag("checkedin");
		if (checkedInTag != null)
		{
			// determine if to add our delete the check-in tag
			List<Long> pageTagIds = page.getTagIds();
			JSONArray newPageTagIds = new JSONArray();
			boolean checkedInTagFound = false;
			// Copies every non-null tag id and keeps the check-in tag only when publishing; e.g.
			// tags [3, 7, null] with check-in tag 7 give [3, 7] when publishing and [3] when not.
			for (Long tagId : pageTagIds)
			{
				if (tagId != null)
				{
					if (tagId.longValue() == checkedInTag.getId())
					{
						checkedInTagFound = true;
						if (publishCheckinStatus)
						{
							newPageTagIds.put(tagId);
						}
					}
					else
					{
						newPageTagIds.put(tagId);
					}
				}
			}

			// no existing check-in tag found, add it if we are checking-in
			if (!checkedInTagFound && publishCheckinStatus)
			{
				newPageTagIds.put(checkedInTag.getId());
			}

			try
			{
				pageUpdateObj.put("tagIds", newPageTagIds);
			}
			catch (JSONException e)
			{
				Crashlytics.logException(e);
				Toast.makeText(this, "Check in failed: " + e.toString(), Toast.LENGTH_LONG).show();
			}

		}

		// A null URL is sent as an empty string, so profileImageUrl is present in every check-in
		// body.
		String delegateProfileImageUrlParam = userProfileImageUrl == null ? "" : userProfileImageUrl;
		try
		{
			pageUpdateObj.put("profileImageUrl", delegateProfileImageUrlParam);
		}
		catch (JSONException e)
		{
			// ignore
		}

		// The callback is typed String and the reply is parsed later by onCmsCheckinComplete, so
		// the adapter is built with StringConverter.
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setConverter(new StringConverter()).setEndpoint("https://cms.example")
				.build();

		CmsService cmsService = restAdapter.create(CmsService.class);

		// Kept in the dialog field so either callback can close it through dismissDialog.
		dialog = ProgressDialog.show(this,
				getString(R.string.page_details_checkin_progress_title),
				getString(R.string.page_details_checkin_progress), true, false, null);

		// we explicitly serialize it here, so as to control which fields are
		// passed in
		TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());

		// The request runs asynchronously; the callbacks later use the page, image URL and publish
		// flag captured as final parameters.
		cmsService.updatePage(appState.getAppId(), AppState.API_VERSION, page.getId(), sendData,
				new retrofit.Callback<String>() {

					@Override
					public void failure(RetrofitError error)
					{
						dismissDialog();
						onCmsCheckinFailed();
						Crashlytics.log(Log.ERROR, TAG, "Faield to check-in: " + error.getMessage());
					}

					@Override
					public void success(String data, Response response)
					{
						dismissDialog();
						Toast.makeText(LandingActivity.this,
								R.string.checked_in_successfully_message, Toast.LENGTH_LONG).show();
						onCmsCheckinComplete(data, page, userProfileImageUrl, publishCheckinStatus);
					}
				});
	}

	/**
	 * Updates the local page from the CMS reply, or when no body came back adds the check-in tag
	 * locally (only when publishing); the check-in is then recorded in every case.
	 */
	private void onCmsCheckinComplete(String data, Page page, String delegateProfileImageUrl, boolean publishCheckinStatus)
	{
		Page newPage = null;
		if (data == null)
		{
			// no page data returned, update the page locally making the best
			// estimate
			if(publishCheckinStatus){
				PageTag checkedInTag = appData.getPageTag("checkedin");
				if (checkedInTag != null)
				{
					page.addTag(checkedInTag.getId());
					appData.updatePage(page);
				}
			}
			newPage = page;
		}
		else
		{
			try
			{
				newPage = new JsonPage(new JSONObject(data), appData);
				appData.updatePage(newPage);
			}
			catch (JSONException e)
			{
				// the check-in was accepted; the local page stands in for the unreadable reply
				Crashlytics.logException(e);
				newPage = page;
			}
		}

		// Reached on every path, so a check-in the CMS accepted is recorded even when the reply
		// could not be read.
		finishDelegateCheckin(newPage, delegateProfileImageUrl);

	}

	private void onCmsCheckinFailed()
	{
		showErrorMessage(getString(R.string.page_details_checkin_failed));
	}

	/**
	 * Stores the new check-in info in AppState before rebuilding the buttons, since getButtons
	 * reads it from there, then starts the delegate messages service for the checked-in page.
	 */
	private void finishDelegateCheckin(Page page, String delegateProfileImageUrl)
	{
		DelegatesChatCheckInInfo info = new DelegatesChatCheckInInfo();

		info.setSelfPageId(page.getId());
		info.setPageTitle(page.getTitle());
		info.setProfileImageUrl(delegateProfileImageUrl);
		appState.setDelegatesChatCheckInInfo(info);
		onCheckinStatusChanged();

		DelegateMessagesService service = DelegateMessagesService.getInstance(this.getApplicationContext());
		service.start(page.getId(), page.getTitle());

	}

	/**
	 * Looks the view up once and caches it; when the layout has no such view, the miss is logged
	 * and null is returned, which setAppSwitchProgressViewVisibility tolerates.
	 */
	private View getAppSwitchProgressView()
	{
		if (appSwitchProgressView == null)
		{
			appSwitchProgressView = findViewById(R.id.switch_progress_container);
			if (appSwitchProgressView == null)
			{
				Crashlytics.log("findViewById(R.id.switch_progress_container) returned NULL");
			}
		}
		return appSwitchProgressView;
	}

	private void setAppSwitchProgressViewVisibility(boolean isVisible)
	{
		View progressView = getAppSwitchProgressView();
		if (progressView != null)
		{
			progressView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Runs after each loadData that names this activity: reports unreachable data, enforces the
	 * API lock's user key, then builds the screen and handles notification and login extras from
	 * the launching intent.
	 */
	@Override
	public void onAppDataLoad(AppData appData)
	{
		this.appData = appData;
		// A site without data could not be downloaded: the backend is out of reach, or it asked
		// for a user key (handled as the API lockdown below).
		if (appData.getFestival() == null && !appState.isApiLockedDown(appData.getAppId()))
		{
			showRefreshErrorNotification(getString(R.string.refresh_failed_check_connection));
			return;
		}
		// The lock also counts as enabled when the festival is missing, which can only get here
		// when AppState reports lockdown for this app.
		if (isApiLockEnabled(appData))
		{
			// check if user key is valid and saved
			String savedUserKey = appState.getSavedUserKey(appData.getAppId());
			// No saved key means the user has to enter one again, so the initial screen opens
			// without its splash delay.
			if (savedUserKey == null || savedUserKey.isEmpty())
			{
				returnToInitialActivity(true);
				return;
			}
			else
			{
				String lastAppUserKey = appData.getUserKey();
				// A saved key that differs from the one the data was fetched with, or data with no
				// key, triggers a full reload with the saved key; e.g. saved A with data key B or
				// null reloads, saved A with A continues.
				if (lastAppUserKey == null || lastAppUserKey.isEmpty() ||
						savedUserKey.compareTo(lastAppUserKey) != 0)
				{
					// reload data with user key
					appData.setUserKey(savedUserKey);
					reloadAllDataAndContinue();
					return;
				}
			}
		}

		initLandingScreen(appData);

		// The payload extra is removed while it is read, so a later load does not show the same
		// alert again.
		ParseAlertNotification alertData = getAlertDataFromNotification(getIntent());
		if (alertData != null) {
			showAlert(appData, alertData.getId());
		}

		// When the launch intent carries no login extras, page_id defaults to 0 and no check-in
		// starts.
		handleDelegateLoginResult(getIntent());
	}


	/**
	 * Shows the alert when the data already has it; otherwise keeps its id, reloads the data under
	 * a progress dialog, and shows the alert or a not-found message based on the reloaded data.
	 */
	private void showAlert(AppData appData, final long alertId) {
		Alert alert = appData.findAlert(alertId);
		if (alert != null) {
			pendingAlertId = -1;
			AlertDetailsDialog.showDialog(this, alert);
		} else {
			// Remains set when the reload does not find the alert either, so the next
			// initLandingScreen tries once more.
			pendingAlertId = alertId;
			dialog = ProgressDialog.show(this, null, getString(R.string.loading_data), true, false, null);
			appState.reloadData(new AppState.AppDataReloadTaskListener() {
				@Override
				public void onNotAuthorized(HttpNotAuthorizedException e, AppData appData)
				{
					dismissDialog();
					onCredentialsExpired(appData);
				}

				@Override
				public void onError(Exception exception)
				{
					dismissDialog();
					showRefreshErrorNotification(getString(R.string.refresh_failed_check_connection));
				}

				@Override
				public void onComplete(DataUpdateResult result) {
					dismissDialog();
					// When the reload brought nothing (a null result) or still no such alert, the
					// user is told the alert was not found.
					Alert alert = result == null ? null : result.getAppData().findAlert(alertId);
					if (alert == null) {
						dialog = new AlertDialog.Builder(LandingActivity.this).setTitle(R.string.info)
							.setMessage(getString(R.string.alert_not_found))
							.setPositiveButton(android.R.string.ok, null)
							.show();
					} else {
						pendingAlertId = -1;
						AlertDetailsDialog.showDialog(LandingActivity.this, alert);
					}
				}
			}, false);
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		ParseAlertNotification alertData = getAlertDataFromNotification(intent);
		if (alertData != null) {
			showAlert(appData, alertData.getId());
		}
	}

	/**
	 * Parses the JSON string in the "com.parse.Data" extra with Gson and removes the extra so it
	 * is handled once; returns null when the intent has no such extra.
	 */
	private ParseAlertNotification getAlertDataFromNotification(Intent intent) {
		ParseAlertNotification notification = null;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String jsonData = extras.getString("com.parse.Data");
			if (jsonData != null) {
				Gson gson = new Gson();
				notification = gson.fromJson(jsonData, ParseAlertNotification.class);
				intent.removeExtra("com.parse.Data");
			}
		}
		return notification;
	}


    /**
     * Opens the initial app screen and finishes this one; the flag is passed on as
     * EXTRA_NO_SPLASH_DELAY.
     */
    private void returnToInitialActivity(boolean cancelSplashDelay)
    {
        Intent intent = new Intent(this, MyEventAppActivity.class);
        intent.putExtra(MyEventAppActivity.EXTRA_NO_SPLASH_DELAY, cancelSplashDelay);
        startActivityForResult(intent, 0);
        finish();
    }

	private boolean isApiLockEnabled(AppData appData)
	{
		return appData.getFestival() == null || appData.getFestival().featureEnabled(Festival.Feature.API_LOCKDOWN);
	}

	/**
	 * Reloads all data after the saved user key was put on appData; a plain error is handled like
	 * expired credentials with no app data, so the dialog sends the user back to the initial
	 * screen.
	 */
	private void reloadAllDataAndContinue()
	{
		dialog = ProgressDialog.show(this, "", getString(R.string.loading_data),
				true, false, null);
		appState.reloadData(new AppState.AppDataReloadTaskListener()
		{

			@Override
			public void onError(Exception exception)
			{
				dismissDialog();
				onCredentialsExpired(null);
			}

			@Override
			public void onComplete(DataUpdateResult result)
			{
				dismissDialog();
				// After a reload with the user key, the landing screen is built from the reloaded
				// data rather than the data that triggered it (that data when nothing was newer).
				initLandingScreen(result == null ? appData : result.getAppData());
			}

			@Override
			public void onNotAuthorized(HttpNotAuthorizedException exception, AppData appData) {
				dismissDialog();
				onCredentialsExpired(appData);
			}
		}, true);
	}

	/**
	 * Nulls the field after dismissing, so a second call does nothing.
	 */
	private void dismissDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * initLandingScreen passes 3 * 60 * 1000 = 180000 ms, so synchronization starts three minutes
	 * after a build; a delay of zero or less starts the service at once.
	 */
	private void startDataUpdateService(int delayMilliSeconds)
	{
		dataUpdateServiceIntent = new Intent(getApplicationContext(), DataSynchronizer.class);

		// delay the service start to give the app time to start
		if (delayMilliSeconds > 0)
		{
			dataUpdateHandler.postDelayed(dataUpdateStart, delayMilliSeconds);
		}
		else
		{
			startService(dataUpdateServiceIntent);
		}

	}

	/**
	 * Builds the whole screen from one data set: theme and title colour are set before the buttons
	 * that use them, then banners, the timestamp for onStart's check, any pending alert and the
	 * slideshow. Runs again on app switches and on festival, button or alert changes.
	 */
	private void initLandingScreen(AppData appData)
	{
		// hide the progress display
		setAppSwitchProgressViewVisibility(false);

		Festival festival = appData.getFestival();

		// load the landing background image
		loadLandingBackground(appData);

		// start data synch
		startDataUpdateService(3 * 60 * 1000);

		// start receiving push notifications
		subscribeForPushNotifications(appData);

		configureTheme(festival);

		buttonTitleColor = festival.getButtonTitleColour();

		// initialize the landing buttons
		initLandingButtons(appData);

		// create banners for a screen
		startBanners();

		// Recording the shown data's timestamp keeps onStart from reloading data the screen
		// already shows.
		dataLastUpdated = appData.getMaxLastUpdated();

		if (pendingAlertId != -1) {
			showAlert(appData, pendingAlertId);
		}

		// initialize slideshow
		initSlideshow(appData);
	}

	/**
	 * Pauses any earlier listener before replacing it, so only the newest one receives sensor
	 * events; a rotation to 90 or 270 degrees while the configuration is still portrait starts the
	 * slideshow.
	 */
	private void initSlideshow(AppData appData)
	{
		Festival festival = appData.getFestival();
		// is slideshow button is enabled by the festival?
		if (festival.featureEnabled(Festival.Feature.SLIDESHOW))
		{
			hasSlideshow = true;

			if (shakeListener != null) shakeListener.pause();
			shakeListener = new ShakeListener(this);
			onShakeListener = new ShakeListener.OnShakeListener() {
				@Override
				public void onShake() {
					// ignore shaking event
				}

				@Override
				public void onRotationChange(int rotation)
				{
					// Acts only while the configuration is portrait, so a rotation reported after
					// the screen itself turned landscape does nothing.
					int orientation = getResources().getConfiguration().orientation;

					if (Configuration.ORIENTATION_PORTRAIT == orientation)
					{
						if (rotation == 90 || rotation == 270)
						{
							onOrientationLandscape();
						}
					}

				}

				@Override
				public void onFlick(int xDir, float x, float y, float z)
				{
					// ignore flick event in this context

				}
			};

			shakeListener.setOnShakeListener(onShakeListener);

			try
			{
				shakeListener.resume();
			}
			catch (Exception e)
			{
				// no gyro available

			}
		}
	}

	/**
	 * Starts the slideshow when the device is turned to landscape, if there are any
	 * slideshow images
	 */
	protected void onOrientationLandscape()
	{
		List<Media> imageList = getSlideshowImages();
		if (imageList != null && !imageList.isEmpty())
		{
			startSlideShow(false);
		}
	}

	/**
	 * Media with an image list and the "slideshow" tag; stays null when the data has no such tag,
	 * so the search is tried again on the next call and onOrientationLandscape does nothing
	 * meanwhile.
	 */
	private List<Media> getSlideshowImages()
	{
		if (slideshowImages == null)
		{
			// retrieve media's with slide show tag
			final MediaTag slideshowTag = appData.getMediaTag("slideshow");
			if (slideshowTag != null)
			{
				slideshowImages = appData.findMedias(new Criteria<Media>()
				{

					@Override
					public boolean matches(Media media)
					{
						return media.getImageList() != null && media.getTags().contains(slideshowTag);
					}
				});
			}

		}

		return slideshowImages;
	}

	/**
	 * Builds a subscription for every current channel: ALWAYS_ON is on, channels already saved
	 * keep their saved choice, and new ones are on only when DEFAULT_ON. E.g. saved {1: off} with
	 * channels 1 and 2 both DEFAULT_ON and 3 ALWAYS_ON gives 1 off, 2 on, 3 on; channels no longer
	 * in the data are dropped.
	 */
	private void subscribeForPushNotifications(AppData appData)
	{
		List<AlertChannel> channels = appData.getAlertChannels();
		AlertChannelSubscriptions savedSubscriptions = appState.getSavedAlertChannelSubscriptions();
		AlertChannelSubscriptions newSubscriptions = new AlertChannelSubscriptions();
		for (AlertChannel channel : channels)
		{
			if (channel == null)
			{
				continue;
			}

			long channelId = channel.getId();
			AlertChannel.Type channelType = channel.getType();
			if (channelType == AlertChannel.Type.ALWAYS_ON)
			{
				// this channel is always subscribed
				newSubscriptions.setSubscription(channelId, true);
			}
			else if (savedSubscriptions != null && savedSubscriptions.hasInfo(channelId))
			{
				// this channel is already in saved list, use it
				newSubscriptions
						.setSubscription(channelId, savedSubscriptions.isSubscribedForChannel(channelId));
			}
			else
			{
				// this channel is new, check if it needs to be enabled by default
				newSubscriptions.setSubscription(channelId, channelType == AlertChannel.Type.DEFAULT_ON);
			}
		}
		// The existing push-enabled flag is passed back unchanged along with the new set.
		appState.updateAlertChannelSubscriptions(newSubscriptions,appState.isAlertPushNotificationEnabled());

	}

	/**
	 * Stops the old banner view before looking it up again, then reloads and starts it for the
	 * current data.
	 */
	private void startBanners()
	{
		// stop any existing banner which may be running
		if (banners != null)
		{
			Log.d(TAG, "Stopping banners on the landing screen");
			banners.stop();
		}
		// create banners for a screen
		banners = (BannerView) findViewById(R.id.banners);

		Log.d(TAG, "Starting banners on the landing screen");
		if (banners != null)
		{
			// (re)initilaze the banners with the current Festival
			banners.reload();
			banners.start();
		}

	}

	/**
	 * Picks the background that fits this device best via ImageLoader.findBestFit and loads it
	 * asynchronously; a failed load only logs a warning and keeps the current image.
	 */
	private void loadLandingBackground(AppData appData)
	{
		Image landingBackground = findBestBackground(appData);
		if (landingBackground != null)
		{
			imageLoader.load(landingBackground.getSafeURL(), new ImageLoader.LoadListener() {

				@Override
				public void onLoaded(URL imageUrl, Bitmap bmp)
				{
					if (bmp != null)
					{
						setLandingBackgroundImage(bmp);
					}
					else
					{
						Crashlytics.log(Log.WARN, TAG, "Failed to load landing background image: " + imageUrl);
					}
				}
			});
		}
	}

	private void setLandingBackgroundImage(Bitmap bitmap)
	{
		if (bitmap != null)
		{
			ImageView landingBackground = (ImageView) findViewById(R.id.landing_image);
			landingBackground.setImageBitmap(bitmap);
		}
	}

	private Image findBestBackground(AppData appData) {
		return ImageLoader.findBestFit(appData.getFestival().getLandingScreenBackgrounds(), this);
	}


	/**
	 * Sorts the visible buttons into top, middle and bottom lists, dropping buttons without a
	 * function and camera or check-in buttons the device cannot support, then places each list.
	 * Runs on every rebuild and on check-in changes, and records the layout language for onStart.
	 */
	@SuppressWarnings("deprecation")
	private void initLandingButtons(final AppData appData)
	{
		List<Button> allButtons = getButtons(appData);

		// align top and bottom buttons, if any
		List<Button> topButtons = new ArrayList<Button>();
		List<Button> middleButtons = new ArrayList<Button>();
		List<Button> bottomButtons = new ArrayList<Button>();
		PackageManager pm = getPackageManager();
		for (Button eachButton : allButtons)
		{
            Button.Function buttonType = eachButton.getFunction();
            // Filtering happens before placement, so an unsupported button leaves no gap in
            // placeMiddleButtons' column arithmetic.
            if (buttonType == null ||
                    (buttonType == Button.Function.SOUVENIR_CAM && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) ||
                    (buttonType == Button.Function.CHECKIN && !pm.hasSystemFeature(PackageManager.FEATURE_LOCATION))) {
                // if the camera button and no camera feature on device, or
                // if checkin button and no location feature on device, then move on
                continue;
            }

            // A button whose position matches none of the three cases is not shown anywhere.
            switch(eachButton.getPosition()) {
                case TOP: topButtons.add(eachButton); break;
                case MIDDLE: middleButtons.add(eachButton); break;
                case BOTTOM: bottomButtons.add(eachButton); break;
            }
            if(buttonType == Button.Function.WHAM_CITY_LIGHTS) {
                // Each WHAM_CITY_LIGHTS button laid out fetches the shared controller and starts
                // an update check.
                whamController = WhamController.getInstance(this);
                whamController.checkForUpdates();

            }
        }

        Festival festival = appData.getFestival();

		middleButtonsGroup = new AutoResizeTextViewGroup();
        placeMiddleButtons(festival, middleButtons, appData);
        placeBottomButtons(festival, bottomButtons, appData);
        placeTopButtons(festival, topButtons);
        // Recording the language here is what lets onStart notice a later language change.
        lastLocale = this.getResources().getConfiguration().locale.getLanguage();
        appState.checkAppVersionUpdate(this);
    }

	/**
	 * Filters by audience: no audience or EVERYONE is always shown, GUEST only when nobody is
	 * checked in, AUTHED only when someone is; any other audience value is dropped.
	 */
	private List<Button> getButtons(AppData appData) {
		List<Button>res = new ArrayList<Button>();

		DelegatesChatCheckInInfo checkInInfo = appState.getDelegatesChatCheckInInfo();

		for (Button button : appData.getButtons()) {
			Button.DisplayTo displayto = button.getDisplayTo();

			if (displayto == null || displayto == Button.DisplayTo.EVERYONE) {
				res.add(button);
			} else if (checkInInfo == null && displayto == Button.DisplayTo.GUEST) {// for guests
				res.add(button);
			} else if (checkInInfo != null && displayto == Button.DisplayTo.AUTHED) {// button is only for checked-in people
				res.add(button);
			}
		}
		return res;
	}

	/**
	 * Clears and refills the top container, skipping ALERTS buttons when there are no alerts and
	 * MORE buttons when there are no information items (both read from the appData field). Each
	 * view is inserted at index 0, so the last listed button appears first.
	 */
	private void placeTopButtons(final Festival festival, final List<Button> topButtons) {
		final ViewGroup container = (ViewGroup) findViewById(R.id.top_buttons_container);
		container.removeAllViews();
		if (festival != null && topButtons != null) {

			for(final Button button : topButtons) {
				if(button != null ) {

					if (button.getFunction() == Button.Function.ALERTS){
						List<Alert> alerts = appData.getAlerts();

						if ( alerts.isEmpty() ) {
							continue;
						}
					}
					else if (button.getFunction() == Button.Function.MORE){
						List<InformationItem> infoItems = appData.getInformationItems();
						if ( infoItems.isEmpty() ) {
							continue;
						}
					}

					View buttonView = buildTopButtonView(button, container);

					container.addView(buttonView, 0);
				}
			}

			// scroll the bottom scroll view so as to display the right-most items
			final HorizontalScrollView hrScrollView = (HorizontalScrollView)findViewById(R.id.landing_bottom_buttons_scrollview);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run()
				{
					hrScrollView.fullScroll(View.FOCUS_RIGHT);
				}
			}, 300);
		}
	}

	/**
	 * Same skipping and index-0 insertion as the top row, but alerts and information items come
	 * from the appData argument.
	 */
	private void placeBottomButtons(final Festival festival, final List<Button> bottomButtons, final AppData appData) {
		// add the bottom buttons to the bottom scroller
		final ViewGroup container = (ViewGroup) findViewById(R.id.bottom_buttons);
		container.removeAllViews();
		if (festival != null && bottomButtons != null) {
			for (final Button button : bottomButtons)
            {
				if(button != null ) {

					if (button.getFunction() == Button.Function.ALERTS){
						List<Alert> alerts = appData.getAlerts();

						if ( alerts.isEmpty() ) {
							continue;
						}
					}
					else if (button.getFunction() == Button.Function.MORE){
						List<InformationItem> infoItems = appData.getInformationItems();
						if ( infoItems.isEmpty() ) {
							continue;
						}
					}

					View buttonView = buildBottomButtonView(button, container);

					container.addView(buttonView, 0);
				}
			}

			// scroll the bottom scroll view so as to display the right-most items
			final HorizontalScrollView hrScrollView = (HorizontalScrollView)findViewById(R.id.landing_bottom_buttons_scrollview);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run()
				{
					hrScrollView.fullScroll(View.FOCUS_RIGHT);
				}
			}, 300);
		}
	}

	/**
	 * Lays the middle buttons out as full rows in one table and any remainder in a separate
	 * last-row table, with every button sized from the display width and the column count.
	 */
	private void placeMiddleButtons(final Festival festival, final List<Button> middleButtons, final AppData appData) {
		TableLayout middleButtonsTable = (TableLayout) findViewById(R.id.landing_buttons);
		middleButtonsTable.removeAllViews();
		if (festival == null || middleButtons == null || middleButtons.size() == 0) {
			return;
		}

		TableRow currentRow = new TableRow(this);

		// auto-select a reasonably best button size
		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		// The table is indexed by the number of middle buttons; 16 or more buttons use its last
		// entry. The method has already returned when there are no middle buttons, so the zero
		// column count at index 0 never reaches the divisions below.
		int columnCount = COLUMN_COUNTS[Math.min(middleButtons.size(), COLUMN_COUNTS.length - 1)];
		int buttonMaxSize = getResources().getDimensionPixelSize(R.dimen.landing_button_max_size);
		int buttonMargin = getResources().getDimensionPixelSize(R.dimen.landing_button_margin_horizontal);
		// Example: 5 buttons give COLUMN_COUNTS[5] = 3 columns; on a 1080 px wide display with a
		// 16 px margin the size is min(max size, (1080 - 48) / 3) = min(max size, 344).
		int buttonSize = Math.min(buttonMaxSize, (displayWidth - (buttonMargin * columnCount)) / columnCount);
		boolean displayButtonLabels = festival.shouldDisplayButtonLabels();

		// With 5 buttons in 3 columns there is 1 full row holding 3 buttons, and 5 % 3 = 2 buttons
		// go to the last-row table.
		int numofFullRows = middleButtons.size() / columnCount;
		// add the buttons of the full rows
		for (int i=0; i < (numofFullRows * columnCount); i++)
		{
			Button eachButton = middleButtons.get(i);
			if(eachButton != null )
			{
				// add rows, if needed
				if (currentRow.getParent() == null) {
					middleButtonsTable.addView(currentRow);
				}

				currentRow.addView(buildMiddleButtonView(eachButton, displayButtonLabels, buttonSize, currentRow));

				// if rows is now full, move to the next one
				if (currentRow.getChildCount() == columnCount) {
					currentRow = new TableRow(this);
				}
			}
		}

		//if the last row is not even add the remaining buttons differently
		TableLayout lastRowView = (TableLayout) findViewById(R.id.landing_buttons_lastrow);
		lastRowView.removeAllViews();
		int numofLastRowButtons = middleButtons.size() % columnCount;
		if(numofLastRowButtons != 0){
			lastRowView.setVisibility(View.VISIBLE);
			TableRow currentLastRow = new TableRow(this);
			for (int i=(numofFullRows * columnCount); i < middleButtons.size(); i++)
			{
				Button eachButton = middleButtons.get(i);
				if(eachButton != null )
				{
					// add rows, if needed
					if (currentLastRow.getParent() == null) {
						lastRowView.addView(currentLastRow);
					}

					currentLastRow.addView(buildMiddleButtonView(eachButton, displayButtonLabels, buttonSize, currentLastRow));

					// if rows is now full, move to the next one
					if (currentLastRow.getChildCount() == columnCount) {
						currentLastRow = new TableRow(this);
					}
				}
			}
		} else{
			lastRowView.setVisibility(View.GONE);
		}

		//adjust background height basing on buttons count
		int numofRows;
		// Rounds up: 5 buttons in 3 columns give 2 rows, 7 give 3; the spacer below the buttons is
		// shown only for 2 rows or fewer.
		if (middleButtons.size() % columnCount == 0){
			numofRows = (middleButtons.size() / columnCount);
		}else{
			numofRows = (middleButtons.size() / columnCount) + 1;
		}
		View spacer = findViewById(R.id.landing_buttons_bottom_spacer);
		spacer.setVisibility(numofRows > 2 ? View.GONE : View.VISIBLE);
	}


	/**
	 * Applies the style for the festival's theme; a theme none of these branches name keeps the
	 * current one, whose window background is applied below all the same.
	 */
	private void configureTheme(Festival festival)
	{
		Festival.Theme theme = festival.getTheme();
		if (theme == Festival.Theme.BLACK)
		{
			setTheme(R.style.LandingActivityTheme_Black);
		}
		else if (theme == Festival.Theme.WHITE)
		{
			setTheme(R.style.LandingActivityTheme_White);
		}
		else if (theme == Festival.Theme.GREY)
		{
			setTheme(R.style.LandingActivityTheme_Grey);
		}
        else if(theme == Festival.Theme.WINTERLUDE) {
            setTheme(R.style.LandingActivityTheme_Winterlude);
        }
		// The content view is already set, so the window takes the theme's background explicitly.
		android.content.res.TypedArray background = getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
		getWindow().setBackgroundDrawable(background.getDrawable(0));
		background.recycle();
	}

	/**
	 * Banners are stopped and dropped before the child list opens; onActivityResult looks them up
	 * again when the pick changes nothing.
	 */
	private void onButtonChildSelectionClicked()
	{
		if (banners != null)
		{
			Log.d(TAG, "Stopping banners on the landing screen");
			banners.stop();
			banners = null;
		}
		ChildSelectionActivity.startActivity(this);
	}

    private void onButtonMoreClicked(){
        Intent intent = new Intent(this, InfoItemsActivity.class);
        startActivity(intent);
    }

	private void onButtonAlertsClicked(String buttonTitle){
		Intent intent = new Intent(this, AlertsActivity.class);
		intent.putExtra("title", buttonTitle);
		startActivity(intent);
	}

	/**
	 * Reloads all data under a progress dialog kept for at least two seconds, then confirms
	 * success or reports failure together with the last successful update time.
	 */
	private void onButtonRefreshClicked(String buttonTitle)
	{
		dialog = ProgressDialog.show(this, buttonTitle, getString(R.string.loading_data), true, false, null);
		final long progressStartTime = new Date().getTime();
		appState.reloadData(new AppState.AppDataReloadTaskListener() {
			@Override
			public void onError(Exception exception)
			{
				synchronized (this) {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;

						// retrieve and display the last successful update date
						AppData appCacheData = appState.loadData();
                        long time = appCacheData.getLastSuccessfulUpdate();
						String msg;
						if (time == 0) {
							msg = getString(R.string.refresh_failed_check_connection);
						}
						else {
                            msg = getString(R.string.refresh_failed_check_connection) + " " +
                                    getString(R.string.last_successful_update) + ": " + new Date(time).toLocaleString();
						}

						showRefreshErrorNotification(msg);

					}
				}

			}

            @Override
            public void onComplete(DataUpdateResult result) {
				final long progressEndTime = new Date().getTime();
				// Example: a reload taking 500 ms keeps the dialog 1500 ms longer; one taking 2500
				// ms closes it at once.
				final long runTime = progressEndTime - progressStartTime;
				//dismiss the dialog displying "updating" and then show the dialog displaying "Refreshed"
				if (runTime < 2000) {
					// keep the progress dialog shown for at least two seconds
					new Handler().postDelayed(new Runnable() {
						public void run() {
							synchronized (this) {
							dismissDialog();
							showRefreshCompleteNotification();
							}
						}
					}, 2000 - runTime);

				} else {
					synchronized (this) {
					dismissDialog();
					showRefreshCompleteNotification();
					}
				}
                // update user interface
                if (result != null) {
                    // The screen is updated right away, without waiting for the delayed dialog
                    // close.
                    onAppDataChanged(result);
                }
            }

			@Override
			public void onNotAuthorized(HttpNotAuthorizedException exception, AppData appData)
			{
				synchronized (this) {
					dismissDialog();
				}
				onCredentialsExpired(appData);
			}
		}, false);
	}

	/**
	 * Stops background synchronization, clears the saved and in-memory user key when app data is
	 * known, and shows a dialog that cannot be cancelled, whose OK returns to the initial screen.
	 */
	private void onCredentialsExpired(AppData appData)
	{
		if (dataUpdateServiceIntent != null) {
			stopService(dataUpdateServiceIntent);
		}
        if (appData != null)
        {
            appState.saveUserKey(appData.getAppId(), null);
            appData.setUserKey(null);
        }
		showCredentialsExpiredDialog();
	}

	private void showCredentialsExpiredDialog()
	{
		dialog = new AlertDialog.Builder(this).setTitle(R.string.warning).setCancelable(false)
				.setMessage(R.string.credentials_expired_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						returnToInitialActivity(true);
					}
				}).create();
		dialog.show();
	}

	@Override
	public void onBackPressed()
	{
        // Leaving with back stops background synchronization, and drops its pending start.
        dataUpdateHandler.removeCallbacks(dataUpdateStart);
        if (dataUpdateServiceIntent != null) {
		    stopService(dataUpdateServiceIntent);
        }
		super.onBackPressed();
	}

	/**
	 * The empty click listener only lets the button close the dialog.
	 */
	protected void showRefreshCompleteNotification()
	{
		dialog = new AlertDialog.Builder(this).setTitle(R.string.success)
		.setMessage(R.string.data_successfully_refreshed).setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();


	}

	protected void showQuizAlreadyTaken()
	{
		dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.quiz_already_taken)
				.setPositiveButton(R.string.ok, null)
				.show();
	}


	protected void showRefreshErrorNotification(String message)
	{
		dialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
				.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        				}).show();
	}


	/**
	 * Settings is started with REQUEST_PICK_CHILD, so a RESULT_CHANGE from it is handled like a
	 * child pick in onActivityResult.
	 */
	private void onButtonSettingsClicked()
	{
		Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivityForResult(intent, REQUEST_PICK_CHILD);
	}

	/**
	 * Inflates a top button and tags both the view and its label with the Button for the shared
	 * click handler. A LOGOUT button shows the checked-in delegate's profile image when its URL
	 * parses, falling back to the button icon and then to the launcher icon.
	 */
	private View buildTopButtonView(Button button, ViewGroup parent){
		View buttonView = null;
		if (button != null && parent != null) {
			buttonView = getLayoutInflater()
					.inflate(R.layout.landing_button_top, parent, false);

			ImageView buttonIcon;
			buttonIcon = (ImageView) buttonView.findViewById(R.id.button_icon);

			buttonView.setTag(button);
			buttonView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					onLandingButtonClicked((Button) view.getTag());
				}
			});

			Image icon = button.getIcon();
            URL url = null;
            if (button.getFunction() == Button.Function.LOGOUT) {
                // try to use the profile image from the checkin data
                DelegatesChatCheckInInfo info = getCheckinInfo();
                String urlStr = (info != null) ? info.getProfileImageUrl() : null;
                if (urlStr != null) {
                    try {
                        url = new URL(urlStr);
                    } catch (MalformedURLException e) {
                        Crashlytics.logException(e);
                    }
                }
                else {
                    url = null;
                }
            }

            if(url == null) {
                url = icon != null ? icon.getURL() : null;
            }
			if (url != null)
            {
				imageLoader.loadInto(url, buttonIcon);
            }
			else
			{
				//set a default image to avoid the ugly-looking image holes
				buttonIcon.setImageResource(R.drawable.ic_launcher);
			}

			AutoResizeTextView buttonLabel = (AutoResizeTextView) buttonView.findViewById(R.id.button_label);

			String labelText = button.getTitle();
			buttonLabel.setText(labelText);

			if (buttonTitleColor != null) {
				// Forces the alpha byte to 0xFF so a colour given as 0xRRGGBB is opaque; e.g.
				// 0x336699 becomes 0xFF336699.
				buttonLabel.setTextColor(0xFF000000 | buttonTitleColor);
			}
			buttonLabel.setTag(button);
		}
		return buttonView;
	};

	/**
	 * Same icon choice, tagging and label colouring as buildTopButtonView, inflating the bottom
	 * button layout instead.
	 */
	private View buildBottomButtonView(Button button, ViewGroup parent){
		View buttonView = null;
		if (button != null && parent != null) {
			buttonView = getLayoutInflater()
					.inflate(R.layout.landing_button_bottom, parent, false);

			ImageView buttonIcon;
			buttonIcon = (ImageView) buttonView.findViewById(R.id.button_icon);

			buttonView.setTag(button);
			buttonView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					onLandingButtonClicked((Button) view.getTag());
				}
			});

			Image icon = button.getIcon();
            URL url = null;
            if (button.getFunction() == Button.Function.LOGOUT) {
                // try to use the profile image from the checkin data
                DelegatesChatCheckInInfo info = getCheckinInfo();
                String urlStr = (info != null) ? info.getProfileImageUrl() : null;
                if (urlStr != null) {
                    try {
                        url = new URL(urlStr);
                    } catch (MalformedURLException e) {
                        Crashlytics.logException(e);
                    }
                }
                else {
                    url = null;
                }
            }

            if(url == null) {
                url = icon != null ? icon.getURL() : null;
            }
			if (url != null)
            {
				imageLoader.loadInto(url, buttonIcon);
            }
			else
			{
				//set a default image to avoid the ugly-looking image holes
				buttonIcon.setImageResource(R.drawable.ic_launcher);
			}

			AutoResizeTextView buttonLabel = (AutoResizeTextView) buttonView.findViewById(R.id.button_label);

			String labelText = button.getTitle();
			buttonLabel.setText(labelText);

			if (buttonTitleColor != null) {
				buttonLabel.setTextColor(0xFF000000 | buttonTitleColor);
			}
			buttonLabel.setTag(button);
		}
		return buttonView;
	};

	/**
	 * Inflates one grid cell whose icon is buttonSize square; with labels the icon gets padding
	 * and the label joins middleButtonsGroup, without them the label is hidden. Clicks are handled
	 * on the icon and the label, not on the whole cell.
	 */
	private View buildMiddleButtonView(Button button,  boolean displayLabel, int buttonSize, ViewGroup parent) {

		View buttonView = getLayoutInflater()
				.inflate(R.layout.landing_button, parent, false);

        ImageView buttonIcon;
        buttonIcon = (ImageView) buttonView.findViewById(R.id.landing_button_icon);

		buttonIcon.getLayoutParams().width = buttonSize;
		buttonIcon.getLayoutParams().height = buttonSize;

		int iconSize = buttonSize;
		if (displayLabel)
		{
			int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.landing_button_icon_padding_horizontal);
			int verticalPadding = getResources().getDimensionPixelSize(R.dimen.landing_button_icon_padding_vertical);
			buttonIcon.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			iconSize -= horizontalPadding * 2;
		}

		// -1 is View.NO_ID, so the icons inflated from the same layout do not all carry one id
		// inside the table.
		buttonIcon.setId(-1);
		buttonIcon.setTag(button);

		buttonIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onLandingButtonClicked((Button) view.getTag());
			}
		});

		Image icon = button.getIcon();
        URL url = null;
        if (button.getFunction() == Button.Function.LOGOUT) {
            // try to use the profile image from the checkin data
            DelegatesChatCheckInInfo info = getCheckinInfo();
            String urlStr = (info != null) ? info.getProfileImageUrl() : null;
            if (urlStr != null) {
                try {
                    url = new URL(urlStr);
                } catch (MalformedURLException e) {
                    Crashlytics.logException(e);
                }
            }
            else {
                url = null;
            }
        }

        if(url == null) {
            url = icon != null ? icon.getURL() : null;
        }
		if (url != null)
        {
			imageLoader.loadInto(url, buttonIcon);
        }
		else
		{
			//set a default image to avoid the ugly-looking image holes
			buttonIcon.setImageResource(R.drawable.ic_launcher);
		}

		AutoResizeTextView buttonLabel =
				(AutoResizeTextView) buttonView.findViewById(R.id.landing_button_label);
		// keep the label no wider than the button
		buttonLabel.setMaxWidth(buttonSize);
		if (displayLabel)
		{
			buttonLabel.setClickable(true);

			String labelText = button.getTitle();
			buttonLabel.setText(labelText);
			middleButtonsGroup.addView(buttonLabel);

			if (buttonTitleColor != null) {
				buttonLabel.setTextColor(0xFF000000 | buttonTitleColor);
			}
			buttonLabel.setTag(button);
			buttonLabel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					onLandingButtonClicked((Button) view.getTag());
				}
			});
		}
		else
		{
			buttonLabel.setVisibility(View.GONE);
		}

		return buttonView;

	}

	/**
	 * Runs the handler at once when the button needs no access code, or from the dialog callback
	 * after a correct entry; either way the data is loaded again so the handler sees current data.
	 * A wrong code or cancel does nothing more.
	 */
	private void onLandingButtonClicked(final Button button)
	{
		boolean verificationNotRequired = verifyButtonAccessCode(button, new IVerifyButtonAccessCodeCallBack() {

			@Override
			public void onVerificationComplete(boolean valid)
			{
				if (valid)
				{
					appState.loadData(new AppState.OnAppDataLoadedListener()
					{
						@Override
						public void onAppDataLoad(AppData appData)
						{
							handleLandingButtonClicked(appData, button);
						}
					});
				}
			}
		});

		if (verificationNotRequired)
		{
			appState.loadData(new AppState.OnAppDataLoadedListener()
			{
				@Override
				public void onAppDataLoad(AppData appData)
				{
					handleLandingButtonClicked(appData, button);
				}
			});
		}
	}

	/**
	 * Refreshes the checkInInfo field from AppState as a side effect, which onResume later
	 * compares against.
	 */
	private DelegatesChatCheckInInfo getCheckinInfo()
	{
		checkInInfo = appState.getDelegatesChatCheckInInfo();
		return checkInInfo;
	}

	private boolean isCheckedIn()
	{
		return getCheckinInfo() != null;
	}

	/**
	 * The normal request code is used here, so cancelling this login keeps the landing screen
	 * open.
	 */
	private void onButtonLoginClicked(Festival festival)
	{
		// launch login screen if not checked in
		if (isCheckedIn())
		{
			Toast.makeText(this, R.string.already_checked_in_message, Toast.LENGTH_LONG).show();
		}
		else
		{
			showDelegateLoginScreen(festival,REQUEST_DELEGATE_LOGIN);
		}
	}

	private void onButtonLogoutClicked(Festival festival)
	{
		// check out checked in delegate
		if (isCheckedIn())
		{
			checkOutDelegate();
		}
		// no one to check out???
		else
		{
			Toast.makeText(this, R.string.already_checked_out_message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * INTERNAL auth opens the in-app login; any other type opens the external login, told whether
	 * to ask for an email. Both report back to onActivityResult under the given request code.
	 */
	private void showDelegateLoginScreen(Festival festival, int requestCode)
	{
		if (festival.getAuthType() == Festival.AuthType.INTERNAL)
		{
			// show the internal login screen
			Intent intent = new Intent(this,
					DelegateInternalLoginActivity.class);
			startActivityForResult(intent, requestCode);
		}
		else
		{
			// show the external login screen
			Intent intent = new Intent(this,
					DelegateExternalLoginActivity.class);
			intent.putExtra(DelegateExternalLoginActivity.EXTRA_ASK_FOR_EMAIL, festival.isAuthAskForEmail());
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Nothing happens when no delegate is checked in.
	 */
	private void checkOutDelegate()
	{
		DelegatesChatCheckInInfo info = getCheckinInfo();
		if (info != null) {
			Page page = appData.findPageById(info.getSelfPageId());
			PageTag checkedInTag = appData.getPageTag("checkedin");
			checkOutDelegateInCms(page, checkedInTag);
		}
	}

	/**
	 * Sends the page's non-null tag ids without the check-in tag; when the data has no such tag,
	 * all non-null ids are sent. E.g. [3, 7, null] with check-in tag 7 becomes [3].
	 */
	private void checkOutDelegateInCms(final Page page, PageTag checkedInTag)
	{
		// remove the checked-in tag
		List<Long> pageTagIds = page.getTagIds();
		JSONArray newPageTagIds = new JSONArray();
		for (Long tagId : pageTagIds)
		{
			if (tagId != null && (checkedInTag == null || tagId.longValue() != checkedInTag.getId()))
			{
				newPageTagIds.put(tagId);
			}
		}

		JSONObject pageUpdateObj = new JSONObject();
		try
		{
			pageUpdateObj.put("tagIds", newPageTagIds);
		}
		catch (JSONException e)
		{
			Crashlytics.logException(e);
			Toast.makeText(this, "Check out failed: " + e.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		RestAdapter restAdapter = new RestAdapter.Builder()
				.setConverter(new StringConverter()).setEndpoint("https://cms.example")
				.build();

		CmsService cmsService = restAdapter.create(CmsService.class);

		dialog = ProgressDialog.show(this,
				getString(R.string.page_details_checkout_progress_title),
				getString(R.string.page_details_checkout_progress), true, false, null);

		// we explicitly serialize it here, so as to control which fields are
		// passed in
		TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());

		cmsService.updatePage(appState.getAppId(), AppState.API_VERSION, page.getId(), sendData, new retrofit.Callback<String>() {

			@Override
			public void failure(RetrofitError error)
			{
				Crashlytics.log(Log.ERROR, TAG, "Faield to check-out: " + error);
				dismissDialog();
				onCmsCheckoutFailed();
			}

			@Override
			public void success(String data, Response response)
			{
				dismissDialog();
				Toast.makeText(LandingActivity.this,
						R.string.checked_out_successfully_message, Toast.LENGTH_LONG).show();
				onCmsCheckoutComplete(data, page);
			}
		});

	}

	private void onCmsCheckoutFailed()
	{
		showErrorMessage(getString(R.string.page_details_checkout_failed));
	}

	/**
	 * Uses the returned page when it parses (a parse error is only logged and the local page is
	 * left as it was), or removes the check-in tag locally when no body came back; the check-out
	 * is finished in every case.
	 */
	private void onCmsCheckoutComplete(String data, Page page)
	{
		if (data != null)
		{
			try
			{
				Page newPage = new JsonPage(new JSONObject(data), appData);
				appData.updatePage(newPage);
			}
			catch (JSONException e)
			{
				Crashlytics.logException(e);
			}
		}
		else
		{
			// no page data returned, update the page locally making a best estimate
			PageTag checkedInTag = appData.getPageTag("checkedin");
			if (checkedInTag != null)
			{
				page.removeTag(checkedInTag.getId());
				appData.updatePage(page);
			}
		}

		finishDelegateCheckout();

	}

	/**
	 * Clears check-in state in AppState and in the field before rebuilding the buttons so guest
	 * buttons return, stops the messages service, and reopens the login with the exit-on-cancel
	 * code.
	 */
	private void finishDelegateCheckout()
	{
		appState.setDelegatesChatCheckInInfo(null);
		checkInInfo = null;
		onCheckinStatusChanged();

		DelegateMessagesService service = DelegateMessagesService.getInstance(this.getApplicationContext());
		service.stop();

		// show the check in screen again
		showDelegateLoginScreen(appData.getFestival(), REQUEST_DELEGATE_LOGIN_EXIT_ON_CANCEL);
	}

	protected void showErrorMessage(String message)
	{
		dialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
				.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            		}}).
				show();
	}

	/**
	 * Dispatches on the button's function: most cases build an intent that is started at the end
	 * with the title and slideshow flag added, while MAP, RSS, MORE, ALERTS, SETTINGS,
	 * CHILD_SELECTION, REFRESH, SLIDESHOW, one LINK case and an already taken one-time quiz return
	 * after handling themselves. A button without a function does nothing.
	 */
	private void handleLandingButtonClicked(AppData appData, Button button)
	{
		Intent intent = null;
		Button.Function buttonType = button.getFunction();
		if (buttonType != null) {
			Festival festival = appData.getFestival();

			// The id is recorded before dispatching. REFRESH, TRACKER and the default branch (functions
			// that are not handled) reset it to -1, as they keep the user on the landing screen.
			AppState.setLastButtonId(button.getId());

			switch (buttonType) {

				case LOGIN:
					onButtonLoginClicked(festival);
					break;

				case LOGOUT:
					onButtonLogoutClicked(festival);
					break;

				case CALENDAR:
					intent = new Intent(getApplicationContext(), EventListActivity.class);
					intent.putExtra("buttonId", button.getId());
					CalendarButtonConfig calendarConfig = button.getCalendarConfig();
					if (calendarConfig != null) {
						intent.putExtra("featuredTagId", calendarConfig.getFeaturedTagId());
					}
					break;

				case PAGE:
					intent = new Intent(getApplicationContext(), PageDetailsActivity.class);
					intent.putExtra("pageId", button.getPageConfig().getPageId());
					break;

				case PAGE_LIST:
					PageListButtonConfig pageListConfig = button.getPageListConfig();
					PageListButtonConfig.Ordering ordering
							= (pageListConfig == null) ? null : pageListConfig.getOrdering();
					// SEQUENTIAL opens the first matching page and passes the ids of every match
					// for paging; nothing opens when no page matches. MERGED and any other
					// ordering open list screens.
					if (ordering == PageListButtonConfig.Ordering.SEQUENTIAL) {
						Criteria<Page> criteria = appData
								.buildPageCriteriaFromFilterTags(button.getPageListConfig().getTagIds());
						// Orders pages by the concatenation of their tag names; a null page or
						// null tag list sorts first and two nulls are equal. E.g. tags "A" and "C"
						// give "AC", which sorts before "B".
						Comparator<Page> comparator = new Comparator<Page>() {
							@Override
							public int compare(Page lhs, Page rhs) {
								int result = 0;
								if ((lhs != null) || (rhs != null)) {
									if (lhs == null) {
										result = -1;
									} else if (rhs == null) {
										result = 1;
									} else {
										List<PageTag> lhsTags = lhs.getTags();
										List<PageTag> rhsTags = rhs.getTags();
										if ((lhsTags != null) || (rhsTags != null)) {
											if (lhsTags == null) {
												result = -1;
											} else if (rhsTags == null) {
												result = 1;
											} else {
												String lhsTagNames = "";
												for (PageTag tag : lhsTags) {
													if (tag != null) {
														lhsTagNames += tag.getName();
													}
												}
												String rhsTagNames = "";
												for (PageTag tag : rhsTags) {
													if (tag != null) {
														rhsTagNames += tag.getName();
													}
												}
												result = lhsTagNames.compareTo(rhsTagNames);
											}
										}
									}
								}
								return result;
							}
						};
						List<Page> pages = appData.findPages(criteria, comparator);
						long[] pageIds = new long[pages.size()];
						int n = pages.size();
						for (int i = 0; i < n; ++i) {
							pageIds[i] = pages.get(i).getId();
						}
						if (!pages.isEmpty()) {
							intent = new Intent(getApplicationContext(), PageDetailsActivity.class);
							intent.putExtra("title", button.getTitle());
							intent.putExtra("pageId", pageIds[0]);
							intent.putExtra("pageIds", pageIds);
							intent.putExtra("backgroundColor", button.getHeaderBackground());
						    // The stored string must exactly match a NavigationButtonGroupLocation
						    // constant name, as valueOf requires.
						    String controlsPosition = festival.getAndroidSequentialPageControlsPosition();
							if (controlsPosition != null) {
								intent.putExtra("navigationButtonGroupLocation", PageDetailsActivity
										.NavigationButtonGroupLocation.valueOf(controlsPosition));
							}
						}
					} else if (ordering == PageListButtonConfig.Ordering.MERGED) {
						intent = new Intent(getApplicationContext(), MergedPagesActivity.class);
						intent.putExtra("tagIds", button.getPageListConfig().getTagIds());
					} else { // no ordering or another ordering
						intent = new Intent(getApplicationContext(), PageListActivity.class);
						intent.putExtra("buttonId", button.getId());
					}
					break;

				case NEWS:
					intent = new Intent(getApplicationContext(), NewsItemListActivity.class);
					break;

				case SOUVENIR_CAM:
					PackageManager pm = getPackageManager();
					// Without a camera no intent is built, nothing opens and the photo counter is
					// not increased.
					if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) // check if the system has a camera
                    {
						intent = new Intent(getApplicationContext(), SouvenirCamActivity.class);

						// increase stats
						appState.getStats().getCounter(Counter.Type.PHOTO).increment();
					}

					break;

				case MAP:
					onButtonMapClicked(appData, button);
					return;

				case LINK:
					LinkButtonConfig linkButtonConfig = button.getLinkConfig();
					String urlStr = linkButtonConfig.getUrlAsString();
					if(urlStr != null && urlStr.toLowerCase().startsWith("mea://") && !urlStr.startsWith("mea://checkin/chat")){
						intent = getIntentFromCustomLinkButton(appData,urlStr);
						break;
					}
					// This exact chat link is handled by clicking the button with the id given in
					// code, when the data has one; other chat links go on to the URL handling
					// below.
					if(urlStr != null && urlStr.toString().compareTo("mea://checkin/chat?ios_through_button=3246") == 0){
						// Handle it as a button
						Button delegatesButton = appData.findButton(3246);
						if(delegatesButton != null){
							handleLandingButtonClicked(appData,delegatesButton);
						}

						return;// don't do anything with the link
					}
					URL url = linkButtonConfig.getUrl();
					if(url == null){
						Log.w(TAG, "Invalid URL provided for link button");
					} else {
						String originalUrl = url.toExternalForm();
						String modifiedUrl = originalUrl;
						// Only for links matching both checks and on the device model
						// HardwareUtils detects, "lightbox" with an optional trailing slash is
						// removed from the URL before it opens.
						if(originalUrl.contains("m.flickr.com") && originalUrl.contains("lightbox") && HardwareUtils.isDeviceSamsungS3()){
							modifiedUrl = originalUrl.replaceAll("lightbox/?","");
							Log.d(TAG, "Detected a Samsung S3. Open link \"" + modifiedUrl + "\" instead of \"" + originalUrl + "\"");
						}
						// Internal links open in WebBrowserActivity; the others go to whatever app
						// handles ACTION_VIEW for the URL.
						if (linkButtonConfig.openInternally()) {
							intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
							intent.putExtra(WebBrowserActivity.EXTRA_URL, modifiedUrl);
						} else {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(modifiedUrl));
						}
					}
					break;

				case ADMISSION:
					intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
					intent.putExtra(WebBrowserActivity.EXTRA_HTML, festival.getAdmission());
					String ticketPhoneNumber = festival.getTicketPhoneNumber();
					if (ticketPhoneNumber != null && !"".equals(ticketPhoneNumber)) {
						intent.putExtra(WebBrowserActivity.EXTRA_TICKET_PHONE, ticketPhoneNumber);
					}
					URL ticketUrl = festival.getTicketURL();
					if (ticketUrl != null) {
						intent.putExtra(WebBrowserActivity.EXTRA_TICKET_URL,
								ticketUrl.toExternalForm());
					}

					// increase stats
					appState.getStats().getCounter(Counter.Type.ADMISSION).increment();
					break;

				case SPONSOR:
				case SPONSORS:
					intent = new Intent(getApplicationContext(), SponsorListActivity.class);
					break;

				case INFO:
					intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
					intent.putExtra(WebBrowserActivity.EXTRA_HTML, festival.getDescription());

					// increase stats
					appState.getStats().getCounter(Counter.Type.INFO).increment();
					break;

				case CHECKIN:
					pm = getPackageManager();
					if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) // check if the system has location related features
						intent = new Intent(getApplicationContext(), CheckinActivity.class);
					break;

				case WHAM_CITY_LIGHTS:
					Date start = festival.getWhamCityLightsStart();
					Date end = festival.getWhamCityLightsEnd();
					// Opens only strictly between the festival's start and end and when a
					// controller was created during layout; otherwise an English or French notice
					// is shown, and for any other language nothing opens.
					Date now = Calendar.getInstance(this.getResources().getConfiguration().locale).getTime();
					if(whamController != null && start != null && end != null && start.before(now) && end.after(now) ) {
						whamController.addSong(1, WhamController.SongLocation.ASSETS,"scores/songs/trueThrushRadio.js");
						whamController.setDemoSongNumber(1);
						intent = new Intent(getApplicationContext(), WhamActivity.class);
					}
					else {
						if ("en".equals(lastLocale)) {
							intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
							intent.putExtra(WebBrowserActivity.EXTRA_HTML, festival.getWhamCityLightsUnavailableMessageEnglish());
						} else if ("fr".equals(lastLocale)) {
							intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
							intent.putExtra(WebBrowserActivity.EXTRA_HTML, festival.getWhamCityLightsUnavailableMessageFrench());
						}
					}
					break;

				case ARTEZ:
					intent = new Intent(getApplicationContext(), ArtezActivity.class);
					String eventId = festival.getArtezEventId();
					intent.putExtra("ArtezEventId",eventId);
					intent.putExtra("ArtezButtonId",button.getId());
					break;

				case RSS:
					// The RSS handler downloads the feed and starts the list screen itself, so no
					// intent is built here.
					onButtonRssClicked(button.getRssConfig(), appData, button.getId(), button.getTitle(), this.hasSlideshow);
					return;
				case MORE:
                    onButtonMoreClicked();
					return;
				case ALERTS:
					onButtonAlertsClicked(button.getTitle());
					return;
				case SETTINGS:
					onButtonSettingsClicked();
					return;
				case CHILD_SELECTION:
					onButtonChildSelectionClicked();
					return;
				case REFRESH:
					AppState.setLastButtonId(-1);
					onButtonRefreshClicked(button.getTitle());
					return;
				case SLIDESHOW:
					onSlideshowButtonClicked();
					return;
				case QR_SCANNER:
					intent = new Intent(getApplicationContext(), ContinuousCaptureActivity.class);
					ScannerButtonConfig scannerButtonConfig = button.getScannerConfig();
					if (scannerButtonConfig != null)
					{
						intent.putExtra("qr_scanner_button_config", scannerButtonConfig);
					}
					break;
				case QUIZ:
					intent = new Intent(getApplicationContext(), QuizInfoActivity.class);
					QuizButtonConfig quizButtonConfig = button.getQuizConfig();
					if (quizButtonConfig != null)
					{
						// A one-time quiz is refused when AppState records it as taken for this
						// app.
						if (quizButtonConfig.isOneTimeQuiz() && appState.isQuizTaken(appState.getAppId()))
						{
							showQuizAlreadyTaken();
							return;
						}
						intent.putExtra("quiz_button_config", quizButtonConfig);
					}
					break;
				case TRACKER:
					AppState.setLastButtonId(-1);
					TrackerTask tracker = TrackerTask.getInstance(this);
					// Toggles the tracker; when start reports failure, the location-disabled
					// dialog is shown.
					if (tracker.isRunning()) {
						tracker.stop();
					} else if (!tracker.start()) {
						new LocationDisabledDialog().show(getSupportFragmentManager(), LocationDisabledDialog.TAG);
					}
					break;
				default:
					// the button isn't supported on Android for whatever reason
					AppState.setLastButtonId(-1);
					break;

			}

			if (intent != null)
			{
				// pass the title and the slideshow flag to the started screen
				intent.putExtra("title", button.getTitle());
				intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, this.hasSlideshow);

			}
		}

		// Outside the function check, so a button with no function falls through with no intent.
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void onSlideshowButtonClicked()
	{
		startSlideShow(true);
	}

	private void startSlideShow(boolean allowInitialPortraitOrientation)
	{
		SlideshowActivity.startActivity(this, allowInitialPortraitOrientation);
	}

	/**
	 * Copies whichever closest-child and closest-place extras the current intent carries, adds the
	 * configured ordering with its ascending flag, and opens the map landing screen when the
	 * festival has directions or maps, otherwise the map display directly; the map counter is
	 * increased either way.
	 */
	private void onButtonMapClicked(AppData appData, Button button)
	{

		Bundle extras = new Bundle();
		Intent intent = getIntent();
		if(intent != null){
			if(intent.hasExtra(EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID)){
				long id = getIntent().getLongExtra(EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID, -1);
				extras.putLong(EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID,id);
			}
			if(intent.hasExtra(EXTRA_CLOSEST_BY_PLACE_CHILD_ID)){
				long id = getIntent().getLongExtra(EXTRA_CLOSEST_BY_PLACE_CHILD_ID, -1);
				extras.putLong(EXTRA_CLOSEST_BY_PLACE_CHILD_ID,id);
			}
			if(intent.hasExtra(EXTRA_CLOSEST_PLACE_ID)){
				long id = getIntent().getLongExtra(EXTRA_CLOSEST_PLACE_ID, -1);
				extras.putLong(EXTRA_CLOSEST_PLACE_ID,id);
			}
		}
		MapButtonConfig buttonConfig = button.getMapConfig();

		if (buttonConfig != null && buttonConfig.getOrdering() != null) {
			MapButtonConfig.Ordering ordering = buttonConfig.getOrdering();
			// The ascending flag is written onto the Ordering taken from the config before it is
			// serialized into the extras.
			ordering.setAscending(buttonConfig.isAscending());
			extras.putSerializable("ordering", ordering);
		}

		// See if we should display intro
		Festival festival = appData.getFestival();
		String directions = festival.getDirections();
		if ( (directions != null && !directions.isEmpty()) || !festival.getMaps().isEmpty()) {
			Intent mapStartIntent = new Intent(getApplicationContext(), MapLandingActivity.class);
			mapStartIntent.putExtras(extras);
			mapStartIntent.putExtra("title", button.getTitle());
			mapStartIntent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, this.hasSlideshow);
			startActivity(mapStartIntent);
		}
		else {
			MapDisplayActivity.startActivity(this, button.getTitle(), -1, extras);
		}

		// increase stats
		appState.getStats().getCounter(Counter.Type.MAP).increment();
	}

	private Intent getIntentFromCustomLinkButton(AppData appData,String urlStr) {

		String[] tokens = urlStr.split("mea://|[/?]");

		if (tokens != null && tokens.length >= 2) {

			if (tokens[1].equalsIgnoreCase("child")) {
				if (tokens.length < 3) {
					Log.e(TAG, "Child command misses child id: " + urlStr);
				} else {
					long childId;
					try {
						childId = Long.parseLong(tokens[2]);
					} catch (NumberFormatException nfe) {
						Crashlytics.logException(nfe);
						return null;
					}
					Festival.Child child = null;
					//First try to search in the children
					List<Festival.Child> children =  appData.getFestival().getChildren();
					// With no children, the parent's children are searched, so a child link can
					// also move to a sibling app.
					if(children == null || children.size() < 1) {
						//Then search in the siblings
						Festival parent = appData.getFestival().getParent();
						if(parent == null) {
							Log.w(TAG,"The festival doesn't have children/siblings. Can't switch to child app: " + childId);
							return null;
						}
						children = parent.getChildren();
					}
					if(children != null && children.size() >= 1) {
						for (Festival.Child eachChild : children) {
							if (eachChild != null && eachChild.getId() == childId) {
								child = eachChild;
								break;
							}
						}

						if (child == null) {
							Log.w(TAG, "Can't switch to child app, the festival doesn't have child with id: " + childId);
							return null;
						} else {
							switchToChildApp(child);
						}
					} else {
						Log.w(TAG,"The festival doesn't have children/siblings. Can't switch to child app: " + childId);
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Stores the new app id, covers the screen with the progress view and loads again;
	 * onAppDataLoad then rebuilds for the new app and hides the view.
	 */
	private void switchToChildApp(Festival.Child child)
	{
		appState.setAppId(child.getId());
		setAppSwitchProgressViewVisibility(true);
		appState.loadData(this);
	}

	/**
	 * Returns true when the button has no access code or AppState already stores the matching one;
	 * otherwise shows an input dialog, returns false and reports later through the callback. A
	 * correct entry is stored so later taps skip the prompt.
	 */
	protected boolean verifyButtonAccessCode(final Button button, final IVerifyButtonAccessCodeCallBack callback)
	{
		boolean verificationNotRequired = true;
		if (button != null)
		{
			final String accessCode = button.getAccessCode();
			if (accessCode != null && !accessCode.isEmpty())
			{
				String storedCode = appState.getButtonAccessCode(button.getId());
				// The comparison is exact and case-sensitive: code "1234" with stored "1234"
				// passes at once, while a stored null or "12" shows the prompt.
				if (storedCode == null || accessCode.compareTo(storedCode) != 0) {
					verificationNotRequired = false;
					final EditText input = new EditText(this);
					dialog = new AlertDialog.Builder(this).setTitle(R.string.button_access_verification_dialog_title)
							.setView(input)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String value = input.getText().toString();
									if (callback != null)
									{
										boolean userInputValid = accessCode.compareTo(value) == 0;
										if (userInputValid) {
											appState.setButtonAccessCode(button.getId(), accessCode);
										}
										else {
											Toast.makeText(LandingActivity.this,
													R.string.button_access_verification_invalid_code, Toast.LENGTH_LONG).show();
										}
										callback.onVerificationComplete(userInputValid);
									}
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if (callback != null)
									{
										callback.onVerificationComplete(false);
									}
								}
							}).show();
				}
			}
		}
		return verificationNotRequired;
	}

	@Override
	public void onAppDataChanged(DataUpdateResult result) {
		if (result != null) {
			if (result.isHttpAuthorizationFailed()) {
				onCredentialsExpired(result.getAppData());
			} else {
				if (result.isBannersChanged() && banners != null) {
					banners.onAppDataLoad(result.getAppData());
				}
				if (result.isMediasChanged()) {
					this.slideshowImages = null;
				}
				if (result.isFestivalChanged() || result.isButtonsChanged() || result.isAlertsChanged()) {
					initLandingScreen(result.getAppData());
				}
			}
		}
	}

	/**
	 * Downloads the feed with DownloadRssFeedTask; when it finishes, non-null messages become
	 * RssNewsItems passed as a parcelable list to the news list screen, an error shows a message,
	 * and an empty feed does nothing. Without data, config or feed URL nothing happens.
	 */
	private void onButtonRssClicked(RssButtonConfig config, final AppData appData, final long buttonId,
									final String screenTitle, final boolean hasSlideshow) {

		if (appData != null && config != null && config.getFeedUrl() != null) {
			final ProgressDialog pd = ProgressDialog.show(this, screenTitle, "Loading...", true, false, null);
			DownloadRssFeedTask task = new DownloadRssFeedTask()
			{
				@Override
				protected void onPostExecute(List<RssMessage> messages)
				{
					pd.dismiss();
					if (lastError != null)
					{
						dialog = new AlertDialog.Builder(LandingActivity.this)
								.setTitle("Error")
								.setMessage("Failed to load RSS feed")
								.setPositiveButton("OK", null).show();
					}
					else if (messages == null || messages.size() < 1)
					{
						;// no messages
					}
					else
					{
						ArrayList<NewsItem> rssnewsItems = new ArrayList<NewsItem>();
						for (RssMessage message : messages)
						{
							if (message != null)
							{
								rssnewsItems.add(new RssNewsItem(message));
							}
						}

						Intent intent = new Intent(getApplicationContext(), NewsItemListActivity.class);
						intent.putExtra("title", screenTitle);
						intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, hasSlideshow);

						intent.putParcelableArrayListExtra("NEWS_ITEM_LIST", rssnewsItems);
						LandingActivity.this.startActivity(intent);
					}

				}
			};

			task.execute(config.getFeedUrl());
		}
	}

	/**
	 * Reports whether the user entered the button's access code; cancel reports false.
	 */
	private interface IVerifyButtonAccessCodeCallBack {

		void onVerificationComplete(boolean valid);
	}

	/**
	 * Closing the alert details dialog needs no further action on this screen.
	 */
	@Override
	public void onDismissed(long alertId)
	{
	}
}
