package com.miretra.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.JsonImage;
import com.miretra.mea2.views.ZoomableImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class supports loading an image either synchronously or asynchronously
 * in a separate task thread while keeping the result in an {@link ImageCache}.
 * 
 * It can pick the best image for the display dimensions from the various
 * available ones based on the aspect ratio & area, or load a resized one.
 */
@SuppressLint("NewApi")
public class ImageLoader {

    /**
     * This is default maximum size a bitmap can be
     */
    public static final int DEFAULT_MAX_BITMAP_SIZE = 2048;

    /**
     * Weights of the aspect ratio and of the image area in the algorithm that
     * finds the best-fit.
     */
    private static final int ASPECT_RATIO_COEFFICIENT = 3;
    private static final int IMAGE_AREA_COEFFICIENT = 1;

    /**
     * Tag for application logs
     */
    private static final String TAG = ImageLoader.class.getCanonicalName();

    /**
     * Listener of image loaded events.
     */
    public interface LoadListener {

        /**
         * This method is called when an image is loaded.
         * 
         * @param url
         *            this is the URL of the image
         * @param bmp
         *            this is the image that is loaded, <code>null</code> on error
         */
        void onLoaded(URL url, Bitmap bmp);
    }

    /**
     * Cache for loaded images
     */
    private ImageCache cache;

    /**
     * Android {@link Context} this image loader is associated with.
     */
    private final Context context;

    /**
     * Flag for asynchronous/synchronous loading.
     */
    private final boolean asynchronous;

    /**
     * Creates a new asynchronous image loader associated with the Android
     * context, Application or Activity in the application.
     * 
     * @param context
     *            Android {@link Context} this image loader is associated with.
     */
    public ImageLoader(final Context context) {
        this(context, true);
    }

    /**
     * Creates new instance of image loader.
     * 
     * @param context
     *            Android {@link Context} image loader should be associated
     *            with.
     * @param asynchronous
     *            when set to <code>true</code> loads the images in asynchronous
     *            manner otherwise loads synchronously
     */
    public ImageLoader(final Context context, final boolean asynchronous) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        this.context = context;
        this.asynchronous = asynchronous;

