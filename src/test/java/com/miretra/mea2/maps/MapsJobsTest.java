/*
 * Drives the map screens under Robolectric along the path a user takes: the landing screen's Map
 * button leads to the map landing screen, whose map button yields the intent that starts the map
 * screen. Every screen goes through start, which records its controller so tearDown can pause,
 * stop and destroy them all. setUp resets the fake backend and installs app 1561's sample data
 * before each test. Assertions read what the user sees through views and tabs, and read the map's
 * markers and polylines by reflecting into the map object's fields. Results of background work
 * reach the main looper, so idle and waitFor run that looper until a condition holds.
 */
package com.miretra.mea2.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.IllustratedMapActivity;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.activities.MapLandingActivity;
import com.miretra.mea2.activities.fragments.GoogleMapFragment;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.Wait;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.mea2.views.ZoomableImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The MAP button's screens (issue 8), each reached from the intent the landing screen's MAP button
 * builds (button 2003 of app 1561: ordering "alphabetical", direction true; the festival has
 * directions and two map images, so the button opens the map landing screen).
 */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest {

	/**
	 * Application used to build intents and to reach the shadows of system services such as
	 * location, connectivity and the package manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of every activity started in this test, in start order; tearDown walks this
	 * list.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		// The reset comes before the install, so each test's sample data is installed into a
		// freshly reset backend.
		Backend.reset();
		SampleData.install(1561);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers) {
			// Each screen goes through pause, stop and destroy in the lifecycle's order, so no
			// activity outlives its test.
			controller.pause().stop().destroy();
		}
		// Runs whatever the teardown callbacks queued on the main looper before the next test
		// begins.
		idle();
	}

	@Test
	public void mapShowsAMarkerPerPlaceFittedOrCentredOnTheHighlightedPlace() {
		// mapIntentFrom walks the landing screen and the map landing screen, so this map screen
		// gets the same extras a real tap would give it.
		MapDisplayActivity mapScreen = start(MapDisplayActivity.class, mapIntentFrom(landingIntent()));
		final GoogleMap map = map(mapScreen);
		// Markers appear only after the places load, so the check polls until all three places
		// 501-503 are on the map.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return markers(map).size() == 3;
			}
		});
		List<String> titles = new ArrayList<String>();
		for (Object marker : markers(map)) {
			// Title and icon are read from each marker's options field by reflection, because the
			// map exposes no list of markers.
			titles.add((String) get(options(marker), "title"));
			assertNotNull("tag icon", get(options(marker), "icon"));
		}
		assertEquals(3, titles.size());
		assertTrue(titles.contains("Main Stage") && titles.contains("River Tent") && titles.contains("Food Court"));
		// fitted to places 501-503: the centre of their box, zoom at most 14
		CameraPosition camera = map.getCameraPosition();
		// The expected centre is the midpoint of the places' bounding box; for latitude that is
		// (45.42162 + 45.42511) / 2 = 45.423365, within 0.001.
		assertEquals((45.42162 + 45.42511) / 2, camera.target.latitude, 0.001);
		assertEquals((-75.70091 + -75.69699) / 2, camera.target.longitude, 0.001);
		assertTrue(camera.zoom <= 14);

		// a page (or event) asks for its place: PageDetailsActivity calls startActivity(parent, title, placeId, null)
		MapDisplayActivity placeMap = start(MapDisplayActivity.class, highlightIntent("Food Court", 503));
		// The wait needs both the markers and a zoom of exactly 14, so that the camera has moved
		// onto the highlighted place before it is read.
		final GoogleMap highlighted = map(placeMap);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return markers(highlighted).size() == 3 && highlighted.getCameraPosition().zoom == 14;
			}
		});
		// With a single highlighted place, the target must equal that place's own coordinates to
		// within 1e-9 rather than a box centre.
		assertEquals(45.42511, highlighted.getCameraPosition().target.latitude, 1e-9);
		assertEquals(-75.69871, highlighted.getCameraPosition().target.longitude, 1e-9);
		// The highlighted place's info window is already open, and the screen title comes from the
		// title passed in the intent.
		assertEquals("Food Court", text(placeMap, R.id.map_marker_info_window_title));
		assertEquals("Food Court", placeMap.getTitle().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTapOnAMarkerOpensItsInfoWindowWhichHandsDirectionsToAMapsApp() {
		// Declares the location feature on the shadow package manager before the map screen
		// starts.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		final MapDisplayActivity mapScreen = start(MapDisplayActivity.class, mapIntentFrom(landingIntent()));
		GoogleMap map = map(mapScreen);
		// A lambda works here because map is effectively final, just as the anonymous classes
		// elsewhere need final locals.
		waitFor(() -> markers(map).size() == 3);
		// the user taps the rightmost marker drawn (Main Stage) where it is drawn
		View mapView = mapScreen.getSupportFragmentManager().findFragmentByTag("map").getView();
		// Draws the map view into an off-screen bitmap so the test can tap a spot that is actually
		// drawn.
		Bitmap shot = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(shot));
		Point spot = null;
		// Scans columns from right to left, each one top to bottom, and stops at the first pixel
		// equal to that exact ARGB value; a matching pixel must be present, because x has no lower
		// bound.
		for (int x = shot.getWidth() - 1; spot == null; x--) {
			for (int y = 0; y < shot.getHeight() && spot == null; y++) {
				spot = shot.getPixel(x, y) == 0xFFD32F2F ? new Point(x, y) : null;
			}
		}
		// A down event followed by an up event at the same point makes a tap on the map view.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, spot.x, spot.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, spot.x, spot.y, 0));
		// The info window is added to the view tree only once the tap is handled, so the check
		// polls for its title view.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return mapScreen.findViewById(R.id.map_marker_info_window_title) != null;
			}
		});
		assertEquals("Main Stage", text(mapScreen, R.id.map_marker_info_window_title));
		assertEquals("1 River Road", text(mapScreen, R.id.map_marker_info_window_address));
		assertEquals("+1 555 0101", text(mapScreen, R.id.map_marker_info_window_phone));

		// no device location: a geo: intent with the destination only
		tapInfoWindow(mapScreen);
		// getNextStartedActivity takes the intent off the queue, so the second tap's intent is
		// read fresh further down.
		Intent directions = shadowOf(mapScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// With no last-known location the URI holds 0,0 and a query of the place's latitude and
		// longitude, followed by its title with spaces turned into plus signs.
		assertEquals("geo:0,0?q=45.42162,-75.69699(Main+Stage)", directions.getData().toString());

		// with a device fix: a maps URL from there to the place
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The fix is set on the GPS provider with the current time, and it must be in place before
		// the second tap.
		here.setLatitude(45.41);
		here.setLongitude(-75.7);
		here.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		tapInfoWindow(mapScreen);
		directions = shadowOf(mapScreen).getNextStartedActivity();
		// With a fix, saddr comes from the device (45.41, -75.7), daddr from Main Stage's
		// coordinates, and dirflg is d.
		assertEquals("http://maps.google.com/maps?saddr=45.41,-75.7&daddr=45.42162,-75.69699&dirflg=d",
				directions.getData().toString());
	}

	@Test
	public void placesTabSortsAsTheButtonSaysFiltersByTitleAndShowsThePickedPlace() {
		final MapDisplayActivity mapScreen = start(MapDisplayActivity.class, mapIntentFrom(landingIntent()));
		final GoogleMap map = map(mapScreen);
		// tab also checks that the tab's indicator label reads Places before switching to it.
		tab(mapScreen, "places", "Places");
		ListView list = (ListView) mapScreen.findViewById(R.id.place_list);
		// "alphabetical" with direction true: ascending titles
		assertEquals("Food Court|Main Stage|River Tent", titlesOf(list));

		// Ascending order of titles: Food Court sorts before Main Stage, which sorts before River
		// Tent.
		EditText search = (EditText) mapScreen.findViewById(R.id.search_bar);
		// The leading space and capital letters still have to match only River Tent, so the
		// expected list shows the filter ignoring both.
		search.setText(" TENT");
		// The filter result is applied on the main looper, so the looper is run before the list is
		// read.
		idle();
		assertEquals("River Tent", titlesOf(list));

		// Clicks the first visible row, which after filtering is the only one.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return mapScreen.findViewById(R.id.map_marker_info_window_title) != null
						&& map.getCameraPosition().zoom == 14;
			}
		});
		// Picking a place switches back to the map tab, opens that place's info window, centres on
		// it at zoom 14 and clears the search box.
		assertEquals("map", currentTab(mapScreen));
		assertEquals("River Tent", text(mapScreen, R.id.map_marker_info_window_title));
		assertEquals(45.42363, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals("", search.getText().toString());
	}

	@Test
	public void placesTabSortsByWeightWhenTheButtonSaysDragAndDrop() throws Exception {
		// Edits button 2003's ordering in the backend's buttons section and installs the sample
		// data again, so the saved data has the change before any screen starts.
		JSONArray buttons = new JSONArray(Backend.get(1561, "buttons"));
		for (int i = 0; i < buttons.length(); i++) {
			if (buttons.getJSONObject(i).getLong("id") == 2003) {
				buttons.getJSONObject(i).getJSONObject("config").put("ordering", "drag-n-drop");
			}
		}
		Backend.put(1561, "buttons", buttons.toString());
		SampleData.install(1561);
		MapDisplayActivity mapScreen = start(MapDisplayActivity.class, mapIntentFrom(landingIntent()));
		tab(mapScreen, "places", "Places");
		// places 501-503 weigh 1-3
		assertEquals("Main Stage|River Tent|Food Court", titlesOf((ListView) mapScreen.findViewById(R.id.place_list)));
	}

	@Test
	public void routesTabDrawsTheKmlOfOneOrAllRoutesAndSaysWhenOffline() {
		MapDisplayActivity mapScreen = start(MapDisplayActivity.class, mapIntentFrom(landingIntent()));
		final GoogleMap map = map(mapScreen);
		// The routes list begins with a Show all routes row, followed by one row for each route.
		tab(mapScreen, "routes", "Routes");
		ListView list = tabList(mapScreen, "routes");
		assertEquals("Show all routes|Bike loop|Riverside walk", titlesOf(list));

		// The view passed is null because only the position decides the pick; position 0 shows
		// every route.
		list.performItemClick(null, 0, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Three polylines are expected, because the bike loop has two line strings and the
				// riverside walk has one.
				return polylines(map).size() == 3;
			}
		});
		assertEquals("map", currentTab(mapScreen));
		// bike loop: two line strings, riverside walk: one; KML gives lon,lat
		LatLng first = points(polylines(map).get(0)).get(0);
		assertEquals(45.42162, first.latitude, 1e-9);
		assertEquals(-75.69699, first.longitude, 1e-9);
		CameraPosition camera = map.getCameraPosition();
		// The camera is fitted to every route point; its latitude is the midpoint of 45.39871 and
		// 45.43121.
		assertEquals((45.39871 + 45.43121) / 2, camera.target.latitude, 0.001);
		assertTrue(camera.zoom <= 14);

		// Picking a route switched to the map tab, so the routes tab is opened again and its list
		// looked up afresh.
		tab(mapScreen, "routes", "Routes");
		list = tabList(mapScreen, "routes");
		list.performItemClick(null, 2, 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Position 2 is the riverside walk, which alone gives one polyline of three
				// points, replacing what was drawn before.
				return polylines(map).size() == 1 && points(polylines(map).get(0)).size() == 3;
			}
		});

		tab(mapScreen, "routes", "Routes");
		list = tabList(mapScreen, "routes");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device offline; picking a route then shows a toast and
		// leaves the routes tab selected.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals("routes", currentTab(mapScreen));
	}

	@Test
	public void aRouteWhoseKmlCannotBeHadIsSkippedAndTheOthersDraw() {
		// The bike loop's KML returns 404, so showing every route draws only the riverside walk's
		// single three-point polyline.
		Backend.fault(404, "/files/routes/bike-loop.kml", "");
		MapDisplayActivity mapScreen = start(MapDisplayActivity.class, mapIntentFrom(landingIntent()));
		final GoogleMap map = map(mapScreen);
		tab(mapScreen, "routes", "Routes");
		ListView list = tabList(mapScreen, "routes");
		list.performItemClick(null, 0, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return polylines(map).size() == 1;
			}
		});
		assertEquals(3, points(polylines(map).get(0)).size());
		// The failed KML was still requested, which shows the route was tried and then skipped
		// rather than never fetched.
		assertTrue(Backend.requests().contains("/files/routes/bike-loop.kml"));
	}

	@Test
	public void friendsCheckedInWithFacebookGetMarkersAndAPickedFriendIsCentred() {
		AppState appState = new AppState(app);
		// The check-in source and user id are stored on AppState before the map screen starts.
		appState.setCheckedInSource(2);
		appState.setFacebookUserId("100000");
		final MapDisplayActivity mapScreen = start(MapDisplayActivity.class, mapIntentFrom(landingIntent()));
		final GoogleMap map = map(mapScreen);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Friend markers are told apart by a snippet that begins with Friend_, and two are
				// expected.
				return friendMarkers(map).size() == 2;
			}
		});
		for (Object marker : friendMarkers(map)) {
			assertNotNull("profile picture", get(options(marker), "icon"));
		}
		// Each friend marker's icon is a fetched profile picture, and the backend records the
		// request for one friend's picture path.
		assertTrue(Backend.requests().contains("/100001/picture"));

		tab(mapScreen, "friends", "Friends");
		final ListView list = tabList(mapScreen, "friends");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The adapter may still be null while check-ins load, so both its presence and its
				// count are polled.
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
		// The order of the two friends isn't fixed, so the row is found by the label of item 0:
		// index 0 if it matches, otherwise index 1.
		int kim = "Kim Friend".equals(((CheckinInfo) list.getAdapter().getItem(0)).getLabel()) ? 0 : 1;
		list.performItemClick(null, kim, kim);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Picking a friend centres the map on that friend at zoom 14 and opens the
				// friend's info window, with both friend markers still on the map.
				return map.getCameraPosition().zoom == 14 && friendMarkers(map).size() == 2
						&& mapScreen.findViewById(R.id.map_marker_info_window_title) != null;
			}
		});
		assertEquals(45.42411, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals("Kim Friend", text(mapScreen, R.id.map_marker_info_window_title));
	}

	@Test
	public void mapLandingShowsDirectionsAndOpensTheIllustratedMapAndTheMapScreen() {
		Intent landing = landingIntent();
		// The closest child and closest place extras set on the landing intent must come through
		// to the map intent.
		landing.putExtra(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID, 1561L);
		landing.putExtra(LandingActivity.EXTRA_CLOSEST_PLACE_ID, 502L);
		final MapLandingActivity mapLanding = start(MapLandingActivity.class, mapButtonIntent(landing));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The directions are loaded into the WebView with loadDataWithBaseURL, so the
				// check waits for that call to be recorded.
				return shadowOf((WebView) mapLanding.findViewById(R.id.map_directions)).getLastLoadDataWithBaseURL() != null;
			}
		});
		assertEquals("Map", mapLanding.getTitle().toString());
		assertTrue(shadowOf((WebView) mapLanding.findViewById(R.id.map_directions)).getLastLoadDataWithBaseURL().data
				.contains("Take the river bus to Main Stage wharf."));

		View illustrated = mapLanding.findViewById(R.id.graphical_map_button);
		// The illustrated map button is visible for this festival, and clicking it starts the
		// illustrated map screen.
		assertEquals(View.VISIBLE, illustrated.getVisibility());
		illustrated.performClick();
		assertEquals(IllustratedMapActivity.class.getName(),
				shadowOf(mapLanding).getNextStartedActivity().getComponent().getClassName());

		mapLanding.findViewById(R.id.google_map_button).performClick();
		Intent map = shadowOf(mapLanding).getNextStartedActivity();
		assertEquals(MapDisplayActivity.class.getName(), map.getComponent().getClassName());
		// Ordering comes from the button's config; the title and both closest ids are handed on
		// unchanged.
		assertEquals(MapButtonConfig.Ordering.ALPHABETICAL, map.getSerializableExtra("ordering"));
		assertEquals("Map", map.getCharSequenceExtra("title").toString());
		assertEquals(1561L, map.getLongExtra(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID, -1));
		assertEquals(502L, map.getLongExtra(LandingActivity.EXTRA_CLOSEST_PLACE_ID, -1));
	}

	@Test
	public void mapFromTheLandingScreenFramesTheClosestPlaceAndTheDevice() {
		// This fix is on the network provider and has no time set, unlike the GPS fix used in the
		// directions test.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(45.41163);
		here.setLongitude(-75.71091);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Intent landing = landingIntent();
		landing.putExtra(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID, 1561L);
		landing.putExtra(LandingActivity.EXTRA_CLOSEST_PLACE_ID, 502L);

		MapDisplayActivity mapScreen = start(MapDisplayActivity.class, mapIntentFrom(landing));
		final GoogleMap map = map(mapScreen);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A non-zero latitude shows the camera has left its starting target before the
				// frame is checked.
				return markers(map).size() == 3 && map.getCameraPosition().target.latitude != 0;
			}
		});
		// the box of River Tent (45.42363, -75.70091) and the device, not of all three places
		assertEquals((45.42363 + 45.41163) / 2, map.getCameraPosition().target.latitude, 0.001);
		assertEquals((-75.70091 + -75.71091) / 2, map.getCameraPosition().target.longitude, 0.001);
	}

	@Test
	public void illustratedMapShowsTheMapImagesOneAtATime() {
		// Started directly, with no extras, since the illustrated map needs none from a landing
		// screen.
		final IllustratedMapActivity illustrated = start(IllustratedMapActivity.class,
				new Intent(app, IllustratedMapActivity.class));
		final ZoomableImageView image = (ZoomableImageView) illustrated.findViewById(R.id.illustratedMapView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The image view holds a BitmapDrawable only once the first map image has loaded.
				return image.getDrawable() instanceof BitmapDrawable;
			}
		});
		final Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals("Illustrated map", illustrated.getTitle().toString());
		assertEquals(View.VISIBLE, illustrated.findViewById(R.id.navigation_bar).getVisibility());
		assertEquals("1 of 2", text(illustrated, R.id.sequence_page_title));

		// The page title changes at once on next, while the new bitmap arrives later and is
		// awaited separately.
		illustrated.findViewById(R.id.next_page_button).performClick();
		assertEquals("2 of 2", text(illustrated, R.id.sequence_page_title));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Compared by identity: a different Bitmap object means the second image has
				// replaced the first.
				return ((BitmapDrawable) image.getDrawable()).getBitmap() != first;
			}
		});
		assertTrue(Backend.requests().contains("/files/img/site-map-1561-night.png"));

		// Next on the last page wraps to 1 of 2, and previous on the first page wraps to 2 of 2.
		illustrated.findViewById(R.id.next_page_button).performClick();
		assertEquals("1 of 2", text(illustrated, R.id.sequence_page_title));
		illustrated.findViewById(R.id.previous_page_button).performClick();
		assertEquals("2 of 2", text(illustrated, R.id.sequence_page_title));
	}

	// ---- how the screens are reached

	/** The landing screen of app 1561 (no closest child or place). */
	private Intent landingIntent() {
		return new Intent(app, LandingActivity.class);
	}

	/** Presses the landing screen's MAP button (2003: ordering "alphabetical", direction true). */
	private Intent mapButtonIntent(Intent landingIntent) {
		// The app id must be stored before the landing screen starts, so that it shows app 1561's
		// buttons.
		new AppState(app).setAppId(1561); // chosen on the first start
		final LandingActivity landing = start(LandingActivity.class, landingIntent);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The buttons appear after the app data loads, so the check polls the decor view
				// tree for a live Map button.
				return findButton(landing.getWindow().getDecorView(), "Map") != null;
			}
		});
		findButton(landing.getWindow().getDecorView(), "Map").performClick();
		Intent intent = shadowOf(landing).getNextStartedActivity();
		// With directions and map images the Map button opens the map landing screen, not the map
		// itself.
		assertEquals(MapLandingActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Depth-first, parent before children: returns the first view whose tag is a Button model with
	 * this title and which has a click listener, or null if none matches.
	 */
	private static View findButton(View view, String title) {
		if (view.getTag() instanceof Button && title.equals(((Button) view.getTag()).getTitle()) && view.hasOnClickListeners()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findButton(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The map landing screen's map button. */
	private Intent mapIntentFrom(Intent landing) {
		// Waits for the directions to load, the same check the map landing test makes, before
		// clicking the map button.
		final MapLandingActivity mapLanding = start(MapLandingActivity.class, mapButtonIntent(landing));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return shadowOf((WebView) mapLanding.findViewById(R.id.map_directions)).getLastLoadDataWithBaseURL() != null;
			}
		});
		mapLanding.findViewById(R.id.google_map_button).performClick();
		Intent intent = shadowOf(mapLanding).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/** What a page's or an event's map button starts for its place. */
	private Intent highlightIntent(String title, long placeId) {
		// A bare activity started with setup stands in as the page that asks for the map.
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		new AppState(page).loadData(); // the page's screen has the app data loaded
		// startActivity is given a null last argument, as a page does for a place.
		MapDisplayActivity.startActivity(page, title, placeId, null);
		return shadowOf(page).getNextStartedActivity();
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup carries the activity through create, start, resume and visible before it is
		// recorded for teardown.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	// ---- what the user sees

	private static GoogleMap map(MapDisplayActivity mapScreen) {
		// Runs the looper first so the fragment's map is in place before it is read.
		idle();
		GoogleMapFragment fragment = (GoogleMapFragment) mapScreen.getSupportFragmentManager().findFragmentByTag("map");
		assertNotNull(fragment.getMap());
		return fragment.getMap();
	}

	/**
	 * Taps the tab with this tag, checking its label. (Robolectric's TabHost keeps the tab specs
	 * without indicator views; a tap on an indicator calls setCurrentTab.)
	 */
	private static void tab(MapDisplayActivity mapScreen, final String tag, String label) {
		final TabHost host = (TabHost) mapScreen.findViewById(android.R.id.tabhost);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The tab spec may be added only after data loads, so the check polls for it by
				// tag.
				return shadowOf(host).getSpecByTag(tag) != null;
			}
		});
		assertEquals(View.VISIBLE, mapScreen.findViewById(android.R.id.tabs).getVisibility());
		// The label is read from the spec's shadow, since Robolectric's TabHost keeps specs
		// without indicator views.
		assertEquals(label, shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorLabel());
		host.setCurrentTabByTag(tag);
		idle();
		assertEquals(tag, currentTab(mapScreen));
	}

	/** The list a tab's fragment shows (the support library wraps a fragment's view in a frame). */
	private static ListView tabList(MapDisplayActivity mapScreen, String tag) {
		View view = mapScreen.getSupportFragmentManager().findFragmentByTag(tag).getView();
		// The support library wraps the fragment's view in a frame, and the list is that frame's
		// first child.
		return (ListView) ((ViewGroup) view).getChildAt(0);
	}

	private static String currentTab(MapDisplayActivity mapScreen) {
		return ((TabHost) mapScreen.findViewById(android.R.id.tabhost)).getCurrentTabTag();
	}

	private static void tapInfoWindow(Activity activity) {
		// The title's parent holds the window's contents, and the parent of that is the clickable
		// info window.
		View contents = (View) activity.findViewById(R.id.map_marker_info_window_title).getParent();
		((View) contents.getParent()).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Joins each adapter item's toString with a vertical bar, as in A|B|C; an empty adapter gives
	 * an empty string.
	 */
	private static String titlesOf(ListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (i > 0) {
				titles.append('|');
			}
			titles.append(list.getAdapter().getItem(i).toString());
		}
		return titles.toString();
	}

	// ---- what the map stand-in holds (read directly)

	private static List<?> markers(GoogleMap map) {
		// Copies the map's markers field, so the caller gets a snapshot that later additions to
		// the map don't change.
		return new ArrayList<Object>((List<?>) get(map, "markers"));
	}

	private static List<Object> friendMarkers(GoogleMap map) {
		List<Object> friends = new ArrayList<Object>();
		for (Object marker : markers(map)) {
			// Keeps the markers whose options snippet begins with Friend_; the snippet is read
			// with reflection like the other fields.
			if (((String) get(options(marker), "snippet")).startsWith("Friend_")) {
				friends.add(marker);
			}
		}
		return friends;
	}

	private static List<?> polylines(GoogleMap map) {
		return new ArrayList<Object>((List<?>) get(map, "polylines"));
	}

	@SuppressWarnings("unchecked")
	private static List<LatLng> points(Object polyline) {
		// Reads polyline.options.points in two reflective steps.
		return (List<LatLng>) get(get(polyline, "options"), "points");
	}

	private static Object options(Object marker) {
		return get(marker, "options");
	}

	/**
	 * Looks for a declared field by name in the object's class and then in each superclass, and
	 * returns the first match after making it accessible.
	 */
	private static Object get(Object object, String name) {
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				// An access failure after setAccessible is rethrown unchecked, so the test fails
				// at once.
				throw new IllegalStateException(e);
			}
		}
		// Reached only when no class in the chain declares the field.
		throw new IllegalStateException("no field " + name);
	}

	// ---- waiting

	private static void idle() {
		// Runs every task queued on the main looper up to now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	private static void waitFor(Callable<Boolean> condition) {
		// A checked exception from the condition is rethrown as an AssertionError, so the lambda
		// can throw it unchecked.
		Wait.until(15000, () -> {
			try {
				return condition.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
