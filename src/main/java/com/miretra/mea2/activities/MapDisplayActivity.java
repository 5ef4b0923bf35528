/*
 * Shows a Google map tab, plus places, friends and routes tabs when there is something to show,
 * once AppState has loaded the app data. Callers enter through the static startActivity, which
 * checks Google Play services and packs the title, an optional highlighted place id and any extra
 * bundle into the intent. onCreate sets up the tab host and asks AppState to load data.
 * onAppDataLoad then decides whether friends are shown and calls loadTabs, which copies chosen
 * intent extras into the map fragment's arguments. displayPlace, displayFriend and displayRoutes
 * each go through display, which updates the map fragment and switches to its tab.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabWidget;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.AppState.OnAppDataLoadedListener;
import com.miretra.mea2.activities.fragments.FriendsFragment;
import com.miretra.mea2.activities.fragments.GoogleMapFragment;
import com.miretra.mea2.activities.fragments.PlacesFragment;
import com.miretra.mea2.activities.fragments.RoutesFragment;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.Route;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.util.network.NetworkUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Displays a google map, with additional tabs for places, friends and routes where available.
 * 
 */
public class MapDisplayActivity extends ActionBarFragmentActivity implements OnAppDataLoadedListener {

	private static final String TAG = MapDisplayActivity.class.getCanonicalName();
	/**
	 * Built from the canonical class name so the key cannot clash with other extras; it is used
	 * both in the map fragment's arguments and in the friends tab's bundle.
	 */
	public static final String BUNDLE_KEY_FACEBOOK_USER_ID = TAG + ".facebookUserId";

	/**
	 * Tab tags; the FragmentTabHost also tags each tab's fragment with them, which is how display
	 * finds the map fragment by MAP_TAB.
	 */
	private static final String MAP_TAB = "map";
	private static final String PLACES_TAB = "places";
	private static final String FRIENDS_TAB = "friends";
	private static final String ROUTES_TAB = "routes";

	private AppState appState;

	private FragmentTabHost mTabHost;

