package com.miretra.mea2;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.miretra.mea2.activities.fragments.AppVersionUpdateDialog;
import com.miretra.mea2.models.Alert;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.GsonQuizResult;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.IFestivalPlacesCoordinates;
import com.miretra.mea2.models.IPlaceCoordinates;
import com.miretra.mea2.models.StatsData;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.models.UserData;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.client.AndroidUpdateInfo;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.TypedJsonString;
import com.miretra.util.network.ParseUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * The app's state: which app (festival) is shown, its data, and what the user chose or entered.
 * Cheap to construct: the loaded AppData (one per app id), the StatsData (one per app id) and the
 * UserData (one per festival group) are shared by all instances, so a listener added through one
 * instance hears a synchronization run by another. Everything else lives in SharedPreferences.
 */
public class AppState {
	private static final String TAG = AppState.class.getName();

	/** The root app, used while no app has been chosen. */
	public static final long DEFAULT_APP_ID = 1561L;
	private static final String CMS_URL = "https://cms.example";
	private static final String CHAT_HOST = "cms.example:8080";
	public static final int API_VERSION = 51;

	private static final String PREFERENCES = "AppState";
	private static final String APP_ID = "appId";
	private static final String USER_KEY = "userKey.";
	private static final String FESTIVAL_PASSWORD = "festivalPassword.";
	private static final String PREFERRED_LANGUAGE = "preferredLanguage";
	private static final String SPLASH_SCREEN_URL = "splashScreenUrl";
	private static final String APP_AUTOSELECT_TIMEOUT = "appAutoselectTimeout";
	private static final String CHECKIN_INFO = "delegatesChatCheckInInfo";
	private static final String GROUP_CHAT_REGISTRATION = "groupChatRegistration";
	private static final String ALERT_CHANNEL_SUBSCRIPTIONS = "alertChannelSubscriptions";
	private static final String ALERT_PUSH_ENABLED = "alertPushNotificationEnabled";
	private static final String BUTTON_ACCESS_CODE = "buttonAccessCode.";
	private static final String QUIZ_TAKEN = "quizTaken.";
	private static final String PENDING_QUIZ_RESULT = "pendingQuizResult.";
	private static final String EMAIL_CONFIRMATION_CODE = "emailConfirmation.code";
	private static final String EMAIL_CONFIRMATION_EMAIL = "emailConfirmation.email";
	private static final String EMAIL_CONFIRMATION_PAGE_ID = "emailConfirmation.pageId";
	private static final String EMAIL_CONFIRMATION_PAGE_TITLE = "emailConfirmation.pageTitle";
	private static final String DELEGATE_MESSAGES = "delegateMessages.";
	private static final String CHECKED_IN_SOURCE = "checkedInSource";
	private static final String FACEBOOK_USER_ID = "facebookUserId";
	private static final String FAVORITE_CALENDAR = "favoriteCalendar";
	private static final String NOTES = "notes.";
	private static final String SCANNED_PAGES = "scannedPages.";

	private static volatile long lastButtonId = -1;

	/** The application the shared objects below belong to (one per process, one per test run). */
	private static Context sharedContext;
	private static final Map<Long, AppData> appDataById = new HashMap<Long, AppData>();
	private static final Set<Long> loadedAppIds = new HashSet<Long>();
	private static final Set<Long> lockedDownAppIds = new HashSet<Long>();
	private static final Map<Long, StatsData> statsById = new HashMap<Long, StatsData>();
	private static final Map<Long, UserData> usersByGroupId = new HashMap<Long, UserData>();
	private static final Object quizUploadLock = new Object();
	private static boolean appVersionChecked;
	private static AppVersionCheckTask appVersionCheckTask;

	private final Context context;
	private final Context appContext;
	private final SharedPreferences preferences;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface OnAppDataLoadedListener {
		void onAppDataLoad(AppData appData);
	}

	public interface AppDataReloadTaskListener {
		void onError(Exception exception);

