/*
 * Robolectric tests that start the app from the launcher splash and follow several start paths: a
 * locked-down child that asks for credentials, a child downloaded with the backend down and then
 * up, a default child chosen by countdown and later switched from the landing screen, a countdown
 * that survives list scrolling, and a delegate login. Backend.reset restores the served data
 * before each test. festival() edits the served festival of the parent app and writes it as local
 * data. The other helpers build each next activity from the intent the previous one recorded.
 * tick() advances the main looper's clock one second and returns true, so that `tick() && cond`
 * moves time forward before every check of a Wait.until condition.
 */
package com.miretra.mea2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.ChildSelectionActivity;
import com.miretra.mea2.activities.DelegateInternalLoginActivity;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.MyEventAppActivity;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.mea2.testutil.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2-4 of the start, each from the launcher: API lockdown, child apps, delegate sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowsTest {

	/**
	 * The app whose festival lists the children. festival() and page() edit and read its data.
	 */
	private static final long APP = SampleData.APP_ID;

	@Before
	public void setUp() {
		// Undoes the puts and stops of earlier tests. It also grants the manifest's permissions
		// and registers the calendar provider.
		Backend.reset();
	}

	@Test
	public void theLockedDownChildAsksForCredentialsUntilTheBackendTakesAUserOfIt() throws Exception {
		LandingActivity locked = landing(pick("Members Summit")); // 1564: not shipped, its data needs a user key
		// Robolectric records started activities but does not run them, so the test waits for the
		// intent and builds the splash of the locked child from it.
		Wait.until(20000, () -> shadowOf(locked).peekNextStartedActivity() != null);
		MyEventAppActivity splash = Robolectric.buildActivity(MyEventAppActivity.class, shadowOf(locked).getNextStartedActivity()).setup().get();
		for (String[] wrong : new String[][] { { "admin", "wrong" }, { "north", "maple" } }) { // a user of 1562 only
			signIn(wrong[0], wrong[1]);
			// Each wrong pair must bring up the invalid-password alert. Its positive button closes
			// it so that signIn can wait for the credential prompt again.
			Wait.until(20000, () -> splash.getString(R.string.api_lockdown_invalid_password)
					.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// The one pair the backend takes for 1564. Only then does the splash start the landing
		// screen.
		signIn("member", "river");
		Wait.until(20000, () -> shadowOf(splash).peekNextStartedActivity() != null);

		// The key the backend answered with is stored under the child's app id.
		assertEquals("k8-d4e5f6", new AppState(splash).getSavedUserKey(1564));
		LandingActivity landing = landing(shadowOf(splash).getNextStartedActivity());
		Wait.until(20000, () -> StartTest.labels(landing).equals(Arrays.asList("Agenda")));
	}

	@Test
	public void aChildWithoutBundledDataIsDownloadedAndWithoutTheBackendTheErrorShows() throws Exception {
		// Removes the lockdown entry together with its trailing comma so that the festival text
		// stays valid JSON. 1564 then loads without a prompt.
		Backend.put(1564, "festival", Backend.get(1564, "festival").replace("\"api-lockdown\",", ""));
		Backend.stop();
		Intent pick = pick("Members Summit");
		// 1564 has no local data and the ports are closed, so the download fails and the landing
		// screen shows the connection message.
		LandingActivity offline = landing(pick);
		Wait.until(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && offline.getString(R.string.refresh_failed_check_connection)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// After the ports reopen, a fresh landing screen built from the same pick intent downloads
		// the data and shows its button.
		Backend.restart();
		LandingActivity landing = landing(pick);
		Wait.until(20000, () -> StartTest.labels(landing).equals(Arrays.asList("Agenda")));
	}

	@Test
	public void theDefaultChildIsPickedAfterItsCountdownAndTheChildButtonSwitchesLater() throws Exception {
		// Asks for the child list at every start, with 1563 as the default and a 3-second
		// auto-select.
		festival("alwaysChooseChildrenOnStartup", true, "defaultChildApp", "1563", "appAutoselectTimeout", 3);
		MyEventAppActivity splash = launch();
		Wait.until(20000, () -> tick() && splash.findViewById(R.id.children_list_container).getVisibility() == View.VISIBLE);
		ListView children = (ListView) splash.findViewById(R.id.children_list);
		shadowOf(children).populateItems();
		assertEquals("Riverside South", rowTitle(children, 0)); // the default on top, before North
		// Only the default row carries the visible countdown.
		assertEquals(View.VISIBLE, children.getChildAt(0).findViewById(R.id.child_selection_list_item_countdown_text).getVisibility());

		// nobody taps: the countdown picks the default
		Wait.until(20000, () -> tick() && shadowOf(splash).peekNextStartedActivity() != null);
		// The controller is kept so that switchChild can take the landing screen through pause,
		// stop, restart and resume.
		ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		assertShows(controller.get(), 1563);

		// later, near the North site: the child button offers the closest child first, and the map gets it
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		// A point near the North site. The child list in the next assertion is expected closest
		// first.
		here.setLatitude(45.4312);
		here.setLongitude(-75.6823);
		shadowOf((LocationManager) splash.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		assertEquals(Arrays.asList("Riverside North", "Riverside South", "Members Summit"), switchChild(controller, "Riverside North"));
		assertShows(controller.get(), 1562);
		// The map button's intent must carry the child that is currently closest, 1562, in the
		// closest-by-average extra.
		buttonView(controller.get().getWindow().getDecorView(), Button.Function.MAP).performClick();
		assertEquals(1562, shadowOf(controller.get()).getNextStartedActivity().getLongExtra(LandingActivity.EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID, -1));

		// Switching back shows that the child button works more than once on the same landing
		// screen.
		switchChild(controller, "Riverside South");
		assertShows(controller.get(), 1563);
	}

	@Test
	public void theDefaultRowKeepsCountingDownAfterTheListWasScrolledAwayAndBack() throws Exception {
		// Appends 30 sites with ids 1601 to 1630, so the list is longer than the screen and its
		// row views are reused.
		JSONArray sites = new JSONObject(Backend.get(APP, "festival")).getJSONArray("children");
		for (int i = 1; i <= 30; i++) {
			sites.put(new JSONObject().put("id", 1600 + i).put("title", "Site " + i));
		}
		// A 5-second countdown, long enough to survive the scrolling below.
		festival("alwaysChooseChildrenOnStartup", true, "defaultChildApp", "1563", "appAutoselectTimeout", 5, "children", sites);
		MyEventAppActivity splash = launch();
		Wait.until(20000, () -> tick() && splash.findViewById(R.id.children_list_container).getVisibility() == View.VISIBLE);
		ListView children = (ListView) splash.findViewById(R.id.children_list);
		// scrolled to the end, to the middle and back to the top: the rows are bound into other row views
		for (int row : new int[] { children.getCount() - 1, children.getCount() / 2, 0 }) {
			children.setSelection(row);
			// Lays out the list at each position so that rows are rebound into other views.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more second passes after the scrolling.
		tick();
		assertEquals("Riverside South", rowTitle(children, 0));
		TextView countdown = (TextView) children.getChildAt(0).findViewById(R.id.child_selection_list_item_countdown_text);
		// A digit from 1 to 4 means the countdown has left its start of 5 and keeps running in
		// whichever view now holds the default row. The assertion message is the text that was
		// found.
		assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("[1-4]"));
	}

	@Test
	public void delegateSignInAtStartChecksTheDelegateIn() throws Exception {
		// No children means there is no list to offer. Under these settings the splash starts the
		// delegate login for a result.
		festival("authSkip", 0, "authPageTagId", 301, "children", new JSONArray());
		MyEventAppActivity splash = launch();
		Wait.until(20000, () -> tick() && shadowOf(splash).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult login = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(DelegateInternalLoginActivity.class.getName(), login.intent.getComponent().getClassName());

		Activity loginScreen = Robolectric.buildActivity(DelegateInternalLoginActivity.class, login.intent).setup().get();
		((CheckBox) loginScreen.findViewById(R.id.showme_option)).setChecked(true);
		((EditText) loginScreen.findViewById(R.id.username_edit_text)).setText("dana");
		((EditText) loginScreen.findViewById(R.id.password_edit_text)).setText("secret");
		loginScreen.findViewById(R.id.button_login).performClick();
		// The test hands the login screen's recorded result code and intent to the splash itself,
		// because nothing delivers results between separately built activities.
		shadowOf(splash).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());

		LandingActivity landing = landing(shadowOf(splash).getNextStartedActivity());
		Wait.until(20000, () -> StartTest.labels(landing).contains("Sign out"));
		assertFalse(StartTest.labels(landing).contains("Sign in"));
		// The page JSON is the failure message. The delegate is checked in when page 701's tagIds
		// include 302.
		assertTrue(page(701), new JSONObject(page(701)).getJSONArray("tagIds").toString().contains("302")); // checkedin
	}

	@Test
	public void aFestivalWithoutParentOrChildrenListsNoChildren() throws Exception {
		festival("children", new JSONArray());
		// Sets the app id directly, because the selection screen is built without an intent.
		new AppState(RuntimeEnvironment.getApplication()).setAppId(APP);
		ChildSelectionActivity selection = Robolectric.buildActivity(ChildSelectionActivity.class).setup().get();
		Wait.until(20000, () -> selection.findViewById(R.id.children_list_container).getVisibility() == View.VISIBLE);
		// An empty children array gives an adapter with no rows.
		assertEquals(0, ((ListView) selection.findViewById(R.id.children_list)).getAdapter().getCount());
	}

	/** Changes the served festival (key, value, ...) and installs the data as a former start left it. */
	private static void festival(Object... keysAndValues) throws Exception {
		// Reads the pairs two at a time. Each even slot must be a String key, and an odd count of
		// arguments fails on the last key. Values may be booleans, numbers, strings or JSONArrays.
		JSONObject festival = new JSONObject(Backend.get(APP, "festival"));
		for (int i = 0; i < keysAndValues.length; i += 2) {
			festival.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		Backend.put(APP, "festival", festival.toString());
		// Writes the app's data as served now to local storage, so that the splash starts from
		// data already present.
		SampleData.install(APP);
	}

	/**
	 * Linear search of the served pages by id. Returns null when no page has it.
	 */
	private static String page(long id) throws Exception {
		JSONArray pages = new JSONArray(Backend.get(APP, "pages"));
		for (int i = 0; i < pages.length(); i++) {
			if (pages.getJSONObject(i).getLong("id") == id) {
				return pages.getJSONObject(i).toString();
			}
		}
		return null;
	}

	/**
	 * Unlike StartTest.launch, this does not wait for the child list. Callers wait for what they
	 * need.
	 */
	private static MyEventAppActivity launch() {
		return Robolectric.buildActivity(MyEventAppActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** From the launcher, picks the child in the list; returns the intent of the landing screen. */
	private static Intent pick(String title) {
		MyEventAppActivity splash = launch();
		Wait.until(20000, () -> tick() && splash.findViewById(R.id.children_list_container).getVisibility() == View.VISIBLE);
		ListView children = (ListView) splash.findViewById(R.id.children_list);
		shadowOf(children).populateItems();
		int row = 0;
		// The loop stops only at a row with the given title. A title that is not listed runs past
		// the last row, where getChildAt gives null and the click throws.
		while (!rowTitle(children, row).equals(title)) {
			row++;
		}
		children.getChildAt(row).performClick();
		// The click records the landing intent on the splash. It is returned unbuilt.
		return shadowOf(splash).getNextStartedActivity();
	}

	private static LandingActivity landing(Intent intent) {
		// Fails early if the start led to another screen.
		assertEquals(LandingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
	}

	/** Lets a second of the splash's clock pass; true, to be chained in a wait condition. */
	private static boolean tick() {
		// Runs every task falling due within one simulated second, such as countdown and delay
		// callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return true;
	}

	private static AlertDialog prompt() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing dialog that contains the user field counts. The invalid-password alert
		// therefore does not, and null means there is no prompt yet.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.user_edit_text) != null ? dialog : null;
	}

	private static void signIn(String user, String password) {
		// Waits for the prompt, since it appears only after the background work is done.
		Wait.until(20000, () -> prompt() != null);
		AlertDialog dialog = prompt();
		((EditText) dialog.findViewById(R.id.user_edit_text)).setText(user);
		((EditText) dialog.findViewById(R.id.password_edit_text)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String rowTitle(ListView list, int row) {
		// Rows are looked up as child views, so `row` counts laid-out rows, not adapter positions.
		return ((TextView) list.getChildAt(row).findViewById(R.id.child_selection_list_item_description_text)).getText().toString();
	}

	/** Presses the child-selection button, picks the child in the list and comes back to the landing screen; returns the list. */
	private static List<String> switchChild(ActivityController<LandingActivity> controller, String title) {
		LandingActivity landing = controller.get();
		// The button must start the selection screen for a result with the pick request code.
		buttonView(landing.getWindow().getDecorView(), Button.Function.CHILD_SELECTION).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(landing).getNextStartedActivityForResult();
		assertEquals(LandingActivity.REQUEST_PICK_CHILD, pick.requestCode);
		// Pausing and stopping the landing screen mimics it being covered by the selection screen.
		controller.pause().stop();

		ChildSelectionActivity selection = Robolectric.buildActivity(ChildSelectionActivity.class, pick.intent).setup().get();
		Wait.until(20000, () -> selection.findViewById(R.id.children_list_container).getVisibility() == View.VISIBLE);
		ListView children = (ListView) selection.findViewById(R.id.children_list);
		shadowOf(children).populateItems();
		List<String> rows = new ArrayList<String>();
		// Collects the laid-out row titles in screen order, which the caller asserts.
		for (int i = 0; i < children.getChildCount(); i++) {
			rows.add(rowTitle(children, i));
		}
		// A title that is not shown gives indexOf -1, so getChildAt returns null and the click
		// throws.
		children.getChildAt(rows.indexOf(title)).performClick();
		// Picking another child ends the selection screen with RESULT_CHANGE.
		assertEquals(ChildSelectionActivity.RESULT_CHANGE, shadowOf(selection).getResultCode());
		// The result is delivered after restart and before resume, the order in which Android
		// calls onActivityResult and onResume.
		controller.restart();
		shadowOf(landing).receiveResult(pick.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
		controller.resume();
		return rows;
	}

	/** The landing screen shows that child's buttons, and no switch overlay covers them. */
	private static void assertShows(LandingActivity landing, long appId) {
		// The switch is asynchronous, so the test waits until the child-selection button's Button
		// tag has an id that appears in that app's buttons JSON. For example, id 12 must appear as
		// the text "id":12, in the JSON.
		Wait.until(20000, () -> {
			View button = buttonView(landing.getWindow().getDecorView(), Button.Function.CHILD_SELECTION);
			return button != null && Backend.get(appId, "buttons").contains("\"id\":" + ((Button) button.getTag()).getId() + ",");
		});
		// The switch-progress overlay must be gone so that it does not cover the buttons.
		assertEquals(View.GONE, landing.findViewById(R.id.switch_progress_container).getVisibility());
		assertEquals(appId, new AppState(landing).getAppId());
	}

	/**
	 * Depth-first search for the first view tagged with a Button of that function, with children
	 * taken in index order. Returns null when no view has such a tag.
	 */
	private static View buttonView(View view, Button.Function function) {
		if (view.getTag() instanceof Button && ((Button) view.getTag()).getFunction() == function) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = buttonView(((ViewGroup) view).getChildAt(i), function);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
