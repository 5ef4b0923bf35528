/*
 * Lets the user check in to or out of a festival, either anonymously or through a Facebook login,
 * and shows the festival's matching HTML message. onCreate sets the orientation and, in portrait,
 * starts the banners and asks AppState to load data. onAppDataLoad then either hides the button
 * when check-in is disabled, or matches the button, message and checkbox to the stored check-in
 * source. The button's click listener is swapped between check-in and check-out each time the
 * state changes: check-in starts CheckinService and check-out stops it. Landscape hands the screen
 * over to the slideshow.
 */
package com.miretra.mea2.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.facebook.Session;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.LocationDisabledDialog;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.services.CheckinService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.network.FacebookUtils;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Used to check in a user and display the corresponding message.
 */
public class CheckinActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {
    
    private static final String TAG = CheckinActivity.class.getCanonicalName();
    
    /**
     * Created in onCreate and used by every later callback; it holds the stored check-in source
     * that the button, message and checkbox are all derived from.
     */
    private AppState appState;
    /**
     * Queried only when check-in is tapped, to require at least one enabled location provider.
     */
    private LocationManager locationManager;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        appState = new AppState(this);
        
        /*
         * Allow rotation only when a slideshow is available, otherwise stay in portrait
         */
        boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
        // Without a slideshow the screen is locked to portrait, so the landscape branch below and
        // onConfigurationChanged only come into play when this extra is true.
        if (hasSlideshow) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        this.setContentView(R.layout.activity_checkin);
        // Requires the launching intent to carry extras with a "title" entry, because getExtras()
        // returns null when the intent has no extras.
        setTitle(getIntent().getExtras().getString("title"));
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Data is loaded only in portrait; a landscape start goes straight to the slideshow, so
        // onAppDataLoad and the views it fills are not set up in that case.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (banners != null) {
                banners.stop();
            }
            // The banners are started here and again in onStart, and onStop stops them so they do
            // not run while the screen is hidden.
            banners = (BannerView) findViewById(R.id.banners);
            banners.start();
            appState.loadData(this);
            
        } else {
            // If we're in landscape, start the slideshow
            SlideshowActivity.startActivity(this);
        }
    }
    
    private BannerView banners = null;
    
    @Override
    public void onStart() {
        super.onStart();
        
        appState.initLanguage();
        // The listener is registered on each start and removed in onStop, so app data callbacks
        // arrive only while the screen is visible.
        appState.addListener(this);
        
        // Asks the synchronizer to refresh data on every start; repeated startService calls reach
        // an already running service instead of creating a second one.
        startService(new Intent(getApplicationContext(), DataSynchronizer.class));
        
        if (banners != null) {
            banners.start();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        appState.removeListener(this);

        if (banners != null) {
            banners.stop();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        Log.d(TAG, "Switching orientation on the checkin screen: " + newConfig.orientation);
        
        // Only a switch to landscape is acted on; returning to portrait keeps this screen as it
        // is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // If we're in landscape, start the slideshow
            SlideshowActivity.startActivity(this);
        }
   }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
    
            case android.R.id.home:
                finish();
                return true;
            
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the active Facebook session so that the login started in
        // startFacebookCheckin can complete; without a session (e.g. after the screen was
        // recreated during the login) there is nothing to complete.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onAppDataLoad(AppData appData) {
        WebView messageView = (WebView) findViewById(R.id.checkinMessageWebView);
        // Set before any of the loadDataWithBaseURL calls so the festival HTML is decoded as
        // UTF-8.
        messageView.getSettings().setDefaultTextEncodingName("utf-8");

        if (appData.getFestival().isCheckinEnabled()) {
            // A stored check-in with no live CheckinService is reset to source 0 and its Facebook
            // id is dropped, so the screen offers check-in again instead of check-out.
            if (appState.isCheckedIn() && !isCheckinServiceRunning()) {
                // The service that was tracking the user appears to have died.
                Log.d(TAG, "Checkin is supposed to be on, but the service is not running.");
                appState.setCheckedInSource(0);            
                appState.removeFacebookUserId();
            }
            
            updateCheckinButton(appState.isCheckedIn());
            updateMessage();
            updateFacebookCheckbox(appState.getCheckedInSource());
            
        } else {
            showCheckinDisabled(appData);
        }
    }

    /**
     * Used when the festival has check-in switched off: shows its unavailable text and hides the
     * button, leaving the checkbox as it is.
     */
    private void showCheckinDisabled(AppData appData) {
        // Display the message
        WebView messageView = (WebView) findViewById(R.id.checkinMessageWebView);
        messageView.loadDataWithBaseURL(null, appData.getFestival().getCheckinUnavailable(), "text/html", "utf-8", null);
        
        // Hide the checkin button itself
        Button checkinButton = (Button) findViewById(R.id.checkinButton);
        checkinButton.setVisibility(View.GONE);
    }

    /**
     * Rewires the single button: both its label and its listener follow isCheckedIn, and each
     * listener calls this method again with the opposite value after changing state, so the button
     * toggles after each successful action.
     */
    private void updateCheckinButton(boolean isCheckedIn) {
        Button checkinButton = (Button) findViewById(R.id.checkinButton);
        
        if (isCheckedIn) {
            checkinButton.setText(getString(R.string.button_label_checkout));
            checkinButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Set checked in source to none
                    appState.setCheckedInSource(0);
                    // The source is cleared before the service is stopped so that updateMessage
                    // below reads 0 and shows the not-checked-in text.
                    stopService(new Intent(getApplicationContext(), CheckinService.class));
                    // Update the view
                    updateCheckinButton(false);
                    updateMessage();
                }
            });
        } else {
            checkinButton.setText(getString(R.string.button_label_checkin));
            checkinButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    /*
                     * Check to see if any location provider is available and enabled.
                     * If none is, show a dialog notifying the user.
                     */
                    PackageManager pm = getPackageManager();
                    // Check-in goes ahead when GPS or network location is both supported by the
                    // device and enabled. For example, GPS off but network on passes; with both
                    // off the dialog is shown and no state changes.
                    if ( ! (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                             || (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))){
                        LocationDisabledDialog dialog = new LocationDisabledDialog();
                        dialog.show(getSupportFragmentManager(), LocationDisabledDialog.TAG);
                    } else {
                    
                        CheckBox checkinToFacebook = (CheckBox) findViewById(R.id.checkinToFacebook);
                        
                        // The checkbox decides the kind of check-in: when checked, a Facebook
                        // login starts first; when unchecked, the user is checked in anonymously
                        // at once.
                        if (checkinToFacebook.isChecked()) {
                            startFacebookCheckin();
                        } else {
                            startAnonymousCheckin();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Reads the stored source on each call, so callers must update appState first; a value other
     * than 0, 1 or 2 leaves the previous message on screen.
     */
    private void updateMessage() {
        WebView messageView = (WebView) findViewById(R.id.checkinMessageWebView);
        Festival festival = appState.loadData().getFestival();
        
        int checkinState = appState.getCheckedInSource();
        
        // Display the appropriate message (0 = not checked in, 1 = anonymous, 2 = Facebook)
        if (checkinState == 0) {
            messageView.loadDataWithBaseURL(null, festival.getCheckinNotCheckedIn(), "text/html", "utf-8", null);
        } else if (checkinState == 1) {
            messageView.loadDataWithBaseURL(null, festival.getCheckinAnonymousMessage(), "text/html", "utf-8", null);
        } else if (checkinState == 2) {
            messageView.loadDataWithBaseURL(null, festival.getCheckinFacebookMessage(), "text/html", "utf-8", null);
        }
    }
    
    private void updateFacebookCheckbox(int checkinSource) {
        // Called with the source after any reset in onAppDataLoad, so a check-in whose service
        // died leaves the box checked again.
        CheckBox facebookCheckbox = (CheckBox) findViewById(R.id.checkinToFacebook);
        // Checked when checked in via Facebook or not checked in at all
        facebookCheckbox.setChecked(checkinSource == 2 || checkinSource == 0);
    }
    
    private boolean isCheckinServiceRunning() {
        // Searches every running service, with no limit on the list size, for one whose class name
        // equals CheckinService.
        for (ActivityManager.RunningServiceInfo eachService : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (CheckinService.class.getName().equals(eachService.service.getClassName())) {
                return true;
            }
        }
        
        return false;
    }
    
    private void startFacebookCheckin() {
        // State changes only inside success, which runs after the login completes through
        // onActivityResult; until then the button and message stay in the not-checked-in state.
        // The Facebook user id is handed to the service.
        FacebookUtils.logIn(CheckinActivity.this, new FacebookUtils.FacebookLogInCallback() {
            public void success(String facebookUserId) {
                appState.setCheckedInSource(2);
                CheckinService.startService(CheckinActivity.this, facebookUserId);
                updateCheckinButton(true);
                updateMessage();
            }
        });
    }
    
    private void startAnonymousCheckin() {
        // Source 1 is stored before the service starts, so the message refresh below picks the
        // anonymous text.
        appState.setCheckedInSource(1);
        CheckinService.startService(CheckinActivity.this);
        updateCheckinButton(true);
        updateMessage();
    }

    /**
     * Data changes are ignored; the screen reflects only the data delivered through onAppDataLoad.
     */
    @Override
    public void onAppDataChanged(DataUpdateResult dataUpdateResult) {
    }
}