	/**
	 * When Play services are unavailable, the error dialog for that status is shown and nothing is
	 * launched. Extras are merged last, so a key in extras that matches "title" or the highlighted
	 * id replaces the value set just above.
	 */
	public static final void startActivity(Activity parent, CharSequence title, long highlightedPlaceId, Bundle extras) {
		int mapsStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parent);
		if (mapsStatus == ConnectionResult.SUCCESS) {
			Intent intent = new Intent(parent, MapDisplayActivity.class);
			intent.putExtra("title", title);
			// Any negative id means no highlight; the two-argument overload passes -1, so its
			// intent has no highlighted place extra at all.
			if (highlightedPlaceId > -1l) {
				intent.putExtra(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, highlightedPlaceId);
			}
			if (extras != null) {
				intent.putExtras(extras);
			}
			parent.startActivity(intent);
		} else {
			Dialog dlg = GooglePlayServicesUtil.getErrorDialog(mapsStatus, parent, 0);
			dlg.show();
		}
	}

	public static final void startActivity(Activity parent, CharSequence title) {
		startActivity(parent, title, -1l, null);
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// A new AppState per activity instance; it is needed before loadData and before the stats
		// and check-in queries in onAppDataLoad.
		appState = new AppState(this);

		setContentView(R.layout.activity_map_display);

		// Falls back to the default map title string when the caller passed no title.
		if (getIntent().hasExtra("title")) {
			this.setTitle(getIntent().getExtras().getCharSequence("title"));
		} else {
			this.setTitle(R.string.google_map_title);
		}
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before loadTabs calls addTab; R.id.realtabcontent is the container that
		// holds each tab's fragment.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// This activity is the listener, so the tabs only appear once onAppDataLoad runs; until
		// then the tab host is empty.
		appState.loadData(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		appState.initLanguage();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// The home/up button simply finishes this activity and returns to whatever started it.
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

	/**
	 * Callback: app data has been loaded by AppState.
	 */
	@Override
	public void onAppDataLoad(AppData appData) {

		// Every data load counts one Google map view in the stats.
		appState.getStats().getCounter(Counter.Type.MAP_GOOGLE).increment();

		// friends are only shown for check-in source 2 with a network connection
		boolean displayFriends = appState.getCheckedInSource() == 2 &&
				NetworkUtils.isNetworkAvailable(this);
		if (displayFriends) {
			// The Facebook user id is only fetched when friends are shown, and it may still be
			// null.
			loadTabs(appData, true, appState.getFacebookUserId());
		} else {
			loadTabs(appData, false, null);
		}

	}

	private void loadTabs(AppData appData, boolean displayFriends, String facebookUserId) {

		// Each optional tab is added only when it has content; for example, an empty routes list
		// means no routes tab.
		boolean displayPlaces = !appData.getPlaces(true).isEmpty();
		boolean displayRoutes = !appData.getRoutes().isEmpty();

		// These arguments go only to the map fragment.
		Bundle args = new Bundle();

		// Copied only when present, so the map fragment receives no highlighted place key when the
		// launcher passed a negative id.
		if (getIntent().hasExtra(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID)) {
			long placeId = getIntent().getLongExtra(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, -1l);
			args.putLong(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, placeId);
		}

		if (displayFriends && facebookUserId != null) {
			args.putString(BUNDLE_KEY_FACEBOOK_USER_ID, facebookUserId);
		}

		if (getIntent().hasExtra(LandingActivity.EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID)) {
			long childId = getIntent().getLongExtra(LandingActivity.EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID, -1l);
			args.putLong(LandingActivity.EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID, childId);
		}
		
		if (getIntent().hasExtra(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID)) {
			long childId = getIntent().getLongExtra(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID, -1l);
			args.putLong(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID, childId);
		}
		
		if (getIntent().hasExtra(LandingActivity.EXTRA_CLOSEST_PLACE_ID)) {
			long closestPlaceId = getIntent().getLongExtra(LandingActivity.EXTRA_CLOSEST_PLACE_ID, -1l);
			args.putLong(LandingActivity.EXTRA_CLOSEST_PLACE_ID, closestPlaceId);
		}

		// The map tab is always added first, so it is the tab shown at start.
		mTabHost.addTab(mTabHost.newTabSpec(MAP_TAB).setIndicator(getString(R.string.tab_map_title)),
				GoogleMapFragment.class, args);

		if (displayPlaces) {

			// When the intent has no "ordering" extra, order is null and the places fragment
			// receives a null ordering.
			MapButtonConfig.Ordering order = (MapButtonConfig.Ordering) getIntent().getSerializableExtra(
					"ordering");

			Bundle bundle = new Bundle();
			bundle.putSerializable(PlacesFragment.EXTRA_ORDERING, order);

			mTabHost.addTab(mTabHost.newTabSpec(PLACES_TAB).setIndicator(getString(R.string.tab_places_title)),
					PlacesFragment.class, bundle);

		}

		if (displayFriends) {
			// The friends tab gets its own bundle holding only the user id, if there is one.
			Bundle bundle = new Bundle();
			if (facebookUserId != null) {
				bundle.putString(BUNDLE_KEY_FACEBOOK_USER_ID, facebookUserId);
			}
			mTabHost.addTab(mTabHost.newTabSpec(FRIENDS_TAB).setIndicator(getString(R.string.tab_friends_title)),
					FriendsFragment.class, bundle);
		}

		if (displayRoutes) {
			// The routes tab receives no arguments.
			mTabHost.addTab(mTabHost.newTabSpec(ROUTES_TAB).setIndicator(getString(R.string.tab_routes_title)),
					RoutesFragment.class, null);
		}

		// With only the map tab present, the tab strip is hidden so the map fills the screen.
		if (!displayPlaces && !displayRoutes && !displayFriends) {
			TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
			tabs.setVisibility(View.GONE);
		}

	}

	/**
	 * Lets another listener request the data load from this activity's AppState.
	 */
	public void loadData(OnAppDataLoadedListener listener) {
		appState.loadData(listener);
	}

	/**
	 * Change the map to display the passed place as highlighted.
	 * 
	 * @param highlightedPlace
	 */
	public void displayPlace(Place highlightedPlace) {
		display(highlightedPlace, null, null);
	}

	/**
	 * Change to the map mode to display the passed friend as highlighted.
	 * 
	 * @param highlightedFriend
	 */
	public void displayFriend(CheckinInfo highlightedFriend) {
		display(null, highlightedFriend, null);
	}

	/**
	 * Change to the map mode to display the passed routes.
	 * 
	 * @param routes
	 */
	public void displayRoutes(List<Route> routes) {
		display(null, null, routes);
	}

	/**
	 * Change to the map mode and display as appropriate.
	 * 
	 * @param highlightedPlace
	 *            null or a place to be highlighted
	 * @param highlightedFriend
	 *            null or a friend to be highlighted
	 * @param routes
	 *            null/empty list or a list of routes to display
	 */
	private void display(Place highlightedPlace, CheckinInfo highlightedFriend, List<Route> routes) {

		// If the map fragment does not exist yet, the call does nothing and the tab is not
		// switched. All three setters run even with nulls, so displayPlace(p) also clears any
		// highlighted friend and any routes.
		Fragment mapFragment = getSupportFragmentManager().findFragmentByTag(MAP_TAB);
		if (mapFragment != null && mapFragment instanceof GoogleMapFragment) {
			GoogleMapFragment mapPart = ((GoogleMapFragment) mapFragment);
			mapPart.setHighlightedPlace(highlightedPlace);
			mapPart.setHighlightedFriend(highlightedFriend);
			mapPart.setRoutes(routes);
			mTabHost.setCurrentTabByTag(MAP_TAB);
		}

	}

}
