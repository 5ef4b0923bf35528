/*
 * Exercises CheckinActivity and CheckinService under Robolectric with the test backend. The
 * screen's button toggles between checked in and checked out, and each toggle asks to start or
 * stop the service. Because Robolectric only records these requests, the tests build and run the
 * service themselves from the recorded intent. Check-ins are observed as entries appended to the
 * backend's "checkins" list, compared by count relative to a "before" value and by the newest
 * entry. Location comes from the shadow LocationManager. AppState and Facebook's Session are
 * preset to cover identity cases after a service or process went away.
 */
package com.miretra.mea2.delegates;

import static com.miretra.mea2.delegates.Delegates.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;

import com.facebook.Session;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.CheckinActivity;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.activities.fragments.LocationDisabledDialog;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.mea2.services.CheckinService;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.views.SlideshowLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

/** Jobs 5 and 6: check-in with location from the intent the landing screen's CHECKIN button builds, and friends' check-ins. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest
{
	/**
	 * The same id is passed to CheckinService.startService and compared with the identityId that
	 * the activity's Facebook check-in stores, so it has to equal the id that the sign-in produces
	 * in this setup.
	 */
	private static final String FACEBOOK_ID = "100000000000001";

	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);

	@Before
	public void setUp() throws Exception
	{
		// Each test starts from a reset backend with the sample app installed, so its checkins
		// list already holds sample entries.
		Delegates.install();
	}

	/**
	 * Both the device feature and the provider are switched on. Without this, the first test shows
	 * that a click only brings up the location-disabled dialog.
	 */
	private void gpsOn()
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private void deviceIsAt(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// An accuracy of 5 m and the current time make the fix look precise and fresh. idle() then
		// runs whatever the simulated update posted to the main looper.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The intent matches the one the landing screen builds, without a slideshow. The method waits
	 * until the message web view has loaded content, because the status text is not there right
	 * after setup.
	 */
	private CheckinActivity open() throws Exception
	{
		Intent intent = new Intent(app, CheckinActivity.class);
		intent.putExtra("title", "Check in");
		intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		final CheckinActivity activity = Robolectric.buildActivity(CheckinActivity.class, intent).setup().get();
		waitFor(() -> message(activity) != null);
		return activity;
	}

	private static String message(Activity activity)
	{
		WebView view = (WebView) activity.findViewById(R.id.checkinMessageWebView);
		// Returns the data of the last loadDataWithBaseURL call, or null when none has happened
		// yet, which is the condition open() waits on.
		return shadowOf(view).getLastLoadDataWithBaseURL() == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	private static Button button(Activity activity)
	{
		return (Button) activity.findViewById(R.id.checkinButton);
	}

	/** Runs the CheckinService the way the system does for the start request the screen made. */
	private static ServiceController<CheckinService> startedService(Activity activity)
	{
		// Start requests are taken off the activity's queue until one targets CheckinService, and
		// the rest are skipped. If none is queued, getNextStartedService returns null and the loop
		// fails with a NullPointerException. The matching intent is then delivered to a newly
		// created service with startId 1.
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedService();
		} while (!CheckinService.class.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildService(CheckinService.class, intent).create().startCommand(0, 1);
	}

	private static JSONObject lastCheckin() throws Exception
	{
		// The newest entry is last because the backend's list is appended to. An empty list makes
		// getJSONObject(-1) throw JSONException.
		JSONArray checkins = new JSONArray(Backend.get(Delegates.APP_ID, "checkins"));
		return checkins.getJSONObject(checkins.length() - 1);
	}

	private static int checkinCount() throws Exception
	{
		return new JSONArray(Backend.get(Delegates.APP_ID, "checkins")).length();
	}

	@Test
	public void anonymousCheckinPostsThePositionAgainWhenItMovesAndCheckOutEndsIt() throws Exception
	{
		final CheckinActivity activity = open();
		assertEquals("You are not checked in.", message(activity));
		assertEquals("Check in", button(activity).getText().toString());
		((CheckBox) activity.findViewById(R.id.checkinToFacebook)).setChecked(false);

		// With no GPS provider enabled, the click only shows the dialog and the screen stays
		// checked out.
		button(activity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LocationDisabledDialog.TAG));
		assertEquals("Check in", button(activity).getText().toString());

		gpsOn();
		deviceIsAt(45.42101, -75.69301);
		button(activity).performClick();
		assertEquals("Show me on the map anonymously", message(activity));
		assertEquals("Check out", button(activity).getText().toString());
		// The count is taken after the click but before the service runs, because the service, not
		// the activity, posts the check-ins.
		final int before = checkinCount();
		ServiceController<CheckinService> service = startedService(activity);

		waitFor(() -> checkinCount() == before + 1);
		JSONObject checkin = lastCheckin();
		assertEquals("anonymous", checkin.getString("identitySource"));
		assertEquals("0", checkin.getString("share"));
		assertEquals("CHECKIN", checkin.getString("message"));
		assertEquals(45.42101, checkin.getDouble("latitude"), 1e-9);
		String anonymousId = checkin.getString("identityId");

		// Sixty simulated seconds pass, then the fix moves 0.002 degrees north. The service posts
		// a second check-in with the new latitude under the same anonymous id.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		deviceIsAt(45.42301, -75.69301);
		waitFor(() -> checkinCount() == before + 2);
		checkin = lastCheckin();
		assertEquals(45.42301, checkin.getDouble("latitude"), 1e-9);
		assertEquals(anonymousId, checkin.getString("identityId"));

		// Checking out only asks to stop the service. Destroying the service is what posts the
		// CHECKOUT entry, with latitude 0 and the same id.
		button(activity).performClick();
		assertEquals("You are not checked in.", message(activity));
		assertEquals(CheckinService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		waitFor(() -> checkinCount() == before + 3);
		checkin = lastCheckin();
		assertEquals("CHECKOUT", checkin.getString("message"));
		assertEquals(anonymousId, checkin.getString("identityId"));
		assertEquals(0, checkin.getDouble("latitude"), 0);
	}

	@Test
	public void aServiceStartedTwiceChecksOutForGood() throws Exception
	{
		Delegates.install("checkinStationaryInterval", 0); // each round checks in
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // a last fix, no live one
		deviceIsAt(45.42101, -75.69301);
		final int before = checkinCount();
		// The service is started directly with a bare intent and no activity, using the last fix
		// that deviceIsAt left.
		ServiceController<CheckinService> service = Robolectric.buildService(CheckinService.class,
				new Intent(app, CheckinService.class)).create().startCommand(0, 1);
		waitFor(() -> checkinCount() == before + 1);

		// startService queues its request on the application. The next line hands it to the
		// already running service as startId 2, which switches that service's identity to
		// Facebook.
		CheckinService.startService(app, FACEBOOK_ID); // after a Facebook login
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		waitFor(() -> checkinCount() == before + 2);
		assertEquals("facebook", lastCheckin().getString("identitySource"));

		service.destroy();
		waitFor(() -> checkinCount() == before + 3);
		assertEquals("CHECKOUT", lastCheckin().getString("message"));
		// Sixty seconds, a sleep and an idle give any leftover round a chance to run. The count
		// staying at before + 3 shows that the second start left no check-in running after the
		// service was destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 3, checkinCount());
	}

	@Test
	public void facebookCheckinShowsTheFriendsCheckedInAndATapShowsOneOnTheMap() throws Exception
	{
		gpsOn();
		deviceIsAt(45.42101, -75.69301);
		final CheckinActivity activity = open();
		// The Facebook checkbox starts checked here, so the click checks in with the Facebook id
		// and share set to "1".
		assertTrue(((CheckBox) activity.findViewById(R.id.checkinToFacebook)).isChecked());

		button(activity).performClick();
		// The button changes only after the Facebook step completes, so the test waits for it
		// instead of asserting at once.
		waitFor(() -> "Check out".equals(button(activity).getText().toString()));
		assertEquals("Show me to my Facebook friends", message(activity));
		final int before = checkinCount();
		startedService(activity);
		waitFor(() -> checkinCount() == before + 1);
		assertEquals("facebook", lastCheckin().getString("identitySource"));
		assertEquals(FACEBOOK_ID, lastCheckin().getString("identityId"));
		assertEquals("1", lastCheckin().getString("share"));

		MapDisplayActivity.startActivity(activity, "Map");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		final MapDisplayActivity map = Robolectric.buildActivity(MapDisplayActivity.class, intent).setup().get();
		final TabHost tabs = (TabHost) map.findViewById(android.R.id.tabhost);
		// The friends tab spec exists only once the map screen has set it up, so the test waits
		// for it before switching tabs.
		waitFor(() -> shadowOf(tabs).getSpecByTag("friends") != null);
		tabs.setCurrentTabByTag("friends");
		shadowOf(Looper.getMainLooper()).idle();
		// The ListView is the first child of the root view of the fragment tagged "friends".
		final ListView list = (ListView) ((ViewGroup) map.getSupportFragmentManager().findFragmentByTag("friends").getView()).getChildAt(0);
		// Two friends from the sample data are expected in this order.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Alex Friend", ((CheckinInfo) list.getAdapter().getItem(0)).getLabel());
		assertEquals("Kim Friend", ((CheckinInfo) list.getAdapter().getItem(1)).getLabel());

		// A row view is built through the adapter so that performItemClick has a view for position
		// 1. Tapping it switches the tab host to "map".
		View row = list.getAdapter().getView(1, null, list);
		list.performItemClick(row, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("map", tabs.getCurrentTabTag());
	}

	@Test
	public void aCheckinAfterTheServiceDiedIsAnonymousUnlessFacebookIsChosenAgain() throws Exception
	{
		AppState appState = new AppState(app);
		appState.setCheckedInSource(2);
		// Opening the screen with this state must show it as checked out and clear the stored
		// Facebook user id. A check-in with the box unticked is then anonymous and unshared.
		appState.setFacebookUserId(FACEBOOK_ID); // what a Facebook check-in's service leaves when it is killed
		gpsOn();
		deviceIsAt(45.42101, -75.69301);

		CheckinActivity activity = open();
		assertEquals("Check in", button(activity).getText().toString());
		assertNull(appState.getFacebookUserId());
		((CheckBox) activity.findViewById(R.id.checkinToFacebook)).setChecked(false);
		button(activity).performClick();
		final int before = checkinCount();
		startedService(activity);

		waitFor(() -> checkinCount() == before + 1);
		assertEquals("anonymous", lastCheckin().getString("identitySource"));
		assertEquals("0", lastCheckin().getString("share"));
	}

	@Test
	public void aResultArrivingWithoutASignInSessionLeavesTheScreenAsItIs() throws Exception
	{
		// Session keeps the active session in a static field named "activeSession", which is
		// cleared here by reflection.
		Field active = Session.class.getDeclaredField("activeSession");
		active.setAccessible(true);
		active.set(null, null); // as after the process was recreated during the Facebook login
		CheckinActivity activity = open();

		// A cancelled result is delivered with request code 64206 while there is no active
		// session. The button keeping its "Check in" label shows that the screen did not act on
		// it.
		activity.onActivityResult(64206, Activity.RESULT_CANCELED, null);
		assertEquals("Check in", button(activity).getText().toString());
	}
}
