/*
 * Presents one page JSON object as a Page, resolving tag, sponsor and place ids through appData.
 * Many getters call expand() first, which asks appData for a fuller "pages" record by id and swaps
 * it into json; getId, getWeight, getTitle and several others read whichever object is held at the
 * time. Tag ids are cached in tagIds, built after expansion; addTag and removeTag rewrite the json
 * "tagIds" array and clear that cache so the next read rebuilds it. The tag filters test any-match
 * (hasTags) or all-match (hasAllTags) against those ids.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.tags.PageTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPage extends AbstractJsonObject implements Page {
    public static final String URL = "url";
    public static final String TAG_IDS = "tagIds";
    public static final String TEASER = "teaser";
    public static final String INTERNAL = "internal";
    public static final String AUTH = "auth";
    public static final String QR_VALUE = "qrValue";
    public static final String PROFILE_IMAGE_URL = "profileImageUrl";
    private static final String TAG = JsonPage.class.getName();
    /**
     * Cached after the first non-null lookup; a null from appData is not kept, so the lookup runs
     * again next time.
     */
    private Place place = null;
    /**
     * Parsed tag ids; null means not yet built, cleared after an edit, or no "tagIds" array.
     */
    private List<Long> tagIds;
    /**
     * Set only once expandJson returns an object, so a failed or empty expansion is tried again on
     * the next call.
     */
    private boolean expanded = false;

    public JsonPage(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        // Must not call expand(), because expand() itself calls getId() to find the record.
        return getLong("id");
    }

    @Override
    public int getWeight() {
        return getInt("weight");
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    @Override
    public String getBody() {
        expand();
        return getString("body");
    }

    @Override
    public URL getUrl() {
        expand();
        return getURL(URL);
    }

    @Override
    public List<PageTag> getTags() {
        // Null ids and ids with no matching tag in appData are dropped, so this list can be
        // shorter than getTagIds().
        List<PageTag> tags = new ArrayList<>();
        List<Long> tagIdArray = getTagIds();
        if (tagIdArray == null) {
            return tags;
        }
        for (Long tagId : tagIdArray) {
            if (tagId != null) {
                PageTag tag = appData.getPageTag(tagId);
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    @Override
    public Place getPlace() {
        if (place == null) {
            place = appData.getPlace(getLong("placeId"));
        }
        return place;
    }

    @Override
    public List<Sponsor> getSponsors() {
        List<Sponsor> sponsors = new ArrayList<>();
        try {
            // A missing "sponsorIds" key throws here, and an empty list is returned after logging.
            JSONArray sponsorIdArray = json.getJSONArray("sponsorIds");
            if (sponsorIdArray.length() > 0) {
                int n = sponsorIdArray.length();
                for (int i = 0; i < n; i++) {
                    // Ids are read as int. An entry that fails getInt ends the loop; sponsors
                    // found before it are still returned.
                    Sponsor sponsor = appData.getSponsor(sponsorIdArray.getInt(i));
                    if (sponsor != null) {
                        sponsors.add(sponsor);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error Parsing sponsorIds from page");
            Crashlytics.logException(e);
        }
        return sponsors;
    }

    @Override
    public boolean isFree() {
        // Only a stored value of 1 counts as free; 0 is the fallback passed for an absent key.
        return getInt("free", 0) == 1;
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
    public String getTweetMessage() {
        expand();
        // Unlike the other text getters, an empty string is passed as the fallback here.
        return getString("tweetMessage", "");
    }

    @Override
    public long[] getRelatedEventIds() {
        return getLongArray("eventIds");
    }

    @Override
    public List<Image> getPhotos() {
        // Reads the held object without expanding; JSON nulls and entries that are not objects are
        // skipped.
        JSONArray jsonArray = getJSONArrayValueOrNull("photos");
        List<Image> photos = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (!jsonArray.isNull(i)) {
                    try {
                        photos.add(new JsonImage(jsonArray.getJSONObject(i), appData));
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return photos;
    }

    @Override
    public List<OnlineVideo> getVideos() {
        List<OnlineVideo> videos = new ArrayList<>();
        // The iterable yields null for entries that are not objects, hence the null check.
        for (JSONObject video : getObjectIteratorProperty("videos")) {
            if (video != null) {
                videos.add(new JsonOnlineVideo(video, appData));
            }
        }
        return videos;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    public boolean hasTag(long id) {
        // Linear scan of the cached ids; a page without tag ids has no tag.
        boolean result = false;
        List<Long> tagIdArray = getTagIds();
        if (tagIdArray != null && tagIdArray.size() != 0) {
            for (Long tagId : tagIdArray) {
                if (tagId != null) {
                    if (tagId == id) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean hasTags(List<PageTag> filterTags) {
        // Any-match: true as soon as one non-null filter tag's id is among the page's ids. A null
        // or empty filter matches every page; a non-empty filter against a page with no tag ids
        // gives false. Example: page ids [1, 2], filter tags with ids 3 and 2: id 3 exhausts the
        // iterator, the loop moves to id 2, finds it and returns true.
        boolean result = true;
        if (filterTags != null && !filterTags.isEmpty()) {
            List<Long> tagIdArray = getTagIds();
            if (tagIdArray != null && tagIdArray.size() != 0) {
                nextFilterTag:
                for (PageTag tag : filterTags) {
                    if (tag != null) {
                        Iterator<Long> iterator = tagIdArray.iterator();

                        Long tagId;
                        // Walks the page ids until one equals this filter tag's id, skipping null
                        // ids; running out moves on to the next filter tag.
                        do {
                            if (!iterator.hasNext()) {
                                continue nextFilterTag;
                            }

                            tagId = iterator.next();
                        } while (tagId == null || tagId != tag.getId());

                        return result;
                    }
                }

                // Reached only when no filter tag matched, including when every filter entry is
                // null.
                return false;
            }
            result = false;
        }

        return result;
    }

    @Override
    public boolean hasTags(long[] filterTags) {
        // Same any-match rule for raw ids. Example: page ids [5, 7], filter [4, 7]: 4 exhausts the
        // page ids and index becomes 1, then 7 matches and true is returned.
        boolean result = true;
        if (filterTags != null && filterTags.length >= 1) {
            List<Long> tagIdArray = getTagIds();
            if (tagIdArray != null && tagIdArray.size() != 0) {
                int length = filterTags.length;
                int index = 0;

                nextFilterTag:
                while (index < length) {
                    long tag = filterTags[index];
                    Iterator<Long> iterator = tagIdArray.iterator();

                    Long tagId;
                    do {
                        if (!iterator.hasNext()) {
                            // The index advances only here, once the page ids are exhausted for
                            // the current filter id; a match returns at once.
                            ++index;
                            continue nextFilterTag;
                        }

                        tagId = iterator.next();
                    } while (tagId == null || tagId != tag);

                    return result;
                }

                return false;
            }
            result = false;
        }

        return result;
    }

    @Override
    public boolean hasAllTags(long[] filterTags) {
        // All-match against the json "tagIds" array, read directly rather than from the cache. A
        // null or empty filter gives true; a missing or empty array gives false, the missing case
        // after logging. Example: page ids [1, 2, 3] with filter [1, 3] gives true; filter [1, 4]
        // stops at 4 and gives false.
        boolean result = false;
        if (filterTags != null && filterTags.length != 0) {
            try {
                JSONArray tagIdArray = json.getJSONArray(TAG_IDS);
                if (tagIdArray.length() != 0) {
                    int length = filterTags.length;

                    for (int index = 0; index < length; ++index) {
                        long tag = filterTags[index];
                        boolean matched = false;
                        // Nested scan, so the cost grows with filter length times the number of
                        // page tags.
                        for (int i = 0; i < tagIdArray.length(); i++) {
                            if (tagIdArray.getLong(i) == tag) {
                                matched = true;
                                break;
                            }
                        }

                        if (!matched) {
                            return result;
                        }
                    }

                    result = true;
                }
            } catch (JSONException je) {
                Log.e(TAG, "Problem parsing page tagIds", je);
                Crashlytics.logException(je);
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public List<Long> getTagIds() {
        // Only a non-null result is kept, so a page without a "tagIds" array is parsed again on
        // every call.
        if (tagIds == null) {
            tagIds = _getTagIds();
        }
        return tagIds;
    }

    private List<Long> _getTagIds() {
        // Expanding first means the ids come from the fuller record when one is available.
        expand();
        JSONArray tagIdsArray = getJSONArrayValueOrNull(TAG_IDS);
        List<Long> res;
        if (tagIdsArray == null) {
            // null, not an empty list, marks an absent array; the methods here treat both as no
            // tags.
            res = null;
        } else {
            res = new ArrayList<>();
            for (int i = 0; i < tagIdsArray.length(); i++) {
                try {
                    // An entry that cannot be read as a long is logged and skipped, so the list
                    // can be shorter than the array.
                    res.add(tagIdsArray.getLong(i));
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get tag id of type Long", e);
                    Crashlytics.logException(e);
                }
            }
        }

        return res;
    }

    private void expand() {
        if (!expanded) {
            try {
                // A JSONException or a null result leaves expanded false, so the next expanding
                // getter asks again.
                JSONObject expandedJson = appData.expandJson("pages", getId());
                if (expandedJson != null) {
                    expanded = true;
                    // Replaces the whole object, so later reads and the edits made by addTag and
                    // removeTag go to the expanded record.
                    json = expandedJson;
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public String getTeaser() {
        expand();
        return getString(TEASER);
    }

    @Override
    public JSONObject toJson() {
        // Returns the held object itself, so changes made through it are seen by this page.
        return json;
    }

    @Override
    public boolean isInternal() {
        expand();
        return getBoolean(INTERNAL);
    }

    @Override
    public String getQrValue() {
        expand();
        return getString(QR_VALUE);
    }

    @Override
    public String getAuth() {
        // Read without expanding, from whichever object is held.
        return getString(AUTH);
    }

    @Override
    public String getProfileImageUrl() {
        return getString(PROFILE_IMAGE_URL);
    }

    /**
     * Remove the association between the specified {@code tag} and this {@code Page}
     *
     * @param tagId the tag to remove
     * @return {@code true} if this object contained the specified element
     */
    @Override
    public boolean removeTag(long tagId) {
        // Going through getTagIds expands first, so the edit is written to the object later reads
        // use.
        List<Long> pageTagIds = getTagIds();
        if (pageTagIds == null) {
            return false;
        }
        JSONArray newPageTagIds = new JSONArray();
        boolean tagFound = false;
        // Every copy of tagId is dropped and null ids are left out of the rewritten array.
        // Example: ids [4, 9, 4] with tagId 4 become [9] and true is returned.
        for (Long id : pageTagIds) {
            if (id != null) {
                if (id == tagId) {
                    tagFound = true;
                } else {
                    newPageTagIds.put(id);
                }
            }
        }

        if (tagFound) {
            try {
                // A JSONException here is ignored; the cache is cleared either way.
                json.put(TAG_IDS, newPageTagIds);
            } catch (JSONException e) {
            }
            tagIds = null; // recalculate tags
        }

        return tagFound;
    }

    /**
     * Associate the specified {@code tagId} with this {@code Page}
     *
     * @param tagId the tag to add
     * @return {@code true} if this object did not already contain the specified element
     */
    @Override
    public boolean addTag(long tagId) {
        boolean result;
        // hasTag also builds the id cache, expanding the page first.
        if (hasTag(tagId)) {
            result = false;
        } else {
            List<Long> pageTagIds = getTagIds();
            if (pageTagIds == null) {
                // A page without tag ids starts a new list holding only tagId.
                pageTagIds = new ArrayList<>();
            }

            // When the cache exists this adds to the cached list itself; it is dropped below, so
            // the next read rebuilds from json.
            pageTagIds.add(tagId);
            JSONArray newPageTagIds = new JSONArray();
            for (int i = 0; i < pageTagIds.size(); i++) {
                newPageTagIds.put(pageTagIds.get(i));
            }

            try {
                json.put(TAG_IDS, newPageTagIds);
            } catch (JSONException e) {
            }
            tagIds = null; // recalculate tags
            result = true;
        }
        return result;
    }
}
