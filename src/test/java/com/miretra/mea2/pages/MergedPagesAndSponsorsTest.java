package com.miretra.mea2.pages;

import static com.miretra.mea2.pages.Pages.rows;
import static com.miretra.mea2.pages.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.MergedPagesActivity;
import com.miretra.mea2.activities.SponsorActivity;
import com.miretra.mea2.activities.SponsorListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Merged pages and sponsors (issue 6, jobs 6 and 9), opened with the intents the landing buttons build. */
@RunWith(RobolectricTestRunner.class)
public class MergedPagesAndSponsorsTest
{
	@Before
	public void setUp()
	{
		// Installs the page fixture data again before every test.
		Pages.install();
	}

	/**
	 * Returns only once the merged list has an adapter, so callers can read its rows straight
	 * away.
	 */
	private static MergedPagesActivity openMerged(long[] tagIds) throws Exception
	{
		// LandingActivity, PAGE_LIST button "All about" ordered MERGED
		Intent intent = Pages.landingIntent(2030, MergedPagesActivity.class, "All about");
		// The tag ids that pick which pages are merged.
		intent.putExtra("tagIds", tagIds);
		MergedPagesActivity activity = Pages.start(MergedPagesActivity.class, intent);
		final ListView list = (ListView) activity.findViewById(R.id.activity_merged_pages_list_view);
		// The list is final so the lambda can capture it; waitFor polls the condition until it
		// holds.
		waitFor(() -> list.getAdapter() != null);
		return activity;
	}

	/** The view of the pager's first tab, once it is built. */
	private static View firstTab(FragmentActivity activity)
	{
		// FragmentPagerAdapter names its fragments "android:switcher:<pager id>:<position>", so
		// position 0 is the first tab. The result is null until that fragment exists or while it
		// has no view yet.
		Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		return tab == null ? null : tab.getView();
	}

	@Test
	public void mergedPagesShowThePagesCarryingAnyOfTheTagsByWeight() throws Exception
	{
		// Pages carrying either tag are merged into one list. rows returns their titles in list
		// order, which here is by weight.
		MergedPagesActivity activity = openMerged(new long[] {303, 305});
		ListView list = (ListView) activity.findViewById(R.id.activity_merged_pages_list_view);

		assertEquals("All about", activity.getTitle().toString());
		assertEquals(Arrays.asList("Ada Author", "Sam Speaker", "Visitor Guide"), rows(list));
		// Builds a fresh row view for position 0, with no recycled view, so that its body text can
		// be read.
		View first = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) first.findViewById(R.id.page_body)).getText().toString().contains("Ada writes about bridges."));
	}

	@Test
	public void mergedPagesWithoutKnownTagsListEveryPage() throws Exception
	{
		// No page carries tag 999, so the activity falls back to listing all five pages.
		MergedPagesActivity activity = openMerged(new long[] {999});
		ListView list = (ListView) activity.findViewById(R.id.activity_merged_pages_list_view);

		assertEquals(Arrays.asList("Ada Author", "Dana Delegate", "Sam Speaker", "Privacy Policy", "Visitor Guide"), rows(list));
	}

	@Test
	public void sponsorListByWeightOpensTheTappedSponsor() throws Exception
	{
		// LandingActivity, SPONSORS button
		final SponsorListActivity activity = Pages.start(SponsorListActivity.class,
				Pages.landingIntent(2009, SponsorListActivity.class, "Sponsors"));
		assertEquals("Sponsors", activity.getTitle().toString());
		// firstTab is called twice because it can be null on early polls. The adapter is only
		// checked once the tab's view exists.
		waitFor(() -> firstTab(activity) != null && ((ListView) firstTab(activity).findViewById(android.R.id.list)).getAdapter() != null);
		ListView list = (ListView) firstTab(activity).findViewById(android.R.id.list);
		// Weight order puts River Cafe ahead of Acme Bank.
		assertEquals(Arrays.asList("River Cafe", "Acme Bank"), rows(list));

		// The click goes to a freshly built row view rather than through the ListView, so the
		// row's own click handler is what starts the sponsor screen.
		list.getAdapter().getView(1, null, list).performClick();
		// Robolectric records started activities instead of launching them. Here this takes the
		// intent recorded by the tap.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SponsorActivity.class.getName(), intent.getComponent().getClassName());

		final SponsorActivity sponsor = Pages.start(SponsorActivity.class, intent);
		// The title is set after the sponsor loads, not necessarily during start, so the test
		// waits for it.
		waitFor(() -> "Acme Bank".equals(sponsor.getTitle().toString()));
		waitFor(() -> firstTab(sponsor) != null);
		WebView description = Pages.find(firstTab(sponsor), WebView.class).get(0);
		// The description reaches the WebView through loadDataWithBaseURL, and the shadow keeps
		// the last data passed.
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("<p>Banking by the river.</p>"));
	}
}
