/*
 * Wraps one event's JSON record and answers the Event interface from it, resolving places,
 * sponsors, tags and ticket packages by id through the shared appData. The schedule array is
 * parsed once with Gson and cached, and its first entry supplies the start, end, time zone,
 * full-day flag and place. Getters for description, contact, sharing and QR fields first call
 * expand(), which can swap the held JSON for a fuller record from appData once per instance. Tag
 * filters read ids straight from the tagIds array of whichever record is currently held.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.tags.EventTag;
import com.miretra.util.JSONUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonEvent extends AbstractJsonObject implements Event {
    public static final String TAG = JsonEvent.class.getName();
    public static final String WEIGHT = "weight";
    public static final String QR_VALUE = "qrValue";
    public static final String SCHEDULE = "schedule";
    public static final String TEASER = "teaser";
    private static final String TAG_IDS = "tagIds";

    // Marker for a schedule that is missing or could not be parsed
    private static final List<EventSchedule> NO_LIST = new ArrayList<>();
    /**
     * Zero means not yet read, so a record whose id is missing or 0 is re-read on every call.
     */
    private long id = 0;
    /**
     * Set only after appData returns a non-null expanded record, so a failed or empty fetch is
     * tried again on the next expanding getter.
     */
    private boolean expanded = false;
    /**
     * Cached place of the first schedule entry; while it stays null, every call repeats the
     * lookup.
     */
    private Place place = null;
    /**
     * Three states: null means not parsed yet, NO_LIST (compared by reference) means missing or
     * unparseable, and any other list is the parsed result.
     */
    private List<EventSchedule> scheduleList;

    public JsonEvent(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        if (id == 0) {
            id = getLong("id", 0);
        }
        return id;
    }

    @Override
    public boolean isFullDay() {
        boolean toReturn = false;
        // Only the first schedule entry counts; an event without a schedule is reported as not
        // full-day.
        final List<EventSchedule> scheduleList = getScheduleList();
        if (scheduleList != null && scheduleList.size() > 0) {
            final EventSchedule schedule = scheduleList.get(0);
            if (schedule != null) {
                toReturn = schedule.isFullDay();
            }
        }
        return toReturn;
    }

    @Override
    public DateTime getStart() {
        // Start, end and time zone all come from the first schedule entry and are null when there
        // is no schedule or that entry is null.
        final List<EventSchedule> scheduleList = getScheduleList();
        if (scheduleList != null && scheduleList.size() > 0) {
            final EventSchedule schedule = scheduleList.get(0);
            if (schedule != null) {
                return schedule.getStart();
            }
        }
        return null;
    }

    @Override
    public DateTime getEnd() {
        final List<EventSchedule> scheduleList = getScheduleList();
        if (scheduleList != null && scheduleList.size() > 0) {
            final EventSchedule schedule = scheduleList.get(0);
            if (schedule != null) {
                return schedule.getEnd();
            }
        }
        return null;
    }

    @Override
    public DateTimeZone getTimeZone() {
        final List<EventSchedule> scheduleList = getScheduleList();
        if (scheduleList != null && scheduleList.size() > 0) {
            final EventSchedule schedule = scheduleList.get(0);
            if (schedule != null) {
                return schedule.getTimeZone();
            }
        }
        return null;

    }

    @Override
    public boolean isFree() {
        // The flag is stored as an integer and only exactly 1 means free, so 0, 2 or a missing
        // value all give false.
        return getInt("free", 0) == 1;
    }

    @Override
    public Place getPlace() {
        if (place == null) {
            final List<EventSchedule> scheduleList = getScheduleList();
            if (scheduleList != null && scheduleList.size() > 0) {
                final EventSchedule schedule = scheduleList.get(0);
                if (schedule != null) {
                    // Looks up the place by the placeId of the first schedule entry and caches it
                    // for later calls.
                    place = appData.getPlace(schedule.getPlaceId());
                }
            }
        }
        return place;
    }

    @Override
    public List<Image> getPhotos() {
        final JSONArray jsonArray = getJSONArrayValueOrNull("photos");
        final List<Image> photos = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Null slots are skipped, and elements that are not objects throw and are dropped
                // silently, so the list can be shorter than the array.
                if (!jsonArray.isNull(i)) {
                    try {
                        photos.add(new JsonImage(jsonArray.getJSONObject(i), appData));
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return  photos;
    }

    @Override
    public List<OnlineVideo> getVideos() {
        final JSONArray jsonArray = getJSONArrayValueOrNull("videos");
        final List<OnlineVideo> videos = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (!jsonArray.isNull(i)) {
                    try {
                        // Same pattern as getPhotos: null slots are skipped and non-object entries
                        // are dropped without logging.
                        videos.add(new JsonOnlineVideo(jsonArray.getJSONObject(i), appData));
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return  videos;
    }

    @Override
    public List<Sponsor> getSponsors() {
        final List<Sponsor> sponsors = new ArrayList<>();
        try {
            // A missing sponsorIds array throws, is logged and gives an empty list; ids that
            // appData cannot resolve are left out.
            final JSONArray sponsorIdArray = json.getJSONArray("sponsorIds");
            if (sponsorIdArray.length() > 0) {
                final int n = sponsorIdArray.length();
                for (int i = 0; i < n; i++) {
                    final Sponsor sponsor =  appData.getSponsor(sponsorIdArray.getInt(i));
                    if (sponsor != null) {
                        sponsors.add(sponsor);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error Parsing sponsorIds from banner");
            Crashlytics.logException(e);
        }
        return sponsors;
    }

    @Override
    public TicketPackage getTicketPackage() {
        final long ticketPackageId = getLong("ticketPackageId");
        return appData.getTicketPackage(ticketPackageId);
    }

    @Override
    public long[] getTagIds() {
        try {
            long[] ids;
            // A missing or invalid tagIds gives an empty array; null is returned only when an
            // element cannot be read as a long.
            if (!JSONUtils.hasValidProperty(json, TAG_IDS)) {
                ids = new long[0];
            } else {
                final JSONArray tagIdArray = json.getJSONArray(TAG_IDS);
                ids = new long[tagIdArray.length()];
                final int n = tagIdArray.length();
                for (int i = 0; i < n; i++) {
                    ids[i] = tagIdArray.getLong(i);
                }
            }
            return ids;
        } catch (JSONException e) {
            Log.e(TAG, "Error Parsing tagIds from event");
            Crashlytics.logException(e);
        }
        return null;
    }

    @Override
    public List<EventTag> getTags() {
        final List<EventTag> tags = new ArrayList<>();
        try {
            // Unlike getTagIds, a missing tagIds here goes through the exception path, so it is
            // logged before the empty list is returned.
            final JSONArray tagIdArray = json.getJSONArray(TAG_IDS);
            if (tagIdArray.length() > 0) {
                final int n = tagIdArray.length();
                for (int i = 0; i < n; i++) {
                    final EventTag tag = appData.getEventTag(tagIdArray.getInt(i));
                    if (tag != null) {
                        tags.add(tag);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error Parsing tagIds from event");
            Crashlytics.logException(e);
        }
        return tags;
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    private void expand() {
        if (!expanded) {
            try {
                // Replacing json means that every later getter, including those that never call
                // expand, reads from the expanded record.
                final JSONObject expandedJson = appData.expandJson("events", getId());
                if (expandedJson != null) {
                    expanded = true;
                    json = expandedJson;
                }
            } catch (JSONException e) {
                // A parse failure leaves expanded false, so the fetch is attempted again on the
                // next call.
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getDescription() {
        // The description needs the expanded record, so expand runs before the lookup.
        expand();
        return getString("description");
    }

    @Override
    public URL getTicketUrl() {
        return getURL("ticketUrl");
    }

    @Override
    public String getTicketPhoneNumber() {
        expand();
        return getString("ticketPhoneNumber");
    }

    @Override
    public String getEmailRecipient() {
        expand();
        return getString("contactEmailRecipient");
    }

    @Override
    public String getEmailSubject() {
        expand();
        return getString("contactEmailSubject");
    }

    @Override
    public String getEmailBody() {
        expand();
        return getString("contactEmailBody");
    }

    @Override
    public String getTicketDescription() {
        // Read without expand, so the value comes from whichever record is currently held.
        return getString("ticketDescription");
    }

    @Override
    public URL getURL() {
        expand();
        return getURL("url");
    }
    @Override
    public String getTweetMessage() {
        expand();
        // Falls back to an empty string instead of null when the expanded record has no tweet
        // text.
        return getString("tweetMessage", "");
    }

    @Override
    public String getFacebookShareMessage() {
        expand();
        return getString("facebookShareMessage", "");
    }

    @Override
    public URL getFacebookShareURL() {
        expand();
        return getURL("facebookShareUrl");
    }

    @Override
    public String getTeaser() {
        expand();
        return getString(TEASER);
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    public boolean hasPhotos() {
        return !getPhotos().isEmpty();
    }

    @Override
    public boolean hasAllTags(List<EventTag> filterTags) {
        // An empty or null filter matches every event.
        if(filterTags == null || filterTags.isEmpty()) return true;

        try {
            final JSONArray tagIdArray = json.getJSONArray(TAG_IDS);
            // An empty tagIds array falls through to false, so an event without tags fails any
            // non-empty filter. Null filter entries are skipped. For example, tags [3, 7] pass a
            // filter of tags 3 and 7, but a filter of 3 and 9 returns false at 9.
            if (tagIdArray.length() != 0) {
                for (EventTag tag : filterTags) {
                    if(tag == null) {
                        continue;
                    }
                    boolean hasTag = false;
                    for (int i=0; i < tagIdArray.length(); i++) {
                        long tagId = tagIdArray.getLong(i);
                        if (tagId == tag.getId()) {
                            hasTag = true;
                            break;
                        }

                    }
                    if (!hasTag) {
                        return false;
                    }
                }
                return true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Problem parsing event tagIds", e);
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     *
     * @param ids
     * @return true if event has any of the ids or ids was null or empty, false otherwise
     */
    @Override
    public boolean hasTags(long[] ids) {
        if(ids == null || ids.length < 1) return true;

        // getTagIds returns null only on a parse error, and that case, like an event without tags,
        // counts as no match.
        final long[] tagIds = getTagIds();
        if (tagIds == null || tagIds.length == 0) {
            return  false;
        }
        // Any single shared id is enough. For example, ids {5, 7} against tags [7] return true on
        // 7.
        for (long id : ids) {
            for (Long tagId : tagIds) {
                if (tagId != null && tagId == id) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasAllTags(long[] ids) {
        if (ids == null || ids.length == 0) {
            return true;
        }
        try {
            final JSONArray tagIdArray = json.getJSONArray(TAG_IDS);
            // Same all-of rule as the EventTag version but with raw ids. For example, ids {4}
            // against tags [4, 8] return true, while the same ids against an empty tags array
            // return false.
            if (tagIdArray.length() != 0) {
                for (long id : ids) {
                    boolean hasTag = false;
                    for (int i=0; i < tagIdArray.length(); i++) {
                        long tagId = tagIdArray.getLong(i);
                        if (tagId == id) {
                            hasTag = true;
                            break;
                        }
                    }
                    if (!hasTag) {
                        return false;
                    }
                }
                return true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Problem parsing event tagIds", e);
            Crashlytics.logException(e);
        }
        return false;
    }

    @Override
    public int getWeight() {
        // Returns -1 when the record has no weight.
        return getInt(WEIGHT, -1);
    }

    @Override
    public List<EventSchedule> getScheduleList() {
        // The reference check on NO_LIST stops a missing or broken schedule from being re-parsed
        // on every call; an empty list parsed from the JSON is cached and returned as it is.
        if (scheduleList == NO_LIST) {
            return null;
        }
        if (scheduleList != null) {
            return scheduleList;
        }

        final GsonBuilder builder = new GsonBuilder();
        // Date fields inside schedule entries are parsed with the class's DATE_FORMAT_STRING
        // pattern.
        builder.setDateFormat(DATE_FORMAT_STRING);
        final Gson gson = builder.create();
        final Type collectionType;

        if (hasValidProperty(SCHEDULE)) {
            try {
                // The TypeToken subclass keeps the generic element type, so Gson builds
                // EventSchedule objects rather than generic maps.
                collectionType = new TypeToken<ArrayList<EventSchedule>>() {}.getType();
                // getString returns the schedule array's JSON text, which Gson then parses into
                // the list.
                scheduleList = gson.fromJson(json.getString(SCHEDULE), collectionType);

            } catch (JsonSyntaxException e){
                Crashlytics.logException(e);
                scheduleList = NO_LIST;
                return null;
            } catch (JSONException e) {
                Crashlytics.logException(e);
                scheduleList = NO_LIST;
                return null;
            }
            return scheduleList;
        } else {
            // A missing or invalid schedule property is also cached as NO_LIST and reported as
            // null.
            scheduleList = NO_LIST;
            return null;
        }
    }

    @Override
    public String getQrValue() {
        // The QR value is present only in the expanded record, so expand runs first.
        expand();
        return getString(QR_VALUE);
    }

    @Override
    public boolean hasTag(long id) {
        // Matches a single tag id against the tagIds array and returns false when the array is
        // empty, missing or unreadable.
        final long[] tagIds = getTagIds();
        if (tagIds == null ||  tagIds.length == 0) {
            return false;
        }
        for (Long tagId : tagIds) {
            if (tagId != null && tagId == id) {
                return true;
            }
        }
        return false;
    }
}
