/*
 * Keeps one user's local state for a festival (favourite events and pages, dismissed alert ids,
 * preferred language and per-page field values) in a single JSON object stored in a private app
 * file, and pushes the page values to a server. getUserObject loads that object on first use and
 * gives it a random uid if it has none. The three id sets are built from it lazily, and every
 * change writes the whole object back to the file. setPageValue stamps lastUpdated, a successful
 * push stamps lastPushed, and needsPushing compares the two to decide whether a push is due.
 * Toggling an event favourite also adds or removes a calendar reminder, asking the user to pick a
 * calendar first when none is stored.
 */
package com.miretra.mea2.models;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.util.JSONUtils;
import com.miretra.util.network.HttpClientFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData implements Synchronizable {
	private static String TAG = UserData.class.getName();
	
	/**
	 * Keys of the JSON object under which each id set is stored as an array of longs and the
	 * language as a string.
	 */
	private static final String FAVOURITE_EVENTS_KEY = "favouriteEvents";
	private static final String FAVOURITE_PAGES_KEY = "favouritePages";
	private static final String DISMISSED_ALERTS_KEY = "dismissedAlertsIds";
	private static final String PREFERRED_LANGUAGE_KEY = "preferredLanguage";
	
	/**
	 * File name derived once in the constructor, so every read and write of this instance targets
	 * the same file.
	 */
	private final String userJsonFile;
	
	private Context context;
	
	/**
	 * Cached parsed user object, null until getUserObject runs; all the sets and values are
	 * written into this one instance, so each save persists the other fields too.
	 */
	private JSONObject user = null;
	/**
	 * Null means not loaded yet; once loaded, the set itself is mutated and then serialized back,
	 * so the sets are the working copy rather than the JSON arrays.
	 */
	private Set<Long> favouriteEvents = null;
	private Set<Long> favouritePages = null;
	private Set<Long> dismissedAlertsIds = null;
	private String preferredLanguage = null;
	/**
	 * Festival languages; the first one is the default when no preference is stored.
	 */
	private String[] availableLanguages;
	
	public UserData(Context context, Festival festival) {
		this.context = context;
		userJsonFile = buildUserJsonFile(festival);
		availableLanguages = festival.getLanguages();
	}

	/**
	 * A child festival shares its parent's file, e.g. festival 7 with parent 3 uses "user3.json",
	 * just as festival 3 itself does.
	 */
	private String buildUserJsonFile(Festival festival) {
		if (festival.getParent() == null) {
			return "user" + festival.getId() + ".json";
		} else {
			return "user" + festival.getParent().getId() + ".json";
		}
	}
	
	public boolean isFavouriteEvent(final Event event) {
		return loadFavouriteEvents().contains(event.getId());
	}

	public boolean isFavouritePage(final Page page) {
		return loadFavouritePages().contains(page.getId());
	}
	
	/**
	 * Flips the favourite state first, then tries to keep the calendar in step; the returned new
	 * state does not depend on whether the reminder call succeeds.
	 */
	public boolean toggleFavouriteEvent(final Event event, final Context togglingContext, StatsData statsData) {
		boolean favourited;
		if(isFavouriteEvent(event)) {
			favourited = false;
			removeFavouriteEvent(event, statsData);
		} else {
			favourited = true;
			addFavouriteEvent(event, statsData);
		}

        final AppState appState = new AppState(togglingContext);
        final long preferredCalendarId = appState.getFavoriteCalendar();
        final ReminderManager manager = new ReminderManager(togglingContext, preferredCalendarId);
        // With no calendar chosen, the user is asked, and the reminder work runs in the callback;
        // the callback checks again because the user may not have picked one, in which case no
        // reminder or toast follows.
        if (preferredCalendarId == ReminderManager.INVALID_CALENDAR_ID) {
            manager.askUserForCalendar(new Runnable() {
                @Override
                public void run() {
                    if(appState.getFavoriteCalendar() != ReminderManager.INVALID_CALENDAR_ID) {
                        ReminderManager manager = new ReminderManager(togglingContext, appState.getFavoriteCalendar());
                        boolean success;
                        if (favourited) {
                             success = manager.addReminder(event, 10L);
                            if (success) {
                                Toast.makeText(togglingContext, togglingContext.getString(R.string.message_calendar_event_add_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(togglingContext, togglingContext.getString(R.string.message_calendar_event_add_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            success = manager.removeReminder(event);
                            if(success) {
                                Toast.makeText(togglingContext, togglingContext.getString(R.string.message_calendar_event_remove_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(togglingContext, togglingContext.getString(R.string.message_calendar_event_remove_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        } else {
            // A calendar is already known, so the reminder is added or removed at once, passing
            // 10L to addReminder as in the callback branch.
            boolean success;
            if (favourited) {
                success = manager.addReminder(event, 10L);
                if (success) {
                    Toast.makeText(togglingContext, togglingContext.getString(R.string.message_calendar_event_add_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(togglingContext, togglingContext.getString(R.string.message_calendar_event_add_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                success = manager.removeReminder(event);
                if(success) {
                    Toast.makeText(togglingContext, togglingContext.getString(R.string.message_calendar_event_remove_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(togglingContext, togglingContext.getString(R.string.message_calendar_event_remove_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return favourited;
	}
	
	public boolean toggleFavouritePage(final Page page) {
		boolean favourited;
		if(isFavouritePage(page)) {
			favourited = false;
			removeFavouritePage(page);
		} else {
			favourited = true;
			addFavouritePage(page);
		}
		
		return favourited;
	}
	
	/**
	 * Only writes when the requested state differs from the current one, so repeated calls with
	 * the same flag leave the file untouched.
	 */
	public void setPageFavouriteStatus(Page page, boolean favouriteSet) {
		if (favouriteSet) {
			if (!isFavouritePage(page)) {
				addFavouritePage(page);
			}
		} else {
			if (isFavouritePage(page)) {
				removeFavouritePage(page);
			}
		}
	}
	
	/**
	 * The statistics counter is bumped only when the id is really added, so a repeated add neither
	 * double-counts nor rewrites the file.
	 */
	public void addFavouriteEvent(Event event, StatsData statsData) {
		Set<Long> favs = loadFavouriteEvents();
		if (!favs.contains(event.getId())) {
			statsData.getCounter(Counter.Type.EVENT_ADD, event.getId()).increment();
			favs.add(event.getId());
			saveFavouriteEvents();
		}
	}
	
	public void addFavouritePage(Page page) {
		Set<Long> favs = loadFavouritePages();
		if (!favs.contains(page.getId())) {
			favs.add(page.getId());
			saveFavouritePages();
		}
	}

	/**
	 * Mirror of addFavouriteEvent: the removal counter and the file write happen only when the id
	 * was present.
	 */
	public void removeFavouriteEvent(Event event, StatsData statsData) {
		Set<Long> favs = loadFavouriteEvents();
		if (favs.contains(event.getId())) {
			statsData.getCounter(Counter.Type.EVENT_REMOVE, event.getId()).increment();
			favs.remove(event.getId());
			saveFavouriteEvents();
		}
	}

	public void removeFavouritePage(Page page) {
		Set<Long> favs = loadFavouritePages();
		if (favs.contains(page.getId())) {
			favs.remove(page.getId());
			saveFavouritePages();
		}
	}
	
	public boolean isAlertDismissed(Alert alert) {
		return loadDismissedAlertsIds().contains(alert.getId());
	}

	/**
	 * Unlike the favourite methods, this writes the file on every call, even when the id is
	 * already in the set.
	 */
	public void dismissAlert(long alertId) {
		Set<Long> dismissedAlerts = loadDismissedAlertsIds();
		dismissedAlerts.add(alertId);
		saveDismissedAlertsIds();
	}	
	
	/**
	 * Builds the set on first call from the stored array; on a parse error the set is still
	 * cached, so loading is not retried for this instance.
	 */
	private Set<Long> loadFavouriteEvents() {
		if (favouriteEvents == null) {
			favouriteEvents = new HashSet<Long>();
			JSONObject user = getUserObject();
			
			if (user.has(FAVOURITE_EVENTS_KEY)) {
				try {
					JSONUtils.addAllLong(favouriteEvents, user.getJSONArray(FAVOURITE_EVENTS_KEY));
				} catch (JSONException je) {
					Log.e(TAG, "Unable to load favourite events", je);
					Crashlytics.logException(je);
				}
			}
		}
		return favouriteEvents;
	}

	private Set<Long> loadFavouritePages() {
		if (favouritePages == null) {
			favouritePages = new HashSet<Long>();
			JSONObject user = getUserObject();
			
			if (user.has(FAVOURITE_PAGES_KEY)) {
				try {
					JSONUtils.addAllLong(favouritePages, user.getJSONArray(FAVOURITE_PAGES_KEY));
				} catch (JSONException je) {
					Log.e(TAG, "Unable to load favourite pages", je);
					Crashlytics.logException(je);
				}
			}
		}
		return favouritePages;
	}

	private Set<Long> loadDismissedAlertsIds() {
		if (dismissedAlertsIds == null) {
			dismissedAlertsIds = new HashSet<Long>();
			JSONObject user = getUserObject();
			
			if (user.has(DISMISSED_ALERTS_KEY)) {
				try {
					JSONUtils.addAllLong(dismissedAlertsIds, user.getJSONArray(DISMISSED_ALERTS_KEY));
				} catch (JSONException je) {
					Log.e(TAG, "Unable to load dismissed alerts", je);
					Crashlytics.logException(je);
				}
			}
		}
		return dismissedAlertsIds;
	}	
	
	/**
	 * Replaces the stored array with the current set contents; it is only reached after
	 * loadFavouriteEvents, so the set is non-null here.
	 */
	private void saveFavouriteEvents() {
		JSONObject user = getUserObject();
		try {
			user.put(FAVOURITE_EVENTS_KEY, JSONUtils.addAll(new JSONArray(), favouriteEvents));
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save favourite events", je);
			Crashlytics.logException(je);
		}
	}

	private void saveFavouritePages() {
		JSONObject user = getUserObject();
		try {
			user.put(FAVOURITE_PAGES_KEY, JSONUtils.addAll(new JSONArray(), favouritePages));
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save favourite pages", je);
			Crashlytics.logException(je);
		}
	}	
	
	/**
	 * Same pattern for dismissed alerts: serialize the set, put it into the object, write the
	 * whole object.
	 */
	private void saveDismissedAlertsIds() {
		JSONObject user = getUserObject();
		try {
			user.put(DISMISSED_ALERTS_KEY, JSONUtils.addAll(new JSONArray(), dismissedAlertsIds));
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save dismissed alerts", je);
			Crashlytics.logException(je);
		}
	}
	
	/**
	 * Loads once and caches; later calls return the cached value without touching the file.
	 */
	public String getPreferredLanguage() {
		if (preferredLanguage == null) {
			preferredLanguage = loadPreferredLanguage();
		}
		return preferredLanguage;
	}

	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
		savePreferredLanguage();
	}

	/**
	 * getString throws when the key is absent, which leaves the field as it was; a still-null
	 * field then falls back, e.g. languages ["nl","en"] gives "nl" and an empty array gives "en".
	 * It also assigns the field, so calling it directly updates the cache.
	 */
	public String loadPreferredLanguage() {
		JSONObject userObject = getUserObject();
		try {
            preferredLanguage = userObject.getString(PREFERRED_LANGUAGE_KEY);
        } catch (JSONException e) {
            /* intentional use of exception for control flow */
        }
        if (preferredLanguage == null) {
            if (availableLanguages.length > 0) {
                preferredLanguage = availableLanguages[0];
            } else {
                preferredLanguage = "en";
            }
        }
		return preferredLanguage;
	}
	
	/**
	 * Stores the cached field under the language key and rewrites the whole file.
	 */
	private void savePreferredLanguage() {
		try {
			JSONObject user = getUserObject();
			user.put(PREFERRED_LANGUAGE_KEY, preferredLanguage);
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save preferred language", je);
			Crashlytics.logException(je);			
		}
		
	}
	
	/**
	 * Ensures that user is loaded and returns user.
	 * @return loaded user
	 */
	private JSONObject getUserObject() {
		// First access loads the file; when the loader returns null an empty object is used, and
		// the missing uid is then created and written straight away.
		if(user == null) {
			user = loadJSON(userJsonFile);
			if (!user.has("uid")) {
				resetUserId();
			}
		}
		return user;
	}

	/**
	 * Puts a new random UUID as uid and writes the file; resetData uses this too, so a reset gives
	 * the user a new server identity. A JSONException here is swallowed.
	 */
	private void resetUserId() {
		try {
			user.put("uid", UUID.randomUUID().toString());
			writeJSON(userJsonFile, user);
		} catch (JSONException e) {
            /* ignored */
		}
	}

	private JSONObject loadJSON(String file) {
		JSONObject object = JSONUtils.loadJSONObjectFromFile(context, file);
		if (object == null) {
			object = new JSONObject();
		}
		return object;
	}
	
	/**
	 * Opens the file without append mode, so it is overwritten with the full object; getBytes uses
	 * the platform default charset. Errors are only logged, so memory and disk can differ
	 * afterwards.
	 */
	private void writeJSON(String fileName, JSONObject json) {
		try {
			OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				os.write( json.toString().getBytes() );
			} finally {
				os.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not write file to disk", e);
			Crashlytics.logException(e);
		}
	}
	
	@Override
	public boolean synchronize() throws SynchronizeException {
		return synchronize(false);
	}
	
	/**
	 * force skips the needsPushing check; IO and JSON failures are wrapped in SynchronizeException
	 * for the caller.
	 */
	public boolean synchronize(boolean force) throws SynchronizeException {
		try {
			if(this.context == null) {
				Log.w(TAG, "Context is null, bailing on synchonize");
			}
			return pushPageData(force);
		} catch (IOException ie) {
			throw new SynchronizeException(ie);
		} catch (JSONException je) {
			throw new SynchronizeException("Error parsing user data", je);
		}
	}

	/**
	 * Returns true both when nothing needs pushing and after a successful push, and false only on
	 * a non-200 reply; lastPushed is stamped only after a 200.
	 */
	private boolean pushPageData(boolean forcePush) throws JSONException, UnsupportedEncodingException, IOException, ClientProtocolException {
		JSONObject user = getUserObject();
		
		if(forcePush || needsPushing(user)) {
			// Safe without force because needsPushing requires pageValues; with force and no
			// pageValues this throws a JSONException, which synchronize wraps.
			JSONArray pageValues = user.getJSONArray("pageValues");
			
			// The request path embeds the user's uid, so a reset via resetUserId sends later data
			// under a new identity.
			HttpPut put = new HttpPut("https://festival-api.example/festival/1561/api/v51/user/"+user.getString("uid")+"/page-data");
			StringEntity pageValuesEntity = new StringEntity(pageValues.toString(), "UTF-8");
			pageValuesEntity.setContentType("application/json;charset=UTF-8");
			BasicHeader contentTypeHeader = new BasicHeader("Content-Type", "application/json;charset=UTF-8");
			pageValuesEntity.setContentEncoding(contentTypeHeader);
			put.setEntity(pageValuesEntity);
			
			HttpClient client = HttpClientFactory.getClient();
			
			HttpResponse response = client.execute(put);
			if(response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Could not post user data to server. Status code: "+response.getStatusLine().getStatusCode()+" https://festival-api.example/festival/1561/api/v51/user/"+user.getString("uid")+"/page-data");
				return false;
			}
			
			// Stamped after the response, e.g. lastUpdated 1000 and a push at 1500 give lastPushed
			// 1500, so needsPushing stays false until the next setPageValue.
			user.put("lastPushed", Calendar.getInstance().getTimeInMillis());
			writeJSON(userJsonFile, user);
			
			Log.i(TAG, "Pushed user data to server: https://festival-api.example/festival/1561/api/v51/user/"+user.getString("uid")+"/page-data");
		}
		
		return true;
	}

	/**
	 * Treats a JSON error as "push needed", so a bad timestamp leads to a retry rather than
	 * skipped data.
	 */
	public boolean needsDataPushing() {
		try {
			return needsPushing(getUserObject());
		} catch (JSONException e) {
			Log.e(TAG, "Assuming data push needed on error");
			Crashlytics.logException(e);
			return true;
		}
	}
	
	/**
	 * Trace: no pageValues gives false; pageValues with either timestamp missing gives true;
	 * lastUpdated 2000 with lastPushed 1500 gives true, and equal values give false.
	 */
	private boolean needsPushing(JSONObject user) throws JSONException {
		if (!user.has("pageValues")) return false;
		if (!user.has("lastPushed") || !user.has("lastUpdated")) return true;
		long lastPushed = user.getLong("lastPushed");
		long lastUpdated = user.getLong("lastUpdated");
		return lastUpdated > lastPushed;
	}

	/**
	 * Upserts the entry matching both pageId and field name, appends a new one when none matches,
	 * then stamps lastUpdated and writes, even if the value is unchanged.
	 */
	public void setPageValue(long pageId, String field, String value) {
		JSONObject user = getUserObject();
		try {
			JSONArray pageValues;
			if (user.has("pageValues")) {
				pageValues = user.getJSONArray("pageValues");
			} else {
				pageValues = new JSONArray();
				user.put("pageValues", pageValues);
			}
			
			boolean found = false;
			
			// Stops at the first match, so only one entry per pageId and name pair is ever
			// updated.
			for(JSONObject valueObject: new JsonObjectArrayIterator(pageValues)) {
				if(valueObject.getLong("pageId") == pageId && field.equals(valueObject.getString("name"))) {
					valueObject.put("value", value);
					found = true;
					break;
				}
			}

			if(!found) {
				JSONObject valueObject = new JSONObject();
				valueObject.put("pageId", pageId);
				valueObject.put("name", field);
				valueObject.put("value", value);
				pageValues.put(pageValues.length(), valueObject);
			}
			
			user.put("lastUpdated", Calendar.getInstance().getTimeInMillis());
			writeJSON(userJsonFile, user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "" when no entry matches or on a JSON error; when pageValues is missing it adds an
	 * empty array to the in-memory object without writing it, after which needsPushing sees
	 * pageValues present.
	 */
	public String getPageValue(long pageId, String name) {
		String value = "";
		JSONObject user = getUserObject();
		try {
			JSONArray pageValues;
			if (user.has("pageValues")) {
				pageValues = user.getJSONArray("pageValues");
			} else {
				pageValues = new JSONArray();
				user.put("pageValues", pageValues);
			}
			
			for(JSONObject valueObject: new JsonObjectArrayIterator(pageValues)) {
				if(valueObject.getLong("pageId") == pageId && name.equals(valueObject.getString("name"))) {
					value = valueObject.getString("value");
					break;
				}
			}

		} catch (JSONException e) {
			return value;
		}
		return value;
	}

	public void setEventValue(long eventId, String field, String value) {
		// not implemented
	}

	public void setNewsItemValue(long newsItemId, String field, String value) {
		// not implemented
	}
	
	/**
	 * Gives the user a new uid and clears page values, writing once inside resetUserId and again
	 * here. Favourites, dismissed alerts, language and both timestamps are kept.
	 */
	public void resetData() {
		JSONObject user = getUserObject();
		try {
			resetUserId();
			user.put("pageValues", new JSONArray());
			writeJSON(userJsonFile, user);
		} catch (JSONException e) {
			Log.e(TAG, "Unable to reset user data", e);
			Crashlytics.logException(e);
		}
	}
}
