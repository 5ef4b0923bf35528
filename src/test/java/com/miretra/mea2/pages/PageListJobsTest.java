/*
 * Runs the page list screen under Robolectric against the test backend and sample app, checking
 * grouped rows and filter tabs, search, favourites, scanning pages into a connections list,
 * delegate check-in and check-out, and the chat unread marks. Each test starts from the state
 * Pages.install leaves. It opens the list through open, which builds the landing button's intent
 * and waits for the adapter. It then reads the screen through rows, tabs and chatIcon. What the
 * server ends up holding is read back with tagIds, and chat messages are put on the chat server
 * with postChatMessage. Tests that change backend data do so before the list opens, so the
 * activity loads the changed data.
 */
package com.miretra.mea2.pages;

import static com.miretra.mea2.pages.Pages.rows;
import static com.miretra.mea2.pages.Pages.tapRow;
import static com.miretra.mea2.pages.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.DelegateInternalLoginActivity;
import com.miretra.mea2.activities.PageListActivity;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Page lists (issue 6, jobs 1, 2, 7, 8), each opened with the intent the landing PAGE_LIST button builds. */
@RunWith(RobolectricTestRunner.class)
public class PageListJobsTest
{
	/**
	 * Replaced before each test; the tests read from it the favourites, scanned page ids and
	 * check-in info that the activity writes.
	 */
	private AppState appState;

	@Before
	public void setUp()
	{
		// Runs before every test, so backend data, the chosen app and a running chat poller do not
		// carry over from the test before.
		appState = Pages.install();
	}

	/**
	 * Opens the list as the landing screen would for this button, with the id also put as the
	 * "buttonId" extra. It returns only once the list has an adapter, because the adapter is set
	 * after loading ends and rows read earlier would come back empty.
	 */
	private PageListActivity open(long buttonId, String title) throws Exception
	{
		Intent intent = Pages.landingIntent(buttonId, PageListActivity.class, title);
		intent.putExtra("buttonId", buttonId);
		PageListActivity activity = Pages.start(PageListActivity.class, intent);
		final ListView list = list(activity);
		waitFor(() -> list.getAdapter() != null);
		return activity;
	}

	private static ListView list(Activity activity)
	{
		// The list of pages and header rows that every assertion in these tests reads.
		return (ListView) activity.findViewById(R.id.page_list);
	}

