/*
 * A JSONObject subclass that also offers an update-or-append into a JSON array of objects keyed by
 * "id".
 */
package com.miretra.mea2.models;

import android.annotation.SuppressLint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class JsonStore extends JSONObject {
    private static final String TAG = JsonStore.class.getCanonicalName();


    public JsonStore() {
    }

    public JsonStore(String string) throws JSONException {
        super(string);
    }

    /**
     * Replaces the first element whose id equals newElement's, otherwise appends. Example: ids [1,
     * 2] with new id 2 replace index 1; new id 3 is put at index 2. newElement must hold a long
     * "id", and each element scanned must be an object with one, or a JSONException is thrown.
     */
    public void updateJsonArray(JSONArray targetArray, JSONObject newElement) throws JSONException {
        long newObjectId = newElement.getLong("id");
        for (int i = 0; i < targetArray.length(); i++) {
            JSONObject object = targetArray.getJSONObject(i);
            assert object.has("id") : "Objects for merge must have ids";
            if (object.getLong("id") == newObjectId) {
                targetArray.put(i, newElement);
                return;
            }
        }
        targetArray.put(newElement);
    }

}
