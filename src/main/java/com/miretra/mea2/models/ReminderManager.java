/*
 * Creates, finds and deletes calendar events that carry reminders through the Android calendar
 * content provider, and lets the user pick the calendar to use. The constructor picks provider
 * URIs and column names by platform level. addReminder inserts an event row and then a reminder
 * row pointing at its ID, while hasReminder and removeReminder locate the event again by calendar,
 * start time and title through findEvent. getAvailableCalendars feeds askUserForCalendar, which
 * stores the chosen ID in AppState. The column-name holders are static, so the constructor's
 * changes to them apply to every instance.
 */
package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseValueOf")
public class ReminderManager {

    public static final long INVALID_EVENT_ID = -1L;

    public static final long INVALID_REMINDER_ID = -1L;

    /**
     * Marks a manager with no calendar chosen; the event methods assert calendarId differs from
     * it.
     */
    public static final long INVALID_CALENDAR_ID = -1L;

    public Context context = null;

    private final Uri remindersUri;

    private final Uri eventsUri;

    private final Uri calendars;

    private final long calendarId;

    private int sdkVersion;

    // ------------------------------------------------------------------------

    public ReminderManager(Context context, long calendarId) {
        this.context = context;
        this.calendarId = calendarId;
        // If reading SDK_INT throws, the Gingerbread level is assumed, which takes the
        // FROYO-and-later branches below but not the ICE_CREAM_SANDWICH ones.
        try {
            this.sdkVersion = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            this.sdkVersion = Build.VERSION_CODES.GINGERBREAD;
        }

        // Rewrites static column names shared by all instances, so once any manager is built at
        // this level getAvailableCalendars queries the display-name and visibility columns.
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            CalendarColumns.DISPLAYNAME = "calendar_displayName";
            CalendarColumns.SELECTION = "visible";
        }

