/*
 * Parcelable model of a media item, exposing its id, images, title, description, role and media
 * tags.
 */
package com.miretra.mea2.models;

import android.os.Parcelable;

import com.miretra.mea2.models.tags.MediaTag;

import java.util.List;

public interface Media extends Parcelable {

    public long getId();

    public List<Image> getImageList();

    public String getDescription();

    public String getTitle();

    public String getRole();

    public List<MediaTag> getTags();


}
