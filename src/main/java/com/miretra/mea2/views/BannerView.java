/*
 * Image view that cycles through banners from the loaded app data, one at a time, each shown for
 * its own duration. Construction sizes the view to the screen width at a 640:110 ratio and asks
 * AppState for data. onAppDataLoad keeps only the banners that match the last pressed button and
 * calls nextBanner. nextBanner loads the image, then posts itself again through the shared
 * handler. start and stop toggle the active flag that lets the cycle run. A tap counts a view and
 * opens the banner's http action, either in an in-app activity or in an external app.
 */
package com.miretra.mea2.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.BannerDetailsActivity;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Banner;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Counter;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BannerView extends ImageView implements AppState.OnAppDataLoadedListener {
	private List<Banner> banners;
	private Banner currentBanner;
	/**
	 * Starts at -1 so the first nextBanner increments it to index 0.
	 */
	private int currentIndex = -1;
	private static final float UNSCALED_BANNER_WIDTH = 640;
	private static final float UNSCALED_BANNER_HEIGHT = 110;
	
	private ImageLoader imageLoader;
	
	private int bannerWidth;
	
	private int bannerHeight;
	
	private Handler updateHandler;
	
	private Runnable bannerUpdater;
	
	private boolean active;
	
	private static final String TAG = BannerView.class.getCanonicalName();
	
	private AppState appState;
	
	public BannerView(Context context) {
		super(context);
		if (!isInEditMode())
			setupBanner(context);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			setupBanner(context);
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			setupBanner(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs and always reports the size computed from the screen width.
		setMeasuredDimension(bannerWidth, bannerHeight);
	}
	
	public void start() {
		// The guard keeps a repeated start from advancing the banner or stacking a second cycle.
		if (!active) {
			active = true;
			nextBanner();
		}
	}
	
	public void stop() {
		active = false;
		if (updateHandler != null) {
			updateHandler.removeCallbacks(bannerUpdater);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setupBanner(Context context) {
		imageLoader = new ImageLoader(context);
		setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		
		WindowManager windowManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		
		bannerWidth = display.getWidth();

		// Keeps the 640:110 aspect ratio, rounding up. For example, a width of 1080 gives 1080 *
		// 110 / 640 = 185.625, which becomes 186.
		bannerHeight = (int) Math.ceil(bannerWidth * UNSCALED_BANNER_HEIGHT / UNSCALED_BANNER_WIDTH);
		
		Log.d(TAG, "Calculated banner dimensions: " + bannerWidth + " x " + bannerHeight);
		// Hidden but still taking space until nextBanner runs while active with at least one
		// banner.
		setVisibility(View.INVISIBLE);
		active = false;
		
		appState = new AppState(context);
		appState.loadData(this);
	}
	
	private void nextBanner() {
		// With no banners the view is GONE, so it takes no layout space, and no further update is
		// scheduled.
		if (banners == null || banners.isEmpty()) {
			setImageDrawable(null);
			setVisibility(View.GONE);
		} else if (!active) {
			setImageDrawable(null);
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.VISIBLE);
			// Wraps around the list. With 3 banners, index 2 becomes 3 % 3 = 0.
			currentIndex++;
			currentIndex %= banners.size();
			currentBanner = banners.get(currentIndex);
			
			imageLoader.load(currentBanner.getImages().get(0).getSafeURL(), new ImageLoader.LoadListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onLoaded(URL url, Bitmap bmp) {
					if (bmp != null) {
						// A show is counted only when the bitmap actually arrived.
						appState.getStats().getCounter(Counter.Type.BANNER_SHOW, currentBanner.getId()).increment();
						setImageDrawable(new BitmapDrawable(getContext().getResources(), bmp));
					}
					
					// The next switch is scheduled inside the load callback, so a banner's
					// duration (seconds times 1000 ms) runs from when its load finishes. A failed
					// load still advances the cycle. Removing the callback first leaves at most
					// one pending update.
					updateHandler.removeCallbacks(bannerUpdater);
					updateHandler.postDelayed(bannerUpdater, currentBanner.getDuration()*1000L);
				}
			});
		}
	}
	
	public void reload() {
		if (banners != null) { 
			banners.clear();
		}
		// Resetting the index makes the reloaded list start again from its first banner.
		currentIndex = -1;
		appState.loadData(this);
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		// The filtered list replaces any earlier list entirely.
		banners = getFilteredBanners(appData);
		// The handler and the runnable are created only once, so stop() and the next load remove
		// the same instance from the same handler that it was posted to.
		if (updateHandler == null) {
			updateHandler = new Handler();
		}
		if (bannerUpdater == null) {
			bannerUpdater = new Runnable() {
				@Override
				public void run() {
					nextBanner();
				}
			};
		}
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBannerClicked();
			}
		});
		// If start has not been called yet, this only clears the image and leaves the view
		// INVISIBLE.
		nextBanner();
	}
	
	private void onBannerClicked() {
		String action = currentBanner.getAction();
		// The click is ignored, and not counted, unless the action is longer than four characters
		// and begins with "http".
		if (action == null || action.length() <= 4 || !action.substring(0, 4).equals("http"))
			return;
		appState.getStats().getCounter(Counter.Type.BANNER_VIEW, currentBanner.getId()).increment();
		// Internal banners open inside the app. Document-viewer URLs are rewritten and shown by
		// WebBrowserActivity, and all other URLs go to BannerDetailsActivity. External banners use
		// a generic ACTION_VIEW intent.
		if (currentBanner.isInternal()) {
			if (WebBrowserActivity.isGoogleDocsViewerUrl(action)) {
				String browserUrl = WebBrowserActivity.buildGoogleDocsViewerUrl(action);
				Intent intent = new Intent(getContext(), WebBrowserActivity.class);
				// Adding and setting the title of the page as an extra
				intent.putExtra(WebBrowserActivity.EXTRA_TITLE, currentBanner.getTitle());
				intent.putExtra(WebBrowserActivity.EXTRA_URL, browserUrl);
				getContext().startActivity(intent);
			} else {
				Intent intent = new Intent(getContext(), BannerDetailsActivity.class);
				intent.putExtra(BannerDetailsActivity.EXTRA_TITLE, currentBanner.getTitle());
				intent.putExtra(BannerDetailsActivity.EXTRA_URL, action);
				getContext().startActivity(intent);
			}
		} else {
			try {
				Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
				getContext().startActivity(updateIntent);
			} catch (ActivityNotFoundException e) {
				// With no app able to handle the URL, the click is only logged. The view counter
				// was already incremented.
				Log.w(TAG, "Could not find an app that handles the URL: " + action);
			}
		}
	}

	/**
	 * A banner passes if it is for everywhere, or for the home screen when lastButtonId is -1, or
	 * if one of its buttons has the id of the last pressed button. A null banner list yields an
	 * empty result, which nextBanner turns into a GONE view.
	 */
	private List<Banner> getFilteredBanners(AppData appData) {
		List<Banner> resultList = new ArrayList<Banner>();
		List<Banner> allBanners = appData.getBanners(true);
		if (allBanners == null)
			return resultList;

		long lastButtonId = AppState.getLastButtonId();
		for (Banner banner : allBanners) {
			if (banner.isForEverywhere())
				resultList.add(banner);
			else if (lastButtonId == -1 && banner.isForHomeScreen())
				resultList.add(banner);
			else {
				for (Button button : banner.getButtons()) {
					if (button.getId() == lastButtonId)
						resultList.add(banner);
				}
			}
		}
		return resultList;
	}
}
