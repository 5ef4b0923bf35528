package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.ChildListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class ChildSelectionActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {

	private static final String TAG = ChildSelectionActivity.class.getCanonicalName();
	
	/**
	 * This result signals that a selection should be changed to the given
	 * intent.
	 */
	public static final int RESULT_CHANGE = 2;
	/**
	 * The selected application didn't change
	 */
	public static final int RESULT_NO_CHANGE = 3;
		
	private Intent resultIntent;

	private AppState appState;

	/**
	 * Request code {@link LandingActivity#REQUEST_PICK_CHILD}; the caller receives RESULT_CHANGE or RESULT_NO_CHANGE.
	 */
	public static final void startActivity(Activity parent) {
		Intent intent = new Intent(parent, ChildSelectionActivity.class);
		// unlike the others, we want a result back from this activity
		parent.startActivityForResult(intent, LandingActivity.REQUEST_PICK_CHILD);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reuses the splash layout; the children list container is made visible only once
		// initScreen has built the list.
		setContentView(R.layout.activity_splash);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// we don't have data loaded yet, so don't show the loading bar
		findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		appState = new AppState(this);
		setBackgroundImage(appState.getSplashScreenURL());
		appState.loadData(this);
	}

	@Override
	public void onStart() {
		super.onStart();
        appState.initLanguage();
		startService(new Intent(getApplicationContext(),
				DataSynchronizer.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Leaving with the up button counts as keeping the current app.
			setResult(RESULT_NO_CHANGE);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	public void onAppDataLoad(AppData appData) {
		initScreen(appData);
	}

	private void initScreen(AppData appData) {
		Festival festival = appData.getFestival();
		List<Festival.Child> children;
		Festival parent = festival.getParent();
		// A child shows its siblings under its parent; a festival with children becomes the parent
		// itself.
		if (parent != null) {
			// we're looking at a child
			children = parent.getChildren();
			setTitle(parent.getChildSelectionHeading());
		} else if (!festival.getChildren().isEmpty()) {
			// this festival has children
			children = festival.getChildren();
			setTitle(festival.getChildSelectionHeading());
			parent = festival;
		} else {
			// there are no children to show; the festival's own settings are read below
			children = Collections.emptyList();
			parent = festival;
		}
		
		// current app first, then by app name
		Collections.sort(children, new Comparator<Festival.Child>() {
			@Override
			public int compare(Festival.Child lhs, Festival.Child rhs) {
				// The current app always sorts first, and the rest follow by title, ignoring case.
				if (lhs == rhs || lhs.getId() == rhs.getId())
					return 0;
				else if (lhs.getId() == appState.getAppId())
					return -1;
				else if (rhs.getId() == appState.getAppId())
					return 1;
				else
					return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		});
		
		long defaultChild = parent.getDefaultChildApp();
		
		// -1 marks "no closest child", which is what the adapter receives when nothing is
		// computed.
		long closestByPlaceChildId = -1;
		long closestByAverageChildId = -1;
		resultIntent = new Intent();
		// The configured default is used only when the festival always picks it; in every other
		// case the current app is highlighted as the default.
		if (!parent.isAlwaysChooseDefaultChildApp()) {
			if (defaultChild == -1) {
				// only bother setting closest by info if there is no default
				Location closest = getDeviceLocation();
				// The result holds the child id at index 0 and the place id at index 1; for a null
				// result, no place extras are added.
				long[] placeBasedChildInfo = appState.getClosestByPlaceChildId(this, parent, closest);

				if (placeBasedChildInfo != null) {
					closestByPlaceChildId = placeBasedChildInfo[0];
					resultIntent.putExtra(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID, closestByPlaceChildId);
					long closestPlaceId = placeBasedChildInfo[1];
					resultIntent.putExtra(LandingActivity.EXTRA_CLOSEST_PLACE_ID, closestPlaceId);
				}

				closestByAverageChildId = appState.getClosestByAverageChildId(parent, closest);
				resultIntent.putExtra(LandingActivity.EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID, closestByAverageChildId);
			}
			
			// the current app is treated as the default
			defaultChild = appState.getAppId();
		}

		ChildListAdapter adapter = new ChildListAdapter(this, children,
				closestByPlaceChildId, closestByAverageChildId, defaultChild,
				new ChildListAdapter.ChildListAdapterListener() {
					public void onItemSelected(Festival.Child child) {
						onChildSelected(child);
					}
				});

		ListView childrenListView = (ListView) findViewById(R.id.children_list);
		childrenListView.setAdapter(adapter);

		findViewById(R.id.children_list_container).setVisibility(View.VISIBLE);
	}

	/*
	 * last known location from the network, GPS or passive provider
	 */
	private Location getDeviceLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location loc = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Providers are tried in the order network, GPS, passive; the result stays null if none
		// has a last known location.
		if (loc == null) {
			loc = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (loc == null) {
			loc = locationManager
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		return loc;
	}

	protected void onChildSelected(Festival.Child child) {
		// Choosing the app already in use finishes without touching the stored app id.
		if (child.getId() == appState.getAppId()) {
			// we've asked not to change the application
			setResult(RESULT_NO_CHANGE);
			finish();
			return;
		}
		
		// The new app id is stored before the result is returned, so the caller already sees the
		// switch.
		appState.setAppId(child.getId());
		
		// pass the splash image of the selected child back with the result
		Image splashScreenImage = ImageLoader.findBestFit(child.getSplashScreenBackgrounds(), this);
		URL splashScreenUrl = null;
		if (splashScreenImage != null) {
			splashScreenUrl = splashScreenImage.getSafeURL();
		}
		if (splashScreenUrl != null) {
			resultIntent.putExtra(LandingActivity.BUNDLE_KEY_SPLASH_IMAGE,
					splashScreenUrl);
		}
		// The same intent carries any closest-child extras set in initScreen, plus the splash URL
		// if one was found.
		setResult(RESULT_CHANGE, resultIntent);
		finish();
	}

	private void setBackgroundImage(URL background) {
		if (background != null) {
			ImageView backgroundView = (ImageView) findViewById(R.id.splash_img);
			ImageLoader imageLoader = new ImageLoader(this);
			imageLoader.loadInto(background, backgroundView);
			// The URL is kept as the view tag next to the image loaded into it.
			backgroundView.setTag(background);
		}
	}
}
