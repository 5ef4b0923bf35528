/*
 * Holds one occurrence of an event as read by Gson: place id, full-day flag, start and end as
 * java.util.Date, and an optional time-zone id. Joda DateTime views and the resolved zone are
 * built lazily and cached in transient fields, which Gson skips. setDefaultTimeZone supplies the
 * fallback zone and clears the cached one, so the next getTimeZone call resolves again.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventSchedule
{
	@SerializedName("placeId")
	private long placeId;
	
	@SerializedName("fullDay")
	private int fullDay;

	@SerializedName("start")
	private Date start;
	private transient DateTime jodaStart;

	@SerializedName("end")
	private Date end;
	private transient DateTime jodaEnd;

	@SerializedName("timeZone")
	private String timeZone;
	private transient DateTimeZone eventTimeZone;
	private transient DateTimeZone defaultTimeZone;

    public void setDefaultTimeZone(DateTimeZone timezone)
	{
		defaultTimeZone = timezone;
		eventTimeZone = null;
	}

	public long getPlaceId()
	{
		return placeId;
	}

	public boolean isFullDay()
	{
		// Only the value 1 counts as full day; 0 or any other number reads as false.
		return fullDay == 1;
	}

	public DateTime getStart()
	{
		DateTime result;
		if(start == null)
			result = null;
		else
		{
			// Built once from the Date in the JVM default zone and reused on later calls.
			if(jodaStart == null)
				jodaStart = new DateTime(start);

			result = jodaStart;
		}

		return result;
	}

	public Date getStartAsJavaDate()
	{
		return start;
	}

	public DateTime getStartForTimezone()
	{
		DateTime jodaStart = getStart();
		// Builds a new, uncached DateTime for the same instant, expressed in the schedule's
		// resolved zone.
		return jodaStart == null ? null : new DateTime(jodaStart, getTimeZone());
	}

	public DateTime getEnd()
	{
		DateTime result;
		if(end == null)
			result = null;
		else
		{
			if(jodaEnd == null)
				jodaEnd = new DateTime(end);

			result = jodaEnd;
		}

		return result;
	}

	public Date getEndAsJavaDate()
	{
		return end;
	}

	public DateTime getEndForTimezone()
	{
		DateTime jodaEnd = getEnd();
		return jodaEnd == null ? null : new DateTime(jodaEnd, getTimeZone());
	}

	public DateTimeZone getTimeZone()
	{
		// Tries the explicit id first, then the default from setDefaultTimeZone, then
		// DateTimeZone.forID(null), which Joda answers with the JVM default zone; an unrecognised
		// id makes forID throw.
		if(eventTimeZone == null)
		{
			if(timeZone != null)
				eventTimeZone = DateTimeZone.forID(timeZone);
			else if(defaultTimeZone != null)
				eventTimeZone = defaultTimeZone;
			else
				eventTimeZone = DateTimeZone.forID(null);
		}
		return eventTimeZone;
	}

}
