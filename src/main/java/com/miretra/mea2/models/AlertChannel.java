package com.miretra.mea2.models;

/**
 * The {@link AlertChannel} interface defines getters for all the information necessary to describe
 * and display an alert channel to a user.
 */
public interface AlertChannel {

   /** The subscription types of an alert channel. */
   public enum Type {

      /** The channel should be turned on for new users by default. */
      DEFAULT_ON("default on"),

      /** The channel should be turned off for new users by default. */
      DEFAULT_OFF("default off"),

      /**
       * The user should always be subscribed to this channel; the registered users should _NOT_ have
       * the option to unsubscribe manually.
       */
      ALWAYS_ON("always on");

      /** The key used to reference this channel type value in the app data. */
      private String jsonKey;

      /**
       * Instance constructor.
       *
       * @param jsonKey the string value used to represent this enum value in the JSON data
       */
      private Type(String jsonKey) {
         this.jsonKey = jsonKey;
      }

      /**
       * Parse the given jsonKey String value and return the corresponding
       * AlertChannel.Type enum, if one exists. If no such enum value exists, return null.
       *
       * @param jsonKey the string representation of the AlertChannel.Type enum value to return
       * @return the AlertChannel.Type that matches the given jsonKey, or null if no match exists
       */
      public static Type parse(String jsonKey) {
         // Returns null for null or unknown input. Constant names such as "DEFAULT_ON" are not
         // accepted.
         Type result = null;

         if (jsonKey != null) {
            // Search through the defined enums trying to find one registered with the jsonKey given.
            for (Type type : Type.values()) {
               // The key includes the space and ignores case, e.g. "Default On" gives DEFAULT_ON,
               // but "default_on" gives null.
               if (jsonKey.equalsIgnoreCase(type.jsonKey)) {
                  result = type;
                  break;
               }
            }
         }

         return result;
      }

   }

   /**
    * Returns the app-unique id number of the alert channel.
    *
    * @return the app-unique id number of the alert channel
    */
   public long getId();

   /**
    * Returns the name of the alert channel, for display.
    *
    * @return the name of the alert channel, for display
    */
   public String getName();

   /**
    * Returns the subscription type of this alert channel.
    *
    * @return the subscription type of this alert channel
    */
   public Type getType();

}
