/*
 * Runs the information items screen of the MORE button under Robolectric against the sample app's
 * backend data. The test lists the items, opens each one in InfoItemActivity through webViewOf,
 * answers a page's location prompt and goes back through its history. It then reads the per-app
 * stats file to check that both opens were counted. setUp gives a fresh backend, sample data and
 * chosen app before the test.
 */
package com.miretra.mea2.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.InfoItemActivity;
import com.miretra.mea2.activities.InfoItemsActivity;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.util.IOUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The MORE button's screens: information items by weight; a link opens its URL, a page shows its body. */
@RunWith(RobolectricTestRunner.class)
public class InfoItemsJobTest {

	/**
	 * The backend is reset and the sample data installed before the AppState is created, so the
	 * app loads this test's data.
	 */
	@Before
	public void setUp() {
		Backend.reset();
		SampleData.install(SampleData.APP_ID);
		AppState appState = new AppState(RuntimeEnvironment.getApplication());
		appState.setAppId(SampleData.APP_ID);
		// The stats are kept per app id across contexts: take this test's before a late callback of an earlier test can
		appState.getStats();
	}

	@Test
	public void itemsAreListedByWeightAndOpenAsLinkOrPageAndAreCounted() throws Exception {
		// The screen needs no extras beyond its class.
		InfoItemsActivity more = Robolectric.buildActivity(InfoItemsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InfoItemsActivity.class)).setup().get();
		ListView list = (ListView) more.findViewById(R.id.listView1);
		QuizTestSupport.waitFor(() -> list.getAdapter() != null);
		// Builds the row views so that getChildAt can return them without a layout pass.
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		assertEquals("Festival website", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
		assertEquals("Lost and found", ((TextView) list.getChildAt(1).findViewById(R.id.text1)).getText().toString());

		// The first item is a link: its screen loads the item's URL into the web view.
		list.getChildAt(0).performClick();
		WebView link = webViewOf(shadowOf(more).getNextStartedActivity());
		assertEquals("https://cms.example/files/about.html", shadowOf(link).getLastLoadedUrl());

		// The second item is a page: its body is loaded as HTML data, with the zepto script from
		// the assets written inline.
		list.getChildAt(1).performClick();
		WebView page = webViewOf(shadowOf(more).getNextStartedActivity());
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Ask at the volunteer desk.</p>"));
		// The page is given the script the app inlines
		assertTrue(html, html.contains(new String(IOUtils.readFullBytes(more.getAssets().open("zepto.min.js")))));

		// A location request from the page waits for the user's answer
		List<Boolean> allowed = new ArrayList<Boolean>();
		// Calls the page's location prompt directly, with a callback that records the answer.
		// Nothing is recorded until the dialog is answered, and the negative button records false.
		shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://cms.example",
				(origin, allow, retain) -> allowed.add(allow));
		assertTrue(allowed.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		QuizTestSupport.idle();
		assertEquals(Arrays.asList(false), allowed);

		// Back from a link followed in the page shows the page as first built, script included
		shadowOf(page).pushEntryToHistory("about:blank");
		// Two history entries stand for a link followed inside the page. Back then reloads the
		// original HTML instead of stepping through those entries.
		shadowOf(page).pushEntryToHistory("https://cms.example/files/about.html");
		((Activity) page.getContext()).onBackPressed();
		assertEquals(html, shadowOf(page).getLastLoadDataWithBaseURL().data);

		// The stats are kept per app id in stats_1561.json; one open each of the link item 1701
		// and the page item 1702 was counted.
		JSONObject stats = new JSONObject(new String(IOUtils.readFullBytes(more.openFileInput("stats_1561.json"))));
		assertEquals(1, stats.getInt("more:url:1701"));
		assertEquals(1, stats.getInt("info:more:1702"));
	}

	/**
	 * Checks that the intent targets InfoItemActivity and that the title extra becomes the
	 * screen's title, then returns the screen's web view.
	 */
	private static WebView webViewOf(Intent intent) {
		assertEquals(InfoItemActivity.class.getName(), intent.getComponent().getClassName());
		InfoItemActivity screen = Robolectric.buildActivity(InfoItemActivity.class, intent).setup().get();
		assertEquals(intent.getStringExtra(InfoItemActivity.INFO_ITEM_TITLE_KEY), screen.getTitle().toString());
		return (WebView) screen.findViewById(R.id.infoWebView);
	}
}
