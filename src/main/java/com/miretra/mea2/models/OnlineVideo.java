/*
 * Read-only view of an online video: its link, thumbnail link, weight and hash.
 */
package com.miretra.mea2.models;

import java.net.URL;

public interface OnlineVideo {
    URL getURL();

    URL getThumbURL();

    long getWeight();

    String getHash();
}
