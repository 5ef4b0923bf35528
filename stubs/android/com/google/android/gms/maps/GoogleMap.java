/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps (not served by
 * any registry). It draws no map tiles: it keeps its markers, polylines, camera, settings and
 * listeners, fits the camera to bounds (Web Mercator, 256 dp world at zoom 0) and tells the
 * camera-change listener after it is set and after each camera move, posted on the main looper as
 * the real map does. Its plain view draws each polyline as a plain line and each marker as a plain
 * dot at its projected position; a tap on a dot opens that marker's info window, as the real map
 * does by default. An opened info window is the view the InfoWindowAdapter gives, placed above its
 * marker; tapping it calls the OnInfoWindowClickListener. getMyLocation gives the newest last known
 * fix of the device while the my-location layer is on.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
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
	/** The dot radius of a marker, in dp; a tap within twice that hits it. */
	private static final float MARKER_RADIUS = 8;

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
	private Marker infoWindowMarker;

	GoogleMap() {
	}

	/** Makes the map's view (a fragment makes one each time its view is made). */
	View attach(Context context) {
		detachInfoWindow();
		view = new MapView(context);
		if (infoWindow != null) {
			view.addView(infoWindow, infoWindowParams());
		}
		return view;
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
		redraw();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options) {
			@Override
			public void showInfoWindow() {
				showInfoWindowOf(this);
			}
		};
		markers.add(marker);
		redraw();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		redraw();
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
		redraw();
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

	/** Where a point is on the view: the camera target at the centre, the scale of fit. */
	private PointF toScreen(LatLng point) {
		double scale = 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
		return new PointF((float) (view.getWidth() / 2.0 + (point.longitude - camera.target.longitude) / 360 * scale),
				(float) (view.getHeight() / 2.0 - (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) / (2 * Math.PI) * scale));
	}

	private void redraw() {
		if (view != null) {
			view.requestLayout();
			view.invalidate();
		}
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
		infoWindowMarker = marker;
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
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** The plain map view: lines, dots, the open info window above its marker's dot; a tap on a dot opens its window. */
	private final class MapView extends FrameLayout {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float density = getResources().getDisplayMetrics().density;

		MapView(Context context) {
			super(context);
			setBackgroundColor(0xFFE4EBDD);
			setWillNotDraw(false);
			paint.setStrokeWidth(4 * density);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (infoWindow != null && infoWindow.getParent() == this) {
				PointF at = toScreen(infoWindowMarker.getPosition());
				int x = Math.round(at.x) - infoWindow.getMeasuredWidth() / 2;
				int y = Math.round(at.y - MARKER_RADIUS * density) - infoWindow.getMeasuredHeight();
				infoWindow.layout(x, y, x + infoWindow.getMeasuredWidth(), y + infoWindow.getMeasuredHeight());
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setColor(0xFF1E5BC6);
			for (Polyline line : polylines) {
				PointF from = null;
				for (LatLng point : line.getPoints()) {
					PointF to = toScreen(point);
					if (from != null) {
						canvas.drawLine(from.x, from.y, to.x, to.y, paint);
					}
					from = to;
				}
			}
			paint.setColor(0xFFD32F2F);
			for (Marker marker : markers) {
				PointF at = toScreen(marker.getPosition());
				canvas.drawCircle(at.x, at.y, MARKER_RADIUS * density, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				for (int i = markers.size() - 1; i >= 0; i--) {
					PointF at = toScreen(markers.get(i).getPosition());
					if (Math.hypot(event.getX() - at.x, event.getY() - at.y) <= 2 * MARKER_RADIUS * density) {
						markers.get(i).showInfoWindow();
						break;
					}
				}
			}
			return true;
		}
	}
}
