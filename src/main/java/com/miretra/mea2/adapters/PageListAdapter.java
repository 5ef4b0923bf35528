package com.miretra.mea2.adapters;

import android.app.Activity;

import com.miretra.mea2.models.Page;

import java.util.List;

/**
 * A plain list of pages in the order given, with page list rows (and the favourite star when
 * favourites are supported). Used for the linked pages tab of an event.
 */
public class PageListAdapter extends FilteredPageListAdapter
{
	public PageListAdapter(Activity activity, List<Page> pages, boolean supportsFavorites, Integer headerTextColor, Integer headerBackgroundColor)
	{
		super(new PageListItemProvider(activity, activity.getLayoutInflater(), headerTextColor, headerBackgroundColor, null, supportsFavorites, null, null, 0),
				pages, null, null, null, null, false);
	}
}