        // Each loader builds its own cache from the context.
        this.cache = new ImageCache(context);
    }

    /**
     * Tries to find the best matching image in the list given the dimensions
     * specified. Aspect ratio has much stronger weight than amount of the
     * pixels.
     * 
     * @param images
     *            these are the images for selection
     * @param mWidth
     *            desired width in pixels
     * @param mHeight
     *            desired height in pixels
     * @return image that is the best available fit
     */
    public static Image findBestFit(final List<Image> images,
            final int mWidth,
            final int mHeight) {

        final double aspectRatio = (double) mWidth / mHeight;
        final double imageArea = (double) mWidth * mHeight;

        Image bestImage = null;
        // Double.MIN_VALUE is the smallest positive double, so any positive score replaces it. An
        // empty list returns null.
        double maxFitness = Double.MIN_VALUE;

        for (final Image image : images) {
            final double imageRatio = (double) image.getWidth() / image.getHeight();
            final double subjectArea = (double) image.getWidth() * image.getHeight();
            // Each ratio is the smaller value over the larger, so it lies in (0, 1] and is 1 only
            // on an exact match. For a 1080x1920 target, a 1920x1080 image scores (3 * 0.316 + 1 *
            // 1.0) / 4 = 0.49. A 540x960 image scores (3 * 1.0 + 1 * 0.25) / 4 = 0.81, so the
            // matching shape beats the matching area.
            final double ratioRatio = Math.min(aspectRatio / imageRatio, imageRatio / aspectRatio);
            final double areaRatio = Math.min(imageArea / subjectArea, subjectArea / imageArea);
            final double fitness = (ASPECT_RATIO_COEFFICIENT * ratioRatio + IMAGE_AREA_COEFFICIENT * areaRatio)
                    / (ASPECT_RATIO_COEFFICIENT + IMAGE_AREA_COEFFICIENT);

            // A score of exactly 1.0 needs both the shape and the pixel count to match, and it
            // ends the search early. Otherwise the strict comparison keeps the earlier image on a
            // tie.
            if (fitness == 1.0) {
                // absolute best from perspective of the aspect
                // ratio and area
                return image;
            } else if (fitness > maxFitness) {
                maxFitness = fitness;
                bestImage = image;
            }
        }

        return bestImage;
    }

    /**
     * Tries to find the best matching image in the list given activity.
     * Essentially wrapper for
     * {@link ImageLoader#findBestFit(List, int, int)} for the particular
     * activity.
     * 
     * @param images
     *            these are the images from which best one is chosen.
     * @param activity
     *            the activity for which image dimensions should match
     * @return image that is the best available fit from images to dimensions of
     *         the activity specified
     */
    public static Image findBestFit(final List<Image> images, final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();

        // Display.getSize is missing on older platform levels and throws NoSuchMethodError there,
        // so the older width and height getters are the fallback. The class-level NewApi
        // suppression covers this call.
        try {
            display.getSize(size);
        } catch (final java.lang.NoSuchMethodError ignore) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        return findBestFit(images, size.x, size.y);
    }

    /**
     * This method loads the image into the listener specified, asynchronously
     * unless this loader was created as synchronous. Will use
     * {@link ImageLoader.LoadTask} to load. Downloaded images will be stored in
     * the cache.
     * 
     * @param url
     *            this is the address of the image to load
     * @param callback
     *            listener to which images should be handed over
     */
    public void load(final URL url, final LoadListener callback) {
        spawnTask(callback, url);
    }

    /**
     * This method synchronously loads the image from the given URL.
     * 
     * @param url
     *            this is the URL for the image to be loaded
     * @return loaded image, will return <code>null</code> on any error
     */
    public Bitmap load(final URL url) {
        // A cached image is returned without network access. Otherwise the download runs on the
        // calling thread.
        if (cache.contains(url)) {
            // return image from the cache
            return cache.load(url);
        } else {
            return downloadAndCacheImage(url);
        }
    }

    /**
     * This method will spawn a new {@link LoadTask} for the given url and listener.
     * 
     * @param listener image load listener
     * @param urls urls to load
     */
    private void spawnTask(final LoadListener listener, final URL... urls) {
        // An AsyncTask can be executed only once, so every call gets a fresh task.
        final LoadTask task = new LoadTask(cache, listener);
        if (asynchronous) {
            task.execute(urls);
        } else {
            // In synchronous mode the download and the listener call both happen on the calling
            // thread before this method returns.
            task.executeNow(urls);
        }
    }

    /**
     * Wrapper for {@link ImageLoader#loadInto(URL, View, View)}
     */
    public void loadInto(final URL url, final View view) {
        loadInto(url, view, null);
    }

    /**
     * Method that loads image into the view specified when done, which
     * overriding any view that may be there. Placeholder view can be specified
     * which will be shown while image is loading. Both images and the placeholder
     * should overlap properly as they swap in-place visibility making the whole
     * swap to appear seamless.
     * 
     * @param url
     *            url pointing to the image
     * @param view
     *            view to load image into (currently should be either
     *            {@link ImageView} or {@link ZoomableImageView})
     * @param placeholder
     *            placeholder to show while image is loading. can be
     *            <code>null</code> if all that's necessary is to hide the
     *            original {@link View} until image has been loaded
     */
    public void loadInto(final URL url, final View view, final View placeholder) {
        // This is only checked when assertions are enabled. run() sets a bitmap only on these view
        // types, but any view still has its visibility swapped.
        assert (view instanceof ZoomableImageView) || (view instanceof ImageView);

        final ViewLoadListener listener = new ViewLoadListener(view, placeholder);
        load(url, listener);
    }

    /**
     * Same as {@link #loadResizedInto(URL, int, int, ImageView, View)} only does
     * not use placeholder.
     */
    public void loadResizedInto(final URL url,
            final int width,
            final int height,
            final ImageView view) {
        loadResizedInto(url, width, height, view, null);
    }

    /**
     * This will load the image of specified width/height to view. If possible
     * will load the resized image from the cache, if it does not contain it will
     * instead try to resize the original from cache. If this also does not work,
     * will download the resized image.
     * 
     * @param url
     *            this is URL of the image to be loaded
     * @param width
     *            this is the width for which the image will be resized
     * @param height
     *            this is the height for which the image will be resized
     * @param view
     *            view into which image will be loaded
     * @param placeholder
     *            placeholder to hide once the image has been loaded, can be
     *            <code>null</code>
     */
    public void loadResizedInto(final URL url,
            final int width,
            final int height,
            final ImageView view,
            final View placeholder) {

        // The resized image has its own cache key, so it is cached apart from the original at url.
        final URL resizedURL = JsonImage.buildResizedURL(url, width, height);

        if (cache.contains(resizedURL)) {
            // resized image is already cached
            loadInto(resizedURL, view, placeholder);
        } else if (cache.contains(url)) {
            // The original is resized from the cache on the calling thread. Saving the result
            // under resizedURL lets the next request for this size take the first branch.
            final Bitmap resized = cache.loadResized(url, width, height);
            assert resized != null;

            // cache the resized bitmap under its own URL
            cache.save(resizedURL, resized);

            // draw the resized bitmap into the view
            view.post(new Runnable() {

                @Override
                public void run() {
                    // Passing the context's resources lets the drawable take the display density.
                    // The view is shown and the placeholder hidden only after the drawable is set.
                    view.setImageDrawable(new BitmapDrawable(ImageLoader.this.context
                            .getResources(),
                            resized));
                    view.setVisibility(View.VISIBLE);
                    if (placeholder != null) {
                        placeholder.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Neither copy is cached, so the resized image is downloaded and cached under
            // resizedURL. The original stays uncached.
            loadInto(resizedURL, view, placeholder);
        }
    }

    /**
     * This will load the image of specified width/height to the listener. If
     * possible will load the resized image from the cache, if it does not
     * contain it will instead try to resize the original from cache. If this
     * also does not work, will download the resized image.
     * 
     * @param url
     *            this is URL of the image to be loaded
     * @param width
     *            this is the width for which the image will be resized
     * @param height
     *            this is the height for which the image will be resized
     * @param loadListener
     *            listener to which the image will be handed over
     */
    public void loadResized(final URL url,
            final int width,
            final int height,
            final LoadListener loadListener) {

        final URL resizedURL = JsonImage.buildResizedURL(url, width, height);

        if (cache.contains(resizedURL)) {
            // resized image is already cached
            load(resizedURL, loadListener);
        } else if (cache.contains(url)) {
            // This branch calls the listener directly on the calling thread, even for an
            // asynchronous loader, and passes the original URL rather than resizedURL.
            final Bitmap resized = cache.loadResized(url, width, height);
            assert resized != null;

            // cache the resized bitmap under its own URL
            cache.save(resizedURL, resized);

            // hand the resized bitmap over to the listener
            loadListener.onLoaded(url, resized);
        } else {
            load(resizedURL, loadListener);
        }
    }

    /**
     * This method will attempt to download an image pointed to by the url and
     * put it in the image cache.
     * 
     * @param url
     *            this is the URL where the image is
     * @return the bitmap downloaded, <code>null</code> if some error occured
     */
    private Bitmap downloadAndCacheImage(final URL url) {
        // A new HTTP client is created for each download.
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpGet httpGet = new HttpGet(url.toExternalForm());

        Log.v(TAG, "Downloading Image: " + url);

        InputStream is = null;

        try {
            is = httpclient.execute(httpGet).getEntity().getContent();
            // The whole response body is read into memory before decoding.
            final byte[] buffer = IOUtils.readFullBytes(is);
            // decodeByteArray returns null when the bytes cannot be decoded.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            cache.save(url, bitmap);

            return bitmap;
        } catch (final SocketException e) {
            Crashlytics.logException(e);
            Log.w(TAG, "Unable to download Image: " + url);
        } catch (final Exception e) {
            Log.e(TAG, "Unable to download Image: " + url);
            Crashlytics.logException(e);
        } finally {
            // The stream is closed on every path. A failure to close is ignored because the result
            // is already decided.
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        }

        return null;
    }

    /**
     * This class represents tasks that load a bitmap from the cache or the
     * server.
     */
    private class LoadTask extends AsyncTask<URL, Void, Bitmap> {

        /**
         * This is image cache that tasks will be using.
         */
        private final ImageCache imageCache;

        /**
         * This is the callback for the image loading event
         */
        private LoadListener callback = null;

        /**
         * URL being loaded
         */
        private URL url;

        /**
         * Creates a new instance of load image task.
         * 
         * @param imageCache
         *            a cache for loaded images (if image is not in the
         *            cache then it will be downloaded and saved in the cache)
         * @param listener
         *            listener to which the image is handed over
         * 
         * @exception IllegalArgumentException
         *                thrown when image cache is <code>null</code>
         */
        public LoadTask(final ImageCache imageCache, final LoadListener listener) {

            if (imageCache == null) {
                throw new IllegalArgumentException("imageCache is null");
            }

            this.imageCache = imageCache;
            this.callback = listener;
        }

        /**
         * Method that executes the task synchronously in the current thread. Used
         * when {@link ImageLoader} is configured to be operating in a synchronous
         * mode.
         * 
         * @param params
         *            URL of the image to load
         */
        public void executeNow(final URL[] params) {
            // Both halves run on the calling thread without going through AsyncTask, so there is
            // no worker thread and no hop to the UI thread.
            final Bitmap bitmap = doInBackground(params);
            onPostExecute(bitmap);
        }

        @Override
        protected Bitmap doInBackground(final URL... params) {
            Bitmap bitmap;

            // Only the first URL is loaded and any others are ignored. With no usable URL the url
            // field stays unset, and the listener receives a null URL and a null bitmap.
            if ((params == null) || (params.length <= 0) || (params[0] == null)) {

                // invalid set of parameters for execution
                Crashlytics.log(Log.ERROR, TAG, "LoadTask task arguments are illegal");
                return null;
            } else {
                // set of parameters is ok, try to load the image using the
                // given URL
                url = params[0];
            }

            // try to use the bitmap from the cache
            if (imageCache.contains(url)) {

                // get the image from the image cache
                bitmap = imageCache.load(url);

            } else {
                // This is the outer loader's download, which also stores the result in the
                // loader's cache.
                bitmap = downloadAndCacheImage(url);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap image) {
            if (callback != null) {
                // In asynchronous mode this runs on the UI thread; in synchronous mode it runs on
                // the caller's thread. A null listener is allowed and receives nothing.
                callback.onLoaded(url, image);
            }
        }
    }

    /**
     * Listener for a single {@link View} and one (optional) either overlapping
     * or the same size placeholder view. If the placeholder is included, it will
     * be hidden and replaced with the view with the loaded image when ready.
     */
    private final class ViewLoadListener implements Runnable, LoadListener {

        private final View targetView;

        private final View placeholderView;

        /**
         * This is the intermediate when executing on UI thread.
         */
        private Bitmap bitmap;

        /**
         * Creates new listener for the view and placeholder. No operation will be
         * attempted on the views until the image has been loaded.
         * 
         * @param view
         *            {@link View} that is supposed to show the image
         * @param placeholder
         *            placeholder {@link View} that is supposed to be hidden once
         *            the image has been loaded
         */
        private ViewLoadListener(final View view, final View placeholder) {
            this.targetView = view;
            this.placeholderView = placeholder;
            bitmap = null;
        }

        @Override
        public void onLoaded(final URL url, final Bitmap bmp) {
            // if the bitmap could not be loaded although it is cached, drop
            // the cache entry and load it again
            if (bmp == null && cache.contains(url)) {
                cache.remove(url);
                ImageLoader.this.loadInto(url, targetView, placeholderView);
            } else {
                // The bitmap is kept in a field because run() takes no arguments. The views are
                // only touched in run(), which post() queues on the view's UI thread.
                bitmap = bmp;
                // the views have to be updated on the UI thread
                targetView.post(this);
            }
        }

        @Override
        public void run() {
            if (targetView instanceof ImageView) {
                loadInto((ImageView) targetView, bitmap);
            } else if (targetView instanceof ZoomableImageView) {
                loadInto((ZoomableImageView) targetView, bitmap);
            }

            // swap visibilities
            targetView.setVisibility(View.VISIBLE);
            if (placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
            }
        }

        /**
         * Engine method that loads the image into the view
         * 
         * @param view
         *            view
         * @param bmp
         *            image bitmap (assumed to be already loaded)
         */
        private void loadInto(final ImageView view, final Bitmap bmp) {
            view.setImageBitmap(bmp);
        }
    }
}
