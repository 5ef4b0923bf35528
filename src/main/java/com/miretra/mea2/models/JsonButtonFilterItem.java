/*
 * Wraps one item inside a filter, a weighted named entry with a short name and tag ids, reading
 * each value from its JSON on every call except the tag ids, which are cached after the first
 * read.
 */
package com.miretra.mea2.models;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonButtonFilterItem extends AbstractJsonObject implements ButtonFilterItem {

    public static final String JSON_KEY_WEIGHT = "weight";
    public static final String JSON_KEY_TAG_IDS = "tagIds";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_SHORT_NAME = "shortName";
    private static final String TAG = JsonButtonFilter.class.getName();
    /**
     * Holds the tag ids cached by getTagIds.
     */
    private long[] matchingIds;

    public JsonButtonFilterItem(JSONObject json, AppData appData) {
        super(json, appData);
    }

    public JsonButtonFilterItem(Parcel parcel) throws JSONException {
        super(parcel);
    }

    @Override
    public int getWeight() {
        return getInt(JSON_KEY_WEIGHT);
    }

    @Override
    public long[] getTagIds() {
        if (matchingIds == null) {
            matchingIds = getLongArray(JSON_KEY_TAG_IDS);
        }
        return matchingIds;
    }

    @Override
    public String getName() {
        return getString(JSON_KEY_NAME);
    }

    @Override
    public String getShortName() {
        return getString(JSON_KEY_SHORT_NAME);
    }

    @Override
    public int compareTo(ButtonFilterItem another) {
        // Orders items by ascending weight, and a null argument returns 1, so this item compares
        // greater than null. For weights 3 and 5 the result is -2, which puts the weight-3 item
        // first.
        if(another == null) {
            return 1;
        }
        else {
            return getWeight() - another.getWeight();
        }
    }
}
