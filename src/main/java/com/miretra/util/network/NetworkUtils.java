package com.miretra.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

/**
 * Network state and HTTP helpers.
 */
public class NetworkUtils {

	/**
	 * @return true when the device has a connected network
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return the value of an HTTP Basic "Authorization" header for the given credentials
	 */
	public static String getBasicAuthString(String user, String password) {
		String credentials = user + ":" + password;
		return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
	}
}
