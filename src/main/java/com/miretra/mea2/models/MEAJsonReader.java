/*
 * Reads JSON through Gson's streaming reader and builds org.json objects and arrays from it,
 * recursing through nested values. Along the way it parses each "lastUpdated" string and keeps the
 * largest timestamp seen across all objects read by this instance, so a caller can ask
 * getMaxLastUpdated after loading.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MEAJsonReader extends JsonReader {
    private static final String TAG = MEAJsonReader.class.getCanonicalName();
    /**
     * The Z part takes a numeric zone offset such as +0000.
     */
    private static final SimpleDateFormat LAST_UPDATED_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Milliseconds since the epoch; stays 0 until a lastUpdated value parses.
     */
    private long maxLastUpdated = 0;


    public MEAJsonReader(Reader reader) {
        super(reader);
    }

    public long getMaxLastUpdated() {
        return maxLastUpdated;
    }

    public JSONObject nextObject() throws IOException, JSONException {
        JSONObject object = new JSONObject();
        loadObjectInto(object);
        return object;
    }

    /**
     * Fills an existing object, so same-named keys already in it are overwritten and the rest
     * kept. The reader must be positioned at the start of an object.
     */
    public void loadObjectInto(JSONObject object) throws IOException, JSONException {
        beginObject();
        while (hasNext() && (peek() != JsonToken.END_OBJECT)) {
            String propertyName = nextName();
            if ("lastUpdated".equals(propertyName)) {
                String lastUpdated = (String) nextValue();
                try {
                    long timestamp = LAST_UPDATED_FORMAT.parse(lastUpdated).getTime();
                    // Only parsed values take part in the maximum.
                    maxLastUpdated = Math.max(timestamp, maxLastUpdated);
                } catch (ParseException e) {
                    // An unparsable value is logged, leaves the maximum unchanged and is still
                    // stored as read.
                    Log.e(TAG, "Error Parsing lastUpdated: " + lastUpdated);
                    Crashlytics.logException(e);
                }
                object.put(propertyName, lastUpdated);
            } else {
                // org.json's put removes the key for a null value, so JSON nulls leave no
                // property.
                object.put(propertyName, nextValue());
            }
        }
        endObject();
    }

    private Object nextValue() throws JSONException, IOException {
        Object value;
        if (peek() == JsonToken.BEGIN_OBJECT) {
            value = nextObject();
        } else if (peek() == JsonToken.BEGIN_ARRAY) {
            JSONArray array = new JSONArray();
            value = array;
            beginArray();
            while (peek() != JsonToken.END_ARRAY) {
                // Appends at the current length, so elements keep their stream order.
                array.put(array.length(), nextValue());
            }
            endArray();
        } else if (peek() == JsonToken.STRING) {
            value = nextString();
        } else if (peek() == JsonToken.NULL) {
            nextNull();
            value = null;
        } else if (peek() == JsonToken.BOOLEAN) {
            value = nextBoolean();
        } else if (peek() == JsonToken.NUMBER) {
            // Numbers are read as text and kept as Long when they parse as one, otherwise as
            // Double: "42" gives 42L, "4.5" gives 4.5.
            String number = nextString();
            try {
                value = Long.parseLong(number);
            } catch (NumberFormatException e) {
                value = Double.parseDouble(number);
            }
        } else {
            // Any other token, such as a name or the end of the document, is rejected.
            throw new JSONException("Uh...");
        }
        return value;
    }
}
