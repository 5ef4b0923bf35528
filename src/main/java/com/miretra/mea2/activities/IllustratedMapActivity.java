/*
 * Shows the festival's maps one at a time in a zoomable image view, with previous and next buttons
 * that cycle through them. onCreate creates the AppState and passes the activity to
 * appState.loadData as listener. onAppDataLoad then takes the festival's map list, shows the map
 * at index 0, and reveals the navigation bar only when there are two or more maps. Every index
 * change goes through updateMapImage, which loads the image and refreshes the "n of m" label.
 * Between onStart and onStop the activity is registered with AppState, and each start also starts
 * the DataSynchronizer service.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.ZoomableImageView;
import com.miretra.util.ImageLoader;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class IllustratedMapActivity extends ActionBarFragmentActivity implements
		AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	/**
	 * Looked up on first use by getMapView and cached, so it is only valid after setContentView in
	 * onCreate.
	 */
	private ZoomableImageView mapView;
	private ImageLoader imageLoader = null;
	private AppState appState;

	/**
	 * Set in onAppDataLoad; the button handlers and updateMapImage assume it is non-null and
	 * non-empty.
	 */
	private List<Image> mapList;
	/**
	 * Index into mapList, wrapped by the button handlers so it stays in the range 0 to size - 1.
	 */
	private int currentMapIdx;

	@Override
	public void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);

		imageLoader = new ImageLoader(this);
		appState = new AppState(this);
		setContentView(R.layout.activity_map_graphical);
		setTitle(this.getResources().getString(R.string.illustrated_map_title));
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The activity is passed in so the loaded data can be delivered back to it.
		appState.loadData(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		// Paired with removeListener in onStop, so data callbacks only arrive while the activity
		// is started.
		appState.addListener(this);
		startService(new Intent(getApplicationContext(),
				DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/******************************************************************************
	 * AppDataListener iplementation
	 ******************************************************************************/

	@Override
	public void onAppDataChanged(DataUpdateResult inResult) {

	}

	@Override
	public void onAppDataLoad(AppData inAppData) {
		final Festival festival = inAppData.getFestival();
		mapList = festival.getMaps();

		// With no maps the method returns before any image is loaded or the navigation bar's
		// visibility is set.
		if (mapList == null || mapList.isEmpty()) {
			return;
		}

		currentMapIdx = 0;
		updateMapImage();

		final View mapsNavigationBar = findViewById(R.id.navigation_bar);
		// A single map needs no navigation, so the buttons are only wired up when there are at
		// least two.
		if (mapList.size() > 1) {
			mapsNavigationBar.setVisibility(View.VISIBLE);
			initNavBar();
		} else {
			mapsNavigationBar.setVisibility(View.GONE);
		}
	}

	private void initNavBar() {
		final View buttonPrev = findViewById(R.id.previous_page_button);
		buttonPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View inView) {
				onButtonPrevImageClicked();
			}
		});

		final View buttonNext = findViewById(R.id.next_page_button);
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View inView) {
				onButtonNextImageClicked();
			}
		});
	}

	protected void onButtonNextImageClicked() {
		// Pre-increment, then wrap with modulo; for example, with 3 maps index 2 becomes 3 % 3 =
		// 0, the first map.
		currentMapIdx = ++currentMapIdx % mapList.size();
		currentMapIdx = (currentMapIdx < 0) ? mapList.size() + currentMapIdx
				: currentMapIdx;
		updateMapImage();
	}

	protected void onButtonPrevImageClicked() {
		// Java's % keeps the sign of the left operand, so stepping back from 0 with 3 maps gives
		// -1 % 3 = -1, which the next line turns into 3 + (-1) = 2, the last map.
		currentMapIdx = --currentMapIdx % mapList.size();
		currentMapIdx = (currentMapIdx < 0) ? mapList.size() + currentMapIdx
				: currentMapIdx;
		updateMapImage();
	}

	private void updateMapImage() {
		// Loads the image for the current index into the cached map view, then updates the
		// position label.
		imageLoader.loadInto(mapList.get(currentMapIdx).getSafeURL(),
				getMapView());
		updateNavbarText();
	}

	private ZoomableImageView getMapView() {

		if (mapView == null) {
			mapView = (ZoomableImageView) findViewById(R.id.illustratedMapView);
		}
		return mapView;
	}

	private TextView navbarTitleView;

	private void updateNavbarText() {
		// Index is zero-based but the label is one-based; index 1 of 5 maps shows "2 of 5".
		final String text = String.format("%d of %d", currentMapIdx + 1,
				mapList.size());
		getNavbarTitleView().setText(text);
	}

	private TextView getNavbarTitleView() {

		if (navbarTitleView == null) {
			// Cached after the first lookup, like mapView.
			navbarTitleView = (TextView) findViewById(R.id.sequence_page_title);
		}
		return navbarTitleView;
	}

}
