/*
 * Runs a started background service that reports the device's location to a festival check-in
 * endpoint for as long as it lives. Each start saves or restores facebookUserId and loads app
 * data. onAppDataLoad turns the festival intervals into milliseconds, then startCheckin posts an
 * initial CHECKIN from the best last known fix and schedules a round on a main-looper Handler. A
 * round asks GPS, then the network provider, each with a 10 second Timer fallback. A fix more than
 * 10 m from the last one posts an update; otherwise tryCheckinStationary may re-post the old fix.
 * onDestroy stops all of this and posts a CHECKOUT.
 */
package com.miretra.mea2.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.util.MD5;
import com.miretra.util.network.HttpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class CheckinService extends Service implements AppData.AppDataListener,
        AppState.OnAppDataLoadedListener {

    private static final String TAG = CheckinService.class.getCanonicalName();
    /**
     * Intent extra key, prefixed with the canonical class name.
     */
    private static final String BUNDLE_KEY_FACEBOOK_USER_ID = TAG + ".facebookUserId";
    private static final String CHECKIN_SOURCE_ANONYMOUS = "anonymous";
    private static final String CHECKIN_SHARE_ANONYMOUS = "0";
    private static final String CHECKIN_SOURCE_FACEBOOK = "facebook";
    private static final String CHECKIN_SHARE_FACEBOOK = "1";
    private static final String HTTP_POST_REQUEST_ENCODING = "utf-8";
    private static final String CHECKIN_API_SUFFIX = "/checkins";
    /**
     * Put in front of ANDROID_ID before MD5 hashing in getAnonymousId.
     */
    private static final String CHECKIN_ID_ANONYMOUS_PREFIX = "FQ_ANDROID";
    /**
     * Sent as both latitude and longitude of a checkout post, which carries no real position.
     */
    private static final String CHECKIN_LOCATION_CHECKOUT_VALUE = "0";
    /**
     * How long each provider may take to deliver a fix before the next fallback step runs.
     */
    private static final long LOCATION_PROVIDER_TIMEOUT = 10 * DateUtils.SECOND_IN_MILLIS;
    /**
     * A fix must be more than this many metres from the previous one to count as movement.
     */
    private static final int MINIMUM_DISTANCE = 10;
    /**
     * Multiplier that turns the festival's second-based intervals into milliseconds: 60 becomes
     * 60000.
     */
    private static final long MILLISECONDS = 1 * DateUtils.SECOND_IN_MILLIS;
    /**
     * Milliseconds taken off the stationary interval, so a stationary check that runs up to 500 ms
     * early still re-posts.
     */
    private static final long STATIONARY_INTERVAL_TOLERANCE = 500;
    /**
     * Extra accuracy radius, in metres, that a newer fix from the same provider may have and still
     * replace the current best.
     */
    private static final int LAST_LOCATION_ACCURACY_THRESHOLD = 200;

    private static final String CHECKIN_KEY_MESSAGE = "message";
    private static final String CHECKIN_MESSAGE_CHECKOUT = "CHECKOUT";
    private static final String CHECKIN_KEY_IDENTITY_SOURCE = "identitySource";
    private static final String CHECKIN_KEY_IDENTITY_ID = "identityId";
    private static final String CHECKIN_KEY_SHARE = "share";
    private static final String CHECKIN_KEY_LATITUDE = "latitude";
    private static final String CHECKIN_KEY_LONGITUDE = "longitude";
    private static final String CHECKIN_MESSAGE_INITIAL = "CHECKIN";

    private AppState appState;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private String facebookUserId;
    /**
     * Its task falls back to the network provider if GPS gives no fix in time; a fix, a restart or
     * onDestroy cancels it.
     */
    private Timer gpsProviderTimer;
    private Timer networkProviderTimer;
    private Handler locationUpdateHandler;
    /**
     * Most recent fix: seeded from last known locations, then replaced in each onLocationChanged;
     * the distance and stationary checks compare against it.
     */
    private Location lastLocation;
    /**
     * Posted to locationUpdateHandler to start each GPS-then-network round.
     */
    private Runnable locationUpdateWorker;
    /**
     * Wall-clock time of the last post answered with status 200; it stays 0 until then, so the
     * first stationary check always finds the interval has passed.
     */
    private long lastUpdateTime = 0;
    /**
     * Milliseconds between location rounds, set in onAppDataLoad.
     */
    private long checkinMovingInterval;
    /**
     * Milliseconds without a successful post after which an unmoved fix is posted again, minus the
     * tolerance.
     */
    private long checkinStationaryInterval;

    /**
     * Adds fbUserId as an extra only when it is non-null; without it, onStartCommand uses the
     * saved id.
     */
    public static void startService(Context parent, String fbUserId) {
        Intent service = new Intent(parent.getApplicationContext(), CheckinService.class);
        if (fbUserId != null) {
            service.putExtra(BUNDLE_KEY_FACEBOOK_USER_ID, fbUserId);
        }
        parent.startService(service);
    }

    /**
     * Starts without an identity extra, so onStartCommand falls back to the id stored in AppState.
     */
    public static void startService(Context parent) {
        Intent service = new Intent(parent.getApplicationContext(), CheckinService.class);
        parent.startService(service);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting the checkin service");
        // A fresh AppState on each start; loadData calls back onAppDataLoad, which begins or
        // restarts the check-in cycle.
        appState = new AppState(this);

        // A null intent comes from a system restart; reading the saved id keeps the identity used
        // before.
        if (intent != null && intent.hasExtra(BUNDLE_KEY_FACEBOOK_USER_ID)) {
            facebookUserId = intent.getStringExtra(BUNDLE_KEY_FACEBOOK_USER_ID);
            // Save facebook user id, in case service is restarted without an intent
            appState.setFacebookUserId(facebookUserId);
        } else {
            facebookUserId = appState.getFacebookUserId();
        }

        // Initialize app data, necessary for getting intervals in seconds field
        appState.loadData(this);

        // Keeps the base class's restart behaviour; the null-intent branch above handles a restart
        // that has no extras.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying the checkin service");

        // Stops pending fixes and both fallback timers before the checkout post, so no late fix
        // can start an update.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        if (gpsProviderTimer != null) {
            gpsProviderTimer.cancel();
        }

        if (networkProviderTimer != null) {
            networkProviderTimer.cancel();
        }

        // CheckoutTask also clears the handler queue, so no scheduled round runs afterwards. It
        // reads the facebookUserId field, so removing the saved id just below does not change the
        // checkout identity.
        new CheckoutTask().execute();

        // appState is still null if the service is destroyed before any onStartCommand.
        if (appState == null) {
            appState = new AppState(this);
        }
        // Clears the stored id, so a later start without the extra does not pick it up.
        appState.removeFacebookUserId();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // Example: a moving interval of 60 gives 60000 ms, and a stationary interval of 300 gives
        // 300000 - 500 = 299500 ms.
        checkinMovingInterval = appData.getFestival().getCheckinMovingInterval() * MILLISECONDS;
        checkinStationaryInterval = appData.getFestival().getCheckinStationaryInterval()
                * MILLISECONDS - STATIONARY_INTERVAL_TOLERANCE;
        // Both intervals must be set before startCheckin, because it schedules with
        // checkinMovingInterval and isBetterLocation compares against it.
        startCheckin();
    }

    @Override
    public void onAppDataChanged(DataUpdateResult updateResult) {
    /* No implementation */
    }

    /**
     * Builds a one-shot listener and the round worker, posts an initial fix when one is known,
     * then schedules the first round one moving interval later.
     */
    private void startCheckin() {
        // A second start ends the running cycle first, so only the new one keeps checking in.
        if (locationUpdateHandler != null) {
            locationUpdateHandler.removeCallbacksAndMessages(null);
            locationManager.removeUpdates(locationListener);
            if (gpsProviderTimer != null) {
                gpsProviderTimer.cancel();
            }
            if (networkProviderTimer != null) {
                networkProviderTimer.cancel();
            }
        }

        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            // Each round wants one fix: updates are removed and both timers cancelled, so no
            // fallback step runs after a fix arrives.
            public void onLocationChanged(Location location) {
                // Called when a new location is found by a location provider.
                locationManager.removeUpdates(this);
                Log.d(TAG, "Found location latitude: " + location.getLatitude());
                Log.d(TAG, "Found location longitude: " + location.getLongitude());

                if (gpsProviderTimer != null) {
                    gpsProviderTimer.cancel();
                }

                if (networkProviderTimer != null) {
                    networkProviderTimer.cancel();
                }

                if (location != null && lastLocation != null) {
                    // Example: fixes 0.001 degrees of latitude apart measure 111 m, which is above
                    // MINIMUM_DISTANCE, so an update is posted.
                    int distance = distanceInMetres(location, lastLocation);
                    Log.d(TAG, "Distance from last location (meters): " + distance);

                    if (distance > MINIMUM_DISTANCE) {
                        new UpdateCheckinTask().execute(location);
                    } else {
                        // Check if we are stationary for a long time
                        tryCheckinStationary();
                    }

                } else if (location != null) {
                    // With no previous fix, the first fix counts as movement and is posted.
                    new UpdateCheckinTask().execute(location);
                }

                // Stored after the comparison, so the next fix is measured from this one; a fix
                // within 10 m also replaces the old one.
                lastLocation = location;
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // Handler on the main looper, so each scheduled round starts on the main thread.
        locationUpdateHandler = new Handler(getMainLooper());
        locationUpdateWorker = new Runnable() {
            @Override
            public void run() {
                getGpsUpdate();
            }
        };

        // Quickly throw a location from possible providers to start with
        for (String eachProvider : locationManager.getProviders(true)) {
            // getProviders(true) lists only enabled providers. The best of their fixes, judged by
            // isBetterLocation, becomes lastLocation; a fix kept from an earlier cycle also
            // competes.
            Location providerLocation = locationManager.getLastKnownLocation(eachProvider);
            if (providerLocation != null && isBetterLocation(providerLocation, lastLocation)) {
                Log.d(TAG, "Best last location is from " + eachProvider);
                lastLocation = providerLocation;
            }
        }

        if (lastLocation != null) {
            Log.d(TAG, "Do initial checkin at last known latitude: " + lastLocation.getLatitude());
            Log.d(TAG, "Do initial checkin at last known longitude: " + lastLocation.getLongitude());
            // Posted with message CHECKIN. It does not touch the handler, so the first round still
            // runs one moving interval later.
            new InitialCheckinTask().execute(lastLocation);
        }

        // Schedule the next update
        locationUpdateHandler.postDelayed(locationUpdateWorker, checkinMovingInterval);
    }

    /**
     * First step of a round: requests GPS fixes with no time or distance filter, delivered on the
     * main looper, and arms a timer that switches to the network provider. Without GPS hardware,
     * or with GPS disabled, it goes straight to the network step.
     */
    private void getGpsUpdate() {
        // Use GPS when available
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener,
                    getMainLooper());

            // Timer runs its task on its own thread; onLocationChanged cancels it when a fix
            // arrives first.
            gpsProviderTimer = new Timer();
            gpsProviderTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Did not find a GPS location update in time, try the network provider");
                    locationManager.removeUpdates(locationListener);
                    getNetworkUpdate();
                }
            }, LOCATION_PROVIDER_TIMEOUT);
        } else {
            getNetworkUpdate();
        }
    }

    /**
     * Second step, using the same pattern with the network provider. On timeout, or when the
     * provider is unavailable, the round ends in tryCheckinStationary.
     */
    private void getNetworkUpdate() {
        // Fall back to Network Provider
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                    locationListener, getMainLooper());

            networkProviderTimer = new Timer();
            networkProviderTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Did not find a network location update in time");
                    locationManager.removeUpdates(locationListener);
                    tryCheckinStationary();
                }
            }, LOCATION_PROVIDER_TIMEOUT);
        } else {
            tryCheckinStationary();
        }
    }

    /**
     * Ends a round that found no movement or no fix. Example with a 299500 ms interval: 200 s
     * after the last successful post it only schedules the next round; at 300 s it re-posts
     * lastLocation, and UpdateCheckinTask schedules the next round.
     */
    private void tryCheckinStationary() {
        Log.d(TAG, "Check if a stationary checkin update is needed");
        // User has not moved for a long time
        if (lastLocation != null
                && (System.currentTimeMillis() - lastUpdateTime) > checkinStationaryInterval) {
            Log.d(TAG, "Checkin at last location again");
            // Run a check in again to keep ping the server
            new UpdateCheckinTask().execute(lastLocation);
        } else {
            // Schedule the next update
            locationUpdateHandler.postDelayed(locationUpdateWorker, checkinMovingInterval);
        }
    }

    // Calculate the distance in meters, between two Locations
    private int distanceInMetres(Location locationA, Location locationB) {
        // The int cast truncates each coordinate to six decimal places; the result is then kept as
        // a float.
        float lat_a = (int) (locationA.getLatitude() * 1e6) / (float) 1e6;
        float lng_a = (int) (locationA.getLongitude() * 1e6) / (float) 1e6;
        float lat_b = (int) (locationB.getLatitude() * 1e6) / (float) 1e6;
        float lng_b = (int) (locationB.getLongitude() * 1e6) / (float) 1e6;
        double earthRadius = 6371; //kilometers
        // Spherical law of cosines: the central angle from acos, times the radius, gives
        // kilometres. Example: 0.001 degrees of latitude on one meridian is 0.00001745 rad, and
        // times 6371 that is 0.1112 km.
        double distance = Math.acos(Math.sin(Math.toRadians(lat_a)) * Math.sin(Math.toRadians
                (lat_b)) + Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians
                (lat_b)) * Math.cos(Math.toRadians(lng_a) - Math.toRadians
                (lng_b))) * earthRadius;

        // Converts kilometres to metres and truncates: 0.1112 km returns 111.
        return (int) (distance * 1000);
    }

    // Determines whether one Location reading is better than the current Location fix
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Used only to pick the seed fix in startCheckin; its time window is
        // checkinMovingInterval.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example with a 60000 ms interval: a fix 90 s newer wins outright, a fix 90 s older loses
        // outright, and within 60 s either way accuracy decides.
        boolean isSignificantlyNewer = timeDelta > checkinMovingInterval;
        boolean isSignificantlyOlder = timeDelta < -checkinMovingInterval;
        boolean isNewer = timeDelta > 0;

        // If it's been more than the normal checkin interval, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than the normal checkin interval older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // In the return below, && binds tighter than ||. Past the time checks, a more accurate fix
        // wins, a newer fix wins unless it is less accurate, and a newer same-provider fix wins
        // unless its radius is over 200 m larger. Example: 30 s newer, 50 m against 20 m and the
        // same provider gives true; a different provider gives false.
        boolean isSignificantlyLessAccurate = accuracyDelta > LAST_LOCATION_ACCURACY_THRESHOLD;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate || isNewer && !isLessAccurate ||
                isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    // Checks whether two providers are the same
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-aware equality: two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Identity for posts without facebookUserId: the MD5 of the prefix plus the device's
     * ANDROID_ID, computed on each call.
     */
    private String getAnonymousId() {
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return MD5.encode(CHECKIN_ID_ANONYMOUS_PREFIX + androidId);
    }

    private String getCheckinUri() {
        // getAppId returning -1 means there is no active app id, so AppState.DEFAULT_APP_ID goes
        // into the endpoint path instead.
        long appId = appState.getAppId();

        // Used only when we don't have an active app_id
        if (appId == -1) {
            appId = AppState.DEFAULT_APP_ID;
        }

        return "https://checkin-api.example/festival/" + appId
                + "/api/v51" + CHECKIN_API_SUFFIX;
    }

    /**
     * Sends one form-encoded UTF-8 POST from inside an AsyncTask, off the main thread. Only a 200
     * response updates lastUpdateTime, which drives tryCheckinStationary. Other statuses and the
     * caught exceptions are logged and reported, but never retried or rethrown.
     */
    private void postToServer(String identitySource, String userId, String share, String latitude,
                              String longitude, String message) {
        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(CHECKIN_KEY_IDENTITY_SOURCE, identitySource));
            params.add(new BasicNameValuePair(CHECKIN_KEY_IDENTITY_ID, userId));
            params.add(new BasicNameValuePair(CHECKIN_KEY_SHARE, share));
            params.add(new BasicNameValuePair(CHECKIN_KEY_LATITUDE, latitude));
            params.add(new BasicNameValuePair(CHECKIN_KEY_LONGITUDE, longitude));

            // Only initial and checkout posts carry a message; regular updates pass null and leave
            // the key out.
            if (message != null) {
                params.add(new BasicNameValuePair(CHECKIN_KEY_MESSAGE, message));
            }

            HttpPost httpPost = new HttpPost(getCheckinUri());
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP_POST_REQUEST_ENCODING));

            HttpClient httpClient = HttpClientFactory.getClient();

            HttpResponse response = httpClient.execute(httpPost);

            // Any status other than 200, including other 2xx codes, leaves lastUpdateTime
            // unchanged.
            if (response.getStatusLine().getStatusCode() == 200) {
                lastUpdateTime = System.currentTimeMillis();
            } else {
                Log.e(TAG, "Failed to post checkin to server. Status code: "
                        + response.getStatusLine().getStatusCode());
            }

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to post checkin to server", e);
            Crashlytics.logException(e);
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Failed to post checkin to server", e);
            Crashlytics.logException(e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to post checkin to server", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Picks the identity: without facebookUserId it sends the hashed anonymous id with share 0,
     * otherwise the user id with share 1.
     */
    private void postToServer(String latitude, String longitude, String message) {
        if (facebookUserId == null) {
            String uuid = getAnonymousId();
            Log.d(TAG, "Checkin using anonymous ID: " + uuid);
            postToServer(CHECKIN_SOURCE_ANONYMOUS, uuid, CHECKIN_SHARE_ANONYMOUS, latitude, longitude,
                    message);
        } else {
            Log.d(TAG, "Checkin using Facebook ID: " + facebookUserId);
            postToServer(CHECKIN_SOURCE_FACEBOOK, facebookUserId, CHECKIN_SHARE_FACEBOOK, latitude,
                    longitude, message);
        }
    }

    /**
     * Posts movement and stationary updates. It resets the round timer before posting, so the next
     * round starts checkinMovingInterval after this task runs, whatever the post's outcome.
     */
    private class UpdateCheckinTask extends AsyncTask<Location, Void, Void> {
        @Override
        protected Void doInBackground(Location... locations) {

            Location location = locations[0];

            // Cancel the next update
            if (locationUpdateHandler != null) {
                // Clearing first leaves exactly one pending round after this.
                locationUpdateHandler.removeCallbacksAndMessages(null);
                // Schedule the next update
                locationUpdateHandler.postDelayed(locationUpdateWorker, checkinMovingInterval);
            }

            CheckinService.this.postToServer(String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()), null);

            return null;
        }
    }

    /**
     * Final post from onDestroy: clears any queued round, then sends latitude and longitude 0 with
     * message CHECKOUT.
     */
    private class CheckoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Cancel the next update
            if (locationUpdateHandler != null) {
                locationUpdateHandler.removeCallbacksAndMessages(null);
            }

            CheckinService.this.postToServer(
                    CHECKIN_LOCATION_CHECKOUT_VALUE, CHECKIN_LOCATION_CHECKOUT_VALUE,
                    CHECKIN_MESSAGE_CHECKOUT);

            return null;
        }
    }

    /**
     * Posts the seed fix with message CHECKIN. Unlike UpdateCheckinTask it leaves the handler
     * alone, because startCheckin schedules the first round itself.
     */
    private class InitialCheckinTask extends AsyncTask<Location, Void, Void> {
        @Override
        protected Void doInBackground(Location... locations) {

            Location location = locations[0];

            CheckinService.this.postToServer(String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()), CHECKIN_MESSAGE_INITIAL);

            return null;
        }
    }
}
