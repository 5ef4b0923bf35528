/*
 * Counts named statistics in a JSON object held in memory and mirrored to a private file per app
 * ID, and posts them to a stats server in batches. Each track call adds to a key, rewrites the
 * file and, if none is pending, schedules one timer 30 seconds out. onTimerElapsed then posts all
 * counts, clears them on success, and replays counts buffered while the post ran. A lock on the
 * instance guards the counts, timer, flag and buffer, which callers and the timer thread share.
 */
package com.miretra.mea2.models;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.util.JSONUtils;
import com.miretra.util.network.HttpClientFactory;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes and sends statistics data to the Festival server
 */
public class StatsData {
    private static final String TAG = "StatsData";
    private static final String STATS_JSON_FILE_PREFIX = "stats_";
    private static final String STATS_JSON_FILE_SUFFIX = ".json";

    private static final String DEVICE_ID = "deviceId";
    private static final String CLIENT_ID = "clientId";

    /**
     * Milliseconds from the first tracked value to the upload that batches everything tracked
     * meanwhile.
     */
    private static final long BATCH_DELAY = 30000; // 30 sec

    private Context context = null;
    private long appId;
    /**
     * Lazy cache of the file's contents; null means reload on the next getStats.
     */
    private JSONObject stats;
    private Timer timer;
    /**
     * True while the POST runs outside the lock; track then buffers instead of touching stats.
     */
    private boolean uploadInProgress;

    private Queue<KeyValuePair> buffer = new LinkedList<KeyValuePair>();

    public StatsData(Context context, long appId) {
        this.context = context;
        this.appId = appId;
    }

    private String getStatsFileName() {
        return STATS_JSON_FILE_PREFIX + appId + STATS_JSON_FILE_SUFFIX;
    }

    public Counter getCounter(Counter.Type key) {
        assert !key.toString().contains("<id>") : "This key needs an id";
        return this.getCounter(key.toString(), "");
    }

    public Counter getCounter(Counter.Type key, long id) {
        assert id >= 0 : "WHAT DID YOU DO!? Int less than 0?";
        assert key.toString().contains("<id>") : "Either you've called this incorrectly or the key doesn't need an id";
        return this.getCounter(key.toString(), id + "");
    }

    public Counter getCounter(Counter.Type key, String id) {
        assert id != null : "WHAT DID YOU DO!? No id?";
        assert key.toString().contains("<id>") : "Either you've called this incorrectly or the key doesn't need an id";
        return this.getCounter(key.toString(), id);
    }

    /**
     * Each call replaces the <id> placeholder: a key x:<id> with id 7 is tracked as x:7, and a key
     * without the placeholder is used unchanged.
     */
    private Counter getCounter(final String key, final String id) {
        return new Counter() {

            @Override
            public void increment() {
                track(key.replace("<id>", id), 1);
            }

            @Override
            public void add(int amount) {
                track(key.replace("<id>", id), amount);
            }
        };
    }

    /**
     * Each non-empty scan gets its own key from seconds since the epoch, delegate ID and raw data:
     * data abc, delegate 5 at second 1000 gives qrscan:1000:5:abc, and two identical scans in that
     * second sum to 2.
     */
    public void trackQrCodeScan(String scannedData, long delegateId) {
        if (scannedData != null && !scannedData.isEmpty()) {
            long secondsSinceEpoch = new DateTime().getMillis() / 1000;
            String key = String.format("qrscan:%d:%d:%s", secondsSinceEpoch, delegateId, scannedData);
            track(key, 1);
        }
    }