	private static List<TextView> tabs(Activity activity)
	{
		// The filter bar's first child holds one view per tab in display order; each child is cast
		// to TextView, so a child of another kind would throw ClassCastException.
		ViewGroup tabLayout = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_bar)).getChildAt(0);
		List<TextView> tabs = new ArrayList<TextView>();
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			tabs.add((TextView) tabLayout.getChildAt(i));
		}
		return tabs;
	}

	private static List<String> tabTitles(Activity activity)
	{
		List<String> titles = new ArrayList<String>();
		for (TextView tab : tabs(activity)) {
			titles.add(tab.getText().toString());
		}
		return titles;
	}

	/**
	 * Builds a fresh view for the row through the adapter instead of reading the list's children,
	 * so it needs no layout pass; unlike Pages.tapRow it does not check that the title is present.
	 */
	private static View row(ListView list, String title)
	{
		int position = rows(list).indexOf(title);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Gives the resource id the row's chat balloon drawable was created from, so a test can tell
	 * the unread mark from the read icon by comparing R.drawable constants.
	 */
	private static int chatIcon(ListView list, String title)
	{
		ImageView balloon = (ImageView) row(list, title).findViewById(R.id.pagelist_chat_balloon);
		return shadowOf(balloon.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads the pages the backend holds, not the app's copy, so a check-in or check-out that
	 * reached the server shows up here. It returns null when no page has the id, and it throws if
	 * the matching page has no tagIds array.
	 */
	private static List<Long> tagIds(long pageId) throws Exception
	{
		JSONArray pages = new JSONArray(Backend.get(Pages.APP_ID, "pages"));
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			if (page.getLong("id") == pageId) {
				List<Long> ids = new ArrayList<Long>();
				for (int j = 0; j < page.getJSONArray("tagIds").length(); j++) {
					ids.add(page.getJSONArray("tagIds").getLong(j));
				}
				return ids;
			}
		}
		return null;
	}

	@Test
	public void pageListShowsGroupedPagesFilterTabsSearchAndFavourites() throws Exception
	{
		// Button 2028 is opened with the title it should show.
		PageListActivity activity = open(2028, "Guide");
		ListView list = list(activity);

		assertEquals("Guide", activity.getTitle().toString());
		// Three tabs; the first one's filter is applied as soon as the list loads.
		assertEquals(Arrays.asList("People", "Topics", "My guide"), tabTitles(activity));
		// The first tab is applied at once: pages tagged Delegates or Speakers, under initial-letter headers.
		assertEquals(Arrays.asList("[A]", "Ada Author", "[D]", "Dana Delegate", "[S]", "Sam Speaker"), rows(list));

		// A filter with sub-filters but no tags of its own shows every page; tapping it again picks a sub-filter.
		tabs(activity).get(1).performClick();
		// The second tab shows all five sample pages: Ada, Dana, Privacy Policy, Sam and Visitor
		// Guide, each under its letter header.
		assertEquals(Arrays.asList("[A]", "Ada Author", "[D]", "Dana Delegate", "[P]", "Privacy Policy",
				"[S]", "Sam Speaker", "[V]", "Visitor Guide"), rows(list));
		// Tapping the already selected tab opens a dialog listing its sub-filters instead of
		// re-applying it.
		tabs(activity).get(1).performClick();
		ListView picker = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Picks the item at position 2; the tab then takes that sub-filter's name, "Gd", and the
		// list narrows to Ada Author and Visitor Guide.
		picker.performItemClick(picker.getAdapter().getView(2, null, picker), 2, 2);
		assertEquals("Gd", tabs(activity).get(1).getText().toString());
		assertEquals(Arrays.asList("[A]", "Ada Author", "[V]", "Visitor Guide"), rows(list));

		// Search narrows the list as the user types; back ends it.
		shadowOf(activity).clickMenuItem(R.id.menu_search);
		EditText searchBar = (EditText) activity.findViewById(R.id.search_bar);
		assertEquals(View.VISIBLE, searchBar.getVisibility());
		// "VIS" keeps Visitor Guide, so the match ignores case; Ada Author drops out because her
		// title does not contain it.
		searchBar.setText("VIS");
		assertEquals(Arrays.asList("[V]", "Visitor Guide"), rows(list));
		// Back closes the search bar and restores the "Gd" sub-filter's rows, not the full list.
		activity.onBackPressed();
		assertEquals(View.GONE, searchBar.getVisibility());
		assertEquals(Arrays.asList("[A]", "Ada Author", "[V]", "Visitor Guide"), rows(list));

		// The star marks a favourite in the user data; the favourites tab lists it.
		ImageView star = (ImageView) row(list, "Ada Author").findViewById(R.id.pagelist_favourite_star);
		// Tapping the star marks the page as a favourite; the star's drawable turns yellow and the
		// choice is stored in the user data for page 705, which is Ada Author's page.
		star.performClick();
		assertEquals(R.drawable.button_star_yellow, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertTrue(appState.getUser().isFavouritePage(appState.loadData().findPageById(705)));
		// The third tab lists only the favourite just marked.
		tabs(activity).get(2).performClick();
		assertEquals(Arrays.asList("[A]", "Ada Author"), rows(list));
	}

	@Test
	public void scannedCodeAddsItsPageToTheConnectionsAndOpensIt() throws Exception
	{
		// Button 2002 opens a connections list; with nothing scanned yet it has no rows at all,
		// not even headers.
		PageListActivity activity = open(2002, "Delegates");
		ShadowActivity shadow = shadowOf(activity);
		// A connections list shows only the pages scanned so far.
		assertEquals(Collections.emptyList(), rows(list(activity)));
		// The scan item's visibility is read from a menu built by the activity, because
		// clickMenuItem alone does not show whether the item is offered.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_scan).isVisible());

		shadow.clickMenuItem(R.id.menu_scan);
		// The scan runs as an activity for result; the reply carries a vCard whose NOTE field
		// holds "page:702", which is Sam Speaker's page.
		ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
		Intent result = new Intent();
		result.putExtra("SCAN_RESULT", "BEGIN:VCARD\nVERSION:3.0\nFN:Sam Speaker\nNOTE:page:702\nEND:VCARD");
		shadow.receiveResult(scan.intent, Activity.RESULT_OK, result);

		// The scanned page is listed and also stored as the app's scanned id list, so it remains
		// after the screen is closed.
		assertEquals(Arrays.asList("[S]", "Sam Speaker"), rows(list(activity)));
		assertEquals(Arrays.asList(702L), appState.getScannedPageIds(Pages.APP_ID));
		// Opening a page of a delegates list starts its chat, which asks a guest to check in first.
		AlertDialog opened = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.page_details_delegate_chat_info), shadowOf(opened).getMessage().toString());
		opened.dismiss();

		// The same request is answered again with a page id that is not in the data. A "not found"
		// dialog appears and the list keeps only Sam.
		result.putExtra("SCAN_RESULT", "page:999");
		shadow.receiveResult(scan.intent, Activity.RESULT_OK, result);
		assertEquals(activity.getString(R.string.scanned_value_not_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(Arrays.asList("[S]", "Sam Speaker"), rows(list(activity)));
	}

	@Test
	public void checkOutWorksWhenTheFestivalHasNoCheckedInTag() throws Exception
	{
		// Renames the backend's "checkedin" tag and then reinstalls the sample data, all before
		// the list opens. Sign-out must then cope with a festival that has no such tag.
		Backend.put(Pages.APP_ID, "pageTags", Backend.get(Pages.APP_ID, "pageTags").replace("checkedin", "present"));
		SampleData.install(Pages.APP_ID);
		// The user is already checked in as Dana's page 701, so the login button acts as sign-out.
		DelegatesChatCheckInInfo dana = new DelegatesChatCheckInInfo();
		dana.setSelfPageId(701);
		appState.setDelegatesChatCheckInInfo(dana);
		PageListActivity activity = open(2002, "Delegates");
		activity.findViewById(R.id.delegate_login_button).performClick();
		// Sign-out finishes the list and clears the stored check-in even without the tag.
		assertTrue(activity.isFinishing());
		assertNull(appState.getDelegatesChatCheckInInfo());
	}

	@Test
	public void delegateChecksInAndOutFromThePageList() throws Exception
	{
		// Both Dana and Sam count as scanned, so both rows appear in the connections list.
		appState.setScannedPagesList(Pages.APP_ID, new ArrayList<Long>(Arrays.asList(701L, 702L)));
		final PageListActivity activity = open(2002, "Delegates");
		final TextView welcome = (TextView) activity.findViewById(R.id.delegate_welcome_text);
		Button login = (Button) activity.findViewById(R.id.delegate_login_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.delegate_login_container).getVisibility());
		assertEquals(activity.getString(R.string.delegate_default_guest_welcome_message), welcome.getText().toString());
		assertEquals("Sign in", login.getText().toString());

		// As a guest, the button starts the delegate login screen for a result; the reply names
		// page 701 and the show-me and profile-picture choices.
		login.performClick();
		ShadowActivity.IntentForResult loginScreen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DelegateInternalLoginActivity.class.getName(), loginScreen.intent.getComponent().getClassName());
		Intent loggedIn = new Intent();
		loggedIn.putExtra("page_id", 701L);
		loggedIn.putExtra("is_show_me", true);
		loggedIn.putExtra("is_show_my_profile_pic", true);
		loggedIn.putExtra("profile_pic_url", "https://cms.example/files/img/profile-dana.png");
		shadowOf(activity).receiveResult(loginScreen.intent, Activity.RESULT_OK, loggedIn);

		// The check-in request runs in the background. The test waits for Dana's welcome text,
		// then sees on the server that tag 302 has been added to 301 on page 701.
		waitFor(() -> "Welcome back Dana Delegate".equals(welcome.getText().toString()));
		assertEquals(Arrays.asList(301L, 302L), tagIds(701));
		assertEquals("Sign out", login.getText().toString());
		assertEquals(701, appState.getDelegatesChatCheckInInfo().getSelfPageId());
		// The user's own row shows the grey chat icon.
		assertEquals(R.drawable.grey_check_gr_chat_no_sq, chatIcon(list(activity), "Dana Delegate"));

		// The same button now signs out; this removes tag 302 from the server page, clears the
		// check-in and finishes the screen.
		login.performClick();
		waitFor(activity::isFinishing);
		assertEquals(Arrays.asList(301L), tagIds(701));
		assertNull(appState.getDelegatesChatCheckInInfo());
	}

	@Test
	public void failedCheckInSaysSoAndLeavesTheUserAGuest() throws Exception
	{
		// Makes the backend answer 500 for the pages API. The check-in fails with a dialog, no
		// check-in is stored and page 701 keeps only tag 301.
		Backend.fault(500, "/api/v51/pages/", "");
		PageListActivity activity = open(2002, "Delegates");
		activity.findViewById(R.id.delegate_login_button).performClick();
		Intent loggedIn = new Intent();
		loggedIn.putExtra("page_id", 701L);
		loggedIn.putExtra("is_show_me", true);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, loggedIn);

		final String failed = activity.getString(R.string.page_details_checkin_failed);
		waitFor(() -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertNull(appState.getDelegatesChatCheckInInfo());
		assertEquals(Arrays.asList(301L), tagIds(701));
	}

	@Test
	public void delegateChatRowShowsUnreadMarkAndOpensTheChatRoom() throws Exception
	{
		// Dana is checked in with her title set, and that title goes into the chat room URL built
		// below.
		DelegatesChatCheckInInfo dana = new DelegatesChatCheckInInfo();
		dana.setSelfPageId(701);
		dana.setPageTitle("Dana Delegate");
		appState.setDelegatesChatCheckInInfo(dana);
		appState.setScannedPagesList(Pages.APP_ID, new ArrayList<Long>(Arrays.asList(701L, 702L)));
		final PageListActivity activity = open(2002, "Delegates");
		final ListView list = list(activity);

		// Sam's message to Dana is waiting on the chat server.
		waitFor(() -> chatIcon(list, "Sam Speaker") == R.drawable.green_chat_w_red_dot_no_sq);
		// With a check-in the tabs become All, Unread and Favourites. Sam's row has already shown
		// the unread mark for the message waiting for Dana.
		assertEquals(Arrays.asList("All", "Unread", "Favourites"), tabTitles(activity));
		// The Unread tab keeps only Sam.
		tabs(activity).get(1).performClick();
		assertEquals(Arrays.asList("[S]", "Sam Speaker"), rows(list));

		// Tapping a row opens a "Chat" browser screen on the room between Dana (701) and Sam
		// (702).
		tapRow(list, "Sam Speaker");
		ShadowActivity.IntentForResult chat = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WebBrowserActivity.class.getName(), chat.intent.getComponent().getClassName());
		assertEquals("Chat", chat.intent.getStringExtra("title"));
		assertEquals(AppState.createChatRoomUrl(701, 702, "Dana Delegate", Pages.APP_ID),
				chat.intent.getStringExtra("com.miretra.mea2.activities.WebBrowserActivity.url"));

		// Back from the chat, the messages are read.
		shadowOf(activity).receiveResult(chat.intent, Activity.RESULT_OK, null);
		// On return the messages count as read, so the Unread tab still selected shows nothing.
		// Back on All, Sam's icon is the plain green one.
		assertEquals(Collections.emptyList(), rows(list));
		tabs(activity).get(0).performClick();
		assertEquals(R.drawable.green_chat_beside_name, chatIcon(list, "Sam Speaker"));
	}

	@Test
	public void groupChatAsksForANameThenOpensThePagesRoomWithItsUnreadMark() throws Exception
	{
		// Puts a message for room 705, Ada Author's page, on the chat server before the list
		// opens, so the first poll finds it.
		postChatMessage("{\"id\": 3, \"from\": \"Sam Speaker\", \"fromPageId\": 702, \"room\": \"705\", "
				+ "\"message\": \"Welcome to Ada's room\", \"timestamp\": 1719860000000}");
		// Button 2029 opens the per-page chat list, which orders rows by weight with no letter
		// headers.
		final PageListActivity activity = open(2029, "Rooms");
		final ListView list = list(activity);
		// Per-page chat lists the pages by weight.
		assertEquals(Arrays.asList("Ada Author", "Sam Speaker", "Visitor Guide"), rows(list));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.group_chat_name_container).getVisibility());

		// With no chat name saved, the first tap asks for a name. " Kim " is accepted and shown
		// trimmed as "Chatting as Kim".
		tapRow(list, "Ada Author");
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) nameDialog.findViewById(R.id.stringEditText)).setText(" Kim ");
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's OK button posts to the main looper before the welcome text is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		final TextView welcome = (TextView) activity.findViewById(R.id.group_chat_welcome_text);
		assertEquals("Chatting as Kim", welcome.getText().toString());
		// Ada's room has the message posted above, so her row gets the unread mark; Sam's room has
		// none, so his icon stays plain.
		waitFor(() -> chatIcon(list, "Ada Author") == R.drawable.green_chat_w_red_dot_no_sq);
		assertEquals(R.drawable.green_chat_beside_name, chatIcon(list, "Sam Speaker"));

		// Now that a name is saved, the tap opens the room directly.
		tapRow(list, "Ada Author");
		ShadowActivity.IntentForResult chat = shadowOf(activity).getNextStartedActivityForResult();
		DelegatesChatCheckInInfo kim = appState.getSavedGroupChatRegistration();
		// The saved registration was given a generated self page id from 1000 to 99999, and the
		// room URL uses that id.
		assertTrue(kim.getSelfPageId() >= 1000 && kim.getSelfPageId() < 100000);
		assertEquals(AppState.createGroupChatRoomUrl(kim.getSelfPageId(), 705, "Kim", Pages.APP_ID),
				chat.intent.getStringExtra("com.miretra.mea2.activities.WebBrowserActivity.url"));
		// Opening the room clears Ada's unread mark.
		assertFalse(chatIcon(list, "Ada Author") == R.drawable.green_chat_w_red_dot_no_sq);
	}

	/**
	 * Posts one JSON chat message to the chat server's user-702 path. Closing the output stream
	 * before getResponseCode completes the request body, and the server must answer 200.
	 */
	private static void postChatMessage(String json) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://cms.example:8080/mea-na-1561/~user-702.json").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
	}
}
