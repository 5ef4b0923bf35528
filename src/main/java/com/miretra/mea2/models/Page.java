package com.miretra.mea2.models;

import com.miretra.mea2.models.tags.PageTag;

import java.net.URL;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public interface Page {

    /**
     * A {@link Criteria} to be used when *all* pages should be matched.
     */
    Criteria<Page> ALL = null;
    /**
     * Both this and ALL are null, so code that receives them must accept null.
     */
    Comparator<Page> NULL_COMPARATOR = null;

    long getId();

    int getWeight();

    String getTitle();

    String getBody();

    String getAuth();

    String getTeaser();

    URL getUrl();

    String getProfileImageUrl();

    List<PageTag> getTags();

    Place getPlace();

    List<Sponsor> getSponsors();

    boolean isInternal();

    boolean isFree();

    URL getTicketUrl();

    String getTicketPhoneNumber();

    String getEmailRecipient();

    String getEmailSubject();

    String getEmailBody();

    String getTweetMessage();

    long[] getRelatedEventIds();

    List<Image> getPhotos();

    List<OnlineVideo> getVideos();

    JSONObject toJson();

    boolean hasTag(long tagId);

    boolean hasTags(List<PageTag> filterTags);

    boolean hasTags(long[] filterTags);

    List<Long> getTagIds();

    boolean hasAllTags(long[] filterTags);

    String getQrValue();

    /**
     * Remove the association between the specified {@code tag} and this {@code Page}
     *
     * @param tagId the tag to remove
     * @return {@code true} if this object contained the specified element
     */
    boolean removeTag(long tagId);

    /**
     * Associate the specified {@code tagId} with this {@code Page}
     *
     * @param tagId the tag to add
     * @return {@code true} if this object did not already contain the specified element
     */
    boolean addTag(long tagId);

    /**
     * Orders by weight, and descending only flips the sign. For example, weights 3 and 5 give -2
     * ascending and 2 descending.
     */
    class PageWeightComparator implements Comparator<Page> {
        private int ascending;

        public PageWeightComparator(boolean ascending) {
            super();
            this.ascending = ascending ? 1 : -1;
        }

        @Override
        public int compare(Page lhs, Page rhs) {
            return ascending * (lhs.getWeight() - rhs.getWeight());
        }
    }

    /**
     * Case-insensitive title order, lower-casing in the default locale. Null pages and null titles
     * sort first when ascending and last when descending.
     */
    class PageTitleComparator implements Comparator<Page> {
        private int ascending;

        public PageTitleComparator(boolean ascending) {
            super();
            this.ascending = ascending ? 1 : -1;
        }

        @Override
        public int compare(Page page1, Page page2) {
            int res;
            if (page1 == page2) {
                res = 0;
            } else if (page1 == null) {
                res = -1;
            } else if (page2 == null) {
                res = 1;
            } else {
                String title1 = page1.getTitle();
                String title2 = page2.getTitle();
                // Reference equality also covers the case where both titles are null.
                if (title1 == title2) {
                    res = 0;
                } else if (title1 == null) {
                    res = -1;
                } else if (title2 == null) {
                    res = 1;
                } else {
                    res = title1.toLowerCase().compareTo(title2.toLowerCase());
                }
            }

            return ascending * res;
        }

    }
}
