/*
 * Groups events by the day they start on, using that day's local midnight as sorting value,
 * grouping key and hash.
 */
package com.miretra.mea2.adapters;

import com.miretra.mea2.models.Event;

import java.util.Date;

public class EventListDateHeader extends HeaderData<Event>
{
	private final Date startDate;

	public EventListDateHeader(Event event)
	{
		Date date = event.getStart().toDate();
		// Rebuilding the date from year, month and day drops the time, so events on the same day
		// get equal keys.
		this.startDate = new Date(date.getYear(), date.getMonth(), date.getDate());
	}

	public Date getSortingValue()
	{
		return startDate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	@Override
	Object getGroupingKey()
	{
		return startDate;
	}

	@Override
	public int hashCode()
	{
		return startDate.hashCode();
	}
}
