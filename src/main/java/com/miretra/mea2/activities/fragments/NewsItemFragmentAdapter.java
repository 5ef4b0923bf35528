package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.NewsItemActivity;
import com.miretra.mea2.models.NewsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for a news item, with a details tab showing the description and an optional 'read
 * more' link.
 */
public class NewsItemFragmentAdapter extends FragmentPagerAdapter {
	
	/** Tab definitions */
	private final List<TabContent> tabs = new ArrayList<TabContent>();

	public NewsItemFragmentAdapter(FragmentManager fm, NewsItemActivity activity,
			final NewsItem newsItem) {
		super(fm);
		
		/* Create the tab display content */
		
		// Add 'read more' link below the news item content
		final StringBuilder content = new StringBuilder(newsItem.getDescription());
		// The link is added only when a source URL exists. The URL text goes into the href as is.
		if(newsItem.getSourceUrl() != null) {
			content.append("<p><a href=\"");
			content.append(newsItem.getSourceUrl().toString());
			content.append("\">");
			content.append(activity.getString(R.string.news_read_more));
			content.append("</a></p>");
		}
		
		// Create details tab content
		tabs.add(new TabContent(activity.getText(R.string.tab_details_title)) {
			@Override
			public Fragment buildContent() {
				// The HTML is built once in the constructor. Each fragment built from this tab
				// reuses that same string.
				return WebViewFragment.newFragmentInstance(newsItem.getTitle(), content.toString(), null, null, newsItem, null);
			}
		});
		
		// Pass the news item title to the first tab's fragment, next to the arguments it was built with
		WebViewFragment frag = (WebViewFragment) tabs.get(0).getContent();
		Bundle fragmentArguments = new Bundle();
		fragmentArguments.putString("title", newsItem.getTitle());
		frag.getArguments().putAll(fragmentArguments);
	}
	
	@Override
	public Fragment getItem(int position) {
		// Checked only when Java assertions are enabled. Otherwise tabs.get throws for an index
		// out of range.
		assert position >= 0 && position < tabs.size();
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
}
