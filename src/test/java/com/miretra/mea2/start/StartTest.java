/*
 * Robolectric tests of a first start from the launcher, once with the backend up and once with its
 * ports closed. In each, launch() advances the clock one second per poll until the splash shows
 * its child list, a row click records the landing intent, and the test builds the landing screen
 * from that intent. labels() reads the landing screen's texts depth-first from four containers in
 * screen order, and StartFlowsTest reuses it.
 */
package com.miretra.mea2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.MyEventAppActivity;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.Wait;
import com.miretra.mea2.views.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1 of the start: splash, data from the backend, the child pick and the landing screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Each test starts from the sample data with the server's ports open.
		Backend.reset();
	}

	@Test
	public void firstStartLoadsTheDataOffersTheChildrenAndOpensTheLandingScreen() {
		// The device is at 1563's River Tent (place 30502).
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		// The device's last network location is set before the launch so that the closest-child
		// extras can be computed from it.
		here.setLatitude(45.40083);
		here.setLongitude(-75.71911);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		MyEventAppActivity splash = launch();
		// The splash asks for the parent festival as soon as it starts. The failure message lists
		// every request received.
		assertTrue(Backend.requests(), Backend.requests().contains("GET /festival/1561/api/v51"));

		ListView children = (ListView) splash.findViewById(R.id.children_list);
		shadowOf(children).populateItems();
		// Row order of the child list as laid out.
		assertEquals(Arrays.asList("Riverside South", "Members Summit", "Riverside North"), texts(children, R.id.child_selection_list_item_description_text));
		// The first row is Riverside South, which is 1563.
		children.getChildAt(0).performClick();
		Intent landingIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(LandingActivity.class.getName(), landingIntent.getComponent().getClassName());
		// Picking a child stores it as the current app.
		assertEquals(1563, new AppState(splash).getAppId());
		// closest by place (assets/childrenPlaces1561.json): the map frames that place
		assertEquals(1563, landingIntent.getLongExtra(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID, -1));
		assertEquals(30502, landingIntent.getLongExtra(LandingActivity.EXTRA_CLOSEST_PLACE_ID, -1));

		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, landingIntent).setup().get();
		// Waits for both the buttons and the background image, which load in the background.
		Wait.until(20000, () -> labels(landing).size() > 0
				&& ((ImageView) landing.findViewById(R.id.landing_image)).getDrawable() != null);
		assertEquals(Arrays.asList("Map", "Delegates", "Schedule", "Visitor guide", "News", "About", "Other sites", "Settings", "Refresh"),
				labels(landing));
		BannerView banners = (BannerView) landing.findViewById(R.id.banners);
		// The banner shows only once it is visible and has an image.
		Wait.until(20000, () -> banners.getVisibility() == View.VISIBLE && banners.getDrawable() != null);
	}

	@Test
	public void offlineFirstStartShowsTheBundledLandingBackground() {
		Backend.stop(); // reopened by the next reset
		MyEventAppActivity splash = launch();
		ListView children = (ListView) splash.findViewById(R.id.children_list);
		shadowOf(children).populateItems();
		// With the ports closed, the second row is picked. The landing screen can only take its
		// background from bundled assets.
		children.getChildAt(1).performClick();
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		// only assets/images/ has it
		Wait.until(20000, () -> ((ImageView) landing.findViewById(R.id.landing_image)).getDrawable() != null);
	}

	/** The launcher's splash, once it offers the children; it waits for its delay (3 s) and the backend's answer. */
	private static MyEventAppActivity launch() {
		MyEventAppActivity splash = Robolectric.buildActivity(MyEventAppActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Each poll passes one simulated second, so the 3 s delay is over after a few polls while
		// Wait also allows the backend's answer real time.
		Wait.until(20000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return splash.findViewById(R.id.children_list_container).getVisibility() == View.VISIBLE;
		});
		return splash;
	}

	/** The labels of the landing buttons in screen order: top row, middle table, bottom row. */
	static List<String> labels(LandingActivity landing) {
		List<String> out = new ArrayList<String>();
		// The containers are read in this order so that the list follows the screen from top to
		// bottom.
		for (int id : new int[] {R.id.top_buttons_container, R.id.landing_buttons, R.id.landing_buttons_lastrow, R.id.bottom_buttons}) {
			collect(landing.findViewById(id), out);
		}
		return out;
	}

	/**
	 * Reads the text with that id from each laid-out row.
	 */
	private static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Any TextView, Buttons included, adds its text. Groups are walked in child order, and
		// other views, such as images, add nothing.
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
