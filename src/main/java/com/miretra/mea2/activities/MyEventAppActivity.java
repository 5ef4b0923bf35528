/*
 * Runs the startup splash screen. It loads local app data through AppState, refreshes it from the
 * server when a network is available, and waits for a splash timer unless the image is tapped or
 * the launch intent skips the delay. Three flags under one lock (data loaded, timer elapsed, timer
 * canceled) meet in proceedToFirstActivity, which lets the flow continue at most once. An API
 * lockdown check may then ask for CMS credentials, verified with Retrofit, before
 * startFirstActivity picks a child app or the landing screen. When delegate authentication is
 * needed, a login activity runs first and its result extras are copied into the landing intent.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.ChildListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.GsonUser;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.services.CmsService;
import com.miretra.util.ImageLoader;
import com.miretra.util.network.NetworkUtils;

import io.fabric.sdk.android.Fabric;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyEventAppActivity extends Activity implements AppState.OnAppDataLoadedListener {

	/**
	 * When this extra is true, onCreate marks the splash timer as elapsed, so only data loading
	 * holds the screen back.
	 */
	public static final String EXTRA_NO_SPLASH_DELAY = "noSplashDelay";
	
	/**
	 * Only the login request code is handled in onActivityResult; the landing request is started
	 * just before finish(), so no landing result reaches this activity.
	 */
	private static final int REQUEST_DELEGATE_LOGIN = 10; 
	private static final int REQUEST_SHOW_LANDING_SCREEN = 11;
	private static final String TAG = MyEventAppActivity.class.getCanonicalName();
	private final String flagsSyncRoot = "flagsSyncRoot"; // lock guarding the splash/loading flags
	
	/**
	 * Set in onCreate just before loading starts, so onAppDataLoad can subtract the load time from
	 * the festival's auto-continue delay.
	 */
	private DateTime startTime;
	private Handler splashDelayHandler;
	private Runnable splashDelayWorker;
	private AppState appState;
	private AppData appData;
	private ChildListAdapter childrenListAdapter;
	private AlertDialog dialog;
	/**
	 * True by default: a null intent or a missing extra both keep the splash delay.
	 */
	private boolean splashDelayEnabled;
	/**
	 * Last splash URL shown and persisted; comparing against it keeps the same image from being
	 * loaded and saved again.
	 */
	private URL currentSplashImageUrl;
	/**
	 * Built fresh in startFirstActivity; later steps add extras (closest child, splash image,
	 * login results) before it is started, so those steps must run after it is created.
	 */
	private Intent landingActivityStartIntent;
	/**
	 * Set once under the lock so the password check and app start run a single time even when the
	 * timer, a tap and the refresh all arrive.
	 */
	private boolean proceededToFirstActivity;
	/**
	 * proceedToFirstActivity needs appDataLoaded plus either delayTimerCanceled or
	 * delayTimerElapsed.
	 */
	private boolean delayTimerCanceled;
	private boolean delayTimerElapsed;
	private boolean appDataLoaded;
	/**
	 * Starts MyEventAppActivity from the given context.
	 */
	static public void startActivity(Context parent) {
		Intent intent = new Intent(parent, MyEventAppActivity.class);
		parent.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Crash reporting is set up before any view work, so the later Crashlytics.logException
		// calls have an initialized kit to report to.
		CrashlyticsCore core = new CrashlyticsCore.Builder()
			    .disabled(false).build();
		
		Fabric.with(this, new Crashlytics.Builder().core(core).build());
		
		setContentView(R.layout.activity_splash);
		appState = new AppState(this);
		
		splashDelayEnabled = getIntent() == null || !getIntent().getBooleanExtra(EXTRA_NO_SPLASH_DELAY, false);
		
		if(!splashDelayEnabled) {
			// With no delay, only the arrival of refreshed data gates the move to the next screen.
			delayTimerElapsed = true;
		} else {
			// Shows the splash URL persisted by an earlier launch at once, before any app data has
			// loaded.
			currentSplashImageUrl = appState.getSplashScreenURL();
			setSplashBackground(currentSplashImageUrl);
			ImageView img = (ImageView) findViewById(R.id.splash_img);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap before the data is ready still returns early in
					// proceedToFirstActivity; onRefreshComplete then proceeds because the canceled
					// flag stays set.
					synchronized (flagsSyncRoot) {
						delayTimerCanceled = true;
					}
					setLoadingIndicatorVisibility(View.VISIBLE);
					proceedToFirstActivity();
				}
			});
		}
		// startTime and the reset flag must be in place before loadData, whose callback reads
		// both.
		startTime = new DateTime();
		appDataLoaded = false;
		appState.loadData(this);

	}
	
	/**
	 * Shows or hides the progress view that sits over the splash image.
	 */
	private void setLoadingIndicatorVisibility(int visibility){
		View progress = findViewById(R.id.loading_indicator);
		progress.setVisibility(visibility);
	}
	
	/**
	 * Called when the local app data is loaded; refreshes it from the server when the network is available.
	 */
	@Override
	public void onAppDataLoad(AppData appData) {
		this.appData = appData;

		Festival festival = this.appData.getFestival();
		if(festival == null) {
			// A site without data could not be downloaded: after a 401 its lockdown prompt asks for
			// the user key, else the start goes on from the root app.
			if(appState.isApiLockedDown(appData.getAppId())) {
				showApiLockdownPasswordPrompt();
			} else {
				// -1 selects the root app; this activity is the listener again, so onAppDataLoad
				// reruns with that app's data.
				appState.setAppId(-1L);
				appState.loadData(this);
			}
			return;
		}
		// Example: an auto-continue of 5 s and a load that took 1200 ms give initDelayTimer(1200,
		// 5000), which waits the remaining 3800 ms.
		if(splashDelayEnabled) {
			Duration alreadyElapsed = new Duration(startTime, new DateTime());
			initDelayTimer(alreadyElapsed.getMillis(), festival.getWelcomeAutoContinueSeconds() * 1000);
		}
		
		String lang = appState.getPreferredLanguage(); // if userLang doesn't exist, default this festivals
		// The festival's language list is indexed at 0, so it is expected to hold at least one
		// entry whenever the stored language is not among them.
		if (!Arrays.asList(festival.getLanguages()).contains(lang)) {
			appState.setPreferredLanguage(festival.getLanguages()[0]);
		}
		
		// A splash from the loaded data replaces the cached one only when its URL differs; the new
		// URL is persisted for the next launch.
		Image splashImg = findBestSplashScreen(this.appData);
		if(null != splashImg) {
			URL url = splashImg.getSafeURL();
			if(url != null && !url.equals(currentSplashImageUrl)) {
				currentSplashImageUrl = url;
				appState.setSplashScreenURL(currentSplashImageUrl);
				setSplashBackground(splashImg.getSafeURL());
			}
		}
		
		// Every callback path ends in onRefreshComplete. An error or a null result falls back to
		// the locally loaded data, so the splash never waits on the server forever.
		if(NetworkUtils.isNetworkAvailable(this)) {
			// Go download last data
			appState.reloadData(new AppState.AppDataReloadTaskListener() {
				
				@Override
				public void onError(Exception e) {
					onRefreshComplete(MyEventAppActivity.this.appData);
				}
				
				@Override
				public void onComplete(DataUpdateResult result) {
					if(null != result) {
						onRefreshComplete(result.getAppData());
					} else {
						onRefreshComplete(MyEventAppActivity.this.appData);
					}
				}

				@Override
				public void onNotAuthorized(HttpNotAuthorizedException e, AppData appData) {
					// A 401 clears the stored user key both in storage and in the data, so
					// isApiLockPasswordRequired later finds no key and the credentials prompt
					// appears.
					appState.saveUserKey(appData.getAppId(), null);
					appData.setUserKey(null);
					onRefreshComplete(appData);
				}
			}, false);
		} else {
			// Offline, the local data is treated as the final data.
			onRefreshComplete(appData);
		}
	}

	/**
	 * remaining = total - alreadyElapsed, e.g. 5000 - 1200 = 3800 ms. A zero or negative
	 * remainder, such as a zero auto-continue setting, marks the timer elapsed without posting
	 * anything.
	 */
	private void initDelayTimer(long alreadyElapsed, long total) {
		long remaining = total - alreadyElapsed;
		if(remaining <= 0) {
			synchronized (flagsSyncRoot) {
				delayTimerElapsed = true;
			}
			return;
		}
		
		// The handler uses the main looper, so the worker runs on the UI thread and may change
		// views.
		splashDelayHandler = new Handler(getMainLooper());
		splashDelayWorker = new Runnable() {
			@Override
			public void run() {
				splashDelayHandler.removeCallbacks(splashDelayWorker);
				synchronized (flagsSyncRoot) {
					delayTimerElapsed = true;
				}
				setLoadingIndicatorVisibility(View.VISIBLE);

				proceedToFirstActivity();
			}
		};
		
		// Cleared before posting, so a value left from an earlier timer does not let the flow
		// continue early.
		delayTimerElapsed = false;
		splashDelayHandler.postDelayed(splashDelayWorker, remaining);
	}
	
	/**
	 * Marks the data as loaded. If the timer has already elapsed or was canceled, it continues at
	 * once; otherwise the posted worker continues later. The nested synchronized block in
	 * proceedToFirstActivity works because Java intrinsic locks are reentrant.
	 */
	private void onRefreshComplete(AppData appData) {
		synchronized (flagsSyncRoot) {
			appDataLoaded = true;
			if(delayTimerElapsed || delayTimerCanceled) {
				proceedToFirstActivity();
				return;
			}
		}
		
		// Reached only while the timer is still pending, so a newer splash image can be shown for
		// the rest of the delay.
		Image splashImg = findBestSplashScreen(appData);
		if(null != splashImg) {
			URL url = splashImg.getSafeURL();
			if(url != null && !url.equals(currentSplashImageUrl)) {
				currentSplashImageUrl = url;
				appState.setSplashScreenURL(currentSplashImageUrl);
				setSplashBackground(splashImg.getSafeURL());
			}
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// Language is applied on every start, including after the preferred language changes in
		// onAppDataLoad.
		appState.initLanguage();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the child list's auto-select countdown so it cannot select an app after the
		// activity is gone. The dialog is also dismissed so it does not stay on the destroyed
		// window.
		if(childrenListAdapter != null) {
			childrenListAdapter.cancelAutoSelectTimer();
		}
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Any exception, such as a null festival, is logged locally and to Crashlytics, and null is
	 * returned, which callers treat as having no image.
	 */
	private Image findBestSplashScreen(AppData appData) {
		Image splashImage = null;
		try {
			splashImage = ImageLoader.findBestFit(appData.getFestival().getSplashScreenBackgrounds(), this);
		} catch (Exception e) {
			Log.e(TAG, "Failed to find best splash screen", e);
			Crashlytics.logException(e);
		}
		return splashImage;
	}

	/**
	 * The ImageView's tag holds the URL last loaded into it, so the same URL is not fetched twice;
	 * a null URL is ignored.
	 */
	private void setSplashBackground(URL background) {
		if(null != background) {
			ImageView img = (ImageView) findViewById(R.id.splash_img);
			if(img.getTag() == null || !img.getTag().equals(background)) {
				ImageLoader imgLoader = new ImageLoader(this);
				imgLoader.loadInto(background, img);
				img.setTag(background);
			}
		}
	}
	
	/**
	 * Returns unless data is loaded, the timer has elapsed or been canceled, and no earlier call
	 * has passed. The check and the set happen under the lock; the password check runs outside it.
	 */
	private void proceedToFirstActivity() {
		synchronized (flagsSyncRoot) {
			if(!appDataLoaded || (!delayTimerCanceled && !delayTimerElapsed) || proceededToFirstActivity) {
				return;
			}
			proceededToFirstActivity = true;
		}

		checkAppPassword();
	}
	
	/**
	 * A prompt appears only when lockdown is enabled and no user key is saved; every other case
	 * starts the first activity.
	 */
	private void checkAppPassword() {
		final boolean apiLockdownEnabled = isApiLockEnabled();
		if(apiLockdownEnabled) { //if lockdown not enabled or credentials protect mode is not needed then don't show any dialog.
			if(isApiLockPasswordRequired()){
				showApiLockdownPasswordPrompt();
			} else{
				startFirstActivity();
			}
		} else{
			startFirstActivity();
		}
	}
	
	/**
	 * Both a null and an empty saved key count as missing.
	 */
	private boolean isApiLockPasswordRequired() {
		String userKey = appState.getSavedUserKey(appData.getAppId());
		return userKey == null || userKey.isEmpty();
	}
	
	/**
	 * As a side effect, when lockdown is off, any user key saved for this app is cleared.
	 */
	private boolean isApiLockEnabled() {
		boolean lockdownMode = appData.getFestival().featureEnabled(Festival.Feature.API_LOCKDOWN);
		if(!lockdownMode) {
			appState.saveUserKey(appData.getAppId(), null);
		}
		return lockdownMode;
	}
	
	//this method is to handle festival password
	private void showFestivalPasswordPrompt() {
		// The expected password is read once and checked on the device. Pressing Enter or Done
		// submits just like OK, and the dialog cannot be dismissed with Back.
		final String password = appData.getFestival().getPassword();

		final EditText passwordText = new EditText(this);
		passwordText.setHint(R.string.password_hint);
		passwordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.password_prompt)
				.setView(passwordText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						onFestivalPasswordEntered(password, passwordText);
					}
				})
				.setNegativeButton(android.R.string.cancel,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onFestivalPasswordEntryCanceled();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.show();
		
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// If triggered by an enter key, this is the event; otherwise, this is null.  
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					|| actionId == EditorInfo.IME_ACTION_DONE) {

					onFestivalPasswordEntered(password, passwordText);

					return true;
				}
				
				return false;	//normal behavior, do not interfere
			}
		});

	}
	
	//this method is to handle cms server credentials	
	private void showApiLockdownPasswordPrompt() {
		// Inflated without a parent because the dialog supplies the container for the view.
		View view = getLayoutInflater().inflate(R.layout.user_password_entry_view, null);
		final EditText user = (EditText) view.findViewById(R.id.user_edit_text);
		final EditText password = (EditText) view.findViewById(R.id.password_edit_text);

		// The festival can be null here on the onAppDataLoad path, so the title falls back to the
		// generic prompt. It does the same when the title is empty.
		String title = appData.getFestival() == null ? null : appData.getFestival().getPasswordAlertTitle();
		if(title == null || title.isEmpty())
			title = getString(R.string.password_prompt);
		
		// Not cancelable, so the dialog can only be left through its buttons: OK sends both
		// fields, and Cancel continues with the default app.
		dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						onApiLockdownCredentialsEntered(user.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onApiLockdownCredentialsEntryCanceled();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.show();
	}
	
	
	/**
	 * Is executed when user pressed 'Cancel' button on API Lockdown password prompt
	 * It skips the dialog and continues with the default app id
	 */
	private void onApiLockdownCredentialsEntryCanceled() {
		appState.setAppId(AppState.DEFAULT_APP_ID);
		startFirstActivity();
	}
	
	
	/**
	 * Offline, this shows a toast and closes the activity. Otherwise a progress dialog takes the
	 * dialog field, so cancelDialog closes it when the asynchronous Retrofit call returns.
	 */
	private void onApiLockdownCredentialsEntered(String user, String password){
		if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.feature_requires_internet, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		dialog = ProgressDialog.show(this, "", getString(R.string.verifying_credentials), true, false, null);
		
		RestAdapter restAdapter = new RestAdapter.Builder()
		    .setEndpoint("https://cms.example")
		    .build();
		CmsService service = restAdapter.create(CmsService.class);
		
		// The credentials string from NetworkUtils is passed to getUser along with the app id and
		// API version.
		final String credentials = NetworkUtils.getBasicAuthString(user, password);
		service.getUser(appData.getAppId(), AppState.API_VERSION, credentials, new Callback<GsonUser>() {
			
			@Override
			public void success(GsonUser cmsUser, Response response) {
				cancelDialog();
				onCmsUserAuthorized(cmsUser);
			}
			
			@Override
			public void failure(RetrofitError error) {
				cancelDialog();
				// Only an HTTP 403 means wrong credentials. Failures with no response and every
				// other status go to the communication error dialog, whose OK shows the prompt
				// again.
				if(error.getResponse() != null && error.getResponse().getStatus() == 403)
					onCmsUserNotAuthorized();
				else
					onApiLockdownCmsCommunicationError(error);
			};
		});
	}
	
	/**
	 * Is executed when the CMS does not retrieve proper information
	 * It displays the error; confirming it shows the credentials prompt again
	 */
	private void onApiLockdownCmsCommunicationError(RetrofitError e) {
		// The status code and reason are added only when the server sent a response.
		String errorMessage = e.getResponse() != null
				? String.format("Failed to contact the server. Server returned: %d:%s", e.getResponse().getStatus(), e.getResponse().getReason())
				: "Failed to contact the server.";
		dialog = new AlertDialog.Builder(this)
				.setTitle(errorMessage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						showApiLockdownPasswordPrompt();
					}
				})
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}
	
	private void onCmsUserAuthorized(GsonUser user) {
		appState.saveUserKey(appData.getAppId(), user.getKey());
		// A site without data is downloaded with the key first, off the main thread.
		appState.loadData(new AppState.OnAppDataLoadedListener() {
			@Override
			public void onAppDataLoad(AppData appData) {
				// The loaded data passed in is not used here: startFirstActivity reads the data
				// again itself.
				startFirstActivity();
			}
		});
	}

	private void onCmsUserNotAuthorized() {
		showApiLockdownPasswordInvalidDialog();
	}
	
	/**
	 * Clears the reference so later calls and onDestroy do not act on a closed dialog.
	 */
	private void cancelDialog() {
		if(dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}

	/**
	 * Is executed when user pressed 'Cancel' button on password prompt
	 * And exits the app
	 */
	protected void onFestivalPasswordEntryCanceled() {
		finish();
	}
	
	/**
	 * The check is an exact, case-sensitive equals. On a match the keyboard is hidden and the
	 * password is saved for this app id; a mismatch shows a dialog whose OK reopens the prompt.
	 */
	private void onFestivalPasswordEntered(String appPassword, EditText passwordText){
		String enteredPassword = passwordText.getText().toString();
		if(appPassword.equals(enteredPassword)) {
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if(mgr != null){				
				mgr.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
			}
			appState.saveFestivalPassword(appData.getAppId(), enteredPassword);
			startFirstActivity();
		}
		else {
			// Notify user
			showFestivalPasswordInvalidDialog();
		}
	}
	
	private void showFestivalPasswordInvalidDialog() {
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.password_incorrect)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						showFestivalPasswordPrompt();
					}
				})
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	private void showApiLockdownPasswordInvalidDialog() {
		dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.api_lockdown_invalid_password)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					showApiLockdownPasswordPrompt();
				}
			})
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
	}	
	
	/**
	 * Counts a launch under the preferred language, then reads the app data again so it reflects
	 * any change to the key or app id. A saved id of -1 or the default id goes through
	 * first-startup handling. A child of the default parent goes to child selection with the saved
	 * id as the previous choice; any other id is reset to -1 and handled as a first start.
	 */
	private void startFirstActivity() {
		landingActivityStartIntent = new Intent(this, LandingActivity.class);
		
		setLoadingIndicatorVisibility(View.GONE);

		Counter appLaunchCounter = appState.getStats().getCounter(Counter.Type.APP_LAUNCH, appState.getPreferredLanguage());
		appLaunchCounter.increment();

		final long savedAppId = appState.getAppId();
		appData = appState.loadData();
		Festival festival = appData.getFestival();

		if(savedAppId == -1L) {
			handleAppFirstStartup();
		} else if (savedAppId == AppState.DEFAULT_APP_ID) {
			handleAppFirstStartup();
		} else {
			Festival parent = festival.getParent();
			 if(parent != null && parent.getId() == AppState.DEFAULT_APP_ID) {
				 handleChildAppSelection(parent, savedAppId, sortChildrenAlphabetically(parent.getChildren()));
			 } else {
				 appState.setAppId(-1L);
				 handleAppFirstStartup();
			 }
		}
	}

	/**
	 * Unless the parent always uses its default child, device-location suggestions are computed
	 * only when the parent has no default (-1), and then appId becomes the preselected child.
	 * Example: with no default and appId 42, location extras are added and 42 becomes the default;
	 * if the parent does not force the chooser, the landing screen opens for 42.
	 */
	private void handleChildAppSelection(Festival parent, long appId, List<Festival.Child> children) {
		long defaultChildAppId = parent.getDefaultChildApp();
		long closestByPlaceChildId = -1;
		long closestByAverageChildId = -1;
		if(!parent.isAlwaysChooseDefaultChildApp()) {
			if(defaultChildAppId == -1L) {
				Location deviceLocation = getDeviceLocation();
				// A non-null result is a pair: index 0 is the child id and index 1 is the place
				// id, and both go into the landing intent.
				final long[] closestByPlace = appState.getClosestByPlaceChildId(this, parent, deviceLocation);
				if(closestByPlace != null){
					closestByPlaceChildId = closestByPlace[0];
					landingActivityStartIntent.putExtra(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID, closestByPlaceChildId);
					long closestPlaceId = closestByPlace[1];
					landingActivityStartIntent.putExtra(LandingActivity.EXTRA_CLOSEST_PLACE_ID, closestPlaceId);
				}
				closestByAverageChildId = appState.getClosestByAverageChildId(parent, deviceLocation);
				landingActivityStartIntent.putExtra(LandingActivity.EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID, closestByAverageChildId);
			}
			defaultChildAppId = appId;
		}
		
		// Either branch starts the landing screen or shows the chooser; the chooser is also used
		// when no default child exists (-1).
		if(!parent.isAlwaysChooseChildrenOnStartup() && -1 != defaultChildAppId) {
			showLandingScreen(defaultChildAppId, null);
		} else {
			showChildAppSelection(closestByPlaceChildId, closestByAverageChildId, defaultChildAppId, children);			
		}
	}

	/**
	 * Returns the last known fix from the network provider, then GPS, then passive, without asking
	 * for a new fix; the result is null when none has one.
	 */
	private Location getDeviceLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(loc == null) loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(loc == null) loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		return loc;
	}

	/**
	 * The adapter marks the suggested and previous children, and picking one opens the landing
	 * screen with that child's splash images. A timeout of 0 leaves the adapter's own countdown
	 * setting unchanged.
	 */
	private void showChildAppSelection(long closestByPlaceChildId, long closestByAverageChildId, long previousChildId, List<Festival.Child> children) {

        childrenListAdapter = new ChildListAdapter(this, children, closestByPlaceChildId, closestByAverageChildId, previousChildId, new ChildListAdapter.ChildListAdapterListener() {

			@Override
			public void onItemSelected(Festival.Child child) {
				showLandingScreen(child.getId(), child.getSplashScreenBackgrounds());
			}
		});
		
        int timeout = appState.getAppAutoselectTimeout();
        if (timeout != 0) {
        	childrenListAdapter.setCountDownInterval(timeout);
        }
        
		ListView childrenListView = (ListView) findViewById(R.id.children_list);
		childrenListView.setAdapter(childrenListAdapter);
        
		// The chooser container becomes visible only once its list has an adapter.
		findViewById(R.id.children_list_container).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Handles startup when no valid app has been selected yet:
	 * shows the child app selection or goes straight to the landing screen.
	 */
	private void handleAppFirstStartup() {
		// For a child festival, a parent with more than one child leads to selection with this
		// festival's id preselected; otherwise the festival opens itself. For a festival without a
		// parent, more than one child stores its auto-select timeout and uses its default child,
		// exactly one child opens that child, and none opens the festival itself.
		Festival festival = appState.loadData().getFestival();
		Festival parent = festival.getParent();

		if(parent != null){
			List<Festival.Child> parentChildren = parent.getChildren();
			if(parentChildren != null && parentChildren.size() > 1) {
				handleChildAppSelection(parent, festival.getId(),	sortChildrenAlphabetically(parentChildren));
			} else {
				showLandingScreen(festival.getId(), festival.getSplashScreenBackgrounds());				
			}
		} else {
			List<Festival.Child> festivalChildren = festival.getChildren();
			if (festivalChildren != null && festivalChildren.size() > 1) {
				long defaultChildId = festival.getDefaultChildApp();
				appState.setAppAutoselectTimeout(festival.getAppAutoselectTimeout());
				handleChildAppSelection(festival, defaultChildId, sortChildrenAlphabetically(festivalChildren));
			} else if(festivalChildren != null && festival.getChildren().size() == 1) {
				Festival.Child singleChild = festival.getChildren().get(0);
				showLandingScreen(singleChild.getId(), singleChild.getSplashScreenBackgrounds());
			} else {
				showLandingScreen(festival.getId(), festival.getSplashScreenBackgrounds());
			}
		}
	}
	
	/**
	 * The app id is saved first so the landing screen opens the chosen app, and CLEAR_TOP is
	 * added. The auth settings come from appData as loaded in startFirstActivity.
	 */
	private void showLandingScreen(Long appId, List<Image> splashScreenImages) {
		appState.setAppId(appId);
		if(splashScreenImages != null) {
			Image splashScreenImage = ImageLoader.findBestFit(splashScreenImages, this);
			if(splashScreenImage != null) {
				landingActivityStartIntent.putExtra(LandingActivity.BUNDLE_KEY_SPLASH_IMAGE, splashScreenImage.getSafeURL());
			}
		}
		landingActivityStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Check if auth is needed
		Festival festival = appData.getFestival();
		if(festival.getAuthType() == Festival.AuthType.NONE || festival.isAuthSkip()) {
			// Started and then finished right away, so the back stack does not return to the
			// splash.
			startActivityForResult(landingActivityStartIntent, REQUEST_SHOW_LANDING_SCREEN);
			finish();
		} else {
			showDelegateLoginScreen();
		}
	}

	private void showDelegateLoginScreen() {
		// Check if valid auth data exists
		DelegatesChatCheckInInfo storedAuth = appState.getDelegatesChatCheckInInfo();
		// Any non-null stored check-in info counts as already logged in.
		if(storedAuth != null) {
			startActivityForResult(landingActivityStartIntent, REQUEST_SHOW_LANDING_SCREEN);
			finish();
		} else {
			handleDelegateAuth();
		}
	}

	/**
	 * Reached only when the auth type is not NONE and auth is not skipped. Internal and external
	 * login each get their own activity, and any other type throws.
	 */
	private void handleDelegateAuth() {
		if(appData.getFestival().getAuthType() == Festival.AuthType.INTERNAL) {
			Intent intent = new Intent(this, DelegateInternalLoginActivity.class);
			startActivityForResult(intent, REQUEST_DELEGATE_LOGIN);
		} else if (appData.getFestival().getAuthType() == Festival.AuthType.EXTERNAL) {
			Intent intent = new Intent(this, DelegateExternalLoginActivity.class);
			intent.putExtra(DelegateExternalLoginActivity.EXTRA_ASK_FOR_EMAIL, appData.getFestival().isAuthAskForEmail());
			startActivityForResult(intent, REQUEST_DELEGATE_LOGIN);
		} else {
			throw new IllegalStateException("Invalid festival auth type");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled or failed login ends startup by finishing this activity. Other request codes
		// pass only to the superclass.
		if(requestCode == REQUEST_DELEGATE_LOGIN) {
			if(resultCode == RESULT_OK) {
				handleDelegateLoginResult(data);
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Copies the show-me flag, the profile picture flag and the picture URL. A guest gets
	 * is_guest; anyone else needs a page_id, and a missing extra defaults to 0 and throws like an
	 * explicit 0.
	 */
	private void handleDelegateLoginResult(Intent data) {
		boolean is_show_me = data.getBooleanExtra(DelegateInternalLoginActivity.EXTRA_IS_SHOW_ME, false);
		boolean is_show_my_profile_pic = data.getBooleanExtra("is_show_my_profile_pic", false);
		boolean is_guest = data.getBooleanExtra("is_guest", false); 
		String profile_pic_url = data.getStringExtra("profile_pic_url");
		
		landingActivityStartIntent.putExtra(DelegateInternalLoginActivity.EXTRA_IS_SHOW_ME, is_show_me);
		landingActivityStartIntent.putExtra("is_show_my_profile_pic", is_show_my_profile_pic);
		landingActivityStartIntent.putExtra("profile_pic_url", profile_pic_url);
		if(is_guest) {
			landingActivityStartIntent.putExtra("is_guest", true);
		} else {
			long pageId = data.getLongExtra("page_id", 0);
			if(pageId == 0) {
				throw new IllegalStateException("Delegate login activity returned page id = 0");
			}
			landingActivityStartIntent.putExtra("page_id", pageId);
		}
		startActivityForResult(landingActivityStartIntent, REQUEST_SHOW_LANDING_SCREEN);
		finish();
	}

	/**
	 * Sorts the given list in place by title, ignoring case, and returns the same list so the call
	 * can be used inline.
	 */
	private List<Festival.Child> sortChildrenAlphabetically(List<Festival.Child> children) {
		Collections.sort(children, new Comparator<Festival.Child>() {
			@Override
			public int compare(Festival.Child lhs, Festival.Child rhs) {
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		});
		return children;
	}
}
