package com.miretra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IOUtils {
	private static final String TAG = IOUtils.class.getCanonicalName();
	public enum MediaType { IMAGE, VIDEO }

	/**
	 * True when any WIFI or MOBILE network reports connected; other network types are not checked.
	 */
	public static boolean haveNetworkConnection(Context context) {
		boolean haveConnectedWifi = false;

	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();

	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
            	if (ni.isConnected()) {
	                haveConnectedWifi = true;
	                break;
	            }
	        } else if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
            	if (ni.isConnected()) {
	                haveConnectedWifi = true;
	                break;
	            }
	        }
	    }
	    
	    return haveConnectedWifi;
	}

	/**
	 * Simple helper to read an input stream into a byte[] array
	 */
	public static byte[] readFullBytes(InputStream i) throws IOException
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    byte[] buffer = new byte[4*1024];
	    int c;

	    // Stops on the first read returning zero or end of stream; a read error is thrown to the
	    // caller, so partial bytes are never returned as if complete.
	    while ((c = i.read(buffer)) > 0) {
	        bos.write(buffer,0,c);
	    }

	    return bos.toByteArray();
	}

	/** Closes the stream, if any, ignoring a failure to close. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Nothing to do
			}
		}
	}

	/** Create a file Uri for saving an image or video */
	public static Uri getOutputMediaFileUri(Context context, MediaType mediaType,
			boolean forTempFile) {
		File file = getOutputMediaFile(context, mediaType, forTempFile);
		// Null when the media folder could not be created.
		return (file != null) ? Uri.fromFile(file) : null;
	}

	public static File getOutputMediaFolder(Context context, boolean forTempFile) {
    	File mediaStorageDir = null;

    	// Temp files go to app-specific external storage; the rest go to a folder named after the
    	// app inside the shared Pictures directory.
    	if (forTempFile) {
    		mediaStorageDir = new File(context.getExternalFilesDir(null), "img");
    	} else {
    		mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
    				Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
    	}

    	return mediaStorageDir;
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(Context context, MediaType mediaType,
			boolean forTempFile) {
	    // To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = getOutputMediaFolder(context, forTempFile);

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        // A failed mkdirs is logged and gives null, so callers must handle a null File.
	        if (! mediaStorageDir.mkdirs()) {
	            Crashlytics.log(Log.ERROR, TAG, "Failed to create directory named by the file: " +
	            	mediaStorageDir.toString());
	            return null;
	        } else if (forTempFile) {
	        	// For temp folder, create .nomedia file to avoid media scanner plowing through it
			    File noMedia = new File(mediaStorageDir.getPath(), ".nomedia");

			    // .nomedia is added only when the temp folder is freshly created; a failure to
			    // write it is ignored.
			    try {
				    noMedia.createNewFile();
			    } catch (IOException e) {
			    }
	        }
	    }

	    // Create a uniquely-named media file
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File file = null;
	    if (mediaType == MediaType.IMAGE){
	    	// Temp names are fixed, so each temp file replaces the previous one. Permanent names
	    	// have one-second resolution, so two files saved in the same second get the same path.
	    	String fileName = (forTempFile) ? "IMG_TMP.jpg" : "MEA_IMG_" + timeStamp + ".jpg";
	        file = new File(mediaStorageDir.getPath() + File.separator + fileName);
	    } else if (mediaType == MediaType.VIDEO) {
	    	String fileName = (forTempFile) ? "VID_TMP.mp4" : "MEA_VID_" + timeStamp + ".mp4";
	        file = new File(mediaStorageDir.getPath() + File.separator + fileName);
	    } else {
	       throw new IllegalArgumentException("Unsupported media type: " + mediaType.toString());
	    }

	    return file;
	}
}
