/*
 * Tests LandingActivity's buttons by finding each visible label in the view tree, clicking its
 * clickable ancestor and reading the intent the screen started. The backend is reset before each
 * test, and startLanding installs app 1561, pins the client version and waits for the Settings
 * label. Tests that need other data change the backend JSON first, through addButtons or by
 * editing the festival, page tag or page entries, and only then start the screen. assertOpens
 * checks the target class, the title extra and the slideshow extra that each button launch
 * carries. Dialog outcomes are read from the latest AlertDialog, and refresh, sign in and
 * switching apps are awaited with Wait.until.
 */
package com.miretra.mea2.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.AlertsActivity;
import com.miretra.mea2.activities.ArtezActivity;
import com.miretra.mea2.activities.CheckinActivity;
import com.miretra.mea2.activities.ContinuousCaptureActivity;
import com.miretra.mea2.activities.DelegateInternalLoginActivity;
import com.miretra.mea2.activities.EventListActivity;
import com.miretra.mea2.activities.InfoItemsActivity;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.activities.MapLandingActivity;
import com.miretra.mea2.activities.MergedPagesActivity;
import com.miretra.mea2.activities.MyEventAppActivity;
import com.miretra.mea2.activities.NewsItemListActivity;
import com.miretra.mea2.activities.PageDetailsActivity;
import com.miretra.mea2.activities.PageListActivity;
import com.miretra.mea2.activities.QuizInfoActivity;
import com.miretra.mea2.activities.SettingsActivity;
import com.miretra.mea2.activities.SlideshowActivity;
import com.miretra.mea2.activities.SouvenirCamActivity;
import com.miretra.mea2.activities.SponsorListActivity;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.activities.fragments.LocationDisabledDialog;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.mea2.testutil.Wait;
import com.miretra.mea2.views.SlideshowLayout;
import com.whamcitylights.lib.activity.WhamActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The landing screen's buttons (jobs 5-7 of the start issue): each opens its screen, refresh, sign in/out. */
@RunWith(RobolectricTestRunner.class)
public class LandingButtonsTest {

	private static final String WEB = "com.miretra.mea2.activities.WebBrowserActivity";

