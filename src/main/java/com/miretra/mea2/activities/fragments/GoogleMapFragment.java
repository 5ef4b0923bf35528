/*
 * Shows places, checked-in friends and route lines on a Google map, and hands a tapped info window
 * to an external maps app for directions. The hosting activity delivers app data through
 * onAppDataLoad. The first call sets up the map, its info window adapter and its click listener,
 * then waits for the first camera change before drawing. Later calls redraw only after a setter
 * has cleared the loaded flag. display clears the map and starts three background tasks (places,
 * friends, route KML), each of which adds markers or polylines and moves the camera on the UI
 * thread. Each marker's snippet holds a prefix and an index into the places or checkins list,
 * which is how a tapped marker finds its data.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.Route;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.mea2.models.tags.PlaceTag;
import com.miretra.util.IOUtils;
import com.miretra.util.ImageLoader;
import com.miretra.util.geo.RouteData;
import com.miretra.util.geo.RouteProvider;
import com.miretra.util.network.FacebookUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GoogleMapFragment extends SupportMapFragment implements AppState.OnAppDataLoadedListener {
	
	/**
	 * Prefix of friend marker snippets, followed by the index into checkins: "Friend_3" maps to
	 * checkins.get(3).
	 */
	private static final String FRIEND_PREFIX = "Friend_";

	private static final String PLACE_PREFIX = "Place_";

	/**
	 * Zoom ceiling applied after fitting bounds, so one point or a tight cluster is not shown at
	 * the map's closest zoom; it is also the zoom used to center a highlighted marker.
	 */
	private static final float MAX_ZOOM = 14;
	private static final float HIGHLIGHTED_MARKER_ZOOM = MAX_ZOOM;
	
	private static final String TAG = GoogleMapFragment.class.getCanonicalName();
	/**
	 * Geo URI with a 0,0 center; the destination coordinates and a label in parentheses are
	 * appended after q=.
	 */
	private static final String GEO_COORDINATES_URI = "geo:0,0?q=";
	/**
	 * Transport mode flag appended after the destination in the browser-style directions URL.
	 */
	private static final String GOOGLE_MAPS_URI_TRANSPORTATION_MODE = "&dirflg=d";
	private static final String GOOGLE_MAPS_URI_SOURCE_PARAMETER = "saddr";
	private static final String GOOGLE_MAPS_URI_DESTINATION_PARAMETER = "daddr";
	private static final String GOOGLE_MAPS_URI = "http://maps.google.com/maps?";
	
	/**
	 * Argument key holding a place id as a long; on first load it selects the highlighted place
	 * from the app data.
	 */
	public static final String KEY_HIGHLIGHTED_PLACE_ID = TAG + ".highlightedPlace";
	
	private List<Place> places;
	private List<CheckinInfo> checkins;
	/**
	 * Routes to draw. With null, no KML task starts and the places task may fit its bounds.
	 */
	private List<Route> routes = null;
	private Place highlightedPlace = null;
	private GoogleMap map;
	private CheckinInfo highlightedFriend = null;
	/**
	 * Whether the current data has been drawn. Setters clear it so the next onAppDataLoad redraws;
	 * onAppDataLoad sets it at its end.
	 */
	private boolean loaded = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		// Data is requested only when nothing has been drawn; the activity gets this fragment,
		// which implements the data-loaded listener, to call back.
		if(!loaded) {
			Activity parent = getActivity();
			if(parent instanceof MapDisplayActivity) {
				MapDisplayActivity mapDisplayActivity =  (MapDisplayActivity) parent;
				mapDisplayActivity.loadData(this);
			}
		}
		return result;
	}

	/**
	 * Each setter clears loaded, so the next onAppDataLoad call redraws with the new value instead
	 * of doing nothing.
	 */
	public void setRoutes(List<Route> routes) {
		this.routes = routes;
		loaded = false;
	}
	public void setHighlightedPlace(Place place) {
		this.highlightedPlace = place;
		loaded = false;
	}
	public void setHighlightedFriend(CheckinInfo highlightedFriend) {
		this.highlightedFriend = highlightedFriend;
		this.loaded = false;
	}
	
	@Override
	public void onAppDataLoad(final AppData appData) {
		// A null map means first load: configure the map once. Otherwise redraw only when a setter
		// has cleared loaded.
		if(map == null) {
			Bundle arguments = getArguments();
			// On first load a place id passed in the arguments replaces any place set through
			// setHighlightedPlace.
			if(arguments != null && arguments.containsKey(KEY_HIGHLIGHTED_PLACE_ID)) {
				this.highlightedPlace = appData.getPlace(arguments.getLong(KEY_HIGHLIGHTED_PLACE_ID));
			}
			// Returning early below skips setting loaded, so a later callback tries the whole
			// setup again.
			this.map = getMap();

			if(map == null) {
				Log.w(TAG, "Failed to obtain a Google Map object. No places or routes can be displayed.");
				return;
			}
			
			// The order of this list fixes the indexes written into place marker snippets and read
			// back by getPlace.
			this.places = appData.getPlaces(true);
			
			PackageManager packageManager = getActivity().getPackageManager();
			// The my-location layer is enabled only on devices that report location hardware.
			if(packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
				map.setMyLocationEnabled(true);
			}
			
			UiSettings settings = map.getUiSettings();
			settings.setZoomControlsEnabled(false);
			
			map.setLocationSource(null);
			// Returning null from getInfoWindow keeps the default window frame and asks
			// getInfoContents for the body.
			map.setInfoWindowAdapter(new InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					LinearLayout result = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.map_marker_info_window, null);
					TextView titleTextView = (TextView) result.findViewById(R.id.map_marker_info_window_title);
					TextView addressTextView = (TextView) result.findViewById(R.id.map_marker_info_window_address);
					TextView phoneNumberTextView = (TextView) result.findViewById(R.id.map_marker_info_window_phone);
					
					// The view is inflated anew for each marker. Friend windows show only the
					// label; place windows show title, address and phone.
					if(isFriend(marker)) {
						CheckinInfo friend = getFriend(marker);
						titleTextView.setText(friend.getLabel());
						addressTextView.setVisibility(View.GONE);
						phoneNumberTextView.setVisibility(View.GONE);
					} else if(isPlace(marker)) {
						Place place = getPlace(marker);
						titleTextView.setText(place.getTitle());
						addressTextView.setText(place.getAddress());
						String phoneNumber = place.getPhoneNumber();
						// An empty phone number hides its row; the address row is shown for every
						// place.
						if(phoneNumber.isEmpty()) {
							phoneNumberTextView.setVisibility(View.GONE);
						} else {
							phoneNumberTextView.setText(phoneNumber);
						}
					}
					
					return result;
				}
			});
			map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					String destinationLatitude;
					String destinationLongitude;
					String destinationLabel;
					// A marker whose snippet has neither prefix opens nothing.
					if(isFriend(marker)) {
						CheckinInfo friend = getFriend(marker);
						destinationLatitude = String.valueOf(friend.getLatitude());
						destinationLongitude = String.valueOf(friend.getLongitude());
						destinationLabel = friend.getLabel();
					} else if(isPlace(marker)) {
						Place place = getPlace(marker);
						destinationLatitude = String.valueOf(place.getLatitude());
						destinationLongitude = String.valueOf(place.getLongitude());
						destinationLabel = place.getTitle();
					} else {
						return;
					}
					
					// The device position comes from the map's my-location layer, and only on
					// devices with location hardware. When it stays null, the geo URI below is
					// used.
					Location deviceLocation = null;
					PackageManager packageManager = getActivity().getPackageManager();
					if(packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
						deviceLocation = map.getMyLocation();
					}
					
					Intent mapIntent;
					try {
						//if device's location is unknown, use a geo intent with the destination only
						if(deviceLocation == null) {
							// Example: destination 45.5,-73.6 labelled "Main Hall" gives
							// "geo:0,0?q=45.5,-73.6(Main+Hall)", since URLEncoder turns the space
							// into a plus.
							mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GEO_COORDINATES_URI + destinationLatitude + "," + destinationLongitude + "(" + URLEncoder.encode(destinationLabel, "utf-8") + ")"));
						} else {
							mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_MAPS_URI + GOOGLE_MAPS_URI_SOURCE_PARAMETER + "=" + deviceLocation.getLatitude() + "," + deviceLocation.getLongitude() + "&" + GOOGLE_MAPS_URI_DESTINATION_PARAMETER + "=" + destinationLatitude + "," + destinationLongitude + GOOGLE_MAPS_URI_TRANSPORTATION_MODE));
						}
						startActivity(mapIntent);
					} catch(ActivityNotFoundException exception) {
						Log.e( TAG, "Could not find a maps app on the device", exception);
						Crashlytics.logException(exception);
					} catch(UnsupportedEncodingException exception) {
						Log.e(TAG, "Could not encode destination label " + destinationLabel, exception);
						Crashlytics.logException(exception);
					}
				}
			});
			
			/*
			 * When the map is loaded for the first time, the data is displayed once the camera
			 * has been positioned; the listener then removes itself.
			 */
			map.setOnCameraChangeListener(new OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// Draws once the first camera position exists, then unregisters so later pans
					// and zooms do not redraw.
					display(appData);
					map.setOnCameraChangeListener(null);
				}
			});
			
		} else if(!loaded){
			// Later loads redraw with whatever the setters changed.
			display(appData);
		}
		// Reached on both branches, including after a redraw, so repeated callbacks do nothing
		// until a setter clears the flag.
		loaded = true;
	}

	/**
	 * Determines the places the map bounds should be fitted to, based on the closest place extras of the activity's intent.
	 * 
	 * @param appData appdata the places come from
	 * @param addMyLocationToBounds a boolean[] array of size 1 or null, which will be populated with whether the device's location should be added to the map bounds
	 * @return a List containing the closest place, or null if the bounds should include all places
	 */
	private List<Place> getPlacesForBounds(AppData appData, boolean[] addMyLocationToBounds) {
		List<Place> res = null;
		Intent intent;
		try {
			// The exception is logged with the attachment state and rethrown, so crash reports
			// show whether the fragment was attached when no activity was available.
			intent = getActivity().getIntent();
		} catch(NullPointerException npe) {
			Crashlytics.log( "Is attached returned: " + isAdded());
			throw npe;
		}
		// -1 is the default for an absent extra, so an absent closest place id never selects a
		// place.
		long closestPlaceId = intent.getLongExtra(LandingActivity.EXTRA_CLOSEST_PLACE_ID, -1);
		// The closest-by-place extra must carry this app's id and a closest place id must be
		// present. Example: both child id and getAppId() are 7 and the closest id is 12, so the
		// list holds place 12 and the flag is true. If place 12 is not found, res stays null and
		// all places are fitted, with the flag still true.
		if(intent.getLongExtra(LandingActivity.EXTRA_CLOSEST_BY_PLACE_CHILD_ID, -1) == appData.getAppId() && closestPlaceId != -1) {
			Place closestPlace = appData.getPlace(closestPlaceId);
			if(closestPlace != null) {
				res = new ArrayList<Place>();
				res.add(closestPlace);
			}
			if(addMyLocationToBounds != null && addMyLocationToBounds.length > 0) {
				addMyLocationToBounds[0] = true;
			}
		} else if(intent.getLongExtra(LandingActivity.EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID, -1) == appData.getAppId()) {
			if(addMyLocationToBounds != null && addMyLocationToBounds.length > 0) {
				addMyLocationToBounds[0] = true;
			}
		} else {
			if(addMyLocationToBounds != null && addMyLocationToBounds.length > 0) {
				addMyLocationToBounds[0] = false;
			}
		}
		return res;
	}
	
	private void display(final AppData appData) {
		map.clear();
		// The one-element array lets getPlacesForBounds hand back a second result, the
		// device-location flag.
		boolean[] addMyLocationInBounds = new boolean[1];
		List<Place> placesForBounds = getPlacesForBounds(appData, addMyLocationInBounds);
		// The tasks take the current highlights and route list as constructor arguments, so
		// reassigning the fields later does not change a task already started.
		new PlacesLoadTask(highlightedPlace, highlightedFriend, routes, placesForBounds, addMyLocationInBounds[0]).execute();
		new FriendsLoadTask(appData, highlightedFriend).execute();
		
		if(routes != null) {
			new KmlLoadTask().execute(routes);
		}
	}

	/**
	 * Snippets are built in the load tasks as prefix plus list index; these checks tell the two
	 * marker kinds apart.
	 */
	private boolean isPlace(Marker marker) {
		return marker.getSnippet().startsWith(PLACE_PREFIX);
	}
	private boolean isFriend(Marker marker) {
		return marker.getSnippet().startsWith(FRIEND_PREFIX);
	}
	
	/**
	 * Example: snippet "Place_5" drops the six-character prefix, parses "5" and returns
	 * places.get(5).
	 */
	private Place getPlace(Marker marker) {
		String placeIndexString = marker.getSnippet().substring(PLACE_PREFIX.length());
		int indexOfPlace = Integer.parseInt(placeIndexString);
		return places.get(indexOfPlace);
	}
	/**
	 * Reads checkins, which FriendsLoadTask assigns on its background thread; friend markers are
	 * only added after that assignment.
	 */
	private CheckinInfo getFriend(Marker marker) {
		String friendIndexString = marker.getSnippet().substring(FRIEND_PREFIX.length());
		int indexOfFriend = Integer.parseInt(friendIndexString);
		return checkins.get(indexOfFriend);
	}
	
	/**
	 * Tries the last known fix from the network provider, then GPS, then passive; returns null
	 * when none has one. It is used only to widen place bounds.
	 */
	private Location getDeviceLocation() {
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Location myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(myLocation == null) {
			myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if(myLocation == null) {
			myLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		return myLocation;
	}
	
	/**
	 * Fetches the friends checked in for the Facebook user id in the fragment arguments and builds
	 * one marker per friend with a valid position, using the profile picture as icon when it
	 * downloads. Without that argument it returns null and draws nothing.
	 */
	private class FriendsLoadTask extends AsyncTask<Void, Void, List<MarkerOptions>> {

		private CheckinInfo highlightedFriend;
		private LatLng highlightedFriendCoordinates = null;
		/**
		 * -1 means no friend is highlighted; snippet indexes are never negative, so nothing
		 * matches it.
		 */
		private int highlightedFriendIndex = -1;
		private AppData appData;
		
		
		public FriendsLoadTask(AppData appData, CheckinInfo highlightedFriend) {
			super();
			this.appData = appData;
			this.highlightedFriend = highlightedFriend;
		}
		@Override
		protected List<MarkerOptions> doInBackground(Void... params) {
			Bundle arguments = getArguments();
			List<MarkerOptions> res = null;
			if(arguments != null && arguments.containsKey(MapDisplayActivity.BUNDLE_KEY_FACEBOOK_USER_ID)) {
				String facebookUserId = arguments.getString(MapDisplayActivity.BUNDLE_KEY_FACEBOOK_USER_ID);
				try {
					// Assigns the fragment's checkins field from the background thread; getFriend
					// indexes into this list.
					checkins = FacebookUtils.getCheckedInFriends(appData, facebookUserId);
				} catch (SynchronizeException exception) {
					Log.e(TAG, "Could not download list of checked in friends", exception);
					Crashlytics.logException(exception);
					return null;
				}
				res = new ArrayList<MarkerOptions>(checkins.size());
				
				// i counts every checkin, including skipped ones without coordinates, so snippet
				// numbers stay equal to list positions.
				for(int i=0;i<checkins.size();i++) {
					CheckinInfo friend = checkins.get(i);
					
					double latitude = friend.getLatitude();
					double longitude = friend.getLongitude();
					
					if(!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
						
						LatLng coordinates = new LatLng(latitude, longitude);
						
						final MarkerOptions newMarkerOptions = new MarkerOptions().snippet(FRIEND_PREFIX + Integer.toString(i)).position(coordinates).title(friend.getLabel());
						//obtaining picture
						try {
							
							// Requests a square picture of the configured pixel size; 96 px would
							// give "/picture?width=96&height=96".
							int imageSize = getResources().getDimensionPixelSize(R.dimen.facebook_profile_picture_in_map_size);
							String facebookImageURL =  "https://graph.facebook.com/" + friend.getFacebookId() + "/picture?width=" + imageSize + "&height=" + imageSize;
							Log.d(TAG, "Downloading Facebook profile picture: " + facebookImageURL);
							Session session = Session.getActiveSession();
							// The access token is appended only when an open session exists.
							if ((session != null) && session.isOpened()) {
								String facebookAccessToken = session.getAccessToken();
								if(facebookAccessToken != null) {
									facebookImageURL += "&access_token=" + facebookAccessToken;
								}
							}
							
							
							HttpClient httpClient = new DefaultHttpClient();
							HttpGet httpGet = new HttpGet(facebookImageURL);
							HttpResponse response = httpClient.execute(httpGet);
							InputStream inputStream = response.getEntity().getContent();
							byte[] imageData = IOUtils.readFullBytes(inputStream);
							
							// decodeByteArray returns null for data it cannot decode, and the
							// marker then keeps the default icon.
							Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
							if(bitmap != null) {
								newMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
							}
						} catch (MalformedURLException exception) {
							Log.e(TAG, "Could not download profile picture for Facebook ID " + friend.getFacebookId(), exception);
							Crashlytics.logException(exception);
						} catch (IllegalStateException exception) {
							Log.e(TAG, "Could not download profile picture for Facebook ID " + friend.getFacebookId(), exception);
							Crashlytics.logException(exception);
						} catch (ClientProtocolException exception) {
							Log.e(TAG, "Could not download profile picture for Facebook ID " + friend.getFacebookId(), exception);
							Crashlytics.logException(exception);
						} catch (IOException exception) {
							Log.e(TAG, "Could not download profile picture for Facebook ID " + friend.getFacebookId(), exception);
							Crashlytics.logException(exception);
						}
						// A failed picture download keeps the marker, with the default icon.
						res.add(newMarkerOptions);
						// The highlighted friend is matched by Facebook id rather than by object
						// identity.
						if(highlightedFriend != null && friend.getFacebookId() != null && friend.getFacebookId().equals(highlightedFriend.getFacebookId())) {
							highlightedFriendCoordinates = coordinates;
							highlightedFriendIndex = i;
						}
					}
				}
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(List<MarkerOptions> result) {
			// A null result, from a failed download or a missing user id argument, adds no
			// markers.
			if(result != null)
				for(MarkerOptions each : result) {
					Marker marker = map.addMarker(each);
					// Parses the index back out of the snippet to find the highlighted friend's
					// marker and open its info window.
					if(Integer.parseInt(each.getSnippet().substring(FRIEND_PREFIX.length())) == highlightedFriendIndex) {
						marker.showInfoWindow();
					}
					
					// Centers on the highlighted friend at the highlight zoom; the places task
					// leaves the camera alone in this case.
					if(highlightedFriendCoordinates != null) {
						CameraPosition cameraPosition = new CameraPosition.Builder().target(highlightedFriendCoordinates).zoom(HIGHLIGHTED_MARKER_ZOOM).build();
						map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				
			}
		}
		
	}
	/**
	 * Builds a marker for each place with valid coordinates, requests the icon of its first tag,
	 * and gathers bounds in the background. On the UI thread it adds the markers, opens the
	 * highlighted place's window and positions the camera.
	 */
	private class PlacesLoadTask extends AsyncTask<Void, Void, List<MarkerOptions>> {

		private Place highlightedPlace;
		private LatLng highlightedPlaceCoordinates = null;
		private int highlightedPlaceIndex = -1;
		private CheckinInfo highlightedFriend;
		private List<Route> routes;
		/**
		 * Created in doInBackground and finished in onPostExecute, where the device location may
		 * still be added.
		 */
		private Builder bounds;
		private List<Place> placesForBounds;
		private boolean includeMyLocationToBounds;
		
		public PlacesLoadTask(Place highlightedPlace, CheckinInfo highlightedFriend, List<Route> routes, List<Place> placesForBounds, boolean addMyLocationToBounds) {
			super();
			this.highlightedPlace = highlightedPlace;
			this.highlightedFriend = highlightedFriend;
			this.routes = routes;
			this.placesForBounds = placesForBounds;
			includeMyLocationToBounds = addMyLocationToBounds;
		}
		@Override
		protected List<MarkerOptions> doInBackground(Void... params) {
			List<MarkerOptions> res = new ArrayList<MarkerOptions>(places.size());
			this.bounds = LatLngBounds.builder();
			// The listener sets the icon on this place's marker options; a null bitmap leaves the
			// default icon.
			ImageLoader imageLoader = new ImageLoader(getActivity(), false);
			for(int i=0;i<places.size();i++) {
				final Place place = places.get(i);
				
				double latitude = place.getLatitude();
				double longitude = place.getLongitude();
				//XXX Prevents malformed points in bounds
				if(Double.isNaN(latitude) || Double.isNaN(longitude)) {
					continue;
				}
				
				final LatLng coordinates = new LatLng(latitude, longitude);
				// The snippet uses i, the position in places, even when earlier places were
				// skipped: the place at position 4 gets "Place_4".
				final MarkerOptions markerOptions = new MarkerOptions().snippet(PLACE_PREFIX + Integer.toString(i)).position(coordinates).title(place.getTitle());
				List<PlaceTag> tags = place.getTags();
				if(!tags.isEmpty()) {
					PlaceTag tag = tags.get(0);
					Image icon = tag.getIcon();
					if(icon != null) {
						URL url = icon.getSafeURL();
						if(url != null) {
							imageLoader.load(url, new ImageLoader.LoadListener() {
								
								@Override
								public void onLoaded(URL url, Bitmap bmp) {
									if(bmp != null) {
										markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
									}
								}
							});
						}
					}
				}
				res.add(markerOptions);
				
				// With no closest-place list, the bounds cover every drawn place; otherwise only
				// the listed places, added after the loop.
				if(placesForBounds == null) {
					bounds.include(coordinates);
				}
				// The highlighted place is matched by id, so a different Place instance with the
				// same id still matches.
				if(highlightedPlace != null && place.getId() == highlightedPlace.getId()) {
					highlightedPlaceCoordinates = coordinates;
					highlightedPlaceIndex = i;
				}
			}
			if(placesForBounds != null) {
				for(Place place : placesForBounds) {
					double latitude = place.getLatitude();
					double longitude = place.getLongitude();
					//XXX Prevents malformed points in bounds
					if(Double.isNaN(latitude) || Double.isNaN(longitude)) {
						continue;
					}
					
					final LatLng coordinates = new LatLng(latitude, longitude);
					bounds.include(coordinates);
				}
				
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(List<MarkerOptions> markersToShow) {
			// The device location is read here on the UI thread and added before the bounds are
			// built.
			if(includeMyLocationToBounds) {
				Location mylocation = getDeviceLocation();
				if(mylocation != null) {
					bounds.include(new LatLng(mylocation.getLatitude(), mylocation.getLongitude()));
				}
			}
			for(MarkerOptions each : markersToShow) {
				Marker marker = map.addMarker(each);
				if(Integer.parseInt(each.getSnippet().substring(PLACE_PREFIX.length())) == highlightedPlaceIndex) {
					marker.showInfoWindow();
				}
				//XXX do not fit the bounds when routes or a highlighted friend are to be shown
				if(highlightedPlaceCoordinates != null) {
					CameraPosition cameraPosition = new CameraPosition.Builder().target(highlightedPlaceCoordinates).zoom(HIGHLIGHTED_MARKER_ZOOM).build();
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				} else if (routes == null && highlightedFriend == null){
					// Fits all gathered points with 30 pixels of padding around them.
					map.moveCamera( CameraUpdateFactory.newLatLngBounds(bounds.build(), 30));
					// Example: bounds around one place would zoom to the map's closest level; this
					// clamps it back to 14.
					if(map.getCameraPosition().zoom > MAX_ZOOM) {
						map.moveCamera( CameraUpdateFactory.zoomTo(MAX_ZOOM));
					}
				}
			}
		}
		
	}
	
	/**
	 * Downloads each route's KML, parses it into RouteData in the background, then draws each
	 * segment as a polyline and fits the camera to every route point.
	 */
	private class KmlLoadTask extends AsyncTask<List<Route>, Void, List<RouteData>> {
		@Override
		protected List<RouteData> doInBackground(List<Route>... params) {
			List<RouteData> res = new ArrayList<RouteData>(params[0].size());
			for(Route eachRoute : params[0]) {
				InputStream kmlInput = null;
				try {
					// Routes without a URL or with a failed download are skipped; the others still
					// load.
					URL url = eachRoute.getKmlURL();
					if(url != null) {
						URLConnection connection = url.openConnection();
						kmlInput = connection.getInputStream();
						RouteData routeData = RouteProvider.getRoute(kmlInput);
						res.add(routeData);
					}
				} catch (MalformedURLException exception) {
					Log.w(TAG, "Error while downloading route KML", exception);
				} catch (IOException exception) {
					Log.w(TAG, "Error while downloading route KML", exception);
				} finally {
					// The stream is closed whether parsing succeeded or threw.
					if(kmlInput != null) {
						try {
							kmlInput.close();
						} catch (IOException exception) {
							Log.w(TAG, "Error while closing route KML stream", exception);
						}
					}
				}
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(List<RouteData> result) {
			LatLngBounds.Builder bounds = LatLngBounds.builder();
			boolean hasPoints = false;
			for(RouteData eachRoute : result) {
				for(ArrayList<double[]> eachRouteSegment : eachRoute.getRouteSegments()) {
					PolylineOptions options = new PolylineOptions();
					for(double[] eachCoordinates : eachRouteSegment) {
						// Coordinate pairs are stored longitude first: [-73.6, 45.5] becomes
						// LatLng(45.5, -73.6).
						LatLng latLng = new LatLng(eachCoordinates[1], eachCoordinates[0]);
						options.add(latLng);
						bounds.include(latLng);
						hasPoints = true;
					}
					map.addPolyline(options);
				}
			}
			// The camera is fitted only when at least one point was added; with no route points it
			// stays where it is.
			if(hasPoints) {
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 30));
				// Clamps the fitted zoom to the same ceiling used for places, so short routes are
				// not shown too close.
				if(map.getCameraPosition().zoom > MAX_ZOOM) {
					map.moveCamera( CameraUpdateFactory.zoomTo(MAX_ZOOM));
				}
			}
		}
	}
	
}
