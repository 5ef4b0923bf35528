package com.miretra.mea2.models;

import java.util.Comparator;
import java.util.List;

/**
 * The {@link Banner} interface defines getters for all the information necessary to describe
 * and display a banner to a user.
 */
public interface Banner {

   /**
    * Defines the system a given banner is intended for.
    */
   public enum Target {

      /** The banner should be shown and available to all clients regardless of platform. */
      ALL("all"),

      /** The banner should be shown and available only to iPhone clients. */
      IPHONE("iphone"),

      /** The banner should be shown and available only to Android clients. */
      ANDROID("android"),

      /** The banner should be shown and available only to Blackberry clients. */
      BLACKBERRY("blackberry"),

      /** The banner should be shown and available only to HTML5 clients. */
      HTML5("html5");

      /** The stored value of this enum type. */
      private String stringValue;

      /**
       * Create a new enum instance with the given stringValue.
       *
       * @param stringValue the value this enum instance represents
       */
      Target(String stringValue) {
         setStringValue(stringValue);
      }

      public String getStringValue() {
         return stringValue;
      }

      /**
       * This changes the value on the shared enum constant for the whole app. It also changes what
       * fromStringValue matches for that constant.
       */
      public void setStringValue(String stringValue) {
         this.stringValue = stringValue;
      }

      /**
       * Get a target enum value from a given string representation.
       *
       * @param value the string to get an enum value from
       * @return the target enum value that corresponds to the string `value` (case insensitive), or
       *       null if no value could be found
       */
      public static Target fromStringValue(String value) {
         Target result = null;

         if (value != null) {
            for (Target target : Target.values()) {
               // Matching ignores case, e.g. "Android" gives ANDROID. Null or unknown input gives
               // null.
               if (value.equalsIgnoreCase(target.stringValue)) {
                  result = target;
                  break;
               }
            }
         }

         return result;
      }

   }

   /**
    * Orders banners by weight. Pass true for lightest first, false for heaviest first.
    */
   public class BannerWeightComparator implements Comparator<Banner> {

      private int ascending;

      public BannerWeightComparator(boolean isAscending) {
         ascending= isAscending ? 1 : -1;
      }

      @Override
      public int compare(Banner lhs, Banner rhs) {
         // The weight difference is computed as a long and then cast to int. For example, weights
         // 5 and 2 give 3 ascending and -3 descending.
         return (int) ((lhs.getWeight() - rhs.getWeight()) * ascending);
      }

   }

   /**
    * Returns the app-unique id of a banner
    *
    * @return the app-unique id of this banner
    */
   public long getId();

   /**
    * Returns whether this banner is internal to the app (that is, whether it contains content written
    * specifically for this app).
    *
    * @return whether this banner is internal to the app
    */
   public boolean isInternal();

   /**
    * Returns the target platform of this banner.
    *
    * @return the target platform of this banner
    */
   public Target getTarget();

   /**
    * Returns the weight of a banner.
    *
    * @return the weight of this banner
    */
   public long getWeight();

   /**
    * Returns the text of this banner, for display.
    *
    * @return the text of this banner, for display
    */
   public String getTitle();

   public List<Button> getButtons();

   /**
    * Returns a list of the sponsors available for this banner.
    *
    * @return the sponsors for this banner
    */
   public List<Sponsor> getSponsors();

   /**
    * Returns the status of this banner.
    *
    * @return the status of this banner
    */
   public long getStatus();

   /**
    * displays this banner on the home screen
    *
    * @return true if on homescreen
    */
   public boolean isForHomeScreen();

   /**
    * displays this banner anywhere
    */
   public boolean isForEverywhere();

   /**
    * The duration of a banner.
    *
    * @return the duration of a banner
    */
   public long getDuration();

   /**
    * Returns the images available for this banner.
    *
    * @return the images for this banner
    */
   public List<Image> getImages();

   /**
    * Retrieve the URL action associated with this banner's content.
    *
    * @return the URL action associated with this banner's content
    */
   public String getAction();

}
