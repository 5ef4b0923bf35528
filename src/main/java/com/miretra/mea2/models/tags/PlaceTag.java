package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.Image;

/**
 * Read-only view of a place tag; its icon marks the tagged places on the map.
 */
public interface PlaceTag {
    long getId();
    String getName();
    Image getIcon();
}
