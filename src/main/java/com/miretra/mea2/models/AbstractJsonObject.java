/*
 * Wraps a parsed JSONObject and gives subclasses typed getters that return a default or null
 * instead of throwing. Each typed getter reads through get(), which checks the top-level object
 * first and then, when appData is set, the sub-objects keyed by each of the app's languages in
 * order, taking the first value that is not an empty string. The array helpers use a similar
 * language fallback but also pass over empty arrays. Without appData, from the Parcel constructor
 * until setAppData is called, only top-level keys are found. JSON errors are logged and reported
 * to Crashlytics, or ignored, and the default is returned.
 */
package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.util.JSONUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractJsonObject {

   // ///////////////////////////////////////////////////////////////////
   // Constants
   // ///////////////////////////////////////////////////////////////////

   public static final int INVALID_ID = 0;

   @SuppressLint("SimpleDateFormat")
   public static String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";

   protected static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat(DATE_FORMAT_STRING);

   private static final String TAG = AbstractJsonObject.class.getCanonicalName();

   // ///////////////////////////////////////////////////////////////////
   // Fields
   // ///////////////////////////////////////////////////////////////////

   protected JSONObject json;

   /**
    * Supplies the language order for the fallback lookups; while it is null, only top-level keys
    * are read.
    */
   protected AppData appData;

   // ///////////////////////////////////////////////////////////////////
   // Constructor and initialization
   // ///////////////////////////////////////////////////////////////////

   protected AbstractJsonObject(JSONObject json, AppData appData) {
      this.json = json;
      this.appData = appData;
   }

   /**
    * Only the JSON text is restored here; appData stays null until setAppData is called.
    */
   protected AbstractJsonObject(Parcel pc) throws JSONException {
      this.json = new JSONObject(pc.readString());
   }

   // ///////////////////////////////////////////////////////////////////
   // High-level helper method
   // ///////////////////////////////////////////////////////////////////

   public void setAppData(AppData appData) {
      this.appData = appData;
   }

   /**
    * Returns the value of the given property, looking it up first at the top level and then in
    * the language-specific sub-objects, in the order of the app's languages.
    *
    * @param propertyName the JSON property key to check the value of
    * @return the value of the given property, or null if it has not been found
    */
   protected final Object get(String propertyName) {
      Object result = null;

      if(json!=null) {
         try {
            // A top-level key wins even when its value is an empty string or JSONObject.NULL; only
            // values found under a language key are checked for emptiness.
            if (json.has(propertyName)) {
               result = json.get(propertyName);
            } else if(appData!=null) {

               JSONObject languageJson;
               for(String language : appData.getLanguages()) {
                  if (hasValidProperty(language)) {
                     languageJson = json.getJSONObject(language);
                     if (JSONUtils.hasValidProperty(languageJson, propertyName)) {
                        Object value = languageJson.get(propertyName);

                        // An empty string lets the next language supply the value, so with
                        // languages en then fr, an empty en title and a filled fr title give the
                        // fr title; if every language is empty, the method returns null.
                        if(!"".equals(value)) {
                           return value;
                        }
                     }
                  }
               }

            }

         } catch (final JSONException joe) {
            // After an error, result is whatever was set before it, which in the language branch
            // is still null.
            Log.e(TAG, "ERROR", joe);
            Crashlytics.logException(joe);
         }
      }

      return result;
   }

   public boolean hasValidProperty(String key) {
      return JSONUtils.hasValidProperty(json, key);
   }

   // ///////////////////////////////////////////////////////////////////
   // High-level handlers (helper methods)
   // ///////////////////////////////////////////////////////////////////

   protected final boolean getBoolean(String propertyName) {
      return getBoolean(propertyName, false);
   }

   /**
    * Return a boolean representation of the value of the property with the given name, coercing its
    * value to a boolean value if necessary.
    *
    * @param propertyName the name of the property to return the value of
    * @param defaultValue the default value to be returned if the property's value is null, or if
    *       it's a non-boolean type that can't be coerced to a boolean
    * @return a boolean representation of the value of the property with the given name, or the
    *       default value if necessary or if the value cannot be coerced
    */
   protected final boolean getBoolean(String propertyName, boolean defaultValue) {
      boolean b = defaultValue;

      // An Integer or Long other than 1, such as 2, gives false rather than the default, while a
      // String other than "1" or "0", such as "yes", keeps the default.
      Object result = get(propertyName);
      if(result==null) {
         b = defaultValue;
      } else if (result instanceof Boolean) {
         b = (Boolean) result;
      } else if (result instanceof Integer) {
         b =  ((Integer)result).intValue()==1;
      } else if (result instanceof Long) {
         b =  ((Long)result).longValue()==1;
      } else if (result instanceof String) {
         if("1".equals(result)) {
            b = true;
         } else if("0".equals(result)) {
            b = false;
         }
      }

      return b;
   }

   protected final String getString(String propertyName) {
      return getString(propertyName, "");
   }

   protected final String getString(String propertyName, String defaultReturnValue) {
      String result = defaultReturnValue;

      final Object val = get(propertyName);
      if (val != null) {
         // Without this check a JSON null would come back as the text "null" instead of the
         // default.
         if (JSONObject.NULL.equals(val)) {
            result = defaultReturnValue;
         } else {
            result = val.toString();
         }
      }

      return result;
   }

   protected final Date getDatetime(String propertyName) {
      Date date = null;

      // Passing null as the default means a missing property skips parsing; text that does not
      // match the pattern also yields null, with no log.
      String strDate = getString(propertyName,null);

      if(strDate!=null) {
         try {
            // The format is shared by every thread, and SimpleDateFormat is not thread-safe.
            synchronized (UTC_FORMAT) {
               date = UTC_FORMAT.parse(strDate);
            }
         } catch (ParseException e) {
         }
      }

      return date;
   }

   protected final double getDouble(String propertyName) {
      // The long literal widens to 0.0.
      return getDouble(propertyName, 0L);
   }

   protected final double getDouble(String propertyName, double defaultReturnValue) {
      double result = defaultReturnValue;

      final Object val = get(propertyName);
      // Any number is accepted: org.json returns integral numbers such as 3 as Integer or Long.
      if(val!=null && val instanceof Number && !JSONObject.NULL.equals(val)) {
         result = ((Number)val).doubleValue();
      }
      return result;
   }

   protected final int getInt(String propertyName) {
      return getInt(propertyName, 0);
   }

   protected final Integer getInteger(String propertyName) {
      // hasValidProperty checks only the top-level object, so a value present only under a
      // language key gives null here even though getInt would find it.
      return !hasValidProperty(propertyName) ? null : Integer.valueOf(getInt(propertyName));
   }

   protected final int getInt(String propertyName, int defaultReturnValue) {
      int result = defaultReturnValue;

      final Object val = get(propertyName);
      if(val!=null) {
         if(val instanceof Integer) {
            result = ((Integer)val).intValue();
         } else if(val instanceof Long) {
            long l = ((Long)val).longValue();
            // Out-of-range longs keep the default instead of wrapping, so 3000000000 returns
            // defaultReturnValue with a warning rather than a negative int.
            if (l<=Integer.MAX_VALUE && l>=Integer.MIN_VALUE) {
               result = (int)l;
            } else {
               Log.w(TAG, "resulting value is a long that cannot be cast to an integer");
            }
         } else {
            // Strings and doubles also land here, so "5" or 5.0 returns the default.
            Log.w(TAG, "resulting value is of an unexpected type: " + val.getClass().getCanonicalName());
         }
      }

      return result;
   }

   protected final long getLong(String propertyName) {
      return getLong(propertyName, 0L);
   }

   protected final long getLong(String propertyName, long defaultReturnValue) {
      long result = defaultReturnValue;

      final Object val = get(propertyName);
      if(val!=null) {
         if(val instanceof Long) {
            result = ((Long)val).longValue();
         } else if(val instanceof Integer) {
            result = ((Integer)val).intValue();
         } else {
            Log.w(TAG, "resulting value is of an unexpected type: " + val.getClass().getCanonicalName());
         }
      }
      return result;
   }

   protected final URL getURL(String propertyName) {
      URL result = null;
      // A missing property, an empty string and a malformed URL all give null, the last with no
      // log.
      String s = getString(propertyName, null);
      if(s!=null && !s.isEmpty()) {
         try {
            result = new URL(s);
         } catch (MalformedURLException e) {
         }
      }

      return result;
   }

   protected final JsonObjectArrayIterator getObjectIteratorProperty(String propertyName) {

      final Object val = get(propertyName);
      // Any non-array value, or a missing one, yields an iterator over a new empty array, so
      // callers never get null.
      if (val != null && val instanceof JSONArray) {
         return new JsonObjectArrayIterator((JSONArray) val);
      } else {
         return new JsonObjectArrayIterator(new JSONArray());
      }
   }

   protected final JsonObjectArrayIterator getNonEmptyObjectIteratorProperty(String propertyName) {

      if(json==null) {
         return new JsonObjectArrayIterator(new JSONArray());
      }

      // optJSONArray returns null for a non-array value instead of throwing, and an empty
      // top-level array is treated like a missing one, so items: [] at the top with two entries
      // under the first language key yields those two entries.
      JSONArray val = json.optJSONArray(propertyName);
      if (val != null && val.length()>0) {
         return new JsonObjectArrayIterator(val);
      } else {

         if(appData==null) {
            return new JsonObjectArrayIterator(new JSONArray());
         }

         // One try wraps the whole loop, so a language key whose value is not an object throws and
         // ends the search, skipping any later languages.
         try {
            for(String lang : appData.getLanguages()) {
               if(json.has(lang)) {
                  JSONObject languageJson = json.getJSONObject(lang);
                  if (!JSONObject.NULL.equals(languageJson)) {
                     if (languageJson.has(propertyName)) {
                        val = languageJson.optJSONArray(propertyName);
                        if(val!=null && val.length()>0) {
                           return new JsonObjectArrayIterator(val);
                        }
                     }
                  }
               }
            }
         } catch (JSONException e) {
            Log.e(TAG, "ERROR", e);
            Crashlytics.logException(e);
         }


         return new JsonObjectArrayIterator(new JSONArray());
      }
   }

   protected final Image getImage(String propertyName) {
      Image result = null;
      Object val = get(propertyName);
      if(val!=null && val instanceof JSONObject) {
         // The image gets the same appData, so its own lookups use the same language order.
         result =new JsonImage((JSONObject)val, appData);
      }
      return result;
   }

   protected final long[] getLongArray(String propertyName) {
      long[] result = null;

      // The helper never returns an empty array, so an absent or empty property gives null here
      // too, never a zero-length long array.
      JSONArray arr = getJSONArrayValueOrNull(propertyName);
      if (arr != null) {
         try {
            result = new long[arr.length()];

            for (int i=0; i< result.length; i++) {
               result[i] = arr.getLong(i);
            }
         } catch (JSONException e) {
            // One element that cannot be read as a long discards the whole array and returns null.
            Log.w(TAG, "getLongArray() failed", e);
            result = null;
         }
      }

      return result;
   }

   protected JSONArray getJSONArrayValueOrNull(String key) {
   JSONArray result = null;

   if (json != null && key != null && !key.isEmpty()) {
      result = json.optJSONArray(key);
      // Missing and empty top-level arrays both fall back to the languages, in appData order.
      if(result == null || !(result.length()>0)) {
         if(appData==null) {
            return null;
         }

         for(String lang : appData.getLanguages()) {

            if(hasValidProperty(lang)) {

               JSONObject languageJson;
               try {
                  languageJson = json.getJSONObject(lang);
               } catch (JSONException e) {
                  // Unlike getNonEmptyObjectIteratorProperty, a bad language entry skips only that
                  // language, and the search goes on.
                  continue;
               }


               result = languageJson.optJSONArray(key);
               if(result != null && result.length()>0) {
                  return result;
               }
            }
         }
         // Reached when no language held a non-empty array, so an empty top-level array is not
         // returned.
         result = null;
      }
   }

   return result;
}

   protected long getPropertyHash(String key) {
      long result = 0;
      try {
         // Uses the value's hashCode widened to long; a missing key throws, is caught, and leaves
         // 0.
         result = json.get(key).hashCode();
      } catch (JSONException e) {
      }

      return result;
   }


   // ///////////////////////////////////////////////////////////////////
   // Utility methods
   // ///////////////////////////////////////////////////////////////////

   @Override
   public String toString() {
      return json.toString();
   }

}
