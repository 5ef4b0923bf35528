package com.miretra.mea2.models;

import java.util.Date;

/**
 * The {@link Alert} interface defines getters for all the information necessary to describe
 * and display an alert to a user.
 */
public interface Alert {

   /** The similar, but distinct, alert audience categories. */
   enum Audience {

      /** Covers all types of users. */
      ALL("all"),

      /*
       * Only covers guest users.
       */
      GUESTS("guests"),

      /*
       * Covers those users who are authenticated.
       */
      AUTHED("authed");

      /** The key used to reference this alert audience value in the app data. */
      private String jsonKey;

      /**
       * Instance constructor.
       *
       * @param jsonKey the string value used to represent this enum value in the JSON data
       */
      private Audience (String jsonKey) {
         this.jsonKey = jsonKey;
      }

      /**
       * Parse the given jsonKey String value and return the corresponding
       * Alert.Audience enum, if one exists. If no such enum value exists, return null.
       *
       * @param jsonKey the string representation of the Alert.Audience enum value to return
       * @return the Alert.Audience that matches the given jsonKey, or null if no match exists
       */
      public static Audience parse(String jsonKey) {
         Audience result = null;

         if (jsonKey != null) {
            // Search through the defined enums trying to find one registered with the jsonKey given.
            for (Audience audience : Audience.values()) {
               // Matching ignores case, e.g. "ALL" gives ALL. Null or unknown keys give null,
               // which callers must handle.
               if (jsonKey.equalsIgnoreCase(audience.jsonKey)) {
                  result = audience;
                  break;
               }
            }
         }

         return result;
      }

      /**
       * Returns the channel name used to register Parse push notifications for
       * this alert-audience type.
       *
       * @return the Parse-channel-registration name for this alert-audience type
       */
      public String getParseChannelName() {
         // The push channel name is the same string as the JSON key, so changing a key also
         // changes the channel devices register for.
         return jsonKey;
      }

   }

   /**
    * Returns the app-unique id number of the alert.
    *
    * @return the app-unique id number of the alert
    */
   public long getId();

   /**
    * Returns the title of the alert, for display.
    *
    * @return the title of the alert, for display
    */
   public String getTitle();

   /**
    * Returns the main content of the alert, for display.
    *
    * @return the main content of the alert, for display
    */
   public String getDescription();

   /**
    * Returns whether this alert is internal to the app (that is, whether it contains content written
    * specifically for this app).
    *
    * @return whether this alert is internal to the app
    */
   public boolean isInternal();

   /**
    * Returns the url associated with the content of this alert, if one exists.
    *
    * @return the url associated to this alert
    */
   public String getUrl();

   /**
    * Return the date that this alert was last updated.
    *
    * @return the date that this alert was last updated
    */
   public Date getLastUpdated();

   /**
    * Retrieve the ids for the {@link AlertChannel}s associated with this {@link Alert}.
    *
    * @return the array of ids for the channels associated with this alert
    */
   public long[] getChannelIds();

   /**
    * Retrieves the alert's weight.
    *
    * @return the weight of this alert
    */
   public long getWeight();

   /**
    * Returns which users the alert is meant for.
    *
    * @return the audience of this alert
    */
   public Audience getAudience();

}
