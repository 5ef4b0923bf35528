/*
 * Abstract base for places backed by a JSON object, declaring the accessors that subclasses such
 * as JsonPlace supply. Natural order and both nested comparators route through the static helpers
 * compareByTitle and compareByWeight, which share one scheme: identity first, then nulls, then
 * equal ids, then the title or weight, with the sign flipped for descending order.
 */
package com.miretra.mea2.models;

import com.miretra.mea2.models.tags.PlaceTag;

import java.net.URL;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public abstract class Place extends AbstractJsonObject implements Comparable<Place> {


    public Place(JSONObject json, AppData appData) {
        super(json, appData);
    }

    public abstract long getId();

    public abstract String getPhoneNumber();

    public abstract int getWeight();

    public abstract double getLongitude();

    public abstract double getLatitude();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getAddress();

    public abstract URL getURL();

    public abstract Image getLogo();

    public abstract List<PlaceTag> getTags();

    public abstract String getQrValue();

    @Override
    public int compareTo(Place another) {
        // Natural order is ascending by title; two places with equal ids compare as 0 even with
        // different titles, so a sorted set keeps only one of them.
        return compareByTitle(this, another, true);
    }


    /**
     * Fixes the direction when built; compare delegates to compareByTitle.
     */
    public static final class TitleComparator implements Comparator<Place> {
        private final boolean ascending;

        public TitleComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Place lhs, Place rhs) {
            return compareByTitle(lhs, rhs, ascending);
        }
    }

    /**
     * Fixes the direction when built; compare delegates to compareByWeight.
     */
    public static final class WeightComparator implements Comparator<Place> {
        private final boolean ascending;

        public WeightComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Place lhs, Place rhs) {
            return compareByWeight(lhs, rhs, ascending);
        }
    }

    /**
     * Places with the same id compare equal regardless of title. A null place or null title gives
     * -1 before the sign step, and titles compare case-insensitively. When ascending is false the
     * result is negated, so titles "a" and "b" give -1 ascending and 1 descending.
     */
    public static int compareByTitle(Place lhs, Place rhs, boolean ascending) {
        int res;
        if (lhs == rhs) {
            res = 0;
        } else if (lhs == null) {
            res = -1;
        } else if (rhs == null) {
            // A null rhs gives 1, so in ascending order a null place sorts before a non-null one
            // from either side.
            res = 1;
        } else if (lhs.getId() == rhs.getId()) {
            res = 0;
        } else {
            String lhsTitle = lhs.getTitle();
            String rhsTitle = rhs.getTitle();
            if (lhsTitle == rhsTitle) {
                res = 0;
            } else if (lhsTitle == null) {
                res = -1;
            } else if (rhsTitle == null) {
                res = 1;
            } else {
                // Example: "Apple" and "banana" lower to "apple" and "banana", giving a negative
                // result.
                res = lhsTitle.toLowerCase().compareTo(rhsTitle.toLowerCase());
            }
        }

        if (!ascending) {
            // Negating after every case also moves null places to the end in descending order.
            res *= -1;
        }

        return res;
    }

    /**
     * Same rules applied to weight: weights 3 and 5 give -2, or 2 when ascending is false. Equal
     * ids give 0.
     */
    public static int compareByWeight(Place lhs, Place rhs, boolean ascending) {
        int res;
        if (lhs == rhs) {
            res = 0;
        } else if (lhs == null) {
            res = -1;
        } else if (rhs == null) {
            res = 1;
        } else if (lhs.getId() == rhs.getId()) {
            res = 0;
        } else {
            res = lhs.getWeight() - rhs.getWeight();
        }

        if (!ascending) {
            res *= -1;
        }

        return res;
    }
}
