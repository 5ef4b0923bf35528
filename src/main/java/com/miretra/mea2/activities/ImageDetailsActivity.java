/*
 * Shows a single image full-screen in a zoomable view, with the title in the action bar. Callers
 * use the static startActivity helper, which puts the title and URL into intent extras under
 * TITLE_KEY and URL_KEY. onCreate reads both back and hands the URL to ImageLoader together with
 * the layout's progress bar. Between onStart and onStop the activity is registered with AppState,
 * and each start also starts the DataSynchronizer service.
 */
package com.miretra.mea2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.ZoomableImageView;
import com.miretra.util.ImageLoader;

import java.net.URL;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class ImageDetailsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener {
	/**
	 * The two keys are the contract between startActivity and onCreate; both sides must use the
	 * same constants.
	 */
	public static final String TITLE_KEY = "com.miretra.mea2.activities.ImageDetails.title";
	public static final String URL_KEY = "com.miretra.mea2.activities.ImageDetails.url";
	
	private AppState appState;
	
	public static final void startActivity(Context from, String title, URL imageURL) {
		final Intent intent = new Intent(from, ImageDetailsActivity.class);

		intent.putExtra(TITLE_KEY, title);
		// URL is Serializable, so this stores it as a serializable extra, which onCreate reads
		// back with getSerializableExtra.
		intent.putExtra(URL_KEY, imageURL);
		
		from.startActivity(intent);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		appState = new AppState(this);
        setContentView(R.layout.activity_image_details);
        
        // Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent theIntent = getIntent();
		String title = theIntent.getStringExtra(TITLE_KEY);
		// The cast relies on the extra having been stored as a URL by startActivity.
		URL url = (URL)theIntent.getSerializableExtra(URL_KEY);
		
		setTitle(title);
		
		ZoomableImageView view = (ZoomableImageView)findViewById(R.id.image_view);
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		ImageLoader loader = new ImageLoader(this);
		// The progress bar is passed in with the target view so the loader can pair it with this
		// load.
		loader.loadInto(url, view, progressBar);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button just closes this screen and returns to whatever started it.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		// Registered here and removed in onStop, so AppData callbacks only arrive while the
		// activity is started.
		appState.addListener(this);
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
	}
	
	/**************************************************************************
	 * AppDataListener implementation
	 **************************************************************************/

	@Override
	public void onAppDataChanged(DataUpdateResult inResult) {
		
	}

}
