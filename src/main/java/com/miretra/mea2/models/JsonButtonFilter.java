/*
 * Wraps one filter from a button's JSON, as built by JsonButton.getFilters. The matching ids and
 * the item list are parsed on first access and then cached in fields, and items become
 * JsonButtonFilterItem objects sorted by weight. The Parcel constructor rebuilds the wrapper
 * through the base class.
 */
package com.miretra.mea2.models;

import android.os.Parcel;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonButtonFilter extends AbstractJsonObject implements ButtonFilter {

    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_WEIGHT = "weight";
    public static final String JSON_KEY_MATCHING_IDS = "matchingIds";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_ICON = "icon";
    public static final String JSON_KEY_ITEMS = "items";
    private static final String TAG = JsonButtonFilter.class.getName();
    /**
     * Cached on the first getMatchingIds call.
     */
    private long[] matchingIds;
    private List<ButtonFilterItem> filterItems;


    public JsonButtonFilter(JSONObject json, AppData appData) {
        super(json, appData);
    }

    protected JsonButtonFilter(Parcel pc) throws JSONException {
        super(pc);
    }

    @Override
    public long getId() {
        return getLong(JSON_KEY_ID);
    }

    @Override
    public int getWeight() {
        return getInt(JSON_KEY_WEIGHT);
    }

    @Override
    public long[] getMatchingIds() {
        if (matchingIds == null) {
            matchingIds = getLongArray(JSON_KEY_MATCHING_IDS);
        }
        return matchingIds;
    }

    @Override
    public String getName() {
        return getString(JSON_KEY_NAME);
    }

    @Override
    public Image getIcon() {
        return getImage(JSON_KEY_ICON);
    }

    @Override
    public List<ButtonFilterItem> getItems() {
        if (filterItems == null) {
            // Parsed once, and a failed parse caches what was read, so later calls do not retry.
            filterItems = _getItems();
        }
        return filterItems;
    }

    private List<ButtonFilterItem> _getItems() {
        ArrayList<ButtonFilterItem> res = new ArrayList<ButtonFilterItem>();
        try {
            // A filter without items yields an empty list.
            if (json.has(JSON_KEY_ITEMS)) {
                for (JSONObject itemJson : new JsonObjectArrayIterator(json.getJSONArray(JSON_KEY_ITEMS))) {
                    res.add(new JsonButtonFilterItem(itemJson, appData));
                }
                // Sorting uses JsonButtonFilterItem.compareTo, so items come out in ascending
                // weight; for example, weights 5, 1, 3 become 1, 3, 5. If reading an item throws,
                // this line is skipped, leaving the partial list in JSON order.
                Collections.sort(res);
            }
        } catch (JSONException joe) {
            Log.e(TAG, "Error Parsing filter items");
            Crashlytics.logException(joe);
        }
        return res;
    }
}
