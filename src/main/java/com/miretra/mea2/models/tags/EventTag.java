package com.miretra.mea2.models.tags;

/**
 * Read-only view of an event tag.
 */
public interface EventTag {
    long getId();
    String getName();
}