    private void track(String key, int value) {
        synchronized (this) {
            if (uploadInProgress) {
                Log.d(TAG, "Stats upload is in progress, buffering new data");
                buffer.add(new KeyValuePair(key, value));
            } else {
                try {
                    // Adds value to an existing count or starts the key at value; a non-integer
                    // stored value makes getInt throw, which is logged and leaves the key
                    // unchanged.
                    if (!getStats().isNull(key)) {
                        int curCount = getStats().getInt(key);
                        getStats().put(key, curCount + value);
                    } else {
                        getStats().put(key, value);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Could not track stats", e);
                    Crashlytics.logException(e);
                }

                // The whole object is rewritten on every call, so counts persist before any
                // upload.
                writeJSON(getStatsFileName(), getStats());

                if (timer == null) {
                    // Schedule an upload unless one is already pending
                    timer = new Timer();
                    Log.d(TAG, "Stats data received, upload timer is set");
                    // Only the first track after a reset starts the timer; later calls within the
                    // delay join the same batch.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onTimerElapsed();
                        }
                    }, BATCH_DELAY);
                }
            }
        }
    }

    private JSONObject getStats() {
        if (stats == null)
            stats = loadJSON(getStatsFileName());
        return stats;
    }

    /**
     * Falls back to an empty object when the helper returns null, so getStats never returns null.
     */
    private JSONObject loadJSON(String file) {
        JSONObject json;
        json = JSONUtils.loadJSONObjectFromFile(context, file);

        if (json == null)
            json = new JSONObject();
        return json;

    }

    /**
     * MODE_PRIVATE replaces earlier contents; errors are logged and reported, not thrown, so
     * in-memory counts stay as they were.
     */
    private void writeJSON(String fileName, JSONObject json) {
        try {
            OutputStream os = context.openFileOutput(fileName, context.MODE_PRIVATE);
            try {
                os.write(json.toString().getBytes());
            } finally {
                os.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to upload stats data: ", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Runs on the timer's thread. The lock is held only to take the parameters and set the flag;
     * the network call runs unlocked, so track keeps working by buffering.
     */
    private void onTimerElapsed() {
        Log.d(TAG, "Upload timer is elapsed");
        List<NameValuePair> params;
        synchronized (this) {
            // Its thread ends once this task returns.
            timer.cancel();
            timer = null;
            try {
                JSONObject statsToPost = getStats();
                // Nothing tracked means no post; the flag stays false and no timer exists until
                // the next track call.
                if (statsToPost.length() <= 0)
                    return;

                params = buildPostParams(statsToPost);
                Log.d(TAG, "Posting stats to app ID " + appId + ": " + statsToPost);
            } catch (JSONException e) {
                Crashlytics.logException(e);
                return;
            }

            uploadInProgress = true;
        }

        try {
            if (uploadStats(params)) {
                Log.d(TAG, "Stats data was uploaded successfully");
                // File and cache are cleared only after a 200 response; on failure the counts
                // remain for the next batch.
                synchronized (this) {
                    // Empty local storage
                    writeJSON(getStatsFileName(), new JSONObject());
                    stats = null;
                }
            }
        } catch (Exception e) {
        }

        // Buffered pairs go through track now that the flag is false, so they are added to stats,
        // written out and start a new timer. If the post failed and nothing was buffered, no timer
        // runs until the next track call.
        synchronized (this) {
            uploadInProgress = false;
            // Sync with data stored in the buffer, which is received during the upload
            while (!buffer.isEmpty()) {
                KeyValuePair buffereddata = buffer.remove();
                if (buffereddata != null)
                    track(buffereddata.getKey(), buffereddata.getValue());
            }
        }
    }

    /**
     * Posts the parameters as a form body; true only for status 200, false when building or
     * executing the request throws, with connection refusals logged at debug level.
     */
    private boolean uploadStats(List<NameValuePair> params) {
        boolean uploaded = false;
        HttpResponse response = null;
        try {
            HttpPost post = new HttpPost("https://stats-host.example/festival/" + appId + "/api/v51/stats");
            post.setEntity(new UrlEncodedFormEntity(params));
            HttpClient client = HttpClientFactory.getClient();
            response = client.execute(post);
        } catch (HttpHostConnectException httpe) {
            Log.d(TAG, "Failed to upload stats data: ", httpe);
            return uploaded;
        } catch (Exception e) {
            Log.e(TAG, "Failed to upload stats data: ", e);
            return uploaded;
        }

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Log.w(TAG, "Failed to upload stats data. Status code: " + response.getStatusLine().getStatusCode());
        } else
            uploaded = true;

        return uploaded;
    }

    /**
     * Device and client IDs come first, then each stat as numbered pairs in the JSON key order:
     * {a:3, b:1} gives key1=a, value1=3, key2=b, value2=1.
     */
    private List<NameValuePair> buildPostParams(JSONObject statsToPost) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(DEVICE_ID, getDeviceId()));
        params.add(new BasicNameValuePair(CLIENT_ID, getClientId()));
        Iterator<String> iterator = statsToPost.keys();
        int keyCount = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            keyCount++;
            params.add(new BasicNameValuePair("key" + keyCount, key));
            params.add(new BasicNameValuePair("value" + keyCount, statsToPost.getInt(key) + ""));
        }

        return params;
    }

    /**
     * SHA-1 of the device serial as 40 lowercase hex characters, or NO_VALUE when SHA-1 is
     * unavailable; getClientId returns this same value.
     */
    private static String getDeviceId() {
        String hex = "NO_VALUE";
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return hex;
        }

        byte[] result = sha.digest(Build.SERIAL.getBytes());
        hex = hexEncode(result);

        return hex;
    }

    private static String getClientId() {
        return getDeviceId();
    }

    private static String hexEncode(byte[] input) {
        StringBuilder result = new StringBuilder();
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        for (int idx = 0; idx < input.length; ++idx) {
            byte b = input[idx];
            // Masking first stops a negative byte from sign-extending: byte 0xF3 (-13) & 0xf0 is
            // 240, shifted to 15, giving f, then 3 from the low nibble.
            result.append(digits[(b & 0xf0) >> 4]);
            result.append(digits[b & 0x0f]);
        }
        return result.toString();
    }

    /**
     * One track call made during an upload, replayed in arrival order afterwards.
     */
    private class KeyValuePair {

        private final String key;
        private final int value;

        public KeyValuePair(String key, int value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public int getValue() {
            return value;
        }
    }
}
