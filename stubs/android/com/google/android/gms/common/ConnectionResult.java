/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (not served
 * by any registry). Only the status code the app compares against.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
}
