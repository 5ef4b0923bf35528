/*
 * Read-only view of a media tag, plus the slideshow tag name.
 */
package com.miretra.mea2.models.tags;

public interface MediaTag {
    long getId();
    String getName();
    String getDescription();

    // Slideshow
    String TAG_SLADE_SHOW = "slideshow";
}
