/*
 * Parcelable news item with id, source link, title, publication date and description, plus a
 * shared comparator for sorting by date.
 */
package com.miretra.mea2.models;

import android.os.Parcelable;

import java.net.URL;
import java.util.Comparator;
import java.util.Date;

public interface NewsItem extends Parcelable {
    /**
     * Newest publication date first, items without a date last, with ties broken by title in
     * ascending order.
     */
    Comparator<NewsItem> SORT_PUBLISH_DATE = new Comparator<NewsItem>() {
        @Override
        public int compare(NewsItem lhs, NewsItem rhs) {
            Date l = lhs.getPublicationDate(), r = rhs.getPublicationDate();
            // A missing date counts as 1, so a null lhs date against a set rhs gives 1 - 0 = 1 and
            // sorts after; two dates use r.compareTo(l) so the newer comes first; two nulls give
            // 0.
            int comparison = l == null || r == null ? (l == null ? 1 : 0) - (r == null ? 1 : 0) : r.compareTo(l);
            // String.valueOf turns a null title into "null" rather than throwing.
            comparison = comparison == 0 ? String.valueOf(lhs.getTitle()).compareTo(String.valueOf(rhs.getTitle())) : comparison;
            return comparison;
        }
    };

    long getId();

    URL getSourceUrl();

    String getTitle();

    Date getPublicationDate();

    String getDescription();
}
