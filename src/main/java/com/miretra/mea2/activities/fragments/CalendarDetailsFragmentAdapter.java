/*
 * Builds the tab pages for one calendar event and serves them to a ViewPager through
 * FragmentPagerAdapter. The constructor loads the event by id from AppState and decides the tab
 * list once. There is always a details tab, plus a videos tab when the event has videos and a
 * photos tab when it has more than one photo. A linked-pages tab is added when enabled and at
 * least one page is tagged with the event. Each tab is a TabContent whose fragment comes from
 * buildContent, and getItem, getCount and getPageTitle all read this fixed list.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ListAdapter;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.CalendarDetailsActivity;
import com.miretra.mea2.adapters.PageListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Page;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CalendarDetailsFragmentAdapter extends FragmentPagerAdapter {
	private final List<TabContent> tabs = new ArrayList<TabContent>();
	private final AppState appState;
	private final String linkedPagesTabTitle;
	private final Integer textColor;
	private final Integer backgroundColor;
	
	public CalendarDetailsFragmentAdapter(FragmentManager fm, CalendarDetailsActivity activity, long eventId, boolean linkedPagesEnabled, String linkedPagesTabTitle, Integer textColor,
			 Integer backgroundColor, final String buttonHtml) {
		super(fm);
		this.appState = new AppState(activity);
		// A null or empty title falls back to the default linked-pages string resource.
		this.linkedPagesTabTitle = ((linkedPagesTabTitle == null) || (linkedPagesTabTitle.isEmpty())) ? activity.getText(R.string.tab_linked_pages_default_title).toString() : linkedPagesTabTitle;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		
		// The event must exist for this id, since every tab below reads from it.
		final Event event = this.appState.loadData().findEventById(eventId);

		tabs.add(new TabContent(activity.getText(R.string.tab_details_title)){
			@Override
			public Fragment buildContent(){
				return WebViewFragment.newFragmentInstance(event.getTitle(), event.getDescription(), null, event, null, buttonHtml);
			}
		});
		
		if (event.getVideos().size() > 0){
			tabs.add(new VideoTabContent(activity.getText(R.string.tab_videos_title), event));
		}

		// One photo is not enough for a photos tab; it takes two or more.
		if (event.getPhotos().size() > 1){
			tabs.add(new PhotoTabContent(activity.getText(R.string.tab_photos_title), event));
		}

		if (linkedPagesEnabled){
			this.addLinkedPagesTab(activity, event);
		}

		// With only the details tab, the tab indicator is hidden, since there is nothing to switch
		// between.
		if (tabs.size() <= 1){
			((TabPageIndicator)activity.findViewById(R.id.titles)).setVisibility(View.GONE);
		}
	}
	
	private boolean addLinkedPagesTab(Activity activity, Event event){
		boolean wasAdded = false;
		// This query only decides whether the tab is added; the pages shown are fetched again
		// through the criteria when the tab refreshes.
		final List<Page> linkedPages = this.appState.loadData().findPagesByEventTags(new long[] { event.getId() }, new Page.PageTitleComparator(true));
		
		if ((linkedPages != null) && (linkedPages.size() >= 1)){
			Criteria<Page> pageFilteringCriteria = AppData.createMatchPagesByEventTagsCriteria(new long[] { event.getId() });
			Comparator<Page> sortingComparator = new Page.PageTitleComparator(true);
			final PagesTabContent pagesContent = new PagesTabContent(activity, this.linkedPagesTabTitle, pageFilteringCriteria, sortingComparator);
			tabs.add(pagesContent);

			wasAdded = true;
		}
		
		return wasAdded;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Fragments come from each tab's getContent, in the order the tabs were added in the
		// constructor.
		return tabs.get(position).getContent();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).getTitle();
	}
	
	private class VideoTabContent extends TabContent {
		private final Event event;
		
		private VideoTabContent(CharSequence title, Event event){
			super(title);
			this.event = event;
		}
		
		@Override
		public Fragment buildContent() {
			return VideosFragment.newFragmentInstanceForEvent(this.event.getId());
		}
	}
	
	private class PhotoTabContent extends TabContent {
		private final Event event;
		
		private PhotoTabContent(CharSequence title, Event event){
			super(title);
			this.event = event;
		}
		
		@Override
		public Fragment buildContent() {
			return ImagesFragment.newFragmentInstanceForEvent(this.event.getId());
		}
	}
	
	private final class PagesTabContent extends TabContent {
		private Criteria<Page> selectCriteria;
		Comparator<Page> sortingComparator;
		Activity parentActivity;
		
		private PagesTabContent(Activity parentActivity, CharSequence title, Criteria<Page> selectingCriteria, Comparator<Page> sortingComparator){
			super(title);
			this.selectCriteria = selectingCriteria;
			this.sortingComparator = sortingComparator;
			this.parentActivity = parentActivity;
		}

		@Override
		public Fragment buildContent() {
			PagesFragment pagesFragment = new PagesFragment();
			// The list is filled later: when the fragment reports onStart through this listener,
			// refreshContent builds and sets its adapter.
			pagesFragment.setPagesFragmentListener(new PagesFragment.PagesFragmentListener() {
				@Override
				public void onStart() {
					PagesTabContent.this.refreshContent();
				}
			});
			
			Bundle args = new Bundle();
			args.putString(PagesFragment.ARG_SCREEN_TITLE, CalendarDetailsFragmentAdapter.this.linkedPagesTabTitle);
			// The Integer colors are unboxed here, so both must be non-null by the time a pages
			// tab is built.
			args.putInt(PagesFragment.ARG_BACKGROUND_COLOR, CalendarDetailsFragmentAdapter.this.backgroundColor);
			args.putInt(PagesFragment.ARG_TEXT_COLOR, CalendarDetailsFragmentAdapter.this.textColor);
			pagesFragment.setArguments(args);
			
			return pagesFragment;
		}

		@Override
		public void refreshContent() {
			// The current list position is read before the adapter is swapped, so the user's place
			// survives the refresh.
			PagesFragment pagesFragment = (PagesFragment)this.getContent();
			int currentScrollTo = 0;
			
			currentScrollTo = pagesFragment.getListPosition(currentScrollTo);
			ListAdapter pagesAdapter = createAdapter(this.selectCriteria);
			pagesFragment.setListAdapter(pagesAdapter);
					
			if (pagesFragment.isListLoaded()){
				// A saved position at or past the new end is clamped to the last item (0 when none
				// is left). For example, position 12 with 5 pages becomes 4.
				if (currentScrollTo >= pagesAdapter.getCount()){
					pagesFragment.setListPosition(Math.max(pagesAdapter.getCount() - 1, 0));
				}
				else{
					pagesFragment.setListPosition(currentScrollTo);
				}
			}
		}
		
		private ListAdapter createAdapter(Criteria<Page> searchTabCriteria){
			// Each refresh queries the current data again with the tab's criteria and title
			// ordering.
			List<Page> pages = appState.loadData().findPages(searchTabCriteria, this.sortingComparator);
			// Whether the rows offer favorites follows the festival's FAVORITE_PAGES feature flag.
			boolean supportsFavorites = CalendarDetailsFragmentAdapter.this.appState.loadData().getFestival().featureEnabled(Festival.Feature.FAVORITE_PAGES);
			return new PageListAdapter(this.parentActivity, pages, supportsFavorites, null, null);
		}
	}
}
