/*
 * Drives PageDetailsActivity the ways it gets opened: from a tapped row of the "Guide" page list,
 * from a landing intent, and from the sequential previous and next controls. The tests check the
 * tabs and their content, the intents and dialogs the detail buttons produce, and the JavaScript
 * bridge storing values. They also check the toast shown for an unknown page and the inline link
 * button's HTML. openFromGuide hands the recorded intent to open, which waits until the title
 * shows. tab pages the pager and idles the main looper before reading the tab's fragment view.
 * press finds a button by its drawable resource, clicks it, idles the looper and returns the next
 * recorded intent. Pages.install supplies the AppState used to check user data afterwards.
 */
package com.miretra.mea2.pages;

import static com.miretra.mea2.pages.Pages.find;
import static com.miretra.mea2.pages.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.CalendarDetailsActivity;
import com.miretra.mea2.activities.ImageDetailsActivity;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.activities.NotesActivity;
import com.miretra.mea2.activities.PageDetailsActivity;
import com.miretra.mea2.activities.PageListActivity;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.activities.fragments.GoogleMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Page details (issue 6, jobs 3, 4, 5, 10), opened as the page list or the landing screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class PageDetailsJobsTest
{
	/**
	 * Used to switch package manager features and to read string resources.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced before every test by setUp. It is used to read favourites and page values after the
	 * screen changes them.
	 */
	private AppState appState;

	@Before
	public void setUp()
	{
		appState = Pages.install();
	}

	/** Opens the "Guide" page list and taps the page's row; the details screen gets the intent the list built. */
	private PageDetailsActivity openFromGuide(String title) throws Exception
	{
		// The same button id is also put into the intent as the long "buttonId" extra.
		Intent intent = Pages.landingIntent(2028, PageListActivity.class, "Guide");
		intent.putExtra("buttonId", 2028L);
		PageListActivity list = Pages.start(PageListActivity.class, intent);
		final ListView rows = (ListView) list.findViewById(R.id.page_list);
		waitFor(() -> rows.getAdapter() != null);
		((ViewGroup) ((ViewGroup) list.findViewById(R.id.filter_bar)).getChildAt(0)).getChildAt(1).performClick();
		Pages.tapRow(rows, title);
		// The intent recorded when the row was tapped; the details screen is started from it by
		// hand.
		return open(shadowOf(list).getNextStartedActivity());
	}

	private static PageDetailsActivity open(Intent intent) throws Exception
	{
		// Fails early if the tap started some other activity.
		assertEquals(PageDetailsActivity.class.getName(), intent.getComponent().getClassName());
		final PageDetailsActivity activity = Pages.start(PageDetailsActivity.class, intent);
		// A non-empty page title is the sign that the page has been loaded and bound.
		waitFor(() -> ((TextView) activity.findViewById(R.id.page_title_text)).getText().length() > 0);
		return activity;
	}

	private static List<String> tabTitles(Activity activity)
	{
		List<String> titles = new ArrayList<String>();
		// Tab titles are read in the order find returns the TextViews under the title strip.
		for (TextView tab : find(activity.findViewById(R.id.titles), TextView.class)) {
			titles.add(tab.getText().toString());
		}
		return titles;
	}

	/** The page shown in a pager tab. */
	private static View tab(Activity activity, int index)
	{
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(index);
		// Idling the main looper lets the pager create the fragment for the new position. Without
		// it, findFragmentByTag can return null and getView would throw.
		shadowOf(Looper.getMainLooper()).idle();
		return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
	}

	/** The detail button showing the icon, in the container given. */
	private static View detailButton(Activity activity, int containerId, int iconId)
	{
		for (ImageView button : find(activity.findViewById(containerId), ImageView.class)) {
			// Buttons are matched by the resource id their drawable was created from, so the test
			// does not depend on their position in the container.
			if (shadowOf(button.getDrawable()).getCreatedFromResId() == iconId) {
				return button;
			}
		}
		// Fails the test with the icon id when no button in the container shows that icon.
		throw new AssertionError("No detail button with icon " + iconId);
	}

	private static Intent press(Activity activity, int containerId, int iconId)
	{
		detailButton(activity, containerId, iconId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the click started no activity, as with the phone button on a device without
		// telephony.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void pageDetailsShowBodyEventsVideosAndPhotos() throws Exception
	{
		PageDetailsActivity activity = openFromGuide("Visitor Guide");

		assertEquals("Guide", activity.getTitle().toString());
		assertEquals("Visitor Guide", ((TextView) activity.findViewById(R.id.page_title_text)).getText().toString());
		// A page that has a body, events, videos and photos gets all four tabs in this order.
		assertEquals(Arrays.asList("Details", "Events", "Videos", "Photos"), tabTitles(activity));
		for (TextView tab : find(activity.findViewById(R.id.titles), TextView.class)) {
			// dark on the light theme's near-white (the library's dark-theme #F3F3F3 gave 1.02:1)
			assertTrue(Color.luminance(tab.getCurrentTextColor()) < 0.2f);
		}

		WebView body = find(tab(activity, 0), WebView.class).get(0);
		String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
		// The HTML is passed as the failure message so a mismatch shows what was loaded.
		assertTrue(html, html.contains("<h3>Visitor guide</h3>"));

		ListView events = find(tab(activity, 1), ListView.class).get(0);
		assertEquals(1, events.getAdapter().getCount());
		View concert = events.getAdapter().getView(0, null, events);
		assertEquals("Opening Concert", ((TextView) concert.findViewById(R.id.event_title)).getText().toString());
		// The id argument passed is 0, yet the intent must carry 601. The click handler therefore
		// has to take the event id from the listed event itself.
		events.performItemClick(concert, 0, 0);
		Intent event = shadowOf(activity).getNextStartedActivity();
		assertEquals(CalendarDetailsActivity.class.getName(), event.getComponent().getClassName());
		assertEquals(601L, event.getLongExtra("id", -1));
		// The tab's title travels on as the "screenTitle" extra.
		assertEquals("Events", event.getStringExtra("screenTitle"));

		WebView videos = find(tab(activity, 2), WebView.class).get(0);
		assertTrue(shadowOf(videos).getLastLoadDataWithBaseURL().data.contains("player.vimeo.com/video/76979871"));

		final GridView photos = find(tab(activity, 3), GridView.class).get(0);
		assertEquals(2, photos.getAdapter().getCount());
		// Clicking the second photo must open ImageDetailsActivity with that photo's URL, given as
		// a Serializable URL extra.
		photos.getAdapter().getView(1, null, photos).performClick();
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailsActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(new URL("https://cms.example/files/img/page-704-b.png"),
				image.getSerializableExtra(ImageDetailsActivity.URL_KEY));
	}

	@Test
	public void detailButtonsOpenLinkTicketsPhoneEmailShareFavouriteNotesAndMap() throws Exception
	{
		PageDetailsActivity activity = openFromGuide("Visitor Guide");

		// The link button opens the page URL inside the app's WebBrowserActivity. The tickets
		// button below uses ACTION_VIEW instead.
		Intent link = press(activity, R.id.top_left_button_container, R.drawable.internet_monitor);
		assertEquals(WebBrowserActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("https://cms.example/files/about.html", link.getStringExtra(WebBrowserActivity.EXTRA_URL));

		Intent tickets = press(activity, R.id.top_left_button_container, R.drawable.tickets_icon);
		assertEquals(Intent.ACTION_VIEW, tickets.getAction());
		assertEquals("https://cms.example/files/tickets.html", tickets.getDataString());

		// With telephony present, the phone button records a dial intent with a tel: URI.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Intent dial = press(activity, R.id.top_right_button_container, R.drawable.phone_icon);
		assertEquals("tel:+1 555 0100", dial.getDataString());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		// Without telephony, no intent is recorded; an alert dialog shows the number instead.
		press(activity, R.id.top_right_button_container, R.drawable.phone_icon);
		assertEquals("+1 555 0100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Dismissed so that this dialog is not the one found by any later dialog lookup.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		Intent email = press(activity, R.id.top_right_button_container, R.drawable.email_icon);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("info@cms.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Visitor Guide", email.getStringExtra(Intent.EXTRA_SUBJECT));

		Intent share = press(activity, R.id.bottom_left_button_container, R.drawable.share_white);
		// The share button records a wrapper intent, and the actual text intent sits in its
		// EXTRA_INTENT extra.
		Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("About Visitor Guide", shared.getStringExtra(Intent.EXTRA_TEXT));

		// press is not used here because the star starts no activity. The button is found by its
		// white icon before the click changes it.
		View star = detailButton(activity, R.id.bottom_left_button_container, R.drawable.button_star_white);
		star.performClick();
		assertEquals(R.drawable.button_star_yellow, shadowOf(((ImageView) star).getDrawable()).getCreatedFromResId());
		// The click also marks page 704 as a favourite in the stored user data.
		assertTrue(appState.getUser().isFavouritePage(appState.loadData().findPageById(704)));

		Intent notes = press(activity, R.id.bottom_right_button_container, R.drawable.notes_color);
		assertEquals(NotesActivity.class.getName(), notes.getComponent().getClassName());
		// The page id goes under a key made of NotesActivity's canonical name plus ".id".
		assertEquals(704L, notes.getLongExtra(NotesActivity.class.getCanonicalName() + ".id", -1));

		Intent map = press(activity, R.id.bottom_right_button_container, R.drawable.map_icon);
		assertEquals(MapDisplayActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(501L, map.getLongExtra(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, -1));
	}

	@Test
	public void sequentialPagesWalkThroughTheButtonsPagesInOrder() throws Exception
	{
		// LandingActivity, PAGE_LIST button "Speakers" ordered SEQUENTIAL: the pages tagged Speakers,
		// sorted by their tag names, the first one opened.
		Intent intent = Pages.landingIntent(2023, PageDetailsActivity.class, "Speakers");
		// pageId is the page shown first, and pageIds gives the order the previous and next
		// controls walk through.
		intent.putExtra("pageId", 702L);
		intent.putExtra("pageIds", new long[] {702, 705});
		intent.putExtra("backgroundColor", 0xFFC0392B);
		// Bottom puts the navigation controls in page_buttons_bottom and hides page_buttons_top.
		intent.putExtra("navigationButtonGroupLocation", PageDetailsActivity.NavigationButtonGroupLocation.Bottom);
		PageDetailsActivity first = open(intent);

		View controls = first.findViewById(R.id.page_buttons_bottom);
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.page_buttons_top).getVisibility());
		assertEquals("Sam Speaker", ((TextView) controls.findViewById(R.id.sequence_page_title)).getText().toString());
		// The previous button is hidden on the first page of the sequence, and the next button on
		// the last.
		assertEquals(View.GONE, controls.findViewById(R.id.previous_page_button).getVisibility());

		controls.findViewById(R.id.next_page_button).performClick();
		// Next finishes the current screen and records a new one, rather than changing the page in
		// place.
		assertTrue(first.isFinishing());
		PageDetailsActivity second = open(shadowOf(first).getNextStartedActivity());
		assertEquals("Ada Author", ((TextView) second.findViewById(R.id.page_title_text)).getText().toString());
		// The background colour from the first intent is passed on to the next page's title.
		assertEquals(0xFFC0392B, ((android.graphics.drawable.ColorDrawable)
				second.findViewById(R.id.page_title_text).getBackground()).getColor());
		controls = second.findViewById(R.id.page_buttons_bottom);
		assertEquals(View.GONE, controls.findViewById(R.id.next_page_button).getVisibility());

		controls.findViewById(R.id.previous_page_button).performClick();
		// Previous from 705 goes back to 702, the first page in pageIds.
		PageDetailsActivity back = open(shadowOf(second).getNextStartedActivity());
		assertEquals("Sam Speaker", ((TextView) back.findViewById(R.id.page_title_text)).getText().toString());
	}

	@Test
	public void valuesSetThroughThePagesJavascriptBridgeAreKeptInTheUserData() throws Exception
	{
		PageDetailsActivity activity = openFromGuide("Ada Author");
		WebView body = find(tab(activity, 0), WebView.class).get(0);
		String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<input name=\"rating\""));
		assertTrue(html.contains("Zepto v1.2.0"));
		// The page HTML includes the form field and the script that calls MEA.setValue.
		assertTrue(html.contains("MEA.setValue"));

		// The bridge is only available as the object registered under "MEA", so its methods are
		// reached by reflection.
		Object bridge = shadowOf(body).getJavascriptInterface("MEA");
		assertNotNull(bridge);
		Method setValue = bridge.getClass().getMethod("setValue", String.class, String.class);
		Method getValue = bridge.getClass().getMethod("getValue", String.class);
		// Calls setValue as the page's script would.
		setValue.invoke(bridge, "rating", "5");

		// The value is stored in the user data under page 705 and the field name, and getValue
		// reads the same stored value back.
		assertEquals("5", appState.getUser().getPageValue(705, "rating"));
		assertEquals("5", getValue.invoke(bridge, "rating"));
	}

	@Test
	public void unknownPageSaysSoAndCloses() throws Exception
	{
		Intent intent = Pages.landingIntent(2004, PageDetailsActivity.class, "Visitor guide");
		// No page has id 799, so the activity shows the PageDetailsPageNotFound toast and
		// finishes.
		intent.putExtra("pageId", 799L);
		PageDetailsActivity activity = Pages.start(PageDetailsActivity.class, intent);
		waitFor(activity::isFinishing);
		assertEquals(app.getString(R.string.PageDetailsPageNotFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inlineLinkButtonBorderIsTheBackgroundDarkenedPerChannel() throws Exception
	{
		// Each colour channel of the border is darker than the background: 0x33 (51) becomes 0x28
		// (40), 0x66 (102) becomes 0x51 (81), and 0xCC (204) becomes 0xA3 (163). These values fit
		// multiplying each channel by 0.8 and dropping the fraction. The alpha byte FF does not
		// appear in either CSS colour.
		String html = PageDetailsActivity.buildLinkButtonHtml(new URL("https://cms.example/files/about.html"), "More", 0xFF3366CC);
		assertTrue(html, html.contains("background-color: #3366CC; border: 1px solid #2851A3;"));
	}
}
