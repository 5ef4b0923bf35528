/*
 * Tests the screens behind the NEWS and RSS buttons under Robolectric against the sample app's
 * backend data. The news list and the RSS feed's list both go through openFirstItem. That helper
 * checks the two row titles in order, taps the first and returns the item screen's web view once
 * its HTML is loaded. The RSS test starts from the landing screen and presses the "Feed" button.
 * It then makes the backend fail the feed and checks the error dialog. A last test builds the news
 * item's tab adapter directly and adds its details fragment by hand.
 */
package com.miretra.mea2.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.NewsItemActivity;
import com.miretra.mea2.activities.NewsItemListActivity;
import com.miretra.mea2.activities.fragments.NewsItemFragmentAdapter;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The NEWS and RSS buttons' screens: the news list, newest first, and a news item with its read-more link. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

	/**
	 * Each test starts with a reset backend, freshly installed sample data and the sample app
	 * chosen.
	 */
	@Before
	public void setUp() {
		Backend.reset();
		SampleData.install(SampleData.APP_ID);
		new AppState(RuntimeEnvironment.getApplication()).setAppId(SampleData.APP_ID);
	}

	@Test
	public void theNewsAreListedNewestFirstAndATapOpensTheItem() {
		// The intent is built as the landing screen builds it for a NEWS button.
		Intent intent = QuizTestSupport.landingIntent(NewsItemListActivity.class, QuizTestSupport.button(Button.Function.NEWS));
		NewsItemListActivity news = Robolectric.buildActivity(NewsItemListActivity.class, intent).setup().get();

		// Newest first: "Volunteers wanted" comes before "Programme announced". The item's HTML
		// begins with its body and has a read-more link to the item's URL.
		WebView item = openFirstItem(news, "Volunteers wanted", "Programme announced");
		String page = shadowOf(item).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.startsWith("<p>Join the crew.</p>"));
		assertTrue(page, page.contains("<a href=\"https://cms.example/files/about.html\">Read more</a>"));
	}

	@Test
	public void theRssButtonsFeedShowsInTheNewsListAndABrokenFeedReportsFailure() {
		// Pressing "Feed" loads the RSS feed in the background before it starts the news list. The
		// test waits until an activity has been started and then builds that activity from the
		// intent.
		LandingActivity landing = QuizTestSupport.startLanding();
		QuizTestSupport.press(landing, "Feed");
		QuizTestSupport.waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null);
		Intent intent = shadowOf(landing).getNextStartedActivity();

		NewsItemListActivity news = Robolectric.buildActivity(NewsItemListActivity.class, intent).setup().get();
		WebView item = openFirstItem(news, "Ferry timetable", "Night market opens");
		String page = shadowOf(item).getLastLoadDataWithBaseURL().data;
		// The feed item's plain text starts the page, followed by the read-more link to the feed
		// item's link.
		assertTrue(page, page.startsWith("Boats every 20 minutes."));
		assertTrue(page, page.contains("<a href=\"https://cms.example/files/tickets.html\">Read more</a>"));

		// The feed URL now answers 500; the button is pressed again on the same landing screen.
		Backend.fault(500, "/files/news.rss", "");
		QuizTestSupport.press(landing, "Feed");
		// the progress dialog is an AlertDialog too: wait for the one after it
		QuizTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// The failure is shown as a dialog, and no news list is started.
		assertEquals("Failed to load RSS feed", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(landing).getNextStartedActivity());
	}

	@Test
	public void aNewsItemsPagerHasADetailsTabWithTheItemAndItsReadMoreLink() {
		// News item 1602 is taken from the app's loaded data and passed to the item screen as an
		// extra.
		NewsItem news = new AppState(RuntimeEnvironment.getApplication()).loadData().findNewsItemById(1602);
		NewsItemActivity host = Robolectric.buildActivity(NewsItemActivity.class,
				new Intent().putExtra(NewsItemActivity.EXTRA_NEWS_ITEM, news)).setup().get();
		// The adapter gives a single tab, "Details".
		NewsItemFragmentAdapter tabs = new NewsItemFragmentAdapter(host.getSupportFragmentManager(), host, news);
		assertEquals(1, tabs.getCount());
		assertEquals("Details", tabs.getPageTitle(0).toString());

		Fragment details = tabs.getItem(0);
		// The fragment is added and the pending transaction run at once, so its view exists before
		// it is read.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) details.getView()).getChildAt(0); // in the fragment's state-saving frame
		String page = shadowOf((WebView) scroll.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<p>Join the crew.</p><p><a href=\"https://cms.example/files/about.html\">Read more</a></p>"));
	}

	/** The list shows the two titles in this order; a tap on the first opens it in the news item screen. */
	private static WebView openFirstItem(NewsItemListActivity news, String first, String second) {
		// Fails unless the list holds exactly these two rows. It returns the description web view
		// only once its HTML has been loaded, because the item screen loads it in the background.
		ListView list = (ListView) news.findViewById(R.id.newsitems_List);
		QuizTestSupport.waitFor(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		assertEquals(first, ((TextView) list.getChildAt(0).findViewById(R.id.page_title)).getText().toString());
		assertEquals(second, ((TextView) list.getChildAt(1).findViewById(R.id.page_title)).getText().toString());

		// The tap starts NewsItemActivity with the list screen's title passed as the "title"
		// extra.
		list.getChildAt(0).performClick();
		Intent open = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsItemActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(news.getTitle().toString(), open.getStringExtra("title"));
		NewsItemActivity item = Robolectric.buildActivity(NewsItemActivity.class, open).setup().get();
		WebView description = (WebView) item.findViewById(R.id.newsitem_description);
		QuizTestSupport.waitFor(() -> shadowOf(description).getLastLoadDataWithBaseURL() != null);
		return description;
	}
}
