/*
 * Each setter stores its part of the filter state and calls refresh, which rebuilds the whole row
 * list from a private copy of the items: filtering, sorting with the item comparator, then
 * grouping under headers and sorting those headers when grouping is on. Subclasses supply the
 * match tests and header building, and set the comparators and grouping through the protected
 * setters before their first setData call. The rebuilt row list alone drives getCount, getItem,
 * the view types and the binding of views through the ListItemProvider.
 */
package com.miretra.mea2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of items narrowed by a tag filter, a sub-filter, a search text and a custom filter, in
 * that order, and optionally grouped under headers. Rows are items of type T or HeaderData<T>.
 */
public abstract class FilteredItemListAdapter<T> extends BaseAdapter
{
	/** Custom filter that keeps only the user's favourites. */
	public static final Object FILTER_FAVORITE = new Object();

	/**
	 * These values index the two view types, so both must stay below the 2 returned by
	 * getViewTypeCount.
	 */
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;

	private final ListItemProvider<T> itemProvider;
	private List<T> data = new ArrayList<T>();
	/**
	 * Rebuilt on each refresh; each entry is an item of type T or its HeaderData, in display
	 * order.
	 */
	private List<Object> rows = new ArrayList<Object>();
	private boolean groupItems;
	private Comparator<T> itemComparator;
	private Comparator<HeaderData<T>> headerDataComparator;
	private long[] filter;
	private long[] subfilter;
	private String searchString;
	private Object customFilter;

	public FilteredItemListAdapter(ListItemProvider<T> itemProvider)
	{
		this.itemProvider = itemProvider;
	}

	protected abstract boolean isItemMatchesCustomFilter(T item, Object filterTag);

	protected abstract boolean itemMatchesSearch(T item, String searchString);

	protected abstract boolean itemMatchesFilter(T item, long[] filterTags);

	protected abstract boolean itemMatchesSubFilter(T item, long[] subFilter);

	protected abstract HeaderData<T> getItemHeaderData(T item);

	/**
	 * The setters below do not refresh, so they take effect only at the next refresh, which is why
	 * subclasses call them before setData.
	 */
	protected void setGroupItems(boolean groupItems)
	{
		this.groupItems = groupItems;
	}

	protected void setItemComparator(Comparator<T> itemComparator)
	{
		this.itemComparator = itemComparator;
	}

	protected void setHeaderDataComparator(Comparator<HeaderData<T>> headerDataComparator)
	{
		this.headerDataComparator = headerDataComparator;
	}

	/**
	 * Sets the tag filter and drops any custom filter, while the sub-filter and search text stay
	 * as they were.
	 */
	public void setData(List<T> data, long[] initialFilter)
	{
		this.filter = initialFilter;
		this.customFilter = null;
		setData(data);
	}

	/**
	 * Replaces the items and keeps the current filters. The list is copied.
	 */
	public void setData(List<T> data)
	{
		// A null list gives an empty adapter.
		this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
		refresh();
	}

	/**
	 * Shows the items that pass the tag filter (null shows all). Clears a custom filter.
	 */
	public void filter(long[] filterTags)
	{
		this.filter = filterTags;
		this.customFilter = null;
		refresh();
	}

	/**
	 * Unlike filter, this keeps a custom filter in place, though applyCustomFilter later clears
	 * the sub-filter.
	 */
	public void subfilter(long[] subFilter)
	{
		this.subfilter = subFilter;
		refresh();
	}

	/**
	 * Null ends the search.
	 */
	public void search(String searchString)
	{
		this.searchString = searchString;
		refresh();
	}

	public void filterFavorites()
	{
		applyCustomFilter(FILTER_FAVORITE);
	}

	/**
	 * A custom filter takes the place of the tag filter and sub-filter.
	 */
	public void applyCustomFilter(Object customFilter)
	{
		this.filter = null;
		this.subfilter = null;
		this.customFilter = customFilter;
		refresh();
	}

	/**
	 * Filters the items again and redraws the list.
	 */
	public void refresh()
	{
		List<T> items = new ArrayList<T>();
		for (T item : data)
		{
			// A filter that is null skips its test, and the && stops at the first failed test, so
			// later tests never see an item an earlier one rejected.
			if ((filter == null || itemMatchesFilter(item, filter))
					&& (subfilter == null || itemMatchesSubFilter(item, subfilter))
					&& (searchString == null || itemMatchesSearch(item, searchString))
					&& (customFilter == null || isItemMatchesCustomFilter(item, customFilter)))
			{
				items.add(item);
			}
		}

		if (itemComparator != null)
		{
			// Collections.sort is stable, so items the comparator calls equal keep their order in
			// the data.
			Collections.sort(items, itemComparator);
		}

		List<Object> newRows = new ArrayList<Object>();
		if (groupItems)
		{
			// Items are grouped by header equality, that is by grouping key, and the LinkedHashMap
			// keeps the groups in first-seen order. For sorted items A1, B1, A2 with keys A, B, A
			// the groups are A: A1, A2 and B: B1, and without a header comparator that is also the
			// header order.
			Map<HeaderData<T>, List<T>> groups = new LinkedHashMap<HeaderData<T>, List<T>>();
			for (T item : items)
			{
				HeaderData<T> header = getItemHeaderData(item);
				List<T> group = groups.get(header);
				if (group == null)
				{
					group = new ArrayList<T>();
					groups.put(header, group);
				}
				group.add(item);
			}
			// The header kept for each group is the one built for its first item.
			List<HeaderData<T>> headers = new ArrayList<HeaderData<T>>(groups.keySet());
			if (headerDataComparator != null)
			{
				Collections.sort(headers, headerDataComparator);
			}
			for (HeaderData<T> header : headers)
			{
				newRows.add(header);
				newRows.addAll(groups.get(header));
			}
		}
		else
		{
			newRows.addAll(items);
		}

		// The new list is complete before it replaces the old one, and only then are the views
		// told to redraw.
		rows = newRows;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rows.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the row position, so it changes when a refresh moves a row.
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return rows.get(position) instanceof HeaderData ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Header rows cannot be selected or clicked.
		return getItemViewType(position) == VIEW_TYPE_ITEM;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object row = rows.get(position);
		View view = convertView;
		if (row instanceof HeaderData)
		{
			// The list hands back only recycled views of the same view type, so a header view is
			// never bound as an item view.
			if (view == null)
			{
				view = itemProvider.createHeaderView(parent);
			}
			itemProvider.updateHeaderView(parent, view, (HeaderData<T>) row);
		}
		else
		{
			if (view == null)
			{
				view = itemProvider.createItemView(parent);
			}
			itemProvider.updateItemView(parent, view, (T) row);
		}
		return view;
	}
}
