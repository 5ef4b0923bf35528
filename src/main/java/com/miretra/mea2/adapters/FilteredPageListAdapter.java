/*
 * Supplies the page tests for the filtered list: tag filters use the page's tags, search checks
 * the title, and the custom filters cover favourites and unread delegate or group chat messages.
 * Grouped pages always get title headers. The constructor picks the comparators and grouping
 * before its setData call, because that call filters and draws at once.
 */
package com.miretra.mea2.adapters;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.services.DelegateMessagesService;

import java.util.Comparator;
import java.util.List;

/**
 * Filters and orders pages according to the page list's configured ordering. Alphabetical lists
 * are grouped under initial-letter headers when the button asks for group headers.
 */
public class FilteredPageListAdapter extends FilteredItemListAdapter<Page>
{
	/**
	 * Sentinels compared by reference in isItemMatchesCustomFilter; pass them to
	 * applyCustomFilter.
	 */
	public static final Object FILTER_UNREAD_DELEGATE_MESSAGES = new Object();
	public static final Object FILTER_UNREAD_GROUP_CHAT_MESSAGES = new Object();

	/**
	 * Either service may be null, and the custom filters that need it then match nothing.
	 */
	private final AppState appState;
	private final DelegateMessagesService messagesService;

	public FilteredPageListAdapter(ListItemProvider<Page> itemProvider, List<Page> data, long[] initialFilter, PageListButtonConfig.Ordering ordering, AppState appState, DelegateMessagesService messagesService, boolean displayGroupHeaders)
	{
		super(itemProvider);
		this.appState = appState;
		this.messagesService = messagesService;

		Comparator<Page> itemComparator = null;
		Comparator<HeaderData<Page>> headerComparator = null;

		// Alphabetical lists may be grouped; weight and drag-and-drop lists never are. No ordering
		// leaves the pages in the order given.
		if (ordering == PageListButtonConfig.Ordering.ALPHABETICAL)
		{
			itemComparator = new Page.PageTitleComparator(ordering.isAscending());
			headerComparator = new TitleHeaderComparator(ordering.isAscending());
			// The group headers flag counts only for alphabetical ordering.
			setGroupItems(displayGroupHeaders);
		}
		else if (ordering == PageListButtonConfig.Ordering.WEIGHT || ordering == PageListButtonConfig.Ordering.DRAG_N_DROP)
		{
			itemComparator = new Page.PageWeightComparator(ordering.isAscending());
			setGroupItems(false);
		}

		setItemComparator(itemComparator);
		setHeaderDataComparator(headerComparator);

		setData(data, initialFilter);
	}

	@Override
	protected boolean isItemMatchesCustomFilter(Page item, Object filterTag)
	{
		if (filterTag == FILTER_FAVORITE)
		{
			return appState != null && appState.getUser().isFavouritePage(item);
		}
		if (filterTag == FILTER_UNREAD_DELEGATE_MESSAGES)
		{
			// Unread user messages are looked up by the page id as a number, while rooms are named
			// by its text, so page 42 checks room "42".
			return messagesService != null && messagesService.hasUnreadUserMessages(item.getId());
		}
		if (filterTag == FILTER_UNREAD_GROUP_CHAT_MESSAGES)
		{
			return messagesService != null && messagesService.hasUnreadRoomMessages(Long.toString(item.getId()));
		}
		// A tag not listed here matches nothing, so applying it empties the list.
		return false;
	}

	@Override
	protected boolean itemMatchesSearch(Page item, String searchString)
	{
		if (item == null || searchString == null)
		{
			return false;
		}

		String title = item.getTitle();
		// A page with a null title matches only an empty search.
		return searchString.isEmpty() || (title != null && title.toLowerCase().contains(searchString.toLowerCase()));
	}

	@Override
	protected boolean itemMatchesFilter(Page item, long[] filterTags)
	{
		// A null filter lets every page through and an empty one none; otherwise the page needs
		// any one of the tags.
		if (item == null || filterTags == null)
		{
			return true;
		}
		return filterTags.length > 0 && item.hasTags(filterTags);
	}

	@Override
	protected boolean itemMatchesSubFilter(Page page, long[] subFilter)
	{
		// The page must have the sub-filter tags.
		return page == null || subFilter == null || page.hasTags(subFilter);
	}

	@Override
	protected HeaderData<Page> getItemHeaderData(Page page)
	{
		// Called only while grouping is on, which the constructor allows only for alphabetical
		// ordering.
		return new PageListTitleHeader(page);
	}

	private class TitleHeaderComparator implements Comparator<HeaderData<Page>>
	{
		private final int ascending;

		public TitleHeaderComparator(boolean ascending)
		{
			this.ascending = ascending ? 1 : -1;
		}

		@Override
		public int compare(HeaderData<Page> left, HeaderData<Page> right)
		{
			// The casts assume headers built by getItemHeaderData.
			PageListTitleHeader lhs = (PageListTitleHeader) left;
			PageListTitleHeader rhs = (PageListTitleHeader) right;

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
				res = lhs.getSortingValue().toUpperCase().compareTo(rhs.getSortingValue().toUpperCase());
			}

			// Multiplying by -1 reverses the order, so a null header sorts first when ascending
			// and last when descending.
			return ascending * res;
		}
	}
}