		/**
		 * @param result null when the server had nothing newer
		 */
		void onComplete(DataUpdateResult result);

		void onNotAuthorized(HttpNotAuthorizedException exception, AppData appData);
	}

	/**
	 * An e-mail confirmation requested for a delegate page and not yet confirmed.
	 */
	public static class EmailConfirmationData {
		private final String confirmationCode;
		private final String email;
		private final long delegatePageId;
		private final String delegatePageTitle;

		EmailConfirmationData(String confirmationCode, String email, long delegatePageId, String delegatePageTitle) {
			this.confirmationCode = confirmationCode;
			this.email = email;
			this.delegatePageId = delegatePageId;
			this.delegatePageTitle = delegatePageTitle;
		}

		public String getConfirmationCode() {
			return confirmationCode;
		}

		public String getEmail() {
			return email;
		}

		public long getDelegatePageId() {
			return delegatePageId;
		}

		public String getDelegatePageTitle() {
			return delegatePageTitle;
		}
	}

	public AppState(Context context) {
		this.context = context;
		Context applicationContext = context.getApplicationContext();
		this.appContext = applicationContext != null ? applicationContext : context;
		synchronized (AppState.class) {
			if (sharedContext != appContext) {
				sharedContext = appContext;
				appDataById.clear();
				loadedAppIds.clear();
				lockedDownAppIds.clear();
				statsById.clear();
				usersByGroupId.clear();
				appVersionChecked = false;
				appVersionCheckTask = null;
			}
		}
		this.preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	// ---- the current app and its data

	/**
	 * @return the chosen app id, or -1 if none was chosen yet
	 */
	public long getAppId() {
		return preferences.getLong(APP_ID, -1L);
	}

	public void setAppId(long appId) {
		preferences.edit().putLong(APP_ID, appId).commit();
	}

	/** The app whose data is used: the chosen one, or the root app while none is chosen. */
	private long getDataAppId() {
		long appId = getAppId();
		return appId == -1L ? DEFAULT_APP_ID : appId;
	}

	/** The shared AppData of the app, created empty if there is none yet. */
	private static AppData getAppData(Context appContext, long appId) {
		synchronized (AppState.class) {
			AppData appData = appDataById.get(appId);
			if (appData == null) {
				appData = new AppData(appContext, appId, null);
				appDataById.put(appId, appData);
			}
			return appData;
		}
	}

	/**
	 * The shared AppData of the app, with its saved data read in once. A site with neither saved
	 * nor bundled data is downloaded in full, with the saved user key; until that succeeds it stays
	 * empty and the next call tries again.
	 */
	private AppData getLoadedAppData(long appId) {
		AppData appData = getAppData(appContext, appId);
		synchronized (appData) {
			if (!isLoaded(appId)) {
				try {
					appData.loadLocalData();
					if (!appData.hasData()) {
						appData.setContext(appContext);
						appData.setUserKey(getSavedUserKey(appId));
						if (appData.update(true).isHttpAuthorizationFailed()) {
							// Locked down: the key is dropped, and the lockdown prompt asks for one.
							saveUserKey(appId, null);
							appData.setUserKey(null);
							synchronized (AppState.class) {
								lockedDownAppIds.add(appId);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Could not load the saved data of app " + appId, e);
					Crashlytics.logException(e);
				}
				applyPreferredLanguage(appData);
				synchronized (AppState.class) {
					if (appData.hasData()) {
						loadedAppIds.add(appId);
					}
				}
			}
		}
		return appData;
	}

	/**
	 * @return true when the backend refused the data of an app that has none for want of a user
	 *         key (its API lockdown); the app's lockdown prompt then asks for one
	 */
	public boolean isApiLockedDown(long appId) {
		synchronized (AppState.class) {
			return lockedDownAppIds.contains(appId);
		}
	}

	private static boolean isLoaded(long appId) {
		synchronized (AppState.class) {
			return loadedAppIds.contains(appId);
		}
	}

	/**
	 * Loads the data of the current app on the calling thread.
	 */
	public AppData loadData() {
		return getLoadedAppData(getDataAppId());
	}

	/**
	 * Hands the data of the current app to the listener: at once if it is in memory, else after it
	 * was read on a background thread, on the main thread.
	 */
	public void loadData(final OnAppDataLoadedListener listener) {
		final long appId = getDataAppId();
		if (isLoaded(appId)) {
			listener.onAppDataLoad(getAppData(appContext, appId));
			return;
		}
		runInBackground(new Runnable() {
			@Override
			public void run() {
				final AppData appData = getLoadedAppData(appId);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onAppDataLoad(appData);
					}
				});
			}
		});
	}

	/**
	 * Downloads the data of the current app on a background thread (all of it, or only what
	 * changed) and reports to the listener on the main thread. The user key set on the AppData is
	 * kept.
	 */
	public void reloadData(final AppDataReloadTaskListener listener, final boolean full) {
		final long appId = getDataAppId();
		runInBackground(new Runnable() {
			@Override
			public void run() {
				final AppData appData = getLoadedAppData(appId);
				appData.setContext(appContext);
				Runnable report;
				try {
					final DataUpdateResult result = appData.update(full);
					if (result != null && result.isHttpAuthorizationFailed()) {
						report = new Runnable() {
							@Override
							public void run() {
								listener.onNotAuthorized(new HttpNotAuthorizedException("The server refused the credentials"), appData);
							}
						};
					} else {
						applyPreferredLanguage(appData);
						report = new Runnable() {
							@Override
							public void run() {
								listener.onComplete(result);
							}
						};
					}
				} catch (final Exception e) {
					Log.w(TAG, "Could not reload the data of app " + appId, e);
					report = new Runnable() {
						@Override
						public void run() {
							listener.onError(e);
						}
					};
				}
				mainHandler.post(report);
			}
		});
	}

	/**
	 * Fetches what changed on the server, tells the data listeners, and pushes the user data. Runs
	 * on the calling (background) thread.
	 *
	 * @return false when synchronizing should stop: the server refused the credentials
	 */
	public boolean trySynchronize() throws NetworkErrorException, SynchronizeException {
		AppData appData = getLoadedAppData(getDataAppId());
		appData.setContext(appContext);
		DataUpdateResult result = appData.update(false);
		if (result != null) {
			if (!result.isHttpAuthorizationFailed()) {
				applyPreferredLanguage(appData);
			}
			appData.notifyListeners(result);
			if (result.isHttpAuthorizationFailed()) {
				return false;
			}
		}
		if (appData.getFestival() != null) {
			getUser(appData).synchronize();
		}
		return true;
	}

	public long getDataLastUpdated() {
		return loadData().getMaxLastUpdated();
	}

	public void addListener(AppData.AppDataListener listener) {
		getAppData(appContext, getDataAppId()).addListener(listener);
	}

	public void removeListener(AppData.AppDataListener listener) {
		getAppData(appContext, getDataAppId()).removeListener(listener);
	}

	public StatsData getStats() {
		long appId = getDataAppId();
		synchronized (AppState.class) {
			StatsData stats = statsById.get(appId);
			if (stats == null) {
				stats = new StatsData(appContext, appId);
				statsById.put(appId, stats);
			}
			return stats;
		}
	}

	public UserData getUser() {
		return getUser(loadData());
	}

	/** Child apps share their parent's user data, as UserData shares its file. */
	private UserData getUser(AppData appData) {
		Festival festival = appData.getFestival();
		long groupId = festival.getParent() == null ? festival.getId() : festival.getParent().getId();
		synchronized (AppState.class) {
			UserData user = usersByGroupId.get(groupId);
			if (user == null) {
				user = new UserData(appContext, festival);
				usersByGroupId.put(groupId, user);
			}
			return user;
		}
	}

	// ---- language

	/**
	 * The user's language: from the user data once the app data is in memory, else the one last
	 * chosen, else the language the resources use now.
	 */
	public String getPreferredLanguage() {
		long appId = getDataAppId();
		if (isLoaded(appId)) {
			AppData appData = getAppData(appContext, appId);
			if (appData.getFestival() != null) {
				return getUser(appData).getPreferredLanguage();
			}
		}
		String language = preferences.getString(PREFERRED_LANGUAGE, null);
		return language != null ? language : context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Keeps the language in the user data, orders the data's languages by it, and switches the
	 * resources to it.
	 */
	public void setPreferredLanguage(String language) {
		preferences.edit().putString(PREFERRED_LANGUAGE, language).commit();
		AppData appData = loadData();
		if (appData.getFestival() != null) {
			getUser(appData).setPreferredLanguage(language);
		}
		List<AppData> loaded = new ArrayList<AppData>();
		synchronized (AppState.class) {
			for (Long appId : loadedAppIds) {
				loaded.add(appDataById.get(appId));
			}
		}
		for (AppData eachAppData : loaded) {
			if (eachAppData.getFestival() != null) {
				eachAppData.setPreferredLanguage(language);
			}
		}
		initLanguage();
	}

	private void applyPreferredLanguage(AppData appData) {
		if (appData.getFestival() != null) {
			appData.setPreferredLanguage(getUser(appData).getPreferredLanguage());
		}
	}

	/**
	 * Switches the resources of this context and of the application to the preferred language.
	 */
	public void initLanguage() {
		Locale locale = new Locale(getPreferredLanguage());
		applyLocale(context.getResources(), locale);
		if (appContext != context) {
			applyLocale(appContext.getResources(), locale);
		}
	}

	public void refreshLocale() {
		initLanguage();
	}

	private static void applyLocale(Resources resources, Locale locale) {
		Configuration configuration = resources.getConfiguration();
		if (!locale.getLanguage().equals(configuration.locale.getLanguage())) {
			Configuration newConfiguration = new Configuration(configuration);
			newConfiguration.setLocale(locale);
			resources.updateConfiguration(newConfiguration, resources.getDisplayMetrics());
		}
	}

	// ---- start

	public URL getSplashScreenURL() {
		String url = preferences.getString(SPLASH_SCREEN_URL, null);
		if (url != null) {
			try {
				return new URL(url);
			} catch (MalformedURLException e) {
				Log.w(TAG, "Bad saved splash screen URL " + url);
			}
		}
		return null;
	}

	public void setSplashScreenURL(URL url) {
		if (url == null) {
			preferences.edit().remove(SPLASH_SCREEN_URL).commit();
		} else {
			preferences.edit().putString(SPLASH_SCREEN_URL, url.toString()).commit();
		}
	}

	public String getSavedUserKey(long appId) {
		return preferences.getString(USER_KEY + appId, null);
	}

	/**
	 * @param userKey null removes the key
	 */
	public void saveUserKey(long appId, String userKey) {
		if (userKey == null) {
			preferences.edit().remove(USER_KEY + appId).commit();
		} else {
			preferences.edit().putString(USER_KEY + appId, userKey).commit();
		}
	}

	public void saveFestivalPassword(long appId, String password) {
		preferences.edit().putString(FESTIVAL_PASSWORD + appId, password).commit();
	}

	/**
	 * @return seconds before the default child app is chosen, 0 for never
	 */
	public int getAppAutoselectTimeout() {
		return preferences.getInt(APP_AUTOSELECT_TIMEOUT, 0);
	}

	public void setAppAutoselectTimeout(int seconds) {
		preferences.edit().putInt(APP_AUTOSELECT_TIMEOUT, seconds).commit();
	}

	/**
	 * The child app with the place nearest to the location, from the parent's children places.
	 *
	 * @return {child app id, place id}, or null when the location or the places are unknown
	 */
	public long[] getClosestByPlaceChildId(Context context, Festival parent, Location location) {
		if (location == null || parent == null) {
			return null;
		}
		List<IFestivalPlacesCoordinates> childrenPlaces = parent.getChildrenPlaces(context);
		if (childrenPlaces == null) {
			return null;
		}
		long[] closest = null;
		float closestDistance = Float.MAX_VALUE;
		float[] distance = new float[1];
		for (IFestivalPlacesCoordinates child : childrenPlaces) {
			if (child == null || child.getCoords() == null) {
				continue;
			}
			for (IPlaceCoordinates place : child.getCoords()) {
				Location.distanceBetween(location.getLatitude(), location.getLongitude(),
						place.getLatitude(), place.getLongitude(), distance);
				if (distance[0] < closestDistance) {
					closestDistance = distance[0];
					closest = new long[] { child.getId(), place.getPlaceId() };
				}
			}
		}
		return closest;
	}

	/**
	 * The child app whose average place position is nearest to the location.
	 *
	 * @return its id, or -1 when the location or the positions are unknown
	 */
	public long getClosestByAverageChildId(Festival parent, Location location) {
		if (location == null || parent == null || parent.getChildren() == null) {
			return -1;
		}
		long closestId = -1;
		float closestDistance = Float.MAX_VALUE;
		float[] distance = new float[1];
		for (Festival.Child child : parent.getChildren()) {
			double latitude = child.getAveragePlaceLatitude();
			double longitude = child.getAveragePlaceLongitude();
			// A child without an average position reads as 0, 0.
			if (latitude == 0 && longitude == 0) {
				continue;
			}
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
			if (distance[0] < closestDistance) {
				closestDistance = distance[0];
				closestId = child.getId();
			}
		}
		return closestId;
	}

	// ---- app version

	/**
	 * Asks the server once per start of the app whether a newer version exists, and if so shows
	 * the update prompt on the activity.
	 */
	public void checkAppVersionUpdate(FragmentActivity activity) {
		AppVersionCheckTask task;
		synchronized (AppState.class) {
			if (appVersionChecked || appVersionCheckTask != null) {
				return;
			}
			task = new AppVersionCheckTask(activity, getAppData(appContext, getDataAppId()));
			appVersionCheckTask = task;
		}
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Drops a check still running, so no prompt appears; the next check asks again.
	 */
	public void cancelAppVersionUpdate() {
		synchronized (AppState.class) {
			if (appVersionCheckTask != null) {
				appVersionCheckTask.cancel(false);
				appVersionCheckTask = null;
			}
		}
	}

	private static class AppVersionCheckTask extends AsyncTask<Void, Void, AndroidUpdateInfo> {
		private final FragmentActivity activity;
		private final AppData appData;

		AppVersionCheckTask(FragmentActivity activity, AppData appData) {
			this.activity = activity;
			this.appData = appData;
		}

		@Override
		protected AndroidUpdateInfo doInBackground(Void... params) {
			try {
				return appData.appUpdateCheck();
			} catch (SynchronizeException e) {
				Log.w(TAG, "App version check failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(AndroidUpdateInfo updateInfo) {
			synchronized (AppState.class) {
				if (appVersionCheckTask != this) {
					return;
				}
				appVersionCheckTask = null;
				appVersionChecked = true;
			}
			if (updateInfo != null && !activity.isFinishing()) {
				AppVersionUpdateDialog.showDialog(activity, updateInfo.getTitle(), updateInfo.getMessage(), updateInfo.getUrl());
			}
		}
	}

	// ---- last pressed landing button

	/**
	 * @return the id of the landing button the user is under, -1 on the landing screen
	 */
	public static long getLastButtonId() {
		return lastButtonId;
	}

	public static void setLastButtonId(long buttonId) {
		lastButtonId = buttonId;
	}

	// ---- delegates

	/**
	 * @return null for a guest
	 */
	public DelegatesChatCheckInInfo getDelegatesChatCheckInInfo() {
		return DelegatesChatCheckInInfo.fromString(preferences.getString(CHECKIN_INFO, null));
	}

	/**
	 * @param info null checks the user out
	 */
	public void setDelegatesChatCheckInInfo(DelegatesChatCheckInInfo info) {
		if (info == null) {
			preferences.edit().remove(CHECKIN_INFO).commit();
		} else {
			preferences.edit().putString(CHECKIN_INFO, info.toString()).commit();
		}
	}

	public DelegatesChatCheckInInfo getSavedGroupChatRegistration() {
		return DelegatesChatCheckInInfo.fromString(preferences.getString(GROUP_CHAT_REGISTRATION, null));
	}

	public void saveGroupChatRegistration(DelegatesChatCheckInInfo registration) {
		preferences.edit().putString(GROUP_CHAT_REGISTRATION, registration.toString()).commit();
	}

	/**
	 * The web chat room of two delegates; both get the same room.
	 */
	public static String createChatRoomUrl(long selfPageId, long pageId, String selfTitle, long appId) {
		String room = "~" + Math.min(selfPageId, pageId) + "-" + Math.max(selfPageId, pageId);
		return createChatUrl(appId, room, selfPageId, selfTitle);
	}

	/**
	 * The web chat room of a page's group; its name is the page id.
	 */
	public static String createGroupChatRoomUrl(long selfPageId, long pageId, String selfTitle, long appId) {
		return createChatUrl(appId, Long.toString(pageId), selfPageId, selfTitle);
	}

	private static String createChatUrl(long appId, String room, long selfPageId, String selfTitle) {
		return new Uri.Builder()
				.scheme("http")
				.encodedAuthority(CHAT_HOST)
				.appendPath("mea-na-" + appId)
				.appendPath(room)
				.appendQueryParameter("user", selfTitle)
				.appendQueryParameter("userId", Long.toString(selfPageId))
				.build().toString();
	}

	public ChatMessageContainer getDelegateMessageContainer(long delegatePageId) {
		String json = preferences.getString(DELEGATE_MESSAGES + delegatePageId, null);
		return json == null ? null : new Gson().fromJson(json, ChatMessageContainer.class);
	}

	public void setDelegateMessageRecords(ChatMessageContainer container) {
		preferences.edit().putString(DELEGATE_MESSAGES + container.getDelegatePageId(),
				new Gson().toJson(container)).commit();
	}

	/**
	 * @return null when no confirmation is pending
	 */
	public EmailConfirmationData getEmailConfirmationData() {
		String code = preferences.getString(EMAIL_CONFIRMATION_CODE, null);
		if (code == null) {
			return null;
		}
		return new EmailConfirmationData(code,
				preferences.getString(EMAIL_CONFIRMATION_EMAIL, null),
				preferences.getLong(EMAIL_CONFIRMATION_PAGE_ID, 0),
				preferences.getString(EMAIL_CONFIRMATION_PAGE_TITLE, null));
	}

	public void setEmailConfirmationData(String confirmationCode, String email, long delegatePageId, String delegatePageTitle) {
		preferences.edit()
				.putString(EMAIL_CONFIRMATION_CODE, confirmationCode)
				.putString(EMAIL_CONFIRMATION_EMAIL, email)
				.putLong(EMAIL_CONFIRMATION_PAGE_ID, delegatePageId)
				.putString(EMAIL_CONFIRMATION_PAGE_TITLE, delegatePageTitle)
				.commit();
	}

	public void clearEmailConfirmationData() {
		preferences.edit()
				.remove(EMAIL_CONFIRMATION_CODE)
				.remove(EMAIL_CONFIRMATION_EMAIL)
				.remove(EMAIL_CONFIRMATION_PAGE_ID)
				.remove(EMAIL_CONFIRMATION_PAGE_TITLE)
				.commit();
	}

	// ---- alerts

	/**
	 * @return null when the user's channels were never saved
	 */
	public AlertChannelSubscriptions getSavedAlertChannelSubscriptions() {
		return AlertChannelSubscriptions.fromString(preferences.getString(ALERT_CHANNEL_SUBSCRIPTIONS, null));
	}

	public boolean isAlertPushNotificationEnabled() {
		return preferences.getBoolean(ALERT_PUSH_ENABLED, true);
	}

	/**
	 * Saves the channel choices and the push choice, and registers for push accordingly.
	 */
	public void updateAlertChannelSubscriptions(AlertChannelSubscriptions subscriptions, boolean pushEnabled) {
		preferences.edit()
				.putString(ALERT_CHANNEL_SUBSCRIPTIONS, subscriptions.toString())
				.putBoolean(ALERT_PUSH_ENABLED, pushEnabled)
				.commit();
		updateAlertChannelSubscriptions();
	}

	/**
	 * Registers again for push notifications, e.g. after a check-in or check-out: the app's
	 * channel for everyone, and the one for checked-in delegates (with the delegate's page id) or
	 * for guests. The saved channel choices then pick the alerts shown (AppData.getAlerts).
	 */
	public void updateAlertChannelSubscriptions() {
		if (!ParseUtils.isParseConfigured(appContext)) {
			return;
		}
		ParseUtils.unsubscribeFromAllParseNotificationChannels(appContext);
		AppData appData = loadData();
		Festival festival = appData.getFestival();
		if (!isAlertPushNotificationEnabled() || festival == null) {
			return;
		}
		String language = getPreferredLanguage();
		long appId = appData.getAppId();
		String alertCode = festival.getAlertCode();
		ParseUtils.subscribeForParseNotificationChannel(appContext, language, appId, alertCode, Alert.Audience.ALL, null);
		DelegatesChatCheckInInfo checkInInfo = getDelegatesChatCheckInInfo();
		if (checkInInfo != null) {
			ParseUtils.subscribeForParseNotificationChannel(appContext, language, appId, alertCode, Alert.Audience.AUTHED,
					checkInInfo.getSelfPageId());
		} else {
			ParseUtils.subscribeForParseNotificationChannel(appContext, language, appId, alertCode, Alert.Audience.GUESTS, null);
		}
	}

	// ---- buttons, quiz, notes, scanned pages

	/**
	 * @return the access code the user entered for the button, null if none
	 */
	public String getButtonAccessCode(long buttonId) {
		return preferences.getString(BUTTON_ACCESS_CODE + buttonId, null);
	}

	public void setButtonAccessCode(long buttonId, String accessCode) {
		preferences.edit().putString(BUTTON_ACCESS_CODE + buttonId, accessCode).commit();
	}

	public boolean isQuizTaken(long appId) {
		return preferences.getBoolean(QUIZ_TAKEN + appId, false);
	}

	public void setQuizTaken(long appId) {
		preferences.edit().putBoolean(QUIZ_TAKEN + appId, true).commit();
	}

	/**
	 * Sends a quiz result to the CMS. Every result is kept until the CMS accepts it, so failed
	 * uploads are retried, in order, by the next call.
	 *
	 * @param result the result to send after the pending ones; null sends the pending ones
	 */
	public void uploadQuizResult(final long appId, GsonQuizResult result) {
		if (result != null) {
			synchronized (AppState.class) {
				List<String> pending = getPendingQuizResults(appId);
				pending.add(new Gson().toJson(result));
				preferences.edit().putString(PENDING_QUIZ_RESULT + appId, new Gson().toJson(pending)).commit();
			}
		}
		if (getPendingQuizResults(appId).isEmpty()) {
			return;
		}
		Runnable upload = new Runnable() {
			@Override
			public void run() {
				uploadPendingQuizResult(appId);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runInBackground(upload);
		} else {
			upload.run();
		}
	}

	/** The results not sent yet, oldest first, as Gson JSON. */
	private List<String> getPendingQuizResults(long appId) {
		String json = preferences.getString(PENDING_QUIZ_RESULT + appId, "[]");
		return new ArrayList<String>(Arrays.asList(new Gson().fromJson(json, String[].class)));
	}

	private void uploadPendingQuizResult(long appId) {
		synchronized (quizUploadLock) {
			List<String> pending;
			while (!(pending = getPendingQuizResults(appId)).isEmpty()) {
				String json = pending.get(0);
				JSONObject payload = new Gson().fromJson(json, GsonQuizResult.class).toCmsPayload();
				try {
					if (payload != null) {
						CmsService service = new RestAdapter.Builder()
								.setEndpoint(CMS_URL)
								.build()
								.create(CmsService.class);
						service.postQuizresult(appId, API_VERSION, new TypedJsonString(payload.toString()));
					}
				} catch (RetrofitError e) {
					Log.w(TAG, "Quiz result upload failed, kept with the later ones for the next try", e);
					return;
				}
				// Sent (or not sendable): it is no longer pending; results added meanwhile stay.
				synchronized (AppState.class) {
					pending = getPendingQuizResults(appId);
					pending.remove(json);
					preferences.edit().putString(PENDING_QUIZ_RESULT + appId, new Gson().toJson(pending)).commit();
				}
			}
		}
	}

	/**
	 * @return "" when no notes were saved
	 */
	public String getNotes(String type, long id) {
		return preferences.getString(NOTES + type + "." + id, "");
	}

	public void setNotes(String type, long id, String notes) {
		preferences.edit().putString(NOTES + type + "." + id, notes).commit();
	}

	/**
	 * @return the ids of the pages scanned in the app, a list the caller may change
	 */
	public List<Long> getScannedPageIds(long appId) {
		List<Long> pageIds = new ArrayList<Long>();
		String saved = preferences.getString(SCANNED_PAGES + appId, "");
		for (String pageId : saved.split(",")) {
			if (!pageId.isEmpty()) {
				pageIds.add(Long.parseLong(pageId));
			}
		}
		return pageIds;
	}

	public void setScannedPagesList(long appId, List<Long> pageIds) {
		StringBuilder saved = new StringBuilder();
		for (Long pageId : pageIds) {
			if (saved.length() > 0) {
				saved.append(',');
			}
			saved.append(pageId);
		}
		preferences.edit().putString(SCANNED_PAGES + appId, saved.toString()).commit();
	}

	// ---- check-in, calendar

	/**
	 * @return 0 not checked in, 1 checked in anonymously, 2 checked in with Facebook
	 */
	public int getCheckedInSource() {
		return preferences.getInt(CHECKED_IN_SOURCE, 0);
	}

	public void setCheckedInSource(int source) {
		preferences.edit().putInt(CHECKED_IN_SOURCE, source).commit();
	}

	public boolean isCheckedIn() {
		return getCheckedInSource() != 0;
	}

	public String getFacebookUserId() {
		return preferences.getString(FACEBOOK_USER_ID, null);
	}

	public void setFacebookUserId(String facebookUserId) {
		preferences.edit().putString(FACEBOOK_USER_ID, facebookUserId).commit();
	}

	public void removeFacebookUserId() {
		preferences.edit().remove(FACEBOOK_USER_ID).commit();
	}

	/**
	 * @return the id of the calendar that gets event reminders, -1 if none was chosen
	 */
	public long getFavoriteCalendar() {
		return preferences.getLong(FAVORITE_CALENDAR, -1L);
	}

	public void setFavoriteCalendar(long calendarId) {
		preferences.edit().putLong(FAVORITE_CALENDAR, calendarId).commit();
	}

	private static void runInBackground(Runnable work) {
		new Thread(work, "AppState").start();
	}
}