        String prefix;
        if (sdkVersion >= Build.VERSION_CODES.FROYO) {
            prefix = "com.android.calendar";
        } else {
            prefix = "calendar";
        }
        remindersUri = Uri.parse(String.format("content://%s/reminders", prefix));
        eventsUri = Uri.parse(String.format("content://%s/events", prefix));
        calendars = Uri.parse(String.format("content://%s/calendars", prefix));
        if (sdkVersion >= Build.VERSION_CODES.FROYO) {
            eventsTable = "view_events";
        } else {
            eventsTable = "Events";
        }
    }

    /**
     * Inserts the event, then a reminder row tied to the new event ID with method 1 and
     * reminderTime in the TIME column. Returns true only when the reminder URI's last path
     * segment, which is the new row ID, parses to a value above zero; an event ID equal to
     * INVALID_EVENT_ID skips the reminder and gives false.
     */
    public boolean addReminder(Event event, long reminderTime) {
        assert calendarId != INVALID_CALENDAR_ID;

        long eventId = insertEvent(event);
        boolean createdNewReminder = false;

        if (eventId != ReminderManager.INVALID_EVENT_ID) {
            ContentValues values = new ContentValues();
            values.put(ReminderColumns.EVENT_ID, eventId);
            values.put(ReminderColumns.METHOD, 1);
            values.put(ReminderColumns.TIME, reminderTime);
            createdNewReminder = Long.parseLong(context.getContentResolver() //
                    .insert(remindersUri, values) //
                    .getLastPathSegment()) > 0;
        }
        return createdNewReminder;
    }

    /**
     * Returns the new event's ID parsed from the last segment of the inserted row's URI. Start and
     * end are epoch milliseconds, and the row is never all-day.
     */
    private long insertEvent(Event event) {
        String name = event.getTitle();
        ContentValues values = new ContentValues();
        values.put(EventColumns.CALENDAR_ID, calendarId);
        values.put(EventColumns.TITLE, name);

        values.put(EventColumns.START, event.getStart().toDate().getTime());
        // With no end, end equals start, so the event has zero length.
        if (event.getEnd() == null) {
            values.put(EventColumns.END, event.getStart().toDate().getTime());
        } else {
            values.put(EventColumns.END, event.getEnd().toDate().getTime());
        }
        values.put(EventColumns.ALLDAY, "0");

        // Without a place the location column is left out of the insert.
        if (event.getPlace() != null) {
            values.put(EventColumns.LOCATION, event.getPlace().getTitle());
        }

        // Newer levels get the current time zone; older levels get visibility and transparency
        // values instead.
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            values.put(EventColumns.EVENT_TIMEZONE, Time.getCurrentTimezone());
        } else {
            values.put(EventColumns.VIS, "0");
            values.put(EventColumns.TRANS, "0");
        }

        values.put(EventColumns.STATUS, "1");
        values.put(EventColumns.HAS_ALARM, "1");
        return Long.parseLong(context.getContentResolver()
                .insert(eventsUri, values) //
                .getLastPathSegment());
    }

    /**
     * An event that findEvent cannot match gives false without querying reminders.
     */
    public boolean hasReminder(Event shift) {
        return this.hasReminder(findEvent(shift));
    }

    private boolean hasReminder(long eventId) {
        if (eventId == ReminderManager.INVALID_EVENT_ID) {
            return false;
        } else {

            String where = ReminderColumns.EVENT_ID + "=" + eventId;
            String[] projection = new String[]{ReminderColumns.METHOD};
            Cursor myCursor = context.getContentResolver().query(remindersUri, projection, where, null, null);

            // A null cursor counts as no reminder; any row with this event ID counts as one, and
            // the cursor is closed on both paths.
            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.close();
                Log.d("Calendar Event", "Contains Reminder");
                return true;
            } else {
                if (myCursor != null)
                    myCursor.close();
                Log.d("Calendar Event", "Does not contain a reminder for " + eventId);
                return false;
            }
        }
    }

    // ------------------------------------------------------------------------

    public boolean removeReminder(Event event) {
        // Deletes the matched event row itself, by its ID appended to the events URI, not the
        // reminder rows. True when at least one row was deleted, false when no event matches.
        boolean reminderDeleted = false;

        long eventId = findEvent(event);
        if (eventId != INVALID_EVENT_ID) {
            Uri uri = Uri.withAppendedPath(eventsUri, String.valueOf(eventId));
            int rows = context.getContentResolver().delete(uri, null, null);
            if (rows > 0) {
                reminderDeleted = true;
            }

        }
        return reminderDeleted;
    }

    // ------------------------------------------------------------------------

    public Calendars getAvailableCalendars() {
        // Maps calendar ID to label for each calendar whose selection column equals 1; that column
        // is selected or visible depending on the constructor.
        Calendars pool = new Calendars();

        String[] whatToLoad = new String[]{CalendarColumns.ID, CalendarColumns.NAME, CalendarColumns.DISPLAYNAME};
        Cursor cursor = context.getContentResolver() //
                .query(calendars, whatToLoad, CalendarColumns.SELECTION + "=1", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int idColumn = cursor.getColumnIndex(CalendarColumns.ID);
                int nameColumn = cursor.getColumnIndex(CalendarColumns.NAME);
                int dnameColumn = cursor.getColumnIndex(CalendarColumns.DISPLAYNAME);
                do {
                    // Prefers the name column and falls back to the display name when name is
                    // null; a repeated ID would overwrite the earlier label.
                    if (!cursor.isNull(nameColumn)) {
                        pool.put(cursor.getLong(idColumn), cursor.getString(nameColumn));
                    } else {
                        pool.put(cursor.getLong(idColumn), cursor.getString(dnameColumn));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return pool;
    }

    // ------------------------------------------------------------------------

    public boolean isConfigured() {
        // True once a calendar ID other than INVALID_CALENDAR_ID was given at construction;
        // hasCalendar tests the same thing.
        return this.calendarId != ReminderManager.INVALID_CALENDAR_ID;
    }

    // ------------------------------------------------------------------------

    private long findEvent(Event shift) {
        // Returns the first event row in this calendar whose start millisecond and title both
        // match exactly, or INVALID_EVENT_ID. Example: an event stored at start 1000 ms titled A
        // is found only by an Event that also starts at 1000 ms and is titled A.
        assert calendarId != ReminderManager.INVALID_CALENDAR_ID;

        long when = shift.getStart().toDate().getTime();
        Cursor cursor = context.getContentResolver() //
                .query(eventsUri, new String[]{EventColumns.ID}, ReminderManager.EventColumns.CALENDAR_ID
                                + "=? AND "
                                + ReminderManager.EventColumns.START
                                + "=? AND " + ReminderManager.EventColumns.TITLE + "=?",
                        new String[]{"" + calendarId, "" + when, shift.getTitle()}, null);
        long eventId;
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(EventColumns.ID);
            eventId = cursor.getLong(columnIndex);
            cursor.close();
        } else {
            eventId = ReminderManager.INVALID_EVENT_ID;
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventId;
    }

    // ------------------------------------------------------------------------

    public void askUserForCalendar(final Runnable finished) {
        // Lists calendars through a second manager built from the saved favorite. One calendar is
        // stored without asking; several open a single-choice dialog; none shows an explanatory
        // dialog, and finished then never runs.
        assert context instanceof Activity;

        final AppState state = new AppState(context);
        Calendars pool = new ReminderManager(context, state.getFavoriteCalendar())
                .getAvailableCalendars();
        if (pool.size() == 1) {
            // getFirstEntry needs a non-empty map, which the size check ensures.
            long favoriteCalendar = pool.getFirstEntry().getKey();
            state.setFavoriteCalendar(favoriteCalendar);
            finished.run();
        } else if (pool.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.message_title_choose_calendar));
            builder.setSingleChoiceItems(pool.getNames(), -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The selection is read when the positive button is pressed
                }
            });
            builder.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialog parentDialog = (AlertDialog) dialog;
                    ListView lw = parentDialog.getListView();
                    int pos = lw.getCheckedItemPosition();
                    // Without a choice nothing is stored and finished does not run. Names and IDs
                    // come from two passes over the same unchanged map, so the third name shown
                    // pairs with getIds()[2].
                    if (pos != -1) {
                        state.setFavoriteCalendar(pool.getIds()[pos]);
                        finished.run();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            complainAboutNoCalendars();
        }
    }

    // ------------------------------------------------------------------------

    private void complainAboutNoCalendars() {
        // The OK handler does nothing, so pressing it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_calendar_not_setup_title);
        builder.setMessage(R.string.message_calendar_not_setup_msg);
        builder.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    // ------------------------------------------------------------------------

    public boolean hasCalendar() {
        return this.calendarId != INVALID_CALENDAR_ID;
    }

    // ------------------------------------------------------------------------

    static String eventsTable;

    // ------------------------------------------------------------------------

    public static class CalendarColumns {

        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String NAME = "name";
        /**
         * Not final, because the constructor overwrites this and SELECTION for Ice Cream Sandwich
         * and later.
         */
        public static String DISPLAYNAME = "displayName";
        public static String SELECTION = "selected";
    }

    public static class EventColumns {

        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String DESC = "description";
        public static final String START = "dtstart";
        public static final String END = "dtend";
        public static final String ALLDAY = "allDay";
        public static final String STATUS = "eventStatus";
        public static final String LOCATION = "eventLocation";
        public static final String TRANS = "transparency";
        public static final String VIS = "visibility";
        public static final String HAS_ALARM = "hasAlarm";
        public static final String EVENT_TIMEZONE = "eventTimezone";
        public static final String CALENDAR_ID = "calendar_id";
    }

    /**
     * TIME names the minutes column that receives addReminder's reminderTime.
     */
    public static class ReminderColumns {

        public static final String ID = "_id";
        public static final String EVENT_ID = "event_id";
        public static final String METHOD = "method";
        public static final String TIME = "minutes";
    }

    // ------------------------------------------------------------------------

    public static class Calendars extends HashMap<Long, String> {

        private static final long serialVersionUID = 1L;

        /**
         * On an empty map the iterator's next throws NoSuchElementException, so callers check size
         * first.
         */
        public Entry<Long, String> getFirstEntry() {
            return this.entrySet().iterator().next();
        }

        /**
         * Follows entrySet order, the same order getNames uses, so both arrays index alike while
         * the map is unchanged.
         */
        public Long[] getIds() {
            List<Long> result = new ArrayList<Long>(this.size());
            for (Entry<Long, String> entry : this.entrySet()) {
                result.add(entry.getKey());
            }
            return result.toArray(new Long[this.size()]);
        }

        public CharSequence[] getNames() {
            List<String> result = new ArrayList<String>(this.size());
            for (Entry<Long, String> entry : this.entrySet()) {
                result.add(entry.getValue());
            }
            return result.toArray(new String[this.size()]);
        }
    }
}
