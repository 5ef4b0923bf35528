/*
 * Defines the read-only contract for a scheduled event and three comparators that order events by
 * weight, by schedule start times or by title. The start-date and title comparators treat the same
 * instance, or two events with the same id, as equal. When ascending, they place null events and
 * null schedules first; the direction flag negates every result, so these come last when
 * descending. The title comparator falls back to start dates for titles that are equal apart from
 * case, and the start-date comparator falls back to titles when the schedules tie.
 */
package com.miretra.mea2.models;

import com.miretra.mea2.models.tags.EventTag;

import java.net.URL;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public interface Event
{
	/**
	 * Both constants are null references, so any code that uses them must accept null as a value.
	 */
	public static final Criteria<Event> ALL = null;
    public static final Comparator<Event> NULL_COMPARATOR = null;
	
	long getId();
	String getTitle();
	String getTeaser();
	String getDescription();
	Place getPlace();

	DateTime getStart();
	DateTime getEnd();
	boolean isFullDay();
    boolean isFree();
	List<EventSchedule> getScheduleList();

	URL getURL();
	String getQrValue();

	boolean hasPhotos();
	List<Image> getPhotos();
	List<OnlineVideo> getVideos();
	List<Sponsor> getSponsors();
	List<EventTag> getTags();
	long[] getTagIds();
	boolean hasTag(long id);
	boolean hasTags(long[] ids);
	boolean hasAllTags(List<EventTag> eventTags);
	boolean hasAllTags(long[] ids);
	
	DateTimeZone getTimeZone();
	int getWeight();

	URL getTicketUrl();
	String getTicketPhoneNumber();
	String getTicketDescription();
    TicketPackage getTicketPackage();

	String getFacebookShareMessage();
	URL getFacebookShareURL();
	String getTweetMessage();

    String getEmailSubject();
    String getEmailRecipient();
    String getEmailBody();

	public static class EventWeightComparator
		implements Comparator<Event>
	{
		private int ascending;
		
		public EventWeightComparator(boolean ascending)
		{
			// Stores the direction as a multiplier, +1 or -1, so compare can negate in one step:
			// weights 3 and 5 give -2 ascending and 2 descending.
			this.ascending = ascending ? 1 : -1;
		}
		
		public int compare(Event lhs, Event rhs)
		{
			return ascending * (lhs.getWeight() - rhs.getWeight());
		}
	}

	public static class EventStartDateComparator
		implements Comparator<Event>
	{
		private boolean ascending;

		public EventStartDateComparator(boolean ascending)
		{
			this.ascending = ascending;
		}

		public int compare(Event lhs, Event rhs)
		{
			int result;

			if(lhs == rhs)
				result = 0;
			else if(lhs == null)
				result = adjust(-1);
			else if(rhs == null)
				result = adjust(1);
			else if(lhs.getId() == rhs.getId())
				result = 0;
			else
			{
				// Past this point both events are non-null and have different ids.
				List<EventSchedule> leftSchedule = lhs.getScheduleList();
				List<EventSchedule> rightSchedule = rhs.getScheduleList();

				// Two empty schedules tie here and skip the title fallback, so such events compare
				// equal even with different titles; a null or empty schedule sorts before a
				// non-empty one when ascending.
				if(leftSchedule == rightSchedule)
					result = 0;
				else if(leftSchedule == null)
					result = adjust(-1);
				else if(rightSchedule == null)
					result = adjust(1);
				else if(leftSchedule.size() == 0 && rightSchedule.size() == 0)
					result = 0;
				else if(leftSchedule.size() == 0)
					result = adjust(-1);
				else if(rightSchedule.size() == 0)
					result = adjust(1);
				else
				{
					result = 0;
                    // Only the shared prefix is compared, so if it matches, the longer list's
                    // extra entries are ignored and the titles decide; for example, starts [10:00,
                    // 12:00] against [10:00, 11:00] tie on the first pair and stop at the second
                    // with a positive result.
                    int count = Math.min(leftSchedule.size(), rightSchedule.size());

					for(int i = 0; i < count; i++)
					{
						EventSchedule leftEventSchedule = leftSchedule.get(i);
						EventSchedule rightEventSchedule = rightSchedule.get(i);

						// Reference checks come before getStartAsJavaDate so a null entry or null
						// date never reaches compareTo; the null side sorts first before the final
						// adjust.
						if(leftEventSchedule == rightEventSchedule)
							result = 0;
						else if(leftEventSchedule == null)
						{
							result = -1;
							break;
						}
						else if(rightEventSchedule == null)
						{
							result = 1;
							break;
						}
						else
						{
							Date leftEventScheduleDate = leftEventSchedule.getStartAsJavaDate();
							Date rightEventScheduleDate = rightEventSchedule.getStartAsJavaDate();
							if(leftEventScheduleDate == rightEventScheduleDate)
								result = 0;
							else if(leftEventScheduleDate == null)
							{
								result = -1;
								break;
							}
							else if(rightEventScheduleDate == null)
							{
								result = 1;
								break;
							}
							else
							{
								result = leftEventScheduleDate.compareTo(rightEventScheduleDate);
								if(result != 0)
									break;
							}
						}
					}
					
					// Titles are compared case-sensitively here, unlike in EventTitleComparator.
					if(result == 0)
					{						
						String leftEventTitle = lhs.getTitle();
						String rightEventTitle = rhs.getTitle();
						if(leftEventTitle == rightEventTitle)
							result = 0;
						else if(leftEventTitle == null)
							result = -1;
						else if(rightEventTitle == null)
							result = 1;
						else
							result = leftEventTitle.compareTo(rhs.getTitle());
					}

					// Applied once to whatever the loop or title step produced, so every outcome
					// of this branch follows the direction.
					result = adjust(result);
				}
			}

			return result;
		}

		private int adjust(int result)
		{
			return ascending ? result : result * - 1;
		}
	}
	
	public static class EventTitleComparator
		implements Comparator<Event>
	{
		private boolean ascending;

		public EventTitleComparator(boolean ascending)
		{
			this.ascending = ascending;
		}

		public int compare(Event lhs, Event rhs)
		{
			int result;

			if(lhs == rhs)
				result = 0;
			else if(lhs == null)
				result = -1;
			else if(rhs == null)
				result = 1;
			else if(lhs.getId() == rhs.getId())
				result = 0;
			else
			{
				// Lowercasing makes "apple" and "Apple" tie, which sends the pair on to the
				// start-date comparator.
				String leftEventTitle = lhs.getTitle();
				String rightEventTitle = rhs.getTitle();
				if(leftEventTitle == rightEventTitle)
					result = 0;
				else if(leftEventTitle == null)
					result = -1;
				else if(rightEventTitle == null)
					result = 1;
				else
					result = leftEventTitle.toLowerCase().compareTo(rightEventTitle.toLowerCase());

				if(result == 0)
				{
					// the secondary comparator already applies the sort direction
					EventStartDateComparator secondaryComparator = new EventStartDateComparator(ascending);
					return secondaryComparator.compare(lhs, rhs);
				}
			}

			return ascending ? result : result * -1;
		}

		/**
		 * Returns this so a reused comparator's direction can be changed in a chained call.
		 */
		public EventTitleComparator setAscending(boolean value)
		{
			ascending = value;
			return this;
		}
	}
}
