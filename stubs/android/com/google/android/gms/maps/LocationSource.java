/*
 * Stand-in for com.google.android.gms.maps.LocationSource of Google Play services maps (not served
 * by any registry). The app only ever passes null, so the type has no members.
 */
package com.google.android.gms.maps;

public interface LocationSource {
}
