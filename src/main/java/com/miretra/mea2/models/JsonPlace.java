/*
 * Reads a place JSON object through the Place accessors, using the inherited typed getters per key
 * and resolving tag ids through appData.getPlaceTag.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.tags.PlaceTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPlace extends Place {
    public static final String TAG_IDS = "tagIds";
    public static final String QR_VALUE = "qrValue";
    private static final String TAG = JsonPlace.class.getName();


    public JsonPlace(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        return getLong("id");
    }

    @Override
    public String getPhoneNumber() {
        return getString("phoneNumber");
    }

    @Override
    public int getWeight() {
        return getInt("weight");
    }

    @Override
    public double getLongitude() {
        // NaN is the fallback passed for a missing coordinate, which callers can test with
        // Double.isNaN.
        return getDouble("longitude", Double.NaN);
    }

    @Override
    public double getLatitude() {
        return getDouble("latitude", Double.NaN);
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    @Override
    public String getDescription() {
        return getString("description");
    }

    @Override
    public String getAddress() {
        return getString("address");
    }

    @Override
    public URL getURL() {
        return getURL("url");
    }

    @Override
    public Image getLogo() {
        return getImage("logo");
    }

    @Override
    public List<PlaceTag> getTags() {
        List<PlaceTag> tags = new ArrayList<>();
        // Without a valid "tagIds" property the list stays empty.
        if (hasValidProperty(TAG_IDS)) {
            try {
                JSONArray tagIdArray = json.getJSONArray(TAG_IDS);
                if (tagIdArray.length() > 0) {
                    int n = tagIdArray.length();
                    for (int i = 0; i < n; i++) {
                        // Ids are read as int and unknown tags are dropped. An entry that fails
                        // getInt ends the loop after logging, keeping the tags found before it.
                        PlaceTag tag = appData.getPlaceTag(tagIdArray.getInt(i));
                        if (tag != null) {
                            tags.add(tag);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error Parsing tagIds from place");
                Crashlytics.logException(e);
            }
        }
        return tags;
    }

    @Override
    public String getQrValue() {
        return getString(QR_VALUE);
    }

}
