/*
 * Portrait landing screen for maps: it shows the festival directions as HTML, an optional
 * illustrated-map thumbnail and a button that opens MapDisplayActivity. Orientation is locked to
 * portrait unless the intent flags a slideshow; in landscape, at creation or after a configuration
 * change, SlideshowActivity is started instead. Data is loaded only in portrait, and onAppDataLoad
 * wires the views and click handlers. Between onStart and onStop the activity is registered with
 * AppState, and each start also starts DataSynchronizer; change notifications are ignored.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.AppState.OnAppDataLoadedListener;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.AppData.AppDataListener;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.ImageLoader;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Activity that manages the different map buttons and loads the relevant activities.
 *
 */
public class MapLandingActivity extends ActionBarFragmentActivity implements AppDataListener, OnAppDataLoadedListener {
	

	private static final String TAG = MapLandingActivity.class.getCanonicalName();

	private AppState appState;

	// loads images on-demand
	private ImageLoader imageLoader = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		imageLoader = new ImageLoader(this);
		appState = new AppState(this);

		// With the slideshow flag, rotation is allowed so landscape can bring up the slideshow;
		// without it the screen stays portrait.
		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		if (hasSlideshow) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_map_landing);

		this.setTitle(getIntent().getExtras().getString("title"));
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// In landscape, loadData is skipped and the slideshow is started, so the directions and
		// buttons are never filled in this instance.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			appState.loadData(this);
		} else {
			SlideshowActivity.startActivity(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		appState.addListener(this);
		// The synchronizer service is started on every start of this screen.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Balances addListener in onStart, so updates reach this activity only while it is
		// visible.
		appState.removeListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "Switching orientation on the map landing screen: " + newConfig.orientation);

		// Only a switch to landscape reacts; turning back to portrait does nothing here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SlideshowActivity.startActivity(this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon
			this.finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onAppDataChanged(DataUpdateResult result) {
		// nothing to do
	}

	/**
	 * Callback: app data has been loaded by AppState.
	 */
	@Override
	public void onAppDataLoad(AppData appData) {

		// push directions into webview
		Festival festival = appData.getFestival();

		WebView directionsView = (WebView) findViewById(R.id.map_directions);
		directionsView.getSettings().setDefaultTextEncodingName("utf-8");
		// A null base URL; the directions string is rendered as UTF-8 HTML.
		directionsView.loadDataWithBaseURL(null, festival.getDirections(), "text/html", "utf-8", null);

		// trigger async loading of illustrated map if relevant

		List<Image> maps = festival.getMaps();

		Image mapImage = null;
		// Only the first map image is used; a null or empty list hides the thumbnail.
		if (maps != null && !maps.isEmpty()) {
			mapImage = maps.get(0);

		}

		ImageView illustratedMap = (ImageView) findViewById(R.id.graphical_map_button);
		if (mapImage == null) {
			illustratedMap.setVisibility(View.GONE);
		} else {
			// Asks for a 200 by 200 resized version of the image for the thumbnail.
			imageLoader.loadInto(mapImage.getResizedURL(200, 200), illustratedMap);	
			illustratedMap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Each tap counts one illustrated-map view before the activity is launched.
					appState.getStats().getCounter(Counter.Type.MAP_IMAGE).increment();
					Intent illustratedMapIntent = new Intent(getApplicationContext(), IllustratedMapActivity.class);
					MapLandingActivity.this.startActivity(illustratedMapIntent);
				}
			});
		}

		// configure the google button

		ImageView googleMap = (ImageView) findViewById(R.id.google_map_button);
		// Passes -1 so no place is highlighted on the map.
		googleMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// This activity's own extras (title, ordering, closest place) are passed on.
				MapDisplayActivity.startActivity(MapLandingActivity.this, getTitle(), -1l,
						MapLandingActivity.this.getIntent().getExtras());
			}
		});

	}

}
