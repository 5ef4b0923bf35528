/*
 * Creates and binds the rows and section headers of an event list. updateItemView fills a row from
 * an Event: its title and place, its start time, an HTML teaser and a favourite star when
 * favourites are supported. The start time gets an extra line for the event's own time zone when
 * that zone differs from the device's. The star toggles the favourite through the user held by
 * AppState and redraws the star and row background in place, finding the event through the tag on
 * the row. updateHeaderView writes either a first letter or a formatted day and applies the
 * optional header colours.
 */
package com.miretra.mea2.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.EventSchedule;
import com.miretra.mea2.models.Place;
import com.miretra.util.date.DateFormatter;
import com.miretra.util.date.Formatter;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class EventListItemProvider implements ListItemProvider<Event>
{
	private Context context;
	private AppState appState;
	private LayoutInflater inflater;
	private DateFormatter headerDateFormatter;
	private Integer headerTextColor;
	private Integer headerBackgroundColor;
	private Formatter allDayEventStartDateFormatter;
	private DateTimeFormatter eventStartDateFormatter;
	private DateTimeZone defaultTimezone;
	private boolean supportsFavorites;

	public EventListItemProvider(Context context, LayoutInflater inflater, DateFormatter sectionDateFormatter, Integer sectionTextColor, Integer sectionBackgroundColor,
								 Formatter allDayEventStartDateFormatter, DateTimeFormatter eventStartDateFormatter, DateTimeZone defaultTimezone, boolean supportsFavorites)
	{
		this.context = context;
		this.inflater = inflater;
		this.headerDateFormatter = sectionDateFormatter;
		this.headerTextColor = sectionTextColor;
		this.headerBackgroundColor = sectionBackgroundColor;
		this.allDayEventStartDateFormatter = allDayEventStartDateFormatter;
		this.eventStartDateFormatter = eventStartDateFormatter;
		this.defaultTimezone = defaultTimezone;
		this.supportsFavorites = supportsFavorites;

		this.appState = new AppState(context);
	}

	@Override
	public View createItemView(ViewGroup parent)
	{
		return inflater.inflate(R.layout.calendar_list_item, null);
	}

	@Override
	public View createHeaderView(ViewGroup parent)
	{
		return inflater.inflate(R.layout.section_list_header, null);
	}

	@Override
	public void updateItemView(ViewGroup parent, View itemView, final Event event)
	{
		// The original-time-zone line is hidden first because setItemViewStartDate only shows it
		// when the zones differ, and a recycled row may still show it.
		TextView textView = (TextView)itemView.findViewById(R.id.event_start_original_timezone);
		textView.setVisibility(View.GONE);

		// The tag lets the star click handler find this event from the row view.
		itemView.setTag(event);

		TextView titleView = (TextView) itemView.findViewById(R.id.event_title);
		titleView.setText(event.getTitle());

		setItemViewPlaceTitle(itemView, event);

		setItemViewStartDate(itemView, event);

		setItemViewTeaser(itemView, event);

		ImageView starView = (ImageView) itemView.findViewById(R.id.event_favourite_star);
		if (supportsFavorites)
		{
			// Star and background are both set on every bind, so recycled rows do not keep another
			// event's favourite look.
			boolean favourite = appState.getUser().isFavouriteEvent(event);
			updateItemViewFavouriteStar(starView, favourite);
			setItemViewBackground(itemView, favourite);
			starView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View favoriteStarView)
				{
					onItemViewStarClicked(favoriteStarView);
				}
			});
		}
		else
		{
			starView.setVisibility(View.GONE);
		}
		starView.setClickable(true);
	}

	private void onItemViewStarClicked(View favoriteStarView)
	{
		// The star's direct parent must be the row view tagged in updateItemView; if the star were
		// nested deeper, the tag read here would not be the event.
		View parent = (View) favoriteStarView.getParent();

		Event event = (Event) parent.getTag();
		// toggleFavouriteEvent returns the new state, which drives both the star image and the
		// background.
		boolean favourited = appState.getUser().toggleFavouriteEvent(event, context, appState.getStats());

		updateItemViewFavouriteStar((ImageView) favoriteStarView, favourited);
		setItemViewBackground(parent, favourited);
	}

	private void setItemViewBackground(View view, boolean favourite)
	{
		if (favourite)
		{
			view.setBackgroundResource(R.drawable.background_event_selected);
		}
		else
		{
			view.setBackgroundResource(R.drawable.background_event);
		}
	}

	protected void updateItemViewFavouriteStar(ImageView starView, boolean favourite)
	{
		if (favourite)
		{
			starView.setImageResource(R.drawable.button_star_yellow);
		}
		else
		{
			starView.setImageResource(R.drawable.button_star_white);
		}
	}

	private void setItemViewTeaser(View view, Event event)
	{
		TextView teaserView = (TextView) view.findViewById(R.id.event_teaser);
		String teaser = event.getTeaser();
		if (teaser == null || teaser.isEmpty())
		{
			teaserView.setVisibility(View.GONE);
		}
		else
		{
			teaserView.setVisibility(View.VISIBLE);
			// The teaser is decoded twice. The first pass turns escaped entities into markup text,
			// and the second renders it, so "&lt;b&gt;Hi&lt;/b&gt;" ends up as bold "Hi".
			String firstPassDecodedTeaser = Html.fromHtml(teaser).toString();
			Spanned teaserString = Html.fromHtml(firstPassDecodedTeaser);
			teaserView.setText(teaserString);
		}
	}

	private void setItemViewStartDate(View view, Event event)
	{
		String fieldText;
		// Full-day events show the formatted date followed by the full-day label, or only the
		// label when no all-day formatter was given.
		if (event.isFullDay() && allDayEventStartDateFormatter != null)
		{
			fieldText = allDayEventStartDateFormatter.format(event.getStart().toDate()) + " " + context.getString(R.string.event_full_day);
		}
		else if (event.isFullDay())
		{
			fieldText = context.getString(R.string.event_full_day);
		}
		else
		{
			// Timed events use only the first schedule entry, and the default zone is passed to it
			// before its start and end are read.
			EventSchedule schedule = event.getScheduleList().get(0);

			schedule.setDefaultTimeZone(defaultTimezone);

			DateTime startDate = schedule.getStart();
			DateTime endDate = schedule.getEnd();
			// Without a start time, the start field is emptied, so a recycled row keeps no previous text.
			if (startDate == null)
			{
				((TextView) view.findViewById(R.id.event_start)).setText("");
				return;
			}

			DateTimeZone eventTimeZone = schedule.getTimeZone();

			// Offsets are compared at the current instant, so zones with equal offsets right now
			// take the plain branch even when their ids differ, and a daylight-saving change can
			// switch the branch.
			DateTime now = new DateTime();
			// If event time zone is different than default time zone, display its local start date and time to the user.
			if (DateTimeZone.getDefault().getOffset(now) != eventTimeZone.getOffset(now))
			{
				DateTime startDateInEventTimeZone = schedule.getStartForTimezone();
				DateTime endDateInEventTimeZone = schedule.getEndForTimezone();

				String timeZoneFieldText;
				// The extra line reads "(start - end zone)", or "(start zone)" when there is no
				// end, in the event's own zone, with the zone's name taken at that instant so
				// daylight saving shows.
				if (endDateInEventTimeZone != null)
				{
					timeZoneFieldText = String.format("(%s - %s %s)"
							, startDateInEventTimeZone.toString(eventStartDateFormatter)
							, endDateInEventTimeZone.toString(eventStartDateFormatter)
							, endDateInEventTimeZone.getZone().getName(endDateInEventTimeZone.getMillis()));
				}
				else
				{
					timeZoneFieldText = String.format("(%s %s)"
							, startDateInEventTimeZone.toString(eventStartDateFormatter)
							, startDateInEventTimeZone.getZone().getName(startDateInEventTimeZone.getMillis()));
				}

				TextView textView = (TextView)view.findViewById(R.id.event_start_original_timezone);
				textView.setText(timeZoneFieldText);
				textView.setVisibility(View.VISIBLE);

				// The main line uses getStart and getEnd with the same formatter, as "start - end"
				// or the start alone when there is no end.
				String startDateStr = startDate == null ? null : startDate.toString(eventStartDateFormatter);
				String endDateStr = endDate == null ? null : endDate.toString(eventStartDateFormatter);

				if (endDateStr != null)
				{
					fieldText = String.format("%s - %s", startDateStr, endDateStr);
				}
				else
				{
					fieldText = startDateStr;
				}
			}
			else
			{
				String startDateStr = startDate == null ? null : startDate.toString(eventStartDateFormatter);
				String endDateStr = endDate == null ? null : endDate.toString(eventStartDateFormatter);

				if (endDateStr != null)
				{
					fieldText = String.format("%s - %s", startDateStr, endDateStr);
				}
				else
				{
					fieldText = startDateStr;
				}
			}
		}

		((TextView) view.findViewById(R.id.event_start)).setText(fieldText);
	}

	private void setItemViewPlaceTitle(View view, Event event)
	{
		Place place = event.getPlace();
		TextView placeView = (TextView) view.findViewById(R.id.event_place_title);
		// Rows without a place hide the place line, and rows with one show it again, because the
		// view may be recycled.
		if (place == null)
		{
			placeView.setVisibility(View.GONE);
		}
		else
		{
			placeView.setVisibility(View.VISIBLE);
			placeView.setText(event.getPlace().getTitle());
		}
	}

	@Override
	public void updateHeaderView(ViewGroup parent, View headerView, HeaderData<Event> headerData)
	{
		String text;
		// Title headers show their letter; every other header is treated as a date header and
		// formatted with headerDateFormatter.
		if (headerData instanceof EventListTitleHeader)
		{
			text = ((EventListTitleHeader)headerData).getHeaderTitle();
		}
		else
		{
			Date startDate = ((EventListDateHeader) headerData).getStartDate();
			text = headerDateFormatter.format(startDate);
		}
		TextView textView = (TextView) headerView.findViewById(R.id.header_text);
		textView.setText(text);

		// Colours are applied only when given; otherwise the header keeps the layout's own
		// colours.
		if (headerTextColor != null)
		{
			textView.setTextColor(headerTextColor);
		}
		if (headerBackgroundColor != null)
		{
			headerView.setBackgroundColor(headerBackgroundColor);
		}
	}
}
