/*
 * Fetches and parses one RSS feed off the main thread with AndroidSaxFeedParser. It returns null
 * on any exception and keeps that exception in lastError for subclasses.
 */
package com.miretra.mea2.rss;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.List;

public abstract class DownloadRssFeedTask extends AsyncTask<String, Void, List<RssMessage>> {

    private static final String TAG = DownloadRssFeedTask.class.getCanonicalName();

    protected Throwable lastError;

    @Override
    protected List<RssMessage> doInBackground(String... strings) {
        List<RssMessage> results = null;
        // Only the first URL is used; execute with no URL throws here.
        String url = strings[0];
        AndroidSaxFeedParser parser = new AndroidSaxFeedParser(url);

        try {
            lastError = null;
            results = parser.parse();
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse RSS feed", e);
            Crashlytics.logException(e);
            lastError = e;
        }

        return results;
    }
}
