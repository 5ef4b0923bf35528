package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting, not served):
 * what the app would report is written to the Android log instead.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "Crash reports go to the log" + (core.isDisabled() ? " (disabled)" : ""));
    }

    /**
     * Unlike Crashlytics, which records these in its crash reports, this stub's log methods only
     * write to the Android log.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "Reported exception", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
