/*
 * Lets a JSONArray, given directly or parsed from a string, be walked with for-each as
 * JSONObjects; each call to iterator() starts a new cursor at index 0 over the same array.
 */
package com.miretra.mea2.models;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectArrayIterator implements Iterable<JSONObject> {
    private final JSONArray array;

    public JsonObjectArrayIterator(JSONArray array) {
        this.array = array;
    }

    public JsonObjectArrayIterator(String rawJSONArray) throws JSONException {
        this.array = new JSONArray(rawJSONArray);
    }

    @Override
    public Iterator<JSONObject> iterator() {
        return new Iterator<JSONObject>() {
            // Cursor for this iterator only; the array length is read again on each hasNext, so
            // the bound follows the array as it stands.
            private int currentIndex = 0;
            @Override
            public boolean hasNext() {
                return currentIndex < array.length();
            }

            @Override
            public JSONObject next() {
                // Past the end, or when the entry is not a JSON object, null is returned instead
                // of throwing. The index is bumped before getJSONObject runs, so a bad entry is
                // passed over rather than retried; callers such as JsonPage.getVideos drop the
                // nulls.
                JSONObject object = null;
                if (hasNext()) {
                    try {
                        object = array.getJSONObject(currentIndex++);
                    } catch (JSONException e) {
                    }
                }
                return object;
            }

            @Override
            public void remove() {
                // Removal is not supported through this view.
                throw new UnsupportedOperationException();
            }
        };
    }
}
