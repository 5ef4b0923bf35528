/*
 * Backs an event list with rows that show title, place, start time and teaser, plus a favourite
 * star that toggles in place. The adapter keeps the full event list and a separate filtered list,
 * and every count, item and row lookup reads the filtered one. applySubfilter rebuilds the
 * filtered list from the full list, and update reruns it with the last chosen filter. getView
 * refills each recycled row and tags it with its event, so the star's click handler, attached once
 * per inflated row, acts on the event the row shows at the time of the tap.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.EventSchedule;
import com.miretra.mea2.models.Place;
import com.miretra.util.date.Formatter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

class EventListAdapter extends BaseAdapter implements IAdapterWithSubfilters, IUpdatableListAdapter<Event> {
	/**
	 * Formats the start and end clock times of timed events, in both the device zone and the
	 * event's own zone.
	 */
	private DateTimeFormatter startFormat;
	/**
	 * May be null; full-day rows then show only the full-day label, without a date.
	 */
	private Formatter startAllDayFormat;
	/**
	 * The unfiltered list as last passed in. filteredEvents is always a separate list built from
	 * it, so filtering never changes this list.
	 */
	private List<Event> allEvents;
	private List<Event> filteredEvents;
	private final Context context;

	/**
	 * The item last given to applySubfilter, or null for none; update reapplies it to new data.
	 */
	private ButtonFilterItem lastSubfilter;

	private LayoutInflater inflater;

	private ButtonFilter buttonFilter;

    private AppState appState;
	private final DateTimeZone defaultTimezone;

	public EventListAdapter(Context context, DateTimeFormatter startFormat, Formatter startAllDayFormat,	List<Event> events, ButtonFilter buttonFilter, DateTimeZone defaultTimezone) {
		this.context = context;
		this.startFormat = startFormat;
		this.startAllDayFormat = startAllDayFormat;
		this.allEvents = events;
		this.buttonFilter = buttonFilter;
		this.defaultTimezone = defaultTimezone;
		this.appState = new AppState(context);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts unfiltered, as a copy, so filtering never touches the caller's list.
		this.filteredEvents = new ArrayList<Event>(events);
	}

	/**
	 * Swaps in the new data and rebuilds the filtered rows with the remembered filter, which also
	 * notifies the list, so a chosen filter survives a refresh.
	 */
	public void update(List<Event> newData) {
		this.allEvents = newData;
		applySubfilter(lastSubfilter);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Event event = this.filteredEvents.get(position);
		boolean newView = (convertView == null);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.calendar_list_item, null);
			newView = true;
		}

		// Hidden on every bind so a recycled row does not keep another event's zone text;
		// fillStart shows it again only when the zones differ.
		TextView startInjectedTimezone = (TextView) convertView.findViewById(R.id.event_start_original_timezone);
		startInjectedTimezone.setVisibility(View.GONE);

		// The tag carries the current event for the star's listener, which is attached only once
		// per row and so cannot capture the event itself.
		convertView.setTag(event);

		fillTitle(convertView, event);
		fillPlaceTitle(convertView, event);
		fillStart(convertView, event);
		fillTeaser(convertView, event);

		ImageView starView = (ImageView) convertView.findViewById(R.id.event_favourite_star);
        boolean favourite = appState.getUser().isFavouriteEvent(event);
		updateFavouriteStar(starView, favourite);
        updateBackground(convertView, favourite);

		// Only freshly inflated rows get a listener; recycled rows keep theirs, which still works
		// because it reads the event from the parent's tag. The star's direct parent must
		// therefore be the row root that carries that tag.
		if (newView) {
			starView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View parent = (View) v.getParent();
					Event event = (Event) parent.getTag();
					// The toggle returns the new state, which drives both the icon and the
					// background without rebinding the row.
					boolean favourited = appState.getUser().toggleFavouriteEvent(event, context,
                            appState.getStats());
					updateFavouriteStar((ImageView) v, favourited);
                    updateBackground(parent, favourited);
				}
			});
		}
		starView.setClickable(true);

		return convertView;
	}

	protected void updateFavouriteStar(ImageView starView, boolean favourite) {
		if (favourite)
			starView.setImageResource(R.drawable.button_star_yellow);
		else
			starView.setImageResource(R.drawable.button_star_white);
	}

    private void updateBackground(View view, boolean favourite) {
        if (favourite)
            view.setBackgroundResource(R.drawable.background_event_selected);
        else
            view.setBackgroundResource(R.drawable.background_event);
    }

    private void fillPlaceTitle(View view, Event event) {
		Place place = event.getPlace();
		TextView placeView = (TextView) view.findViewById(R.id.event_place_title);
		// Visibility is set in both branches because a recycled row may have hidden this field for
		// an earlier event.
		if (place == null) {
			placeView.setVisibility(View.GONE);
		}
		else {
			placeView.setVisibility(View.VISIBLE);
			placeView.setText(event.getPlace().getTitle());
		}
	}


	private void fillTitle(View view, Event event) {
		TextView titleView = (TextView) view.findViewById(R.id.event_title);
		titleView.setText(event.getTitle());
	}

	private void fillTeaser(View view, Event event) {
        TextView teaserView = (TextView) view.findViewById(R.id.event_teaser);
        // Null and "" both count as empty and hide the teaser field.
        if (isEmpty(event.getTeaser())) {
            teaserView.setVisibility(View.GONE);
        }
        else {
            teaserView.setVisibility(View.VISIBLE);
            String encodedTeaser = event.getTeaser();
            // The teaser is decoded twice. The first pass turns escaped entities into markup text,
            // and the second renders it, e.g. "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>" and then a
            // bold "x".
            String firstPassDecodedTeaser = Html.fromHtml(encodedTeaser).toString(); 
            Spanned teaserString = Html.fromHtml(firstPassDecodedTeaser);
        	teaserView.setText(teaserString);
        }
	}

	private boolean isEmpty(String text) {
        return (text == null) || ("".equals(text));
    }

    /**
     * Picks one of three texts. A full-day event with a date formatter gets the formatted start
     * date followed by the full-day label, and a full-day event without one gets the label alone.
     * A timed event gets "start" or "start - end" from its first schedule.
     */
    private void fillStart(View view, Event event) {
		String fieldText;
		if (event.isFullDay() && startAllDayFormat != null) {
			fieldText = startAllDayFormat.format(event.getStart().toDate()) + " " + context.getString(R.string.event_full_day);
		}
		else if (event.isFullDay()) {
			fieldText = context.getString(R.string.event_full_day);
		}
		else {
			// A timed event needs at least one schedule, and the default zone is set before start
			// and end are read.
			EventSchedule schedule = event.getScheduleList().get(0);
			schedule.setDefaultTimeZone(defaultTimezone);
			DateTime startDate = schedule.getStart();
			DateTime endDate = schedule.getEnd();
			// Without a start the start field is emptied, so a recycled row keeps no previous text.
			if (startDate == null) {
				((TextView) view.findViewById(R.id.event_start)).setText("");
				return;
			}
				
			DateTimeZone eventTimeZone = schedule.getTimeZone();
			DateTime now = new DateTime();
			// Show the time in the event's own zone as well when it differs from the device zone
			if (DateTimeZone.getDefault().getOffset(now) != eventTimeZone.getOffset(now)) {
				DateTime startDateInEventTimeZone = schedule.getStartForTimezone();
				DateTime endDateInEventTimeZone = schedule.getEndForTimezone();
				String timeZoneFieldText;
				if (endDateInEventTimeZone != null) {
					timeZoneFieldText = String.format(
						"(%s - %s %s)", 
						startDateInEventTimeZone.toString(startFormat),
						endDateInEventTimeZone.toString(startFormat),
						endDateInEventTimeZone.getZone().getName(endDateInEventTimeZone.getMillis()));
				}
				else {
					timeZoneFieldText = String.format(
						"(%s %s)", 
						startDateInEventTimeZone.toString(startFormat),
						startDateInEventTimeZone.getZone().getName(startDateInEventTimeZone.getMillis()));
				}

				TextView startInjectedTimezone = (TextView) view.findViewById(R.id.event_start_original_timezone);
				startInjectedTimezone.setText(timeZoneFieldText);
				startInjectedTimezone.setVisibility(View.VISIBLE);

				String startDateStr = startDate == null ? null : startDate.toString(startFormat);
				String endDateStr = endDate == null ? null : endDate.toString(startFormat);
				if (endDateStr != null) {
					fieldText = String.format("%s - %s", startDateStr, endDateStr);										
				}
				else {
					fieldText = startDateStr;
				}
			}
			else {	
				String startDateStr = startDate == null ? null : startDate.toString(startFormat);
				String endDateStr = endDate == null ? null : endDate.toString(startFormat);
				if (endDateStr != null) {
					fieldText = String.format("%s - %s", startDateStr, endDateStr);
				}
				else {
					fieldText = startDateStr;
				}
			}
		}

		// Every path that reaches here has set fieldText; the case without a start returned
		// earlier.
		TextView startView = (TextView) view.findViewById(R.id.event_start);
		startView.setText(fieldText);
	}

	@Override
	public ButtonFilter getButtonFilter() {
		return buttonFilter;
	}

	private void cancelSubfilters() {
		this.filteredEvents = new ArrayList<Event>(allEvents);
		notifyDataSetChanged();
	}

	@Override
	public void applySubfilter(ButtonFilterItem subfilter) {
		this.lastSubfilter = subfilter;
		if (subfilter == null) {
			cancelSubfilters();	
		}
		else {
			List<Event> tmpList = new ArrayList<Event>();
			for (Event event : this.allEvents) {
				if (event.hasAllTags(subfilter.getTagIds())) {
					tmpList.add(event);
				}
			}
			this.filteredEvents = tmpList;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return filteredEvents.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredEvents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the event's id, so an id follows its event rather than its position under a filter.
		return filteredEvents.get(position).getId();
	}
}
