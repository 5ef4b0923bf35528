/*
 * Starts shared screens and views the way their callers do and checks what they show, count and
 * launch. The screens covered are the in-app browser for links and admission text, rotating
 * banners and their show and click counts, the image viewer and its file cache, the landscape
 * slideshow, the notes screen and the event filter bar. setUp resets Backend, installs the sample
 * data for SampleData.APP_ID and sets the last button id to -1, so banners are chosen as on the
 * home screen unless a test sets a button. Timed behaviour is driven by advancing the main looper.
 * Banner and image loading are awaited with waitFor, and counts are read from the stats file
 * through stats().
 */
package com.miretra.mea2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.BannerDetailsActivity;
import com.miretra.mea2.activities.ImageDetailsActivity;
import com.miretra.mea2.activities.NotesActivity;
import com.miretra.mea2.activities.SlideshowActivity;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.Wait;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.FilterBarItemClickListener;
import com.miretra.mea2.views.FilterBarView;
import com.miretra.util.MD5;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The shared screens and views of issue 4, each started with the intent its caller builds. */
@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {

	/**
	 * Browser extras are keyed by this class name plus a suffix such as .url, .html, .ticket_phone
	 * or .ticket_url; the title extra takes no prefix.
	 */
	private static final String BROWSER = "com.miretra.mea2.activities.WebBrowserActivity";
	/**
	 * The calendar button of the sample data, used to pick banners and to read the event filters.
	 */
	private static final long CALENDAR_BUTTON_ID = 2001;

	private Application app;

	@Before
	public void setUp() {
		Backend.reset();
		app = RuntimeEnvironment.getApplication();
		SampleData.install(SampleData.APP_ID);
		// With -1, no button is current, which the banner tests treat as the home screen.
		AppState.setLastButtonId(-1);
	}

	// ---- 1. in-app browser

	@Test
	public void linkOpensInTheInAppBrowserWithItsTitle() {
		// LandingActivity, LINK button opened internally
		Intent intent = new Intent(app, WebBrowserActivity.class);
		intent.putExtra(BROWSER + ".url", "https://cms.example/files/about.html");
		intent.putExtra("title", "About us");
		// setup() takes the activity through create, start and resume, so the WebView has already
		// been asked to load the URL.
		WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();

		assertEquals("About us", browser.getTitle().toString());
		WebView webView = (WebView) browser.findViewById(R.id.web_view);
		assertEquals("https://cms.example/files/about.html", shadowOf(webView).getLastLoadedUrl());
		// Without ticket extras the ticket button bar stays GONE.
		assertEquals(View.GONE, browser.findViewById(R.id.ticket_buttons).getVisibility());
	}

	@Test
	public void admissionShowsItsTextTicketPhoneAndTicketWebsite() {
		// With telephony reported missing, tapping the phone button is expected to show the number
		// in an AlertDialog rather than start a call.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		// LandingActivity, ADMISSION button
		Intent intent = new Intent(app, WebBrowserActivity.class);
		intent.putExtra(BROWSER + ".html", "<p>Day pass 20 EUR</p>");
		intent.putExtra(BROWSER + ".ticket_phone", "+1 555 0100");
		intent.putExtra(BROWSER + ".ticket_url", "https://cms.example/files/tickets.html");
		intent.putExtra("title", "Admission");
		WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();

		WebView webView = (WebView) browser.findViewById(R.id.web_view);
		// An html extra is loaded as data through loadDataWithBaseURL, not as a URL.
		assertEquals("<p>Day pass 20 EUR</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

		Button phone = (Button) browser.findViewById(R.id.ticket_phone_button);
		assertEquals(View.VISIBLE, phone.getVisibility());
		assertTrue(phone.getText().toString().contains("+1 555 0100"));
		phone.performClick();
		// The dialog is shown through the main looper, so the looper is idled before the latest
		// dialog is fetched.
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("+1 555 0100", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.dismiss();

		// The ticket button opens another WebBrowserActivity on the ticket URL, titled with the
		// buy_tickets string.
		browser.findViewById(R.id.ticket_url_button).performClick();
		Intent next = shadowOf(browser).getNextStartedActivity();
		assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("https://cms.example/files/tickets.html", next.getStringExtra(BROWSER + ".url"));
		assertEquals(app.getString(R.string.buy_tickets), next.getStringExtra("title"));
	}

	// ---- 2. banners

	@Test
	public void aScreensBannersRotateAreCountedAndADocumentOpensInTheDocsViewer() throws Exception {
		// The calendar screen: LandingActivity has set its button as the last one.
		AppState.setLastButtonId(CALENDAR_BUTTON_ID);
		// A plain Activity hosts the BannerView; start() begins loading and rotating the banners.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		BannerView banners = new BannerView(screen);
		screen.setContentView(banners);
		banners.start();

		// Banner 902 is for every screen, 903 only for this button, 901 only for the home screen.
		waitFor(() -> stats().has("banner:show:902"));
		assertEquals(View.VISIBLE, banners.getVisibility());
		assertNotNull(banners.getDrawable());
		// Advancing the main looper 5 s moves rotation on to banner 903, while home-only banner
		// 901 has not been shown on this screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> stats().has("banner:show:903"));
		assertFalse(stats().has("banner:show:901"));

		// The click goes to the banner on screen, 903. Its PDF link opens wrapped in the docs
		// viewer URL, with the PDF address as the url query parameter, and the click counts once
		// as banner:view:903.
		banners.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Festival programme", next.getStringExtra("title"));
		String viewerUrl = next.getStringExtra(BROWSER + ".url");
		assertEquals(WebBrowserActivity.buildGoogleDocsViewerUrl("https://cms.example/files/programme.pdf"), viewerUrl);
		assertEquals("https://cms.example/files/programme.pdf", Uri.parse(viewerUrl).getQueryParameter("url"));
		assertEquals(1, stats().getInt("banner:view:903"));
	}

	@Test
	public void homeBannersOpenTheBannerPageOrTheOutsideBrowser() throws Exception {
		Activity landing = Robolectric.buildActivity(Activity.class).setup().get();
		BannerView banners = new BannerView(landing);
		landing.setContentView(banners);
		banners.start();

		waitFor(() -> stats().has("banner:show:901"));
		// reloaded 3 s later (the landing screen starting again): the first banner shows its whole 5 s anew
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		banners.reload();
		// The reload shows the first banner again, so its show count reaches 2.
		waitFor(() -> stats().getInt("banner:show:901") == 2);
		// Three seconds into its new 5 s turn the first banner is still showing; without the
		// reload, 3 + 3 = 6 s would be past its turn, and the click would go to another banner.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		banners.performClick();
		Intent details = shadowOf(landing).getNextStartedActivity();
		assertEquals(BannerDetailsActivity.class.getName(), details.getComponent().getClassName());
		BannerDetailsActivity page = Robolectric.buildActivity(BannerDetailsActivity.class, details).setup().get();
		assertEquals("Acme Bank welcomes you", page.getTitle().toString());
		assertEquals("https://cms.example/files/about.html",
				shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

		// Another 5 s moves on to 902, whose link opens outside the app as ACTION_VIEW; 903
		// belongs to the calendar button and has not appeared here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> stats().has("banner:show:902"));
		banners.performClick();
		Intent outside = shadowOf(landing).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://cms.example/files/tickets.html", outside.getDataString());
		assertFalse(stats().has("banner:show:903"));
	}

	// ---- 3. image viewer

	@Test
	public void imageDetailsLoadsTheImageThroughTheCacheIntoTheZoomableView() throws Exception {
		// The viewer is opened twice for the same URL. The image should be fetched once and then
		// come from the cache file named by the MD5 of the URL plus .png.
		URL url = new URL("https://cms.example/files/img/media-801.png");
		Activity pageDetails = Robolectric.buildActivity(Activity.class).setup().get();
		for (int open = 0; open < 2; open++) {
			ImageDetailsActivity.startActivity(pageDetails, "Stage at dusk", url);
			Intent intent = shadowOf(pageDetails).getNextStartedActivity();
			ImageDetailsActivity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
			ImageView image = (ImageView) viewer.findViewById(R.id.image_view);
			// The image loads in the background, so the test polls for the drawable; once it is
			// shown, the progress bar is GONE.
			waitFor(() -> image.getDrawable() != null);
			assertEquals("Stage at dusk", viewer.getTitle().toString());
			assertEquals(View.VISIBLE, image.getVisibility());
			assertEquals(View.GONE, viewer.findViewById(R.id.progress_bar).getVisibility());
		}
		assertTrue(new File(app.getCacheDir(), MD5.encode(url.toExternalForm()) + ".png").length() > 0);
		assertEquals(1, count(Backend.requests(), "GET /files/img/media-801.png"));
	}

	// ---- 4. slideshow

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void slideshowShowsTheSlideshowMediaInTurnAndEndsInPortrait() {
		// PageListActivity (and the other lists) in landscape
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		SlideshowActivity.startActivity(list);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Landscape is set after the start intent is captured and before the slideshow is built,
		// so the slideshow starts in landscape. Native graphics give real pixels, which
		// shownColour uses to tell the slides apart.
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<SlideshowActivity> controller = Robolectric.buildActivity(SlideshowActivity.class, intent).setup();
		SlideshowActivity slideshow = controller.get();
		ImageView image = (ImageView) slideshow.findViewById(R.id.slideshow_image);
		View indicator = slideshow.findViewById(R.id.loading_indicator);

		// A slide counts as ready when a drawable is set and the loading indicator is INVISIBLE;
		// advancing the looper 5 s moves on to the next slide.
		waitFor(() -> image.getDrawable() != null && indicator.getVisibility() == View.INVISIBLE);
		int first = shownColour(image);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> shownColour(image) != first && indicator.getVisibility() == View.INVISIBLE);
		int second = shownColour(image);

		// A fling from left to right goes back to the first picture.
		fling(slideshow.findViewById(R.id.layout_slideshow), 100, 600);
		waitFor(() -> shownColour(image) == first && indicator.getVisibility() == View.INVISIBLE);
		assertNotEquals(first, second);
		// Going back reuses the first picture, so media-801 is requested only once, and the
		// portrait frame is never requested while in landscape.
		assertEquals(1, count(Backend.requests(), "GET /files/img/media-801.png"));
		assertEquals(0, count(Backend.requests(), "GET /files/frames/portrait.png"));

		// Switching the qualifiers to portrait and delivering the configuration change makes the
		// slideshow finish.
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
		assertTrue(slideshow.isFinishing());

		// closed right after it moved on, while the next picture loads: that one still comes, and nothing is left to run
		new Handler(Looper.getMainLooper()).postDelayed(() -> controller.pause().stop().destroy(), 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> indicator.getVisibility() == View.INVISIBLE);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	// ---- 5. notes

	@Test
	public void notesShowTheSavedNoteKeepWhatIsTypedAndEmailIt() {
		// The note is stored beforehand under type page and id 701, so the screen opens showing
		// it.
		AppState appState = new AppState(app);
		appState.setNotes("page", 701, "Bring earplugs");
		// PageDetailsActivity, NOTES detail button
		Activity pageDetails = Robolectric.buildActivity(Activity.class).setup().get();
		// The details built by generateEmailDetails go along in the intent and end up after the
		// note in the email body.
		NotesActivity.startActivity(pageDetails, "Main stage", "page", 701,
				NotesActivity.generateEmailDetails("Main stage", "Open from 10:00"));
		Intent intent = shadowOf(pageDetails).getNextStartedActivity();
		ActivityController<NotesActivity> controller = Robolectric.buildActivity(NotesActivity.class, intent).setup();
		NotesActivity notes = controller.get();

		// The title is the page title followed by the notes_title_suffix string.
		assertEquals("Main stage" + app.getString(R.string.notes_title_suffix), notes.getTitle().toString());
		EditText text = (EditText) notes.findViewById(R.id.notes_text);
		assertEquals("Bring earplugs", text.getText().toString());
		text.setText("Bring earplugs and a hat");

		// The email item sends ACTION_SEND as message/rfc822, with the screen title as the subject
		// and the edited text, not the saved note, at the start of the body.
		assertTrue(shadowOf(notes).clickMenuItem(R.id.menu_email));
		Intent email = shadowOf(notes).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals(notes.getTitle().toString(), email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Bring earplugs and a hat"));
		assertTrue(body, body.contains("Main stage") && body.contains("Open from 10:00"));

		// Pausing and stopping the screen saves the edited text under page 701, while type event
		// with the same id stays empty, so notes are keyed by type and id together.
		controller.pause().stop();
		assertEquals("Bring earplugs and a hat", appState.getNotes("page", 701));
		assertEquals("", appState.getNotes("event", 701));
	}

	// ---- 7. filter bar

	@Test
	public void filterBarHasATabPerFilterAndOffersTheSubFiltersOnASecondTap() {
		// The filters come from the calendar button in the loaded sample data, as the event list
		// takes them.
		com.miretra.mea2.models.Button calendar = new AppState(app).loadData().findButton(CALENDAR_BUTTON_ID);
		final List<String> clicks = new ArrayList<String>();
		// EventListActivity.initFilterBar
		Activity eventList = Robolectric.buildActivity(Activity.class).setup().get();
		FilterBarView filterBar = new FilterBarView(eventList);
		eventList.setContentView(filterBar);
		for (ButtonFilter filter : calendar.getFilters())
			filterBar.addFilter(filter);
		// The favourites tab is added after one tab per filter, giving the filter count plus one
		// tabs, with the favourites label last.
		filterBar.addFavoriteFilter(calendar.getFavoritesLabel());
		filterBar.setFilterClickListener(new FilterBarItemClickListener() {
			public void onFavoriteFilterClicked() {
				clicks.add("favourites");
			}

			public void onFilterClicked(ButtonFilter filter, ButtonFilterItem subfilter) {
				clicks.add(filter.getName() + "/" + (subfilter == null ? null : subfilter.getName()));
			}

			public void onCustomFilterClicked(Object filterTag) {
				clicks.add("custom");
			}
		});
		// applyFilter(0) selects the first tab and reports it with no subfilter, recorded as
		// Genre/null.
		filterBar.applyFilter(0);
		idle();

		LinearLayout tabs = (LinearLayout) filterBar.getChildAt(0);
		List<String> captions = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++)
			captions.add(((TextView) tabs.getChildAt(i)).getText().toString());
		assertEquals("Genre", captions.get(0));
		assertEquals("My schedule", captions.get(captions.size() - 1));
		assertEquals(calendar.getFilters().size() + 1, captions.size());
		assertTrue(tabs.getChildAt(0).isSelected());
		assertEquals("Genre/null", clicks.get(0));

		// Tapping the selected tab again opens the subfilter picker, an AlertDialog whose ListView
		// has three entries.
		tabs.getChildAt(0).performClick();
		idle();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		ListView choices = findListView(picker.getWindow().getDecorView());
		assertEquals(3, choices.getAdapter().getCount());
		View theatre = choices.getAdapter().getView(2, null, choices);
		assertEquals("Theatre", ((TextView) theatre).getText().toString());
		// Choosing the third entry closes the picker, reports Genre/Theatre, and changes the tab
		// caption to the shortened form Thea.
		choices.performItemClick(theatre, 2, 0);
		idle();
		assertFalse(picker.isShowing());
		assertEquals("Genre/Theatre", clicks.get(1));
		assertEquals("Thea", ((TextView) tabs.getChildAt(0)).getText().toString());

		// The last tab reports favourites, bringing the total to exactly three clicks.
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		assertEquals("favourites", clicks.get(2));
		assertEquals(3, clicks.size());
	}

	// ---- helpers

	private JSONObject stats() throws Exception {
		// Missing file gives an empty object, so has() is simply false before the first stats
		// write.
		File file = new File(app.getFilesDir(), "stats_" + SampleData.APP_ID + ".json");
		return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")) : new JSONObject();
	}

	/**
	 * Centre pixel of the bitmap on screen, or 0 when there is no BitmapDrawable; the slideshow
	 * checks compare these values between slides.
	 */
	private static int shownColour(ImageView image) {
		if (!(image.getDrawable() instanceof BitmapDrawable))
			return 0;
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Down, move and up events 10 ms apart at y 300; the call with 100 and 600 makes a 500-pixel
	 * move in 20 ms.
	 */
	private static void fling(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	/**
	 * Depth-first search of the dialog's view tree that returns the first ListView found, or null
	 * when there is none.
	 */
	private static ListView findListView(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findListView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Counts occurrences, overlapping ones included because each search resumes at at + 1; used on
	 * Backend's request log to count GET requests.
	 */
	private static int count(String text, String part) {
		int count = 0;
		for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1))
			count++;
		return count;
	}

	/**
	 * Runs the tasks already due on the main looper, such as posted dialog and click work.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for up to 10 s; a checked exception from the condition, such as a JSON error in
	 * stats(), becomes an AssertionError and fails the wait.
	 */
	private static void waitFor(Condition condition) {
		Wait.until(10000, () -> {
			try {
				return condition.holds();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Unlike BooleanSupplier, this lets a condition throw checked exceptions.
	 */
	private interface Condition {
		boolean holds() throws Exception;
	}
}
