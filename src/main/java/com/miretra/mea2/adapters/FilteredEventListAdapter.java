/*
 * Configures the generic filtered list for events. The chosen ordering decides the item and header
 * comparators and whether rows are grouped under headers. The overrides decide how an event
 * matches the search, the id filter, the tag sub-filter and the favourites filter. Headers are
 * date headers for chronological order and first-letter title headers for any other order.
 */
package com.miretra.mea2.adapters;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FilteredEventListAdapter extends FilteredItemListAdapter<Event>
{
	private final CalendarButtonConfig.Ordering ordering;
	private final AppState appState;

	public FilteredEventListAdapter(ListItemProvider<Event> itemProvider, List<Event> data, long[] initialFilter, CalendarButtonConfig.Ordering ordering, AppState appState)
	{
		super(itemProvider);
		this.appState = appState;
		this.ordering = ordering;

		Comparator<Event> itemComparator = null;
		Comparator<HeaderData<Event>> headerComparator = null;

		// Drag-and-drop order sorts by weight without headers, and an ordering matching none of
		// the three leaves both comparators null.
		if (ordering == CalendarButtonConfig.Ordering.CHRONOLOGICAL)
		{
			itemComparator = new Event.EventStartDateComparator(ordering.isAscending());
			headerComparator = new FilteredEventListAdapter.DateHeaderComparator(ordering.isAscending());
			setGroupItems(true);
		}
		else if (ordering == CalendarButtonConfig.Ordering.ALPHABETICAL)
		{
			itemComparator = new Event.EventTitleComparator(ordering.isAscending());
			headerComparator = new FilteredEventListAdapter.TitleHeaderComparator(ordering.isAscending());
			setGroupItems(true);
		}
		else if (ordering == CalendarButtonConfig.Ordering.DRAG_N_DROP)
		{
			itemComparator = new Event.EventWeightComparator(ordering.isAscending());
			setGroupItems(false);
		}

		setItemComparator(itemComparator);
		setHeaderDataComparator(headerComparator);

		// setData runs last, so the comparators and the grouping flag are set before the first
		// data goes in.
		setData(data, initialFilter);
	}

	@Override
	protected boolean isItemMatchesCustomFilter(Event item, Object filterTag)
	{
		// Only the favourites tag is recognised, compared by identity; any other tag, or a missing
		// AppState, matches nothing.
		return filterTag == FILTER_FAVORITE && appState != null ? appState.getUser().isFavouriteEvent(item) : false;
	}

	@Override
	protected boolean itemMatchesSearch(Event item, String searchString)
	{
		if (item == null || searchString == null)
		{
			return false;
		}

		// Matching is a case-insensitive substring test, and an empty search matches every event.
		return searchString.isEmpty() ? true : item.getTitle().toLowerCase().contains(searchString.toLowerCase());
	}

	@Override
	protected boolean itemMatchesFilter(Event item, long[] filterTags)
	{
		// A null filter lets every event through, while an empty array lets none through.
		if (item == null || filterTags == null)
		{
			return true;
		}

		// Filter tags are event ids here, so with tags {4, 9} only events 4 and 9 pass.
		for (long tag : filterTags)
		{
			if (tag == item.getId())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean itemMatchesSubFilter(Event event, long[] subFilter)
	{
		return event == null || subFilter == null || event.hasTags(subFilter);
	}

	@Override
	protected HeaderData<Event> getItemHeaderData(Event event)
	{
		// Every ordering other than chronological, drag-and-drop included, gets title headers.
		return ordering == CalendarButtonConfig.Ordering.CHRONOLOGICAL ? new EventListDateHeader(event) : new EventListTitleHeader(event);
	}

	private class DateHeaderComparator implements Comparator<HeaderData<Event>>
	{
		private final int ascending;

		public DateHeaderComparator(boolean ascending)
		{
			// The sign flips the whole result, so a null header, which compares as smallest, sorts
			// last in descending order.
			this.ascending = ascending ? 1 : -1;
		}

		@Override
		public int compare(HeaderData<Event> left, HeaderData<Event> right)
		{
			// The casts require every header passed in to be a date header, which
			// getItemHeaderData produces for chronological order.
			EventListDateHeader lhs = (EventListDateHeader) left;
			EventListDateHeader rhs = (EventListDateHeader) right;

			int res;

			if (lhs == null && rhs == null)
			{
				res = 0;
			}
			else if (lhs == null)
			{
				res = -1;
			}
			else if (rhs == null)
			{
				res = 1;
			}
			else
			{
				Date lhsValue = lhs.getSortingValue();
				Date rhsValue = rhs.getSortingValue();

				if (lhsValue == null && rhsValue == null)
				{
					res = 0;
				}
				else if (lhsValue == null)
				{
					res = -1;
				}
				else if (rhsValue == null)
				{
					res = 1;
				}
				else
				{
					res = lhsValue.compareTo(rhsValue);
				}
			}

			return ascending * res;
		}
	}

	private class TitleHeaderComparator implements Comparator<HeaderData<Event>>
	{
		private final int ascending;

		public TitleHeaderComparator(boolean ascending)
		{
			this.ascending = ascending ? 1 : -1;
		}

		@Override
		public int compare(HeaderData<Event> left, HeaderData<Event> right)
		{
			EventListTitleHeader lhs = (EventListTitleHeader) left;
			EventListTitleHeader rhs = (EventListTitleHeader) right;

			int res;

			if (lhs == null && rhs == null)
			{
				res = 0;
			}
			else if (lhs == null)
			{
				res = -1;
			}
			else if (rhs == null)
			{
				res = 1;
			}
			else
			{
				String lhsValue = lhs.getSortingValue();
				String rhsValue = rhs.getSortingValue();

				if (lhsValue == null && rhsValue == null)
				{
					res = 0;
				}
				else if (lhsValue == null)
				{
					res = -1;
				}
				else if (rhsValue == null)
				{
					res = 1;
				}
				else
				{
					// Both letters are upper-cased again, so the comparison ignores case.
					res = lhsValue.toUpperCase().compareTo(rhsValue.toUpperCase());
				}
			}

			return ascending * res;
		}
	}
}
