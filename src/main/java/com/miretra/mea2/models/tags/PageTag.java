/*
 * Read-only view of a page tag, plus the privacy policy name.
 */
package com.miretra.mea2.models.tags;

public interface PageTag {
    long getId();
    String getName();
    String getDescription();

    // Privacy policy
    String TAG_PRAVACY_POLICY = "PrivacyPolicy";
}
