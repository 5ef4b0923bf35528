package com.miretra.mea2.models;

import android.os.Parcelable;

import java.net.URL;
import java.util.Comparator;
import java.util.Date;

public interface NewsItem extends Parcelable {
    /**
     * Newest publication date first, with ties broken by title in ascending order. Both dates and
     * titles must be non-null.
     */
    Comparator<NewsItem> SORT_PUBLISH_DATE = new Comparator<NewsItem>() {
        @Override
        public int compare(NewsItem lhs, NewsItem rhs) {
            int comparison = rhs.getPublicationDate().compareTo(lhs.getPublicationDate());
            comparison = comparison == 0 ? lhs.getTitle().compareTo(rhs.getTitle()) : comparison;
            return comparison;
        }
    };

    long getId();

    URL getSourceUrl();

    String getTitle();

    Date getPublicationDate();

    String getDescription();
}
