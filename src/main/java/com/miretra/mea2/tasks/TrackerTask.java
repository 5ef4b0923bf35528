package com.miretra.mea2.tasks;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.miretra.mea2.Journey;

import java.util.Date;

public class TrackerTask implements LocationListener {

    static public final String TAG = "TrackerTask";
    static private TrackerTask instance;
    static public final long DEFAULT_LOCATION_UPDATE_INTERVAL = 30 * 1000;  // Default is every 30 sec.
    static public final long MIN_UPDATE_INTERVAL = 1 * 1000;  // Minimum update interval 1 sec.
    static public final long DEFAULT_MIN_UPDATE_DISTANCE = 10;  // Minimum distance between updates (10m).

    private final Context context;
    private Journey journey;
    private LocationManager locationManager;
    private boolean isRunning;
    private long timeStampId;
    private long locationUpdateInterval = DEFAULT_LOCATION_UPDATE_INTERVAL;
    private float minDistance = DEFAULT_MIN_UPDATE_DISTANCE;

    static public TrackerTask getInstance(Context context) {
        // Lazy instantiation
        if (instance == null) {
            instance = new TrackerTask(context);
        }
        return instance;
    }

    /*
    This class should only be instanciated using 'getInstance' method.
     */
    private TrackerTask(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null");
            throw new IllegalArgumentException();
        }
        // Keep the application context rather than the given context.
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        timeStampId = new Date().getTime();

        Log.d(TAG, "Instance created: " + timeStampId);

    }

    /*
    Starts gathering GPS data.

    @return true if started successfully or already running
    @return false if failed to start (GPS not enabled).
     */
    public boolean start() {
        if (isRunning) {
            Log.w(TAG, "Already running");
            return true;
        }
        // Check if GPS is enabled
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }

        isRunning = true;
        journey = new Journey();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationUpdateInterval, minDistance, this);
        return true;
    }

    /**
     * Stops the journey recording.
     *
     * @return Journey object containing all the collected data.
     */
    public Journey stop() {
        if (isRunning) {
            isRunning = false;
            locationManager.removeUpdates(this);
        } else {
            Log.w(TAG, "Not running");
        }
        return journey;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public Journey getJourney() {
        return journey;
    }

    /**
     * Pauses the journey recording.
     */
    public void pause() {
        if (journey != null) {
            journey.pause();
        } else {
            Log.w(TAG, "Tracker was not started, 'pause' command is ignored");
        }
    }

    /**
     * Resumes the journey recording.
     * Use 'pause' to pause the recording.
     */
    public void resume() {
        if (journey != null) {
            journey.resume();
        } else {
            Log.w(TAG, "Tracker was not started, 'resume' command is ignored");
        }
    }

    /*
    Main GPS data receiver
     */
    @Override
    public void onLocationChanged(Location location) {
        // Add new location to journey.
        journey.addLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "Provider Disabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "Provider Enabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "Provider Status Changed: " + provider + ", Status: " + status);
    }
}
