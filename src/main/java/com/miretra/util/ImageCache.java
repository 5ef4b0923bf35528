package com.miretra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Handles on-disk caching of downloaded images
 */
public class ImageCache
{
    private static final String TAG = "ImageLoader";
    private static final int COMPRESSION_QUALITY = 90;

    /**
     * Shared by all instances and listed once per process; on failure an empty list makes every
     * lookup fall through to the cache directory.
     */
    private static List<String> imageAssetList;

    private Context context;

    public ImageCache(Context context) {
        this.context = context;

        // Get a list of all images packaged with the APK
        if (imageAssetList == null) {
            try {
                imageAssetList = Arrays.asList(context.getAssets().list("images"));
            } catch (IOException e) {
                Log.e(TAG, "Unable to load list of image assets");
                Crashlytics.logException(e);
                imageAssetList = Collections.emptyList();
            }
        }
    }

    public void wipe() {
        throw new UnsupportedOperationException();
    }

    public boolean contains(URL rawURL) {
        if (rawURL == null) {
            return false;
        } else {
            String filename = generateCacheFilename(rawURL);

            return contains(filename);
        }
    }

    public boolean contains(String filename) {
        // Null gives false. Assets count as cached, so this can stay true after remove.
        return (filename != null && (cachedInAssets(filename) || cachedInCacheDirectory(filename)));
    }

    private boolean cachedInCacheDirectory(String filename) {
        File cachedFile = new File(context.getCacheDir(), filename);
        return cachedFile.exists();
    }

    private boolean cachedInAssets(String filename) {
        return imageAssetList.contains(filename);
    }

    public Bitmap load(URL rawURL) {
        return (rawURL == null) ? null : load(generateCacheFilename(rawURL));
    }

    private Bitmap load(String filename) {
        Bitmap bmp = null;
        InputStream is = null;

        try {
            // Catches Throwable so an OutOfMemoryError while decoding also yields null instead of
            // ending the app.
            is = openStream(filename);
            bmp = BitmapFactory.decodeStream(is);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to load image fromcache", e);
            Crashlytics.logException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }

        return bmp;
    }

    /**
     * Loads the image from the cache and resizes it according to the supplied parameters.
     * 
     * @param rawURL
     *            This is the raw URL of the image, not the hashed or unique name used to cache
     *            images.
     * @param width
     *            The desired width of the returned Bitmap
     * @param height
     *            The desired height of the returned Bitmap
     * @return Returns the bitmap resized to the supplied width and height
     */
    public Bitmap loadResized(URL rawURL, int width, int height) {
        return (rawURL == null) ? null : loadResized(generateCacheFilename(rawURL), width, height);
    }

    /**
     * Scales to exactly width by height without keeping the aspect ratio. An undecodable file
     * makes createScaledBitmap throw, which is caught and gives null.
     */
    private Bitmap loadResized(String filename, int width, int height) {
        Bitmap perfFitImage = null;
        InputStream is = null;

        try {
            is = openStream(filename);
            Bitmap image = BitmapFactory.decodeStream(is, null, null);
            perfFitImage = Bitmap.createScaledBitmap(image, width, height, false);
        } catch (Exception e) {
            Log.e(TAG, "Unable to load image fromcache", e);
            Crashlytics.logException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }

        return perfFitImage;
    }

    private InputStream openStream(String filename) throws IOException {
        InputStream is;

        // Packaged assets take precedence over the cache directory; files under images/ must carry
        // the same hashed names.
        if (cachedInAssets(filename)) {
            is = context.getAssets().open("images/" + filename);
        } else {
            File cachedFile = new File(getCacheDir(context), filename);
            is = new FileInputStream(cachedFile);
        }

        return is;
    }

    public void save(URL rawURL, Bitmap image) {
        if (image == null) {
            Log.w(TAG, "Attempt to save null Bitmap");
        } else if (rawURL == null) {
            Log.w(TAG, "Image URL is null");
        } else {
            FileOutputStream out = null;

            try {
                String filename = generateCacheFilename(rawURL);
                // The extension chooses the encoding, so a cached file keeps the format its name
                // implies.
                Bitmap.CompressFormat format = determineGraphicsFormatFromExtension(filename);

                File cachedFile = new File(getCacheDir(context), filename);

                out = new FileOutputStream(cachedFile);

                // Quality 90 applies to JPEG; PNG is lossless and ignores it.
                image.compress(format, COMPRESSION_QUALITY, out);
                out.flush();
            } catch (Exception e) {
                Log.e(TAG, "Could not write image to disk", e);
                Crashlytics.logException(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // Nothing to do
                    }
                }
            }
        }
    }

    private Bitmap.CompressFormat determineGraphicsFormatFromExtension(String filename) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

        String lcFilename = filename.toLowerCase(Locale.ENGLISH);
        // Anything other than .jpg or .jpeg, including no extension, is stored as PNG.
        if (lcFilename.endsWith(".jpg") || lcFilename.endsWith(".jpeg")) {
            format = Bitmap.CompressFormat.JPEG;
        }

        return format;
    }

    private String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * The name is the MD5 of the full URL plus the lowercased text after the last dot in the path
     * and query. Example: "/a/Photo.JPG" gives "<md5>.jpg", "/b.png?v=2" gives "<md5>.png?v=2",
     * and no dot after the last slash gives the bare hash.
     */
    private String generateCacheFilename(URL rawURL) {
        String path = rawURL.getFile();

        path = path.toLowerCase(Locale.ENGLISH);

        String extension = null;
        int lastDotIndex = path.lastIndexOf('.');

        // A dot before the last slash is in a directory name, not the file's extension.
        if (lastDotIndex > path.lastIndexOf('/')) {
            extension = path.substring(lastDotIndex + 1);
        } else {
            Log.d(TAG, "No extension: " + path);
        }

        String filename = MD5.encode(rawURL.toExternalForm())
            + ((extension != null) ? "." + extension : "");

        return filename;
    }

    public void remove(URL rawURL) {
        if (rawURL != null) {
            remove(generateCacheFilename(rawURL));
        }
    }

    /**
     * Only the cache directory is touched; a copy among the assets is never deleted.
     */
    private void remove(String filename) {
        if (cachedInCacheDirectory(filename)) {
            File cachedFile = new File(getCacheDir(context), filename);
            cachedFile.delete();
        }
    }

}
