package com.miretra.mea2.adapters;

import com.miretra.mea2.models.Page;

import java.util.Locale;

/**
 * Groups pages by the first character of their title, upper-cased. All pages with a null or empty
 * title share the "" group.
 */
public class PageListTitleHeader extends HeaderData<Page> {

   /**
    * The first letter from a Page's title, in upper-case.
    */
   private final String headerTitle;

   /**
    * Create a title-header for a page. This is simply the first letter of the page's title,
    * upper-cased.
    *
    * @param page the page to create a header for
    */
   public PageListTitleHeader(Page page) {
      String title = page.getTitle();
      if (title != null && !title.isEmpty()) {
         // Uses the device's default locale, e.g. "apple" gives "A". Upper-casing can differ by
         // locale.
         headerTitle = title.substring(0, 1).toUpperCase(Locale.getDefault());
      } else {
         headerTitle = "";
      }
   }

   public String getSortingValue() {
      // Compare using the header-title.
      return headerTitle;
   }

   /**
    * Returns the header title for this header (the first letter of the page title).
    *
    * @return the header title for this header
    */
   public String getHeaderTitle() {
      return headerTitle;
   }

   @Override
   Object getGroupingKey() {
      return headerTitle;
   }

   @Override
   public int hashCode() {
      // Hashes the same value that is returned as the grouping key.
      return headerTitle.hashCode();
   }

}
