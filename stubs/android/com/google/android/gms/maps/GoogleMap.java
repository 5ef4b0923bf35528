/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps (not served by
 * any registry). It draws no map: it keeps its markers, polylines, camera, settings and listeners,
 * fits the camera to bounds (Web Mercator, 256 dp world at zoom 0) and tells the camera-change
 * listener after it is set and after each camera move, posted on the main looper as the real map
 * does. An opened info window is the view the InfoWindowAdapter gives, placed on the plain map
 * view; tapping it calls the OnInfoWindowClickListener. getMyLocation gives the newest last known
 * fix of the device while the my-location layer is on.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
	private FrameLayout view;
	private boolean myLocationEnabled;
	private LocationSource locationSource;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private View infoWindow;

	GoogleMap() {
	}

	void attach(FrameLayout view) {
		detachInfoWindow();
		this.view = view;
		if (infoWindow != null) {
			view.addView(infoWindow, infoWindowParams());
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		this.locationSource = source;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.cameraChangeListener = listener;
		if (listener != null) {
			postCameraChange();
		}
	}

	public Location getMyLocation() {
		if (!myLocationEnabled || view == null) {
			return null;
		}
		LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
					newest = fix;
				}
			} catch (SecurityException exception) {
				// no permission for this provider: it gives no fix
			}
		}
		return newest;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		hideInfoWindow();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options) {
			@Override
			public void showInfoWindow() {
				showInfoWindowOf(this);
			}
		};
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.position != null) {
			camera = update.position;
		} else if (update.zoom != null) {
			camera = new CameraPosition.Builder().target(camera.target).zoom(clampZoom(update.zoom)).build();
		} else {
			camera = fit(update.bounds, update.padding);
		}
		postCameraChange();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	private CameraPosition fit(LatLngBounds bounds, int padding) {
		DisplayMetrics metrics = view != null ? view.getResources().getDisplayMetrics()
				: android.content.res.Resources.getSystem().getDisplayMetrics();
		int width = (view != null && view.getWidth() > 0) ? view.getWidth() : metrics.widthPixels;
		int height = (view != null && view.getHeight() > 0) ? view.getHeight() : metrics.heightPixels;
		double widthDp = Math.max(1, width - 2 * padding) / metrics.density;
		double heightDp = Math.max(1, height - 2 * padding) / metrics.density;

		double south = mercatorY(bounds.southwest.latitude);
		double north = mercatorY(bounds.northeast.latitude);
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (north - south) / (2 * Math.PI);
		double zoom = MAX_ZOOM;
		if (lngFraction > 0) {
			zoom = Math.min(zoom, log2(widthDp / 256 / lngFraction));
		}
		if (latFraction > 0) {
			zoom = Math.min(zoom, log2(heightDp / 256 / latFraction));
		}
		double centreLat = Math.toDegrees(Math.atan(Math.sinh((south + north) / 2)));
		double centreLng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
		return new CameraPosition.Builder().target(new LatLng(centreLat, centreLng))
				.zoom(clampZoom((float) zoom)).build();
	}

	private static double mercatorY(double latitude) {
		double rad = Math.toRadians(latitude);
		return Math.log(Math.tan(Math.PI / 4 + rad / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private void postCameraChange() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	private void showInfoWindowOf(final Marker marker) {
		hideInfoWindow();
		if (infoWindowAdapter == null || !markers.contains(marker)) {
			return;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			View contents = infoWindowAdapter.getInfoContents(marker);
			if (contents == null) {
				return;
			}
			// the default window frame round the adapter's contents
			FrameLayout frame = new FrameLayout(contents.getContext());
			frame.setBackgroundColor(0xFFFFFFFF);
			int padding = (int) (8 * contents.getResources().getDisplayMetrics().density);
			frame.setPadding(padding, padding, padding, padding);
			frame.addView(contents);
			window = frame;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoWindow = window;
		if (view != null) {
			view.addView(window, infoWindowParams());
		}
	}

	private void hideInfoWindow() {
		detachInfoWindow();
		infoWindow = null;
	}

	private void detachInfoWindow() {
		if (infoWindow != null && infoWindow.getParent() != null) {
			((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
		}
	}

	private static FrameLayout.LayoutParams infoWindowParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	}
}
