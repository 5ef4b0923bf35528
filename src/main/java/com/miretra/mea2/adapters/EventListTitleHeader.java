/*
 * Groups events by the first letter of their title, upper-cased in the default locale, which
 * serves as sorting value, grouping key, hash and shown text.
 */
package com.miretra.mea2.adapters;

import com.miretra.mea2.models.Event;

import java.util.Locale;

public class EventListTitleHeader extends HeaderData<Event>
{
	private final String headerTitle;

	public EventListTitleHeader(Event event)
	{
		String title = event.getTitle();
		// Null or empty titles get an empty string, so all untitled events share one group.
		this.headerTitle = title != null && !title.isEmpty() ? title.substring(0, 1).toUpperCase(Locale.getDefault()) : "";
	}

	public String getSortingValue()
	{
		return headerTitle;
	}

	public String getHeaderTitle()
	{
		return headerTitle;
	}

	@Override
	Object getGroupingKey()
	{
		return headerTitle;
	}

	@Override
	public int hashCode()
	{
		return headerTitle.hashCode();
	}
}
