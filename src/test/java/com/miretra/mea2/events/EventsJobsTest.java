/*
 * Runs the calendar screens, EventListActivity and CalendarDetailsActivity, against sample data
 * served by the test Backend, with the CALENDAR button's JSON extended before install. setUp()
 * pins the default time zones to UTC, adds a plain filter tab, and adds one detail button per
 * function; tearDown() restores the zone. startList() and startDetails() build the intents the
 * landing and list screens send and wait for their adapters. The row and text helpers then read
 * what the user sees, while the calendar provider helpers add a calendar and count rows. Tests
 * cover listing, filters, search, starring into the device calendar, the featured gallery and the
 * detail buttons.
 */
package com.miretra.mea2.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.CalendarDetailsActivity;
import com.miretra.mea2.activities.EventListActivity;
import com.miretra.mea2.adapters.HeaderData;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.Wait;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.mea2.views.SlideshowLayout;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** The calendar jobs of issue 5, from the intent the landing screen's CALENDAR button builds. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

	/**
	 * Id of the sample's CALENDAR button; setUp() edits this button, and both start helpers set it
	 * as the last button.
	 */
	private static final long CALENDAR_BUTTON = 2001;
	/**
	 * Extra key under which WebBrowserActivity receives its address, checked in the detail button
	 * tests.
	 */
	private static final String BROWSER_URL = "com.miretra.mea2.activities.WebBrowserActivity.url";
	/**
	 * Calendar provider tables that the tests read and write directly to check what starring
	 * stored.
	 */
	private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	private static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default zone is saved before each test so that tearDown() can put it back.
	 */
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		zone = TimeZone.getDefault();
		// Both the java.util and Joda defaults go to UTC, so shown times such as 14:00 - 15:00 and
		// stored dtstart values do not depend on the machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		DateTimeZone.setDefault(DateTimeZone.UTC);
		// Resetting first keeps edits made by an earlier test out of this one.
		Backend.reset();
		// The sample's calendar button with one detail button per function and a plain filter tab
		// (one that narrows by its matching ids) next to the one with sub-filters.
		JSONArray buttons = new JSONArray(Backend.get(SampleData.APP_ID, "buttons"));
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject button = buttons.getJSONObject(i);
			if (button.getLong("id") == CALENDAR_BUTTON) {
				// Filter 2102 matches only events 601 and 603, so the Evening tab narrows the list
				// to those two.
				button.getJSONArray("filters").put(new JSONObject("{\"id\": 2102, \"name\": \"Evening\", \"weight\": 2,"
						+ " \"matchingIds\": [601, 603], \"items\": []}"));
				// Each detail button has its function name as its title; the linked pages tab
				// later shows the title associated pages.
				button.put("detailButtons", new JSONArray("["
						+ detail("map", "top left", 1) + detail("email contact", "top left", 2)
						+ detail("favorite", "top right", 3) + detail("ticket phone", "top right", 4)
						+ detail("twitter share", "bottom left", 5) + detail("notes", "bottom left", 6)
						+ detail("ticket website", "bottom right", 7) + detail("link", "bottom right", 8)
						+ detail("associated pages", "bottom inline", 9) + "]"));
			}
		}
		// The edited buttons go back to the Backend before install, so the installed app data
		// includes them.
		Backend.put(SampleData.APP_ID, "buttons", buttons.toString());
		SampleData.install(SampleData.APP_ID);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		// Joda's zone is rebuilt from the same saved java.util zone.
		DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
	}

	/**
	 * Builds one detail button object, followed by a comma so the entries can be joined directly.
	 */
	private static String detail(String function, String position, int weight) {
		return "{\"function\": \"" + function + "\", \"position\": \"" + position + "\", \"weight\": " + weight
				+ ", \"title\": \"" + function + "\"},";
	}

	@Test
	public void calendarListShowsTheButtonsEventsUnderDayHeaders() {
		EventListActivity activity = startList();

		// Chronological and ascending as the button says; the crew event (tag 104) is not in its tags.
		assertEquals(Arrays.asList("# Wednesday, July 10", "Puppet Theatre", "Opening Concert", "# Thursday, July 11", "Jazz Night"),
				rows(activity));
		// The screen title comes from the intent's title extra.
		assertEquals("Schedule", activity.getTitle().toString());
		View puppets = row(activity, "Puppet Theatre");
		// event_start shows the time in the UTC default set by setUp().
		assertEquals("14:00 - 15:00", text(puppets, R.id.event_start));
		// The event's own time zone differs from the device's, so its local time is shown too.
		TextView local = (TextView) puppets.findViewById(R.id.event_start_original_timezone);
		assertEquals(View.VISIBLE, local.getVisibility());
		// Only the beginning is compared, because the text continues with a zone label.
		assertTrue(local.getText().toString(), local.getText().toString().startsWith("(10:00 - 11:00 "));
		assertEquals("Puppet Theatre on day 1", text(puppets, R.id.event_teaser));
	}

	@Test
	public void filterTabsNarrowTheListAndTheFavouritesTabShowsFavourites() {
		// A favourite added through AppState before the list starts is what the My schedule tab
		// shows later.
		AppState appState = new AppState(app);
		AppData data = appState.loadData();
		appState.getUser().addFavouriteEvent(data.findEventById(603), appState.getStats());
		EventListActivity activity = startList();
		// The filter bar's first child holds the tab views in order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_bar)).getChildAt(0);
		assertEquals(Arrays.asList("Genre", "Evening", "My schedule"), texts(tabs));

		// The Evening tab keeps events 601 and 603 together with their day headers.
		tabs.getChildAt(1).performClick();
		assertEquals(Arrays.asList("# Wednesday, July 10", "Opening Concert", "# Thursday, July 11", "Jazz Night"), rows(activity));

		// Genre: a first tap shows all, a second one asks for a sub-filter.
		tabs.getChildAt(0).performClick();
		// The first tap on Genre shows all 3 events again.
		assertEquals(3, events(activity).size());
		tabs.getChildAt(0).performClick();
		// The second tap opens the sub-filter dialog, and the idle lets it show.
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(Arrays.asList("All", "Music", "Theatre"), adapterTexts(choices));
		// Position 2 is Theatre, after All and Music.
		choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Puppet Theatre"), events(activity));
		// The tab then shows the chosen sub-filter's name, cut down to Thea.
		assertEquals("Thea", ((TextView) tabs.getChildAt(0)).getText().toString());

		tabs.getChildAt(2).performClick();
		// My schedule shows only event 603, the favourite added above, under its day header.
		assertEquals(Arrays.asList("# Thursday, July 11", "Jazz Night"), rows(activity));
	}

	@Test
	public void searchKeepsTheEventsWhoseTitleHasTheTextAndClosingRestoresTheList() {
		EventListActivity activity = startList();
		EditText searchBar = (EditText) activity.findViewById(R.id.search_bar);
		assertEquals(View.GONE, searchBar.getVisibility());

		// The search menu item toggles the bar, and this first tap shows it.
		shadowOf(activity).clickMenuItem(R.id.menu_search);
		assertEquals(View.VISIBLE, searchBar.getVisibility());
		// The upper-case text still matches, so the title match ignores case.
		searchBar.setText("CONCERT");
		assertEquals(Arrays.asList("# Wednesday, July 10", "Opening Concert"), rows(activity));

		shadowOf(activity).clickMenuItem(R.id.menu_search);
		assertEquals(View.GONE, searchBar.getVisibility());
		// Closing the bar removes the search filter, and all three events come back.
		assertEquals(Arrays.asList("Puppet Theatre", "Opening Concert", "Jazz Night"), events(activity));
	}

	@Test
	public void starMarksTheEventAndAddsItToTheChosenCalendarWithAReminder() throws Exception {
		// A second calendar makes the star ask which calendar to use.
		long work = addCalendar("Work");
		EventListActivity activity = startList();
		View concert = row(activity, "Opening Concert");
		ImageView star = (ImageView) concert.findViewById(R.id.event_favourite_star);
		// An event that is not marked shows the white star.
		assertEquals(R.drawable.button_star_white, shadowOf(star.getDrawable()).getCreatedFromResId());

		star.performClick();
		// Two calendars, the device's and Work: the user picks one.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListView names = chooser.getListView();
		// The position is found by name, so the test does not depend on the order of the calendars
		// in the list.
		int workAt = adapterTexts(names).indexOf("Work");
		shadowOf(names).performItemClick(workAt);
		// The row is selected and then the positive button confirms it; idling lets the insert and
		// the toast finish.
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(R.drawable.button_star_yellow, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.background_event_selected, shadowOf(concert.getBackground()).getCreatedFromResId());
		// Starring saves the favourite to the user file, which then contains event 601.
		assertTrue(readFile("user1561.json").contains("601"));
		assertEquals(app.getString(R.string.message_calendar_event_add_success), ShadowToast.getTextOfLatestToast());
		long eventId;
		try (Cursor events = app.getContentResolver().query(EVENTS, null, "title=?", new String[] {"Opening Concert"}, null)) {
			assertEquals(1, events.getCount());
			events.moveToFirst();
			assertEquals(work, events.getLong(events.getColumnIndex("calendar_id")));
			// dtstart and dtend are epoch milliseconds and differ by 7200000, which is two hours.
			assertEquals(1909944000000L, events.getLong(events.getColumnIndex("dtstart"))); // 2030-07-10T20:00Z
			assertEquals(1909951200000L, events.getLong(events.getColumnIndex("dtend")));
			eventId = events.getLong(events.getColumnIndex("_id"));
		}
		// The reminder is found through the event's _id read above.
		try (Cursor reminders = app.getContentResolver().query(REMINDERS, null, "event_id=" + eventId, null, null)) {
			assertEquals(1, reminders.getCount());
			reminders.moveToFirst();
			assertEquals(10, reminders.getInt(reminders.getColumnIndex("minutes")));
		}

		// A second tap takes it back, from the calendar chosen before, without asking again.
		star.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Unstarring turns the star white again, and the file entry, event row and reminder row
		// are all gone.
		assertEquals(R.drawable.button_star_white, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.message_calendar_event_remove_success), ShadowToast.getTextOfLatestToast());
		assertFalse(readFile("user1561.json").contains("601"));
		// Counting whole tables works because this test added only this one event.
		assertEquals(0, count(EVENTS));
		assertEquals(0, count(REMINDERS));
	}

	@Test
	public void starWithoutAnyCalendarTellsTheUserAndStillMarksTheEvent() {
		// Deleting every calendar row leaves the star nowhere to add the event.
		app.getContentResolver().delete(CALENDARS, null, null);
		EventListActivity activity = startList();
		ImageView star = (ImageView) row(activity, "Jazz Night").findViewById(R.id.event_favourite_star);

		star.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The not-set-up dialog appears, yet the star turns yellow and no event row is written, so
		// marking a favourite goes ahead without a calendar.
		assertEquals(app.getString(R.string.message_calendar_not_setup_title), shadowOf(dialog).getTitle().toString());
		assertEquals(R.drawable.button_star_yellow, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(0, count(EVENTS));
	}

	@Test
	public void featuredEventsGalleryShowsTheFeaturedTagsEventsAndATapOpensOne() {
		EventListActivity activity = startList();
		// Building the menu shows the gallery of the events with the featured tag 101.
		DialogFragment gallery = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("featured events gallery");
		// The gallery is a DialogFragment found by its tag; its events follow the intent's
		// featuredTagId of 101.
		assertNotNull(gallery);
		ViewPager pager = (ViewPager) gallery.getView().findViewById(R.id.featured_events_pager);
		// Two events carry the featured tag.
		assertEquals(2, pager.getAdapter().getCount());
		View first = pager.getChildAt(0);
		assertEquals("Opening Concert", text(first, R.id.featured_event_title));

		first.performClick();
		// Idling after the tap lets the fragment close and the details intent start.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(activity.getSupportFragmentManager().findFragmentByTag("featured events gallery"));
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(CalendarDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details intent carries event id 601 and the list's title as screenTitle.
		assertEquals(601, details.getLongExtra("id", -1));
		assertEquals("Schedule", details.getStringExtra("screenTitle"));
	}

	@Test
	public void eventDetailsShowTheEventTabsAndEachDetailButtonDoesItsJob() {
		// The device reports telephony before the details screen starts, because the phone button
		// is tested below.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		CalendarDetailsActivity details = startDetails(601);

		assertEquals("Opening Concert", text(details, R.id.event_title_text));
		String date = text(details, R.id.event_date_text);
		// The date is shown in UTC, followed by the event's own local time in brackets.
		assertTrue(date, date.startsWith("Wednesday, July 10") && date.endsWith(" (16:00 EDT)"));
		assertEquals("Main Stage", text(details, R.id.event_location_text));
		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		List<String> tabs = new ArrayList<String>();
		// Tab titles are read from the pager adapter, so no tab page has to be created.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			tabs.add(pager.getAdapter().getPageTitle(i).toString());
		}
		// One photo gets no tab of its own; the linked pages tab takes its button's title.
		assertEquals(Arrays.asList("Details", "Videos", "associated pages"), tabs);

		// Detail buttons are found by their drawable, not their position, across the four corner
		// containers.
		detailButton(details, R.drawable.email_icon).performClick();
		Intent email = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("info@cms.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The email goes to the event's contact address, with the event title as the subject.
		assertEquals("Opening Concert", email.getStringExtra(Intent.EXTRA_SUBJECT));

		// The first star on a fresh start goes to the device's one calendar, permissions granted at install.
		ImageView favourite = detailButton(details, R.drawable.button_star_white);
		// With only the device's calendar present, no chooser appears and one event row is
		// written.
		favourite.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.button_star_yellow, shadowOf(favourite.getDrawable()).getCreatedFromResId());
		assertEquals(1, count(EVENTS));

		detailButton(details, R.drawable.map_icon).performClick();
		assertEquals("com.miretra.mea2.activities.MapDisplayActivity", shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		detailButton(details, R.drawable.notes_color).performClick();
		assertEquals("com.miretra.mea2.activities.NotesActivity", shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		detailButton(details, R.drawable.share_white).performClick();
		Intent share = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The share text is inside the intent wrapped by the chooser as EXTRA_INTENT.
		assertEquals("Going to Opening Concert", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		detailButton(details, R.drawable.phone_icon).performClick();
		Intent phone = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, phone.getAction());
		// The phone button views a tel: URI built from the event's number.
		assertEquals("tel:+1 555 0100", phone.getData().toString());

		detailButton(details, R.drawable.tickets_icon).performClick();
		Intent tickets = shadowOf(details).getNextStartedActivity();
		// The ticket website opens in the in-app browser under BROWSER_URL, titled with the
		// buy_tickets string.
		assertEquals("https://cms.example/files/tickets.html", tickets.getStringExtra(BROWSER_URL));
		assertEquals(app.getString(R.string.buy_tickets), tickets.getStringExtra("title"));

		detailButton(details, R.drawable.internet_monitor).performClick();
		Intent link = shadowOf(details).getNextStartedActivity();
		assertEquals("com.miretra.mea2.activities.WebBrowserActivity", link.getComponent().getClassName());
		assertEquals("https://cms.example/files/about.html", link.getStringExtra(BROWSER_URL));
	}

	@Test
	public void theSamplesOwnDetailButtonsShowNotes() {
		// Resetting and installing again discards setUp()'s edited buttons, so this checks the
		// sample's own detail buttons.
		Backend.reset();
		SampleData.install(SampleData.APP_ID);
		CalendarDetailsActivity details = startDetails(601);
		detailButton(details, R.drawable.notes_color).performClick();
		assertEquals("com.miretra.mea2.activities.NotesActivity", shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void linkedPagesTabListsThePagesOfTheEventAndATapOpensOne() {
		CalendarDetailsActivity details = startDetails(601);
		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		// Page 2 of the pager is the linked pages tab, and idling lets its fragment attach.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();

		// The fragment at index 2 is taken to be that tab's list fragment.
		ListView pages = (ListView) details.getSupportFragmentManager().getFragments().get(2).getView().findViewById(android.R.id.list);
		waitFor(() -> pages.getAdapter() != null);
		ListAdapter adapter = pages.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(text(adapter.getView(i, null, pages), R.id.page_title));
		}
		// Here the titles come out in alphabetical order.
		assertEquals(Arrays.asList("Dana Delegate", "Privacy Policy", "Sam Speaker", "Visitor Guide"), titles);

		// Row 2 is page 702, and tapping it opens PageDetailsActivity with pageId 702.
		pages.performItemClick(adapter.getView(2, null, pages), 2, 2);
		Intent page = shadowOf(details).getNextStartedActivity();
		assertEquals("com.miretra.mea2.activities.PageDetailsActivity", page.getComponent().getClassName());
		assertEquals(702, page.getLongExtra("pageId", -1));
	}

	// ---- helpers

	private EventListActivity startList() {
		// LandingActivity, CALENDAR button
		AppState.setLastButtonId(CALENDAR_BUTTON);
		// The extras match what the landing screen sends, with BUNDLE_KEY_HAS_SLIDESHOW set to
		// false.
		Intent intent = new Intent(app, EventListActivity.class);
		intent.putExtra("buttonId", CALENDAR_BUTTON);
		intent.putExtra("featuredTagId", 101L);
		intent.putExtra("title", "Schedule");
		intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.event_list);
		// Tests read rows only after the list has an adapter.
		waitFor(() -> list.getAdapter() != null);
		return activity;
	}

	private CalendarDetailsActivity startDetails(long eventId) {
		// EventListActivity, a tap on a row of the CALENDAR button's list
		AppState.setLastButtonId(CALENDAR_BUTTON);
		Intent intent = new Intent(app, CalendarDetailsActivity.class);
		intent.putExtra("id", eventId);
		intent.putExtra("screenTitle", "Schedule");
		intent.putExtra("backgroundColor", Integer.valueOf(0xFF3A7BD5));
		intent.putExtra("textColor", Integer.valueOf(0xFFFFFFFF));
		final CalendarDetailsActivity details = Robolectric.buildActivity(CalendarDetailsActivity.class, intent).setup().get();
		// Waits for the tab pager's adapter, after which tab titles can be read.
		waitFor(() -> ((ViewPager) details.findViewById(R.id.pager)).getAdapter() != null);
		return details;
	}

	/**
	 * Hands the condition to Wait.until with 10000 as its limit; any exception from the condition
	 * becomes an AssertionError, since the lambda passed there cannot throw it.
	 */
	private static void waitFor(Callable<Boolean> condition) {
		Wait.until(10000, () -> {
			try {
				return condition.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** What the list shows: "# header" for the day headers, the title for events. */
	private static List<String> rows(FragmentActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.event_list);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is inflated fresh with no convertView, so its text matches what the
			// adapter would show.
			View view = adapter.getView(i, null, list);
			// Header rows are identified by their item type, HeaderData, rather than by their
			// view.
			rows.add(adapter.getItem(i) instanceof HeaderData ? "# " + text(view, R.id.header_text) : text(view, R.id.event_title));
		}
		return rows;
	}

	private static List<String> events(FragmentActivity activity) {
		List<String> events = new ArrayList<String>();
		for (String row : rows(activity)) {
			// Drops the "# " header rows, leaving only the event titles.
			if (!row.startsWith("# ")) {
				events.add(row);
			}
		}
		return events;
	}

	/** The list's own row of the event, laid out as the user sees it. */
	private static View row(FragmentActivity activity, String title) {
		ListView list = (ListView) activity.findViewById(R.id.event_list);
		// Measuring and laying out at 480 by 4000 creates the child views, and that height gives
		// every row of a short list a child.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i shows adapter position first visible plus i, so the item is looked up at
			// that offset.
			Object item = list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
			if (item instanceof Event && title.equals(((Event) item).getTitle())) {
				return list.getChildAt(i);
			}
		}
		// A title that has no laid-out row fails the test.
		throw new AssertionError("no row " + title);
	}

	private static ImageView detailButton(FragmentActivity activity, int icon) {
		for (int container : new int[] {R.id.top_left_button_container, R.id.top_right_button_container,
				R.id.bottom_left_button_container, R.id.bottom_right_button_container}) {
			ViewGroup group = (ViewGroup) activity.findViewById(container);
			for (int i = 0; i < group.getChildCount(); i++) {
				ImageView button = (ImageView) group.getChildAt(i);
				// Only buttons in a visible container count, and a button matches when its
				// drawable was created from the given resource.
				if (group.getVisibility() == View.VISIBLE && shadowOf(button.getDrawable()).getCreatedFromResId() == icon) {
					return button;
				}
			}
		}
		throw new AssertionError("no detail button " + icon);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(FragmentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			texts.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private static List<String> adapterTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			// A dialog row is either a TextView itself or contains one with the id text1.
			texts.add(((TextView) (view instanceof TextView ? view : view.findViewById(android.R.id.text1))).getText().toString());
		}
		return texts;
	}

	private long addCalendar(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("calendar_displayName", name);
		values.put("visible", 1);
		// The provider returns the new row's URI, and its last segment is the calendar id.
		return Long.parseLong(app.getContentResolver().insert(CALENDARS, values).getLastPathSegment());
	}

	private int count(Uri table) {
		try (Cursor cursor = app.getContentResolver().query(table, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	private String readFile(String name) throws Exception {
		try (FileInputStream in = app.openFileInput(name); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
			// The \A delimiter makes next() return the whole file, and an empty file gives an
			// empty string.
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}
}
