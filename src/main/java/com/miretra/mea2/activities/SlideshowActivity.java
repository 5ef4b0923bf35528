/*
 * Runs a SlideshowLayout whose updates are active only between onStart and onStop. Rotating to
 * portrait ends the activity, except that one portrait change can be tolerated when the launching
 * code allows it. Back forces portrait orientation before leaving.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.miretra.mea.app.R;
import com.miretra.mea2.views.SlideshowLayout;

public class SlideshowActivity extends FragmentActivity {
	
	private static final String EXTRA_ALLOW_INITIAL_PORTRAIT_ORIENTATION = "allowInitialPortraitOrientation";
	private static final String TAG = SlideshowActivity.class.getCanonicalName();
	private boolean allowInitialPortraitOrientation;
	/**
	 * Counts the portrait changes already tolerated; at most one is allowed.
	 */
	private int portraitCounter;
	
	public static void startActivity(Activity parent, boolean allowInitialPortraitOrientation) {
		Intent intent = new Intent(parent, SlideshowActivity.class);
		intent.putExtra(EXTRA_ALLOW_INITIAL_PORTRAIT_ORIENTATION, allowInitialPortraitOrientation);
		parent.startActivity(intent);
	}

	/**
	 * Callers of this overload get no tolerated portrait change.
	 */
	public static void startActivity(Activity parent) {
		startActivity(parent, false);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// An intent without the extra defaults to true, unlike the one-argument startActivity,
		// which passes false.
		allowInitialPortraitOrientation = getIntent().getBooleanExtra(
				EXTRA_ALLOW_INITIAL_PORTRAIT_ORIENTATION, true);

        setContentView(R.layout.activity_slideshow);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Start the updates for the slideshow
		
		SlideshowLayout slideshow = (SlideshowLayout) findViewById(R.id.layout_slideshow);
		// Updates start only if the layout contains the slideshow view.
		if (slideshow != null) {
			slideshow.startUpdates();
		}
		
		// Let the system choose the orientation (portrait or landscape)
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Stop the updates for the slideshow
		
		SlideshowLayout slideshow = (SlideshowLayout) findViewById(R.id.layout_slideshow);
		if (slideshow != null) {
			slideshow.stopUpdates();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	 
	    // Close the activity if the user rotates back to portrait.  It is
	    // allowed to open in portrait mode but then rotate to landscape.
	    
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	// With the flag set, the first portrait change raises the counter from 0 to 1 and is
	    	// ignored, and the next one finishes the activity; without the flag, the first one
	    	// finishes it.
	    	if (allowInitialPortraitOrientation && portraitCounter < 1) {
	    		portraitCounter++;	    		
	    	} else {
	    		Log.d(TAG, "Rotated to portrait. End the slideshow.");
	    		finish();
	    	}
	    }
	}
	
	@Override
	public void onBackPressed() {
		// Locks the orientation to portrait before the default Back handling closes the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onBackPressed();
	}
	
}
