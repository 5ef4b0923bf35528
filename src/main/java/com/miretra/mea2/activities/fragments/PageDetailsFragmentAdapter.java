/*
 * Builds the tab set for a page's detail screen and serves each tab's fragment and title to a
 * ViewPager. The constructor always adds a details tab first. It then adds, in this order, an
 * events tab when linked events are enabled and the page has related event ids, a videos tab when
 * the page has videos, and a photos tab when the page has a profile image URL or more than one
 * photo. Each TabContent builds its own fragment. If only the details tab exists, the constructor
 * hides the activity's tab indicator, so that view must already be in the activity's layout.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.CalendarDetailsActivity;
import com.miretra.mea2.activities.PageDetailsActivity;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Page;
import com.miretra.util.date.DateFormatter;
import com.miretra.util.date.Formatter;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PageDetailsFragmentAdapter extends FragmentPagerAdapter {

	private final List<TabContent> tabs = new ArrayList<TabContent>();
	
	private final AppState appState;
	private final PageDetailsActivity activity;
	private final DateTimeZone defaultTimezone;
	/**
	 * Nullable. The event click handler adds these to the intent only when they are set.
	 */
	private final Integer textColor;
	private final Integer backgroundColor;
	/**
	 * Used both as the events tab title and as the screen title passed to the calendar details
	 * screen.
	 */
	private final String linkedEventsTabTitle;
	
	public PageDetailsFragmentAdapter(FragmentManager fm,
			PageDetailsActivity activity, final Page page, 
			DateTimeZone defaultTimezone, boolean linkedEventsEnabled,
			String linkedEventsButtonTitle, Integer textColor, 
			Integer backgroundColor, final String buttonHtml) {
		super(fm);
		
		this.appState = new AppState(activity);
		this.activity = activity;
		this.defaultTimezone = defaultTimezone;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		
		// A null or empty custom title falls back to the localized default events title.
		if(linkedEventsButtonTitle == null || linkedEventsButtonTitle.isEmpty()) {
			this.linkedEventsTabTitle = activity.getText(R.string.tab_events_title).toString();
		} else {
			this.linkedEventsTabTitle = linkedEventsButtonTitle;
		}
		
        // Create details tab
		tabs.add(new TabContent(activity.getText(R.string.tab_details_title)) {
			@Override
			public Fragment buildContent() {
				return WebViewFragment.newFragmentInstance(
						page.getTitle(), page.getBody(), page, null, null, buttonHtml);
			}
		});
        
        // Create events tab as necessary
		boolean contentInTabs = false;
		if(linkedEventsEnabled) {
	        final long[] relatedEventIds = page.getRelatedEventIds();
	        // A null or zero-length id array adds no events tab, even when linked events are
	        // enabled.
	        if(relatedEventIds != null && relatedEventIds.length > 0) {
				// Create events tab content
				tabs.add(new EventTabContent(linkedEventsTabTitle, relatedEventIds));
				contentInTabs = true;
	        }
		}
		
		//Create videos tab as necessary
		if(page.getVideos().size() > 0) {
			// Create videos tab content
			tabs.add(new VideoTabContent(activity.getText(R.string.tab_videos_title), page));
			contentInTabs = true;
		}		
        
        // Create images tab as necessary
		String profileImageUrl = page.getProfileImageUrl(); 
		// A single photo alone is not enough. For example, an empty profile URL with 1 photo adds
		// no photos tab, but with 2 photos it does.
		if ((profileImageUrl != null && !profileImageUrl.isEmpty()) || page.getPhotos().size() > 1) {
			// Create images tab content
			tabs.add(new PhotoTabContent(activity.getText(R.string.tab_photos_title), page));
			contentInTabs = true;
		}
        
        // Set only when a tab beyond details was added. With the details tab alone, a tab strip
        // would show a single title.
        if(!contentInTabs) {
        	// Hide the tab title strip
            TabPageIndicator titleStrip = 
            		(TabPageIndicator) activity.findViewById(R.id.titles);
            titleStrip.setVisibility(View.GONE);
        }
	}
	
	@Override
	public Fragment getItem(int position) {
		// Positions follow insertion order: details is 0, then whichever of events, videos and
		// photos were added.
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
		
		private final Page page;
		
		private VideoTabContent(CharSequence title, Page page) {
			super(title);
			this.page = page;
		}

		@Override
		public Fragment buildContent() {
			// Only the page id is handed over, so the videos fragment works out its own content
			// from that id.
			return VideosFragment.newFragmentInstanceForPage(page.getId());
		}
	}
	
	private class PhotoTabContent extends TabContent { 
		
		private final Page page;
		
		private PhotoTabContent(CharSequence title, Page page) {
			super(title);
			this.page = page;
		}

		@Override
		public Fragment buildContent() {
			return ImagesFragment.newFragmentInstanceForPage(page.getId());
		}
	}
	
	private final class EventTabContent extends TabContent {
		
		private final long[] relatedEventIds;
		
		private EventTabContent(CharSequence title, long[] relatedEventIds) {
			super(title);
			this.relatedEventIds = relatedEventIds;
		}

		@Override
		public Fragment buildContent() {
			// Tapping an event row opens the calendar details screen for that event, using the
			// events tab title as its screen title.
			final ListFragment eventsFragment = new ListFragment() {
				@Override
				public void onListItemClick(ListView l, View v, int position, long id) {
					super.onListItemClick(l, v, position, id);
					
					// The cast holds because the list adapter is built from the events list below.
					Event event = (Event) getListAdapter().getItem(position);
					Intent intent = new Intent(
							PageDetailsFragmentAdapter.this.activity, CalendarDetailsActivity.class);
					intent.putExtra("id", event.getId());
					intent.putExtra("screenTitle", linkedEventsTabTitle);
					if (textColor != null) intent.putExtra("textColor", textColor);
					if (backgroundColor != null) intent.putExtra("backgroundColor", backgroundColor);
					activity.startActivity(intent);
				}
			};
			
			// Retrieve events
    		final List<Event> events = appState.loadData().findEventsById(relatedEventIds, new Event.EventStartDateComparator(true));
    		
    		// The events are loaded through appState when this tab's content is built, then
    		// formatted with a date-time pattern taken from a string resource.
    		final DateTimeFormatter dateTimeFormat = 
    				DateTimeFormat.forPattern(activity.getString(R.string.format_datetime));
    		final Formatter dateFormat = new DateFormatter(activity.getResources());
    		final EventListAdapter adapter = new EventListAdapter(activity, dateTimeFormat, 
    				dateFormat, events, null, defaultTimezone);
			// The adapter is set before the fragment is returned, so the list has its data when it
			// is first shown.
			eventsFragment.setListAdapter(adapter);			
			return eventsFragment;
		}
	}
}
