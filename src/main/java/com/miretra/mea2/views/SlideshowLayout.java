/*
 * Shows a slideshow of media tagged "slideshow", loading one image at a time and advancing five
 * seconds after each image loads or on a horizontal fling. Inflation starts an app-data load, and
 * its callback picks the media and shows the first image. Each showImage call cancels any pending
 * advance and loads the chosen image. The next advance is scheduled only after the bitmap arrives.
 * The gesture listener reads loadingImage to ignore flings during a load.
 */
package com.miretra.mea2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.List;

public class SlideshowLayout extends FrameLayout implements AppState.OnAppDataLoadedListener
{
    private static final String TAG = SlideshowLayout.class.getCanonicalName();
    /**
     * Milliseconds between an image finishing loading and the automatic advance.
     */
    private static final long SLIDESHOW_UPDATE_DELAY = 5000;
    public static final String BUNDLE_KEY_HAS_SLIDESHOW = TAG + ".hasSlideshow";

    /**
     * Index into slideshowImages of the image shown or loading, kept within 0 to size-1 by the
     * next and previous steps.
     */
    private int currentImageIndex;
    private List<Media> slideshowImages;
    private Handler updateHandler;
    private Runnable slideshowUpdater;
    private ImageLoader imageLoader;
    private GestureDetector detector;
    private boolean loadingImage;
    private boolean detached;
    private ImageView imageView;
    private ProgressBar loadingIndicator;
    private Context context;

    public SlideshowLayout(Context context) {
        super(context);
        this.context = context;
    }

    public SlideshowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public SlideshowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Log.d(TAG, "Finished inflating SlideshowLayout");
        imageView = (ImageView) findViewById(R.id.slideshow_image);
        loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);
        imageLoader = new ImageLoader(context);
        // Starting true makes flings ignored until the first image is shown, so the listener never
        // reads slideshowImages while it is still null.
        loadingImage = true;

        setLongClickable(true);
        detector = new GestureDetector(context, new SlideshowGestureListener());

        AppState appState = new AppState(context);
        // The result arrives through onAppDataLoad; until then the handler and list stay null and
        // startUpdates and stopUpdates do nothing.
        appState.loadData(this);
    }

    /**
     * Removes any pending advance so no image load starts after the view leaves the window; a load
     * still in flight then schedules none either.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        Log.d(TAG, "SlideshowLayout detached from window. Stopping the slideshow");
        stopUpdates();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (detector != null) {
            detector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // No slideshow tag, or no tagged media with an image list, means nothing is shown and no
        // handler is created.
        final MediaTag slideshowTag = appData.getMediaTag("slideshow");

        if (slideshowTag != null) {
            slideshowImages = appData.findMedias(new Criteria<Media>() {
                @Override
                public boolean matches(Media t) {
                    // Media without an image list are left out because showImage chooses a size
                    // from that list.
                    return t.getImageList() != null && t.getTags().contains(slideshowTag);
                }
            });

            if (slideshowImages != null && !slideshowImages.isEmpty()) {

                currentImageIndex = 0;
                // The no-argument Handler binds to the calling thread's looper, so advances run on
                // that thread.
                updateHandler = new Handler();
                slideshowUpdater = new Runnable(){
                    @Override
                    public void run() {
                        Log.d(TAG, "Advance to next slideshow picture");
                        showNextImage();
                    }
                };

                showImage();
            }
        }
    }

    public void startUpdates() {
        // With a single image there is nothing to advance to, so no advance is ever posted.
        if (updateHandler != null && slideshowUpdater != null && slideshowImages != null &&
            slideshowImages.size() > 1) {

            updateHandler.postDelayed(slideshowUpdater, SLIDESHOW_UPDATE_DELAY);
        }
    }

    public void stopUpdates() {
        if (updateHandler != null && slideshowUpdater != null) {
            updateHandler.removeCallbacks(slideshowUpdater);
        }
    }

    private void showImage() {
        loadingImage = true;
        loadingIndicator.setVisibility(VISIBLE);

        // Don't schedule an update until this image has loaded
        stopUpdates();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();

        // Chooses among the current media's images using the display width and height.
        Image image = ImageLoader.findBestFit(slideshowImages.get(currentImageIndex).getImageList(), width, height);

        imageLoader.load(image.getSafeURL(), new ImageLoader.LoadListener() {
            @Override
            public void onLoaded(URL url, Bitmap bmp) {
                // A null bitmap leaves loadingImage set and posts no advance, so the previous
                // image stays and flings are ignored.
                if (bmp != null) {
                    imageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), bmp));
                    loadingImage = false;
                    loadingIndicator.setVisibility(INVISIBLE);

                    // Image has loaded. Schedule next update, unless the view has left the window
                    if (!detached) {
                        startUpdates();
                    }
                }
            }
        });
    }

    private void showNextImage() {
        currentImageIndex++;
        // Wraps forward: with 3 images, index 2 becomes 3, then 3 % 3 = 0.
        currentImageIndex %= slideshowImages.size();

        showImage();
    }

    private void showPreviousImage() {
        currentImageIndex--;

        // Wraps backward: from index 0 the decrement gives -1, which becomes size - 1, e.g. 2 for
        // 3 images.
        if (currentImageIndex < 0) {
            currentImageIndex = slideshowImages.size() - 1;
        }

        showImage();
    }

    private class SlideshowGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true on down lets the detector keep following the gesture so onFling can
            // fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (!loadingImage && slideshowImages.size() > 1) {
                // A finger moving left (start x greater than end x) advances and one moving right
                // goes back; equal x does nothing.
                if (e1.getRawX() > e2.getRawX()) {
                    Log.d(TAG, "Flinging to next slideshow picture");
                    showNextImage();
                } else if (e1.getRawX() < e2.getRawX()) {
                    Log.d(TAG, "Flinging to previous slideshow picture");
                    showPreviousImage();
                }
            }

            return true;
        }
    }

}