	/**
	 * The Robolectric application, shared by the helpers that read AppState and system services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Backend.reset();
		// The device reports a camera and location, the features the camera and tracker buttons
		// rely on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
	}

	/** Starts the landing screen of app 1561 as MyEventAppActivity does and waits for its buttons. */
	private LandingActivity startLanding() {
		// No update offer: its dialog would come up over the ones these tests read.
		Backend.put(1561, "client-android", "{\"version\":\"1.0.0\",\"versionCode\":1}");
		// Installs app 1561 after the client-android entry is set, so the installed data includes
		// it.
		SampleData.install(1561);
		new AppState(app).setAppId(1561);
		// CLEAR_TOP is set as in the app's own launch of this screen.
		Intent intent = new Intent(app, LandingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
		// Buttons are laid out after the data loads, so the test waits up to 20 s for the Settings
		// label, which appears once the screen is built.
		Wait.until(20000, () -> findLabel(landing, "Settings") != null);
		return landing;
	}

	private static TextView findLabel(LandingActivity landing, String label) {
		return find(landing.findViewById(android.R.id.content), label);
	}

	/**
	 * Searches depth first and returns the first TextView that is shown and whose text matches
	 * exactly; hidden views are skipped so a stale or collapsed label does not count. Returns null
	 * when nothing matches.
	 */
	private static TextView find(View view, String label) {
		// contentEquals compares the characters of any CharSequence, so styled text matches the
		// plain label too.
		if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses the button showing this label (its label, or the button view holding it) as a user does. */
	private static Intent press(LandingActivity landing, String label) {
		// The label is often a TextView inside a button layout, so its clickable parent has to be
		// found.
		View view = findLabel(landing, label);
		assertNotNull("no button " + label, view);
		// Climbs from the label to the first ancestor with a click listener, which is the view a
		// user's tap would reach.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Idling runs whatever the click posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the press started no screen, as with dialogs, the tracker or refresh.
		return shadowOf(landing).getNextStartedActivity();
	}

	/** Adds buttons to app 1561 on the backend (before the landing screen is started). */
	private static void addButtons(String... buttons) throws Exception {
		// Appends to the buttons app 1561 already has on the backend, so the sample buttons stay
		// in place.
		JSONArray all = new JSONArray(Backend.get(1561, "buttons"));
		for (String button : buttons) {
			JSONObject json = new JSONObject(button);
			// Fills in the fields every added button gets: status 2, the android target, the
			// middle position, weight 50 and a lastUpdated time.
			json.put("status", 2).put("targets", new JSONArray("[\"android\"]")).put("position", "middle").put("weight", 50).put("lastUpdated", "2024-07-01T18:00:00+0000");
			all.put(json);
		}
		Backend.put(1561, "buttons", all.toString());
	}

	/**
	 * The title is both the failure message and the expected title extra; every button launch must
	 * also carry the slideshow extra, whatever its value.
	 */
	private static void assertOpens(Intent intent, Class<?> screen, String title) {
		assertNotNull(title + " opened nothing", intent);
		assertEquals(title, screen.getName(), intent.getComponent().getClassName());
		assertEquals(title, intent.getStringExtra("title"));
		assertTrue(intent.hasExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW));
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * True only when the latest dialog is showing and its message is exactly the given string
	 * resource; a missing dialog or message gives false rather than failing.
	 */
	private static boolean hasMessage(int message, LandingActivity landing) {
		AlertDialog dialog = latestDialog();
		return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
				&& landing.getString(message).equals(shadowOf(dialog).getMessage().toString());
	}

	/**
	 * Presses each sample button in turn and checks the screen it starts and the extras that
	 * screen reads; an external link opens a VIEW intent instead, and Feed, Tracker and Settings
	 * each take their own path.
	 */
	@Test
	public void everyButtonOpensItsScreenWithTheExtrasItReads() throws Exception {
		// An external link with internal false, added so there is a button that leaves the app.
		addButtons("{\"id\": 2091, \"title\": \"Outside\", \"function\": \"link\", \"config\": {\"url\": \"https://cms.example/files/tickets.html\", \"internal\": false}}");
		LandingActivity landing = startLanding();
		// the crowded middle table scrolls below the top row, its last row shown
		int[] middle = new int[2];
		TableLayout table = (TableLayout) landing.findViewById(R.id.landing_buttons);
		table.getLocationOnScreen(middle);
		// The top of the middle table is at or below the bottom of the top button row, so the rows
		// do not overlap.
		assertTrue(middle[1] >= landing.findViewById(R.id.top_buttons_container).getBottom());
		// A last row with height shows that the crowded table laid out all its rows.
		assertTrue(table.getChildAt(table.getChildCount() - 1).getHeight() > 0);

		Intent intent = press(landing, "Schedule");
		assertOpens(intent, EventListActivity.class, "Schedule");
		// The event list gets the button id 2001 and the featured tag 101 from that button's
		// config.
		assertEquals(2001, intent.getLongExtra(EventListActivity.EXTRA_BUTTON_ID, 0));
		assertEquals(101, intent.getLongExtra(EventListActivity.EXTRA_FEATURED_TAG_ID, 0));

		intent = press(landing, "Visitor guide");
		assertOpens(intent, PageDetailsActivity.class, "Visitor guide");
		assertEquals(704, intent.getLongExtra(PageDetailsActivity.EXTRA_PAGE_ID, 0));

		intent = press(landing, "Delegates");
		assertOpens(intent, PageListActivity.class, "Delegates");
		assertEquals(2002, intent.getLongExtra(PageListActivity.EXTRA_BUTTON_ID, 0));

		intent = press(landing, "Speakers");
		assertOpens(intent, PageDetailsActivity.class, "Speakers");
		// A button over two pages opens the first of them and passes both ids, the colour and
		// bottom navigation for paging.
		long[] pageIds = intent.getLongArrayExtra(PageDetailsActivity.EXTRA_PAGE_ID_LIST);
		assertEquals(2, pageIds.length);
		assertEquals(pageIds[0], intent.getLongExtra(PageDetailsActivity.EXTRA_PAGE_ID, 0));
		assertTrue(intent.hasExtra(PageDetailsActivity.EXTRA_BACKGROUND_COLOR));
		assertEquals(PageDetailsActivity.NavigationButtonGroupLocation.Bottom,
				intent.getSerializableExtra(PageDetailsActivity.EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION));

		intent = press(landing, "All about");
		assertOpens(intent, MergedPagesActivity.class, "All about");
		// Merged pages receive the tag ids 303 and 305 from the button in order.
		assertArrayEquals(new long[] {303, 305}, intent.getLongArrayExtra(MergedPagesActivity.EXTRA_TAG_IDS));

		assertOpens(press(landing, "News"), NewsItemListActivity.class, "News");
		assertOpens(press(landing, "Photo frame"), SouvenirCamActivity.class, "Photo frame");

		intent = press(landing, "Map");
		assertOpens(intent, MapLandingActivity.class, "Map");
		// The map landing screen needs an ordering extra; the test only checks that it is there.
		assertNotNull(intent.getSerializableExtra("ordering"));

		intent = press(landing, "Website");
		assertOpens(intent, WebBrowserActivity.class, "Website");
		assertEquals("https://cms.example/files/about.html", intent.getStringExtra(WebBrowserActivity.EXTRA_URL));

		intent = press(landing, "Outside");
		// With internal false the link leaves the app through an ACTION_VIEW intent carrying the
		// URL as its data.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://cms.example/files/tickets.html", intent.getDataString());

		intent = press(landing, "Admission");
		assertOpens(intent, WebBrowserActivity.class, "Admission");
		// The admission page is sent as HTML plus the ticket phone and ticket URL from the
		// festival data.
		assertTrue(intent.getStringExtra(WebBrowserActivity.EXTRA_HTML).contains("Day pass 20"));
		assertEquals("+1 555 0100", intent.getStringExtra(WebBrowserActivity.EXTRA_TICKET_PHONE));
		assertEquals("https://cms.example/files/tickets.html", intent.getStringExtra(WebBrowserActivity.EXTRA_TICKET_URL));

		intent = press(landing, "About");
		assertOpens(intent, WebBrowserActivity.class, "About");
		assertTrue(intent.getStringExtra(WebBrowserActivity.EXTRA_HTML).contains("Concerts, theatre and food"));

		assertOpens(press(landing, "Sponsors"), SponsorListActivity.class, "Sponsors");
		assertOpens(press(landing, "Our sponsor"), SponsorListActivity.class, "Our sponsor");
		assertOpens(press(landing, "Check in"), CheckinActivity.class, "Check in");

		intent = press(landing, "Light show");
		assertOpens(intent, WebBrowserActivity.class, "Light show");
		// Outside its date window the light show button opens a plain page with this text;
		// lightShowOpensInItsDateWindow covers the window.
		assertEquals("<p>The light show runs during the opening concert.</p>", intent.getStringExtra(WebBrowserActivity.EXTRA_HTML));

		intent = press(landing, "Donate");
		assertOpens(intent, ArtezActivity.class, "Donate");
		// Donate passes its event id as a string and its button id as a long.
		assertEquals("4711", intent.getStringExtra("ArtezEventId"));
		assertEquals(2014, intent.getLongExtra("ArtezButtonId", 0));

		intent = press(landing, "Scan");
		assertOpens(intent, ContinuousCaptureActivity.class, "Scan");
		assertNotNull(intent.getParcelableExtra(ContinuousCaptureActivity.EXTRA_BUTTON_CONFIG));

		intent = press(landing, "Quiz");
		assertOpens(intent, QuizInfoActivity.class, "Quiz");
		assertNotNull(intent.getExtras().get(QuizInfoActivity.EXTRA_BUTTON_CONFIG));

		assertEquals(InfoItemsActivity.class.getName(), press(landing, "More").getComponent().getClassName());
		intent = press(landing, "Alerts");
		assertEquals(AlertsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Alerts", intent.getStringExtra("title"));
		assertEquals(SlideshowActivity.class.getName(), press(landing, "Slideshow").getComponent().getClassName());

		press(landing, "Settings");
		// Settings is started for a result, so it shows up in the for-result queue and not as the
		// next started activity.
		assertEquals(SettingsActivity.class.getName(), shadowOf(landing).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// the feed is fetched first, then the news list opens with its items
		findLabel(landing, "Feed").performClick();
		Wait.until(10000, () -> shadowOf(landing).peekNextStartedActivity() != null);
		intent = shadowOf(landing).getNextStartedActivity();
		assertEquals(NewsItemListActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getParcelableArrayListExtra(NewsItemListActivity.NEWS_ITEM_LIST).isEmpty());

		// the tracker opens no screen: it starts recording the journey
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on, the first press registers location listeners and starts no screen.
		assertNull(press(landing, "Tracker"));
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		// A second press stops tracking, removing every listener.
		press(landing, "Tracker");
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		// with location off the user is told so
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, pressing Tracker shows LocationDisabledDialog instead of starting updates.
		press(landing, "Tracker");
		assertNotNull(landing.getSupportFragmentManager().findFragmentByTag(LocationDisabledDialog.TAG));
	}

	@Test
	public void mapWithoutDirectionsOrMapsOpensTheMapDisplay() throws Exception {
		// Without directions and with an empty maps list there is nothing for the map landing
		// screen to choose from, so Map opens the map display directly.
		JSONObject festival = new JSONObject(Backend.get(1561, "festival"));
		festival.remove("directions");
		festival.put("maps", new JSONArray());
		Backend.put(1561, "festival", festival.toString());
		LandingActivity landing = startLanding();

		Intent intent = press(landing, "Map");
		assertEquals(MapDisplayActivity.class.getName(), intent.getComponent().getClassName());
		// The title extra is read as a CharSequence here.
		assertEquals("Map", intent.getCharSequenceExtra("title").toString());
	}

	@Test
	public void lightShowOpensInItsDateWindow() throws Exception {
		JSONObject festival = new JSONObject(Backend.get(1561, "festival"));
		// A start and end around the present put the test inside the light show's window, so the
		// button opens WhamActivity.
		festival.put("whamCityLightsStart", "2000-01-01T00:00:00+0000").put("whamCityLightsEnd", "2099-12-31T00:00:00+0000");
		Backend.put(1561, "festival", festival.toString());
		LandingActivity landing = startLanding();

		assertOpens(press(landing, "Light show"), WhamActivity.class, "Light show");
	}

	@Test
	public void aButtonWithAnAccessCodeOpensOnlyWithTheRightCode() throws Exception {
		// A news button locked with access code 4242.
		addButtons("{\"id\": 2092, \"title\": \"Backstage\", \"function\": \"news\", \"accessCode\": \"4242\"}");
		LandingActivity landing = startLanding();

		// A locked button shows a code dialog instead of starting a screen.
		assertNull(press(landing, "Backstage"));
		AlertDialog dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText("1111");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A wrong code gives the invalid-code toast and starts nothing.
		assertEquals(landing.getString(R.string.button_access_verification_invalid_code), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(landing).getNextStartedActivity());

		assertNull(press(landing, "Backstage"));
		dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText("4242");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The right code opens the button's screen with its title.
		assertOpens(shadowOf(landing).getNextStartedActivity(), NewsItemListActivity.class, "Backstage");

		// the code is remembered: the next press opens at once
		assertOpens(press(landing, "Backstage"), NewsItemListActivity.class, "Backstage");
	}

	@Test
	public void aOneTimeQuizIsRefusedOnceTaken() throws Exception {
		// A quiz button that may be taken only once.
		addButtons("{\"id\": 2093, \"title\": \"Once\", \"function\": \"quiz\", \"config\": {\"oneTimeQuiz\": true}}");
		LandingActivity landing = startLanding();
		// Marked as taken after the landing screen is up, so the check happens at press time.
		new AppState(app).setQuizTaken(1561);

		assertNull(press(landing, "Once"));
		// The press starts nothing and explains in a dialog that the quiz was taken.
		assertEquals(landing.getString(R.string.quiz_already_taken), shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void meaLinksPressTheNamedButtonOrSwitchToTheChild() throws Exception {
		// Adds a link that switches to app 1562, a mea link to button 3246, and button 3246
		// itself, a page list over tag 301.
		addButtons("{\"id\": 2094, \"title\": \"North site\", \"function\": \"link\", \"config\": {\"url\": \"mea://child/1562\", \"internal\": true}}",
				"{\"id\": 2095, \"title\": \"Chat\", \"function\": \"link\", \"config\": {\"url\": \"mea://checkin/chat?ios_through_button=3246\"}}",
				"{\"id\": 3246, \"title\": \"Chat rooms\", \"function\": \"page-list\", \"config\": {\"tagIds\": [301]}}");
		LandingActivity landing = startLanding();

		Intent intent = press(landing, "Chat");
		// The link presses button 3246, so the page list opens with that button's title and id,
		// not with the link's.
		assertOpens(intent, PageListActivity.class, "Chat rooms");
		assertEquals(3246, intent.getLongExtra(PageListActivity.EXTRA_BUTTON_ID, 0));

		// Switching apps starts no screen; the landing screen reloads in place.
		assertNull(press(landing, "North site"));
		// The reload is done when the new app's Other sites label is shown and the old app's Photo
		// frame is gone.
		Wait.until(20000, () -> findLabel(landing, "Other sites") != null && findLabel(landing, "Photo frame") == null);
		assertEquals(1562, new AppState(app).getAppId());
	}

	@Test
	public void refreshShowsNewDataAndExpiredCredentialsSendTheUserBackToSignIn() throws Exception {
		LandingActivity landing = startLanding();
		JSONArray buttons = new JSONArray(Backend.get(1561, "buttons"));
		// Renames the fifth button and gives it a later lastUpdated so a refresh treats it as
		// changed.
		buttons.getJSONObject(4).put("title", "Latest news").put("lastUpdated", "2030-01-01T00:00:00+0000");
		Backend.put(1561, "buttons", buttons.toString());

		assertNull(press(landing, "Refresh"));
		// Each poll moves the looper clock by 1 s so delayed work during the refresh gets to run.
		Wait.until(20000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return hasMessage(R.string.data_successfully_refreshed, landing);
		});
		assertNotNull(findLabel(landing, "Latest news"));
		assertNull(findLabel(landing, "News"));
		// -1 is the value the test expects from getLastButtonId after a refresh.
		assertEquals(-1, AppState.getLastButtonId());

		Backend.stop();
		press(landing, "Refresh");
		// With the backend down the message starts with the failure text, a space and the
		// last-update text.
		Wait.until(20000, () -> String.valueOf(shadowOf(latestDialog()).getMessage()).startsWith(
				landing.getString(R.string.refresh_failed_check_connection) + " " + landing.getString(R.string.last_successful_update)));
		Backend.restart();

		AppState appState = new AppState(app);
		// A saved key that the backend rejects with 401 on the festival API.
		appState.saveUserKey(1561, "expired-key");
		Backend.fault(401, "/festival/1561/api/v51", "");
		press(landing, "Refresh");
		Wait.until(20000, () -> hasMessage(R.string.credentials_expired_message, landing));
		// The rejected key is removed from AppState before the dialog asks the user to sign in
		// again.
		assertNull(appState.getSavedUserKey(1561));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming restarts MyEventAppActivity and finishes the landing screen.
		assertEquals(MyEventAppActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
		assertTrue(landing.isFinishing());
	}

	@Test
	public void signInTagsTheDelegatePageAndSignOutRemovesTheTag() throws Exception {
		LandingActivity landing = startLanding();
		assertNull(findLabel(landing, "Sign out"));

		// Sign in starts the login screen for a result, and the test answers it as that screen
		// would with page 701.
		press(landing, "Sign in");
		Intent login = shadowOf(landing).getNextStartedActivityForResult().intent;
		assertEquals(DelegateInternalLoginActivity.class.getName(), login.getComponent().getClassName());
		shadowOf(landing).receiveResult(login, LandingActivity.RESULT_OK,
				new Intent().putExtra("page_id", 701L).putExtra("is_show_me", true));
		Wait.until(20000, () -> findLabel(landing, "Sign out") != null);
		assertNull(findLabel(landing, "Sign in"));
		// Signing in puts tag 302 on page 701 on the backend and records 701 as the user's own
		// page.
		assertTrue(page701Tags().contains("302"));
		assertEquals(701, new AppState(app).getDelegatesChatCheckInInfo().getSelfPageId());

		press(landing, "Sign out");
		Wait.until(20000, () -> findLabel(landing, "Sign in") != null);
		assertNull(findLabel(landing, "Sign out"));
		// Signing out removes the tag, clears the check-in info and starts the login screen again.
		assertFalse(page701Tags().contains("302"));
		assertNull(new AppState(app).getDelegatesChatCheckInInfo());
		assertEquals(DelegateInternalLoginActivity.class.getName(),
				shadowOf(landing).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void signInAndOutGoOnWithoutAPageInTheReplyOrACheckedInTag() throws Exception {
		JSONArray tags = new JSONArray(Backend.get(1561, "pageTags"));
		// Removing entry 1 leaves no checked-in tag for sign in to add.
		tags.remove(1); // "checkedin"
		Backend.put(1561, "pageTags", tags.toString());
		// The page request gets a 200 with a body that holds no page.
		Backend.fault(200, "/pages/701", "OK");
		LandingActivity landing = startLanding();

		press(landing, "Sign in");
		shadowOf(landing).receiveResult(shadowOf(landing).getNextStartedActivityForResult().intent, LandingActivity.RESULT_OK,
				new Intent().putExtra("page_id", 701L).putExtra("is_show_me", true));
		Wait.until(20000, () -> findLabel(landing, "Sign out") != null);
		// Even then, sign in stores the page id and sign out clears it.
		assertEquals(701, new AppState(app).getDelegatesChatCheckInInfo().getSelfPageId());

		press(landing, "Sign out");
		Wait.until(20000, () -> findLabel(landing, "Sign in") != null);
		assertNull(new AppState(app).getDelegatesChatCheckInInfo());
	}

	/**
	 * Returns the tag ids of page 701 on the backend as JSON text, which the sign-in tests search
	 * for the tag id.
	 */
	private static String page701Tags() throws Exception {
		JSONArray pages = new JSONArray(Backend.get(1561, "pages"));
		for (int i = 0; i < pages.length(); i++) {
			if (pages.getJSONObject(i).getLong("id") == 701) {
				return pages.getJSONObject(i).getJSONArray("tagIds").toString();
			}
		}
		throw new AssertionError("no page 701");
	}
}
