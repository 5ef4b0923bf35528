/*
 * Holds one festival app's content as a single in-memory JSON store and turns its sections into
 * model objects on demand. update() downloads either the full data set or only the changes since
 * maxLastUpdated, merges them into the store, saves the store to private storage in a background
 * task, and reports which sections changed by comparing string hashes taken before and after.
 * Before event and page records enter the store, each is written to its own file and stripped of
 * bulky fields; expandJson() reads the full record back. Readers take the read side of dataLock
 * and writers the write side, and file writes also hold the AppData class lock, which is taken
 * first wherever both are held. Listeners are told of changes on the main thread, from a copy of
 * the listener set.
 */
package com.miretra.mea2.models;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.AlertChannelSubscriptions;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.client.AndroidUpdateInfo;
import com.miretra.mea2.models.client.JsonAndroidUpdateInfo;
import com.miretra.mea2.models.tags.EventTag;
import com.miretra.mea2.models.tags.JsonEventTag;
import com.miretra.mea2.models.tags.JsonMediaTag;
import com.miretra.mea2.models.tags.JsonPageTag;
import com.miretra.mea2.models.tags.JsonPlaceTag;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.models.tags.PlaceTag;
import com.miretra.mea2.models.triviagame.JsonQuestion;
import com.miretra.mea2.models.triviagame.Question;
import com.miretra.util.IOUtils;
import com.miretra.util.network.HttpClientFactory;
import com.miretra.util.network.NetworkUtils;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates all data
 */
@SuppressLint("UseSparseArrays")
public class AppData {

	/**
	 * Top-level keys of the JSON store; each one names an array or object section of the
	 * downloaded data.
	 */
	public static final String QUESTIONS = "questions";
	public static final String ALERTS = "alerts";
	public static final String FESTIVAL = "festival";
	public static final String MEDIA = "media";
	public static final String BANNERS = "banners";
	public static final String PAGES = "pages";
	private static final String TAG = AppData.class.getName();
	public static final String ALERT_CHANNELS = "alertChannels";
	public static final String EVENTS = "events";
	public static final String BUTTONS = "buttons";
	/**
	 * Status an item must carry to be returned; buildObjectsFromJsonArray, getBanners,
	 * getNewsItems and getInformationItems drop every item with any other status.
	 */
	private static final long STATUS_PUBLISHED = 2;
	/**
	 * A list of the language codes for the languages in this festival, preferred language first
	 */
	private String[] languages;

	/**
	 * Key under which the API user key is kept inside the JSON store itself, so it is saved to
	 * disk with the data and must be carried across a full reload, which replaces the store.
	 */
	private static final String USER_KEY = "user_key";

	/**
	 * Festival id used in every request path and in the local file name, e.g. 42 gives app42.json.
	 */
	private long appId;

	private Context context;

	/**
	 * The whole data set; a full reload swaps in a new store, and an incremental update merges
	 * into this one under the write lock.
	 */
	private JsonStore jsonStore;

	/**
	 * Latest modification timestamp reported by the reader for the loaded data. Incremental
	 * updates send it as the since parameter; zero makes openUpdateFor leave the parameter out, so
	 * the whole set is requested.
	 */
	private long maxLastUpdated;

	// Cached lists of buttons, pages and events, invalidated when the underlying data changes.

	/** The localized event list for this AppData instance. Lazy loaded. */
	private List<Event> eventList;
	
	/** The localized page list for this AppData instance. Lazy loaded. */
	private List<Page> pageList;
	
	/**
	 * Android-only buttons sorted by weight; cached like the lists above and cleared when the
	 * buttons hash changes.
	 */
	private List<Button> buttonList;

	public static final String TAG_CHECKEDIN = "checkedin";

	/**
	 * Guarded by dataChangeNotificationLock; as a set, it holds each listener at most once.
	 */
	private Set<AppDataListener> listeners = new HashSet<AppDataListener>();

	// Hashes of the data of each object type, used to detect changes
	private long festivalHash;
	/**
	 * Each holds the hashCode of that section's string form, widened to long, or 0 when the
	 * section was missing. update() compares them with fresh values to choose which change flags
	 * to set and which caches to clear.
	 */
	private long buttonsHash;
	private long eventsHash;
	private long pagesHash;
	private long bannersHash;
	private long mediasHash;
	private long alertsHash;

	/**
	 * Language code that initLanguages moves to the front of languages when the festival offers
	 * it.
	 */
	private String preferredLanguage;

	/**
	 * Wall-clock milliseconds of the last update() that finished without an exception, set even
	 * when no newer data arrived.
	 */
	private long lastSuccessfulUpdate;
	
	/**
	 * Monitor guarding listeners only, separate from dataLock, so registering a listener never
	 * waits on a data update.
	 */
	private Object dataChangeNotificationLock;
	
	/**
	 * The data lock is used to restrict access to underlying JSON data structures when the data
	 * is updated. Before accessing the underlying JSON data structures, in, for example,
	 * findEvent(), the client class must acquire the read lock. When updating, across all threads,
	 * the client class, in update(), must acquire the write lock. This makes sure that while the
	 * underlying JSON data is being updated, no other thread can be reading the JSON data at the
	 * same time.
	 */
	private ReadWriteLock dataLock;

	/**
	 * Loads nothing: loadLocalData or update must run before the getters return data, and context
	 * must be set before any file or asset access.
	 */
	public AppData(Context context, long appId, String preferredLanguage)
	{
		this.context = context;
		this.appId = appId;
		this.jsonStore = new JsonStore();
		this.preferredLanguage = preferredLanguage;
		// Fair mode grants the lock roughly in arrival order, so a waiting write lock is not
		// starved by a steady stream of readers.
		this.dataLock = new ReentrantReadWriteLock(true);
		this.dataChangeNotificationLock = new Object();
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public long getMaxLastUpdated()
	{
		return maxLastUpdated;
	}

	public long getAppId() {
		try {
			Log.d(TAG, "In getAppId - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().lock();
			return appId;
		} finally {
			Log.d(TAG, "In getAppId - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().unlock();
		}
	}
	
	/**
	 * Counts top-level keys, so a store holding only the user key already counts as non-empty
	 * here.
	 */
	public boolean isEmpty()
	{
		try {
			Log.d(TAG, "In isEmpty - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().lock();
			return jsonStore.length() == 0;
		} finally {
			Log.d(TAG, "In isEmpty - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().unlock();
		}
	}
	
	public boolean hasData() { 
		try {
			Log.d(TAG, "In hasFinishedLoading - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().lock();
			return jsonStore.length() > 0;
		} finally {
			Log.d(TAG, "In hasFinishedLoading - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().unlock();
		}
	}

	/**
	 * Fetches new data and returns what changed. With fullReload, the whole set is downloaded to
	 * app<id>.json-full, parsed into a new store and swapped in, and every change flag is set.
	 * Otherwise only changes since maxLastUpdated are fetched and merged into the live store; when
	 * the reported timestamp is not newer, nothing is saved and null is returned. Timeouts and
	 * unknown hosts become NetworkErrorException, and IO, JSON and state errors become
	 * SynchronizeException. A non-200 response is returned inside the result. Because the method
	 * is synchronized, two updates never overlap.
	 */
	public synchronized DataUpdateResult update(boolean fullReload) throws SynchronizeException, NetworkErrorException
	{
		assert context != null : "Context not set before using AppData";

		DataUpdateResult res = null;
		try
		{
			// Read before any swap, because the store built by a full reload doesn't contain the
			// key.
			String userKey = this.getUserKey();
			if (fullReload)
			{
				Log.i(TAG, "Downloading Full JSON data set");
				// The download goes to a file before parsing, so a dropped connection fails before
				// the live store is touched; readers keep using the old store until setJsonStore.
				String dataFileName = getAppFileName() + "-full";
				copy(openUpdateFor(0, userKey),
					 context.openFileOutput(dataFileName, Context.MODE_PRIVATE));
				JsonStore newJsonStore = new JsonStore();

				// Don't load directly into jsonStore because it doesn't contain the
				// right data.
				long updateTimestamp = this.update(context.openFileInput(dataFileName), newJsonStore);
				this.maxLastUpdated = updateTimestamp;
				this.setJsonStore(newJsonStore);
				// Puts the key read above into the store just installed, so later requests still
				// send it.
				this.setUserKey(userKey);
				// The task serialises the store object passed here, which is the new one, on a
				// background thread.
				new SaveLocalJsonTask().execute(jsonStore);

				// Load the hashes for later comparison
				this.festivalHash = this.getFestivalHash();
				this.buttonsHash = this.getButtonsHash();
				this.eventsHash = this.getEventsHash();
				this.pagesHash = this.getPagesHash();
				this.bannersHash = this.getBannersHash();
				this.mediasHash = this.getMediasHash();
				this.alertsHash = this.getAlertsHash();
				
				res = new DataUpdateResult(this, 0, updateTimestamp);
				res.setFestivalChanged(true);
				res.setButtonsChanged(true);
				res.setEventsChanged(true);
				res.setPagesChanged(true);
				res.setBannersChanged(true);
				res.setMediasChanged(true);
				res.setAlertsChanged(true);
				
				// Invalidate the internal lists that depend on the
				// underlying data structures
				this.eventList = null;
				this.pageList = null;
				this.buttonList = null;
			}
			else
			{
				// The request is sent and its status checked before any lock is taken; only
				// reading and merging the body happen under the write lock.
				InputStream updateStream = openUpdateFor(maxLastUpdated, userKey);
				long updateTimestamp;
				// The merge's saveObject takes the class lock, so it is taken before the write
				// lock, in the order SaveLocalJsonTask and loadLocalData take them.
				synchronized(AppData.class) {
					try {
						Log.d(TAG, "Start update for changes since " + maxLastUpdated);
						dataLock.writeLock().lock();
						updateTimestamp = update(updateStream, this.jsonStore);
					} finally {
						dataLock.writeLock().unlock();
					}
				}

				// Example: with maxLastUpdated 1000, an update reporting 1000 leaves res null and
				// saves nothing, while one reporting 1500 sets the new mark and compares every
				// hash.
				if (updateTimestamp > maxLastUpdated)
				{
					long oldLastUpdated = this.maxLastUpdated;
					this.maxLastUpdated = updateTimestamp;

					// The data changed - let's make note of that and refresh
					// the finder caches
					new SaveLocalJsonTask().execute(jsonStore);

					// Load the hashes for comparison
					long newFestivalHash = this.getFestivalHash();
					long newButtonsHash = this.getButtonsHash();
					long newEventsHash = this.getEventsHash();
					long newPagesHash = this.getPagesHash();
					long newBannersHash = this.getBannersHash();
					long newMediasHash = this.getMediasHash();
					long newAlertsHash = this.getAlertsHash();
					
					res = new DataUpdateResult(this, oldLastUpdated, updateTimestamp);
					// Festival, banner, media and alert changes only set flags; these sections are
					// not cached here, so no list needs clearing.
					res.setFestivalChanged(this.festivalHash != newFestivalHash);
					
					if (this.buttonsHash != newButtonsHash) {
						res.setButtonsChanged(true);
						
						// Invalidate the button list.
						this.buttonList = null;
					}
					
					if (this.eventsHash != newEventsHash) {
						res.setEventsChanged(true);
						
						// Invalidate the local event list.
						this.eventList = null;
					}
					
					if (this.pagesHash != newPagesHash) {
						res.setPagesChanged(true);
						
						// Invalidate the local pages list.
						this.pageList = null;
					}
					
					res.setBannersChanged(this.bannersHash != newBannersHash);
					res.setMediasChanged(this.mediasHash != newMediasHash);
					res.setAlertsChanged(this.alertsHash != newAlertsHash);
					
					// Save the new hashes
					this.festivalHash = newFestivalHash;
					this.buttonsHash = newButtonsHash;
					this.eventsHash = newEventsHash;
					this.pagesHash = newPagesHash;
					this.bannersHash = newBannersHash;
					this.mediasHash = newMediasHash;
					this.alertsHash = newAlertsHash;
				}
			}
			
			// Set on both paths, including an incremental update that found nothing newer.
			this.lastSuccessfulUpdate = new Date().getTime();
		} catch (ConnectTimeoutException e) {
			throw new NetworkErrorException("Network is unavailable");
		} catch (UnknownHostException e) {
			throw new NetworkErrorException("Network is unavailable");
		} catch (IOException e) {
			throw new SynchronizeException(e);
		} catch (JSONException e) {
			throw new SynchronizeException(e);
		} catch (IllegalStateException e) {
			throw new SynchronizeException(e);
		} catch (HttpNotAuthorizedException e) {
			// Not thrown: the exception travels to the caller inside the result.
			res = new DataUpdateResult(e, this);
		}
		return res;
	}
	
	public long getLastSuccessfulUpdate() { return this.lastSuccessfulUpdate; }

	/**
	 * Asks the server for the newest Android build and returns its info only when
	 * isCurrentVersionOlder says the installed version is older. Otherwise it returns null, as it
	 * also does when the host is unknown or the connection times out. Other failures, a non-200
	 * response included, are thrown as SynchronizeException.
	 */
	public AndroidUpdateInfo appUpdateCheck() throws SynchronizeException {

		final String url = "https://festival-api.example/"
						 + "festival/"
						 + appId
						 + "/api/v"
						 + AppState.API_VERSION
						 + "/client/android";

		try {
			// A null user key sends the request without an Authorization header.
			InputStream input = openContent(url, null);
			JsonStore updateInfoStore = new JsonStore();
			MEAJsonReader reader = new MEAJsonReader(new InputStreamReader(input));
			
			try {
				reader.loadObjectInto(updateInfoStore);
				AndroidUpdateInfo info = new JsonAndroidUpdateInfo(updateInfoStore, this);
				PackageManager pm = this.context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

				Log.d(TAG, "Current version is " + pi.versionName + "-" + pi.versionCode);
				Log.d(TAG, "App market version is " + info.getVersion() + "-" + info.getVersionCode());

				if (isCurrentVersionOlder(pi.versionName, pi.versionCode, info.getVersion(), info.getVersionCode())) {
					return info;
				}
			} catch (JSONException e) {
				throw new SynchronizeException(e);
			} finally {
				reader.close();
			}
		} catch (UnknownHostException e) {

		} catch (ConnectTimeoutException e) {

		} catch (ClientProtocolException e) {
			throw new SynchronizeException(e);
		} catch (PackageManager.NameNotFoundException e) {
			throw new SynchronizeException(e);
		} catch (IOException e) {
			throw new SynchronizeException(e);
		} catch (HttpNotAuthorizedException e) {
			throw new SynchronizeException(e);
		}

		return null;
	}

	/**
	 * @param currentVersion The version of the app as installed.
	 * @param currentCode The version code of the app as installed.
	 * @param serverVersion The version of the app available in the app market
	 * @param serverCode The version code of the app available in the app market.
	 * @return <code>true</code> if the current version is smaller than <code>serverVersion</code>,
	 * 		   <code>false</code> otherwise.
	 */
	protected boolean isCurrentVersionOlder(String currentVersion, long currentCode, String serverVersion, long serverCode) {
		// Segments compare as integers, so 1.10.0 counts as newer than 1.9.5 even though it sorts
		// lower as text.
		String[] currentVersionNumbers = currentVersion.split("\\."); // need doublequotes and two backslashes
		String[] serverVersionNumbers = serverVersion.split("\\.");
		
		// If we get an unexpected version string from the server, don't freak out,
		// just assume we're using the current version.
		if (currentVersionNumbers.length != 3
		||  serverVersionNumbers.length != 3) {
			return false;
		}
		// for loop goes through all 3 elements of app version string
		int currentSegmentInt, serverSegmentInt; 
		// Example: 1.2.3 against 1.3.0 ties on 1, then 2 < 3 returns true. 1.2.3 against 1.2.3
		// leaves the loop and falls to the version codes, where 41 < 42 gives true. A non-numeric
		// segment ends the loop early with the same fallback.
		for (int i = 0; i < 3; i++)
		{
			try {
				currentSegmentInt = Integer.parseInt(currentVersionNumbers[i]);
				serverSegmentInt = Integer.parseInt(serverVersionNumbers[i]);
			} catch(NumberFormatException nfe) {
				System.out.println(nfe.toString()); 
				// On a parse error, fall back to comparing the version codes.
				break;
			}
		
			// if there was a change in any version number, use or don't use updater
			if (currentSegmentInt < serverSegmentInt) return true;
			if (currentSegmentInt > serverSegmentInt) return false;
		}
		// if there was no change in the version number string by this point, use or don't use updater based on version code comparison in server data.
		return currentCode < serverCode; 
	}
	
	/**
	 * Swaps the reference under the write lock: a reader already holding the read lock finishes on
	 * the old store, and every later reader sees the new one.
	 */
	private void setJsonStore(JsonStore newJsonStore) {
		Log.d(TAG, "In setJsonStore - acquiring JSON data write lock. Thread " + Thread.currentThread().getId());
		this.dataLock.writeLock().lock();
		jsonStore = newJsonStore;
		Log.d(TAG, "In setJsonStore - releasing JSON data write lock. Thread " + Thread.currentThread().getId());
		this.dataLock.writeLock().unlock();
	}

	/**
	 * Attempts to load JSON data locally from the disk and/or memory.
	 */
	public void loadLocalData() throws IOException, JSONException 
	{
		// Holds the class lock for the whole load, so no save task or saveObject write can change
		// the file while it is read.
		Log.d(TAG, "In loadLocalJSON - acquiring AppData class lock. Thread " + Thread.currentThread().getId());
		synchronized(AppData.class) {
			try
			{
				Log.i(TAG, "Loading local JSON");
				load(context.openFileInput(getAppFileName()));
				Log.i(TAG, "Done Loading local JSON");
			}
			catch (JSONException e)
			{
				// A corrupt local file is logged, not thrown, and the store keeps whatever the
				// reader had put into it.
				Log.e(TAG, "Error Parsing Local JSON Store", e);
				Crashlytics.logException(e);
			} catch (FileNotFoundException e) {
				try
				{
					Log.i(TAG, "Loading content from assets");
					copy(context.getAssets().open(getAppFileName()), context.openFileOutput(getAppFileName(), Context.MODE_PRIVATE));
					load(context.openFileInput(getAppFileName()));
				} catch (FileNotFoundException fnfe) {
					Log.w(TAG, "Error Parsing JSON from assets. Not an issue if just switched to a child app.", fnfe);
				}
			} catch (IOException e) {
				Log.e(TAG, "Error reading local JSON Store", e);
				Crashlytics.logException(e);
			}
		}
		Log.d(TAG, "In loadLocalJSON - releasing AppData class lock. Thread " + Thread.currentThread().getId());
	}

	private void copy(InputStream in, OutputStream out) throws IOException
	{
		// Both streams are the caller's fresh ones, and are closed here once copied.
		byte[] buf = new byte[4096];
		int len;
		try {
			// read returns -1 only at the end of the stream; each chunk of up to 4096 bytes is
			// written as soon as it is read.
			while((len = in.read(buf)) >= 0)
			{
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Builds the data request for this festival. A positive timestamp adds since, divided by 1000
	 * and rounded, e.g. 12345 becomes 12 and 12500 becomes 13. Zero omits it and asks for the full
	 * set.
	 */
	private InputStream openUpdateFor(long timestamp, String userKey) throws IOException, HttpNotAuthorizedException
	{
		Uri.Builder builder = new Uri.Builder()
			.scheme("https")
			.authority("festival-api.example")
			.path(String.format("/festival/%s/api/v%s", appId, AppState.API_VERSION));

		if (timestamp > 0)
		{
			builder.appendQueryParameter("since", Long.toString(Math.round(timestamp / 1000.0d)));
		}

		String url = builder.build().toString();
		return openContent(url, userKey);
	}

	/**
	 * Sends a GET and returns the response body stream, which the caller must close. Any status
	 * other than 200, not only an authorisation failure, is raised as HttpNotAuthorizedException.
	 * An Authorization header is added only when a user key is given.
	 */
	private InputStream openContent(String url, String userKey) throws IOException, ClientProtocolException, HttpNotAuthorizedException
	{
		HttpGet get = new HttpGet(url);
		// Prevent caching of the request.
		get.setHeader("Cache-Control", "no-cache");
		get.setHeader("Cache-Control", "no-store");
		if (userKey != null) {
			get.setHeader("Authorization", NetworkUtils.getBasicAuthString("api", userKey));
		}

		Log.d(TAG, "Downloading " + url);

		HttpClient client = HttpClientFactory.getClient();

		HttpResponse response = client.execute(get);
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new HttpNotAuthorizedException(response);
		}
		HttpEntity entity = response.getEntity();
		return entity.getContent();
	}

	/**
	 * Example: appId 42 gives app42.json; a full reload downloads to app42.json-full beside it.
	 */
	private String getAppFileName() {
		assert appId > 0 : "App id not set";
		return "app" + appId + ".json";
	}

	public void addListener(AppDataListener listener)
	{
		Log.d(TAG, "In addListener - acquiring listeners lock. Thread " + Thread.currentThread().getId());
		synchronized(this.dataChangeNotificationLock) {
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
		Log.d(TAG, "In addListener - releasing listeners lock. Thread " + Thread.currentThread().getId());
	}

	public void removeListener(AppDataListener listener) {
		Log.d(TAG, "In removeListener - acquiring listeners lock. Thread " + Thread.currentThread().getId());
		synchronized(this.dataChangeNotificationLock) {
			listeners.remove(listener);
		}
		Log.d(TAG, "In removeListener - releasing listeners lock. Thread " + Thread.currentThread().getId());
	}

	/**
	 * Takes a snapshot of the listeners under their lock, then posts one runnable that calls each
	 * of them. This method returns before any listener runs, and a listener added or removed after
	 * the snapshot doesn't change who hears this result.
	 */
	public void notifyListeners(final DataUpdateResult result) {
		Log.d(TAG, "In notifyListeners - acquiring listeners lock. Thread " + Thread.currentThread().getId());
		final AppDataListener[] listenersCopy;
		synchronized(this.dataChangeNotificationLock) {
			listenersCopy = new AppDataListener[listeners.size()];
			int i = 0;
			for(AppDataListener eachListener : listeners) {
				listenersCopy[i] = eachListener;
				i++;
			}
		}
		Log.d(TAG, "In notifyListeners - releasing listeners lock. Thread " + Thread.currentThread().getId());

		// Bound to the main looper, so the callbacks run on the UI thread whichever thread calls
		// this.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		// Tell all the listeners once on the main thread:
		handler.post(new Runnable() {
			@Override
			public void run() {
				for(AppDataListener listener : listenersCopy) {
					listener.onAppDataChanged(result);
				}
			}
		});
	}

	/**
	 * Clears the store in memory, then schedules a save, so the file on disk is overwritten with
	 * the emptied store in the background. The user key goes too, since it lives in the store.
	 */
	public void wipe()
	{
		wipeMemory();
		saveToFile();
	}
	
	public void saveToFile() {
		// 	Save to local storage
		new SaveLocalJsonTask().execute(jsonStore);
	}
	
	/**
	 * Removes every key through the store's key iterator under the write lock and resets
	 * maxLastUpdated, so the next incremental update asks for everything.
	 */
	public void wipeMemory() {
		try {
			Log.d(TAG, "In wipeMemory - acquiring JSON data write lock. Thread " + Thread.currentThread().getId());
			dataLock.writeLock().lock();
			Log.d(TAG, "Wiping JSON from memory");
			for(Iterator<?> keys = jsonStore.keys(); keys.hasNext();) {
				keys.next();
				keys.remove();
			}
			maxLastUpdated = 0;
		} finally {
			Log.d(TAG, "In wipeMemory - releasing JSON data write lock. Thread " + Thread.currentThread().getId());
			dataLock.writeLock().unlock();
		}
	}
	
	/**
	 * Deletes every private file whose name starts with app, event or page. That covers
	 * app<id>.json, its -full download, and the per-record events-<id> and pages-<id> files. The
	 * class lock keeps the deletion from overlapping a save task or saveObject.
	 */
	public void wipeFiles() {
		Log.d(TAG, "In wipeFiles - acquiring AppData class lock. Thread " + Thread.currentThread().getId());
		synchronized(AppData.class) {
			File dir = context.getFilesDir();
			File[] files = dir.listFiles();
			if(files != null) {
				for(File file : files) {
					if(
							file.getName().startsWith("app") ||
							file.getName().startsWith("event") ||
							file.getName().startsWith("page")
						) {
						file.delete();
					}
				}
			}
		}
		Log.d(TAG, "In wipeFiles - releasing AppData class lock. Thread " + Thread.currentThread().getId());
	}

	public List<Event> findEvents(Criteria<Event> criteria) {
		return findEvents(criteria, Event.NULL_COMPARATOR);
	}
	
	/**
	 * A null criteria returns the cached event list itself, not a copy, and the sort then reorders
	 * that cache in place. After a JSONException the result is the empty immutable list, and
	 * sorting it does nothing.
	 */
	public List<Event> findEvents(Criteria<Event> criteria, Comparator<Event> comparator)
	{
		List<Event> res = Collections.emptyList();

		try {
			if (criteria == null)
			{
				res = getEvents();
			}
			else
			{
				res = new ArrayList<Event>();
				for (Event each : getEvents())
				{
					if (criteria.matches(each))
					{
						res.add(each);
					}
				}
			}
		}
		catch(JSONException joe) {
			Log.e(TAG, "Error parsing events", joe);
			Crashlytics.logException(joe);
		}

		if (comparator != null)
		{
			Collections.sort(res, comparator);
		}

		return res;
	}

	/**
	 * An event is kept when any of its tag ids appears in the filter. Example: tags {3, 7} and
	 * filter {7, 9} keep it, once. A null or empty filter returns the cached list of all events.
	 */
	public List<Event> findEvents(long[] filterTagIds)
	{
		List<Event> res = new ArrayList<Event>();

		try {
			if (filterTagIds == null || filterTagIds.length == 0)
			{
				res = getEvents();
			}
			else
			{
				// The label lets a match skip the event's remaining tags and move straight to the
				// next event.
				events:
				for (Event eachEvent : getEvents())
				{
					long[] tag_ids = eachEvent.getTagIds();
					if (tag_ids == null) {
						Log.w(TAG, "tag ids array is null");
						continue;
					}
					for (long eachTagId : tag_ids)
					{
						for (long eachFilterTagId : filterTagIds)
						{
							if (eachTagId == eachFilterTagId)
							{
								// Added once, however many of its tags match.
								res.add(eachEvent);
								continue events;
							}
						}
					}
				}
			}
		}
		catch (JSONException e) {
			Crashlytics.logException(e);
		}

		return res;
	}

	/**
	 * Returns the first match in list order, or null when none match or parsing fails.
	 */
	public Event findEvent(Criteria<Event> criteria) {
		try {
			for (Event event : getEvents())
			{
				if (criteria.matches(event))
				{
					return event;
				}
			}
		}
		catch(JSONException joe) {
			Log.e(TAG, "Error parsing events", joe);
			Crashlytics.logException(joe);
		}
		return null;
	}

	public Event findEventById(final long id) {
		return findEvent(new Criteria<Event>() {
			@Override
			public boolean matches(Event candidate) {
				return candidate.getId() == id;
			}
		});
	}

	public List<Page> findPages(Criteria<Page> criteria) {
		return findPages(criteria, Page.NULL_COMPARATOR);
	}

	/**
	 * Page.ALL and Page.NULL_COMPARATOR are recognised by identity: the first returns the cached
	 * page list itself, and the second skips sorting. Any other comparator sorts the result in
	 * place, which for Page.ALL is the cache.
	 */
	public List<Page> findPages(Criteria<Page> criteria, Comparator<Page> comparator) {
		List<Page> res = Collections.emptyList();

		if (criteria == Page.ALL)
		{
			res = getPages();
		}
		else
		{
			res = new ArrayList<Page>();
			for (Page each : getPages())
			{
				if (criteria.matches(each))
				{
					res.add(each);
				}
			}
		}

		if (comparator != Page.NULL_COMPARATOR)
		{
			Collections.sort(res, comparator);
		}

		return res;
	}

	/**
	 * Returns null, not an empty list, when no tags are given.
	 */
	public List<Page> findPagesByEventTags(long[] eventTags, Comparator<Page> comparator) {
		if (eventTags == null || eventTags.length < 1) {
			return null;
		}
		else
		{
			return findPages(createMatchPagesByEventTagsCriteria(eventTags), comparator);
		}
	}

	/**
	 * Matches when any value in eventTags equals any of the page's related event ids. A null page,
	 * or a null or empty array on either side, never matches. Example: {4, 9} against related ids
	 * {9} matches.
	 */
	public static Criteria<Page> createMatchPagesByEventTagsCriteria(final long[] eventTags) {
		//Matches if page has at least one of the eventTag(s) being passed in.
		return new Criteria<Page>() {
			@Override
			public boolean matches(Page page) {
				if (eventTags == null || eventTags.length < 1 || page == null) {
					return false;
				}
				else {
					long[] p_eventTags = page.getRelatedEventIds();
					if (p_eventTags == null || p_eventTags.length < 1) {
						return false;
					}

					for (int i=0; i < eventTags.length; i++){
						for (int p=0; p < p_eventTags.length; p++)
						{
							if (eventTags[i] == p_eventTags[p])
							{
								return true;
							}
						}
					}
				}
				return false;
			}
		};
	}

	public Page findPage(Criteria<Page> criteria) {
		Page res = null;
		for (Page each : getPages())
		{
			if (criteria.matches(each))
			{
				res = each;
				break;
			}
		}
		return res;
	}

	public Page findPageById(final long id) {
		return findPage(new Criteria<Page>() {
			@Override
			public boolean matches(Page candidate) {
				return candidate.getId() == id;
			}
		});
	}

	/**
	 * Built on first use from the published events and reused until update() sets eventList to
	 * null because the events hash changed.
	 */
	private List<Event> getEvents() throws JSONException {
		if (this.eventList == null) {
			this.eventList = buildObjectsFromJsonArray(EVENTS, JsonEvent.class);
		}
		return this.eventList;
	}

	/**
	 * Hashes the section's string form under the read lock. Any exception, such as a missing key,
	 * yields 0, so a section that appears or disappears counts as changed.
	 */
	public long getEventsHash() {
		long res = 0;

		try
		{
			dataLock.readLock().lock();
			res = jsonStore.getString(EVENTS).hashCode();
		}
		catch (Exception e)
		{}
		finally {
			dataLock.readLock().unlock();
		}

		return res;
	}

	/**
	 * Only en, fr and es are accepted; any other value, null included, throws
	 * IllegalArgumentException.
	 */
	public static String labelLanguage(String iso639_3_code)
	{
		String res;

		if ("en".equals(iso639_3_code))
		{
			res = "English";
		}
		else if ("fr".equals(iso639_3_code))
		{
			res = "Français";
		}
		else if ("es".equals(iso639_3_code))
		{
			res = "Español";
		}
		else
		{
			throw new IllegalArgumentException("Not a recognized language code: \"" + iso639_3_code + "\"");
		}

		return res;
	}

	/**
	 * Built lazily from the festival on the first call; setPreferredLanguage rebuilds it.
	 */
	public String[] getLanguages()
	{
		if (languages == null)
		{
			initLanguages();
		}

		return languages;
	}

	public void setPreferredLanguage(String lang)
	{
		this.preferredLanguage = lang;
		initLanguages();
	}

	/**
	 * Copies the festival's languages with the preferred one moved to the front. Example: festival
	 * en, fr, es with preferred fr gives fr, en, es. If the festival lacks the preferred language,
	 * the order stays as given.
	 */
	private void initLanguages()
	{
		String[] languages = getFestival().getLanguages();
		this.languages = new String[languages.length];
		boolean foundPreferredLanguage = false;
		
		for(int i = 0; i < languages.length; i++)
		{
			if (languages[i].equals(this.preferredLanguage))
			{
				foundPreferredLanguage = true;
				break;
			}
		}
		
		int newLanguageIndex = 0;
		
		if (foundPreferredLanguage)
		{
			// Switch the preferred language to the top.
			this.languages[newLanguageIndex++] = this.preferredLanguage;
		}
		
		for(int oldLanguagesIndex = 0; oldLanguagesIndex < languages.length; oldLanguagesIndex++)
		{
			if (!languages[oldLanguagesIndex].equals(this.preferredLanguage))
			{
				this.languages[newLanguageIndex++] = languages[oldLanguagesIndex];
			}
		}
	}

	/**
	 * Wraps the festival object in a new JsonFestival on every call; returns null when the store
	 * holds no festival object.
	 */
	public Festival getFestival()
	{
		try {
			Log.d(TAG, "In getFestival - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().lock();
			return new JsonFestival(jsonStore.getJSONObject(FESTIVAL), this);
		} catch(JSONException joe) {
			return null;
		} finally {
			Log.d(TAG, "In getFestival - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().unlock();
		}
	}

	public long getFestivalHash() {
		long res = 0;

		try
		{
			dataLock.readLock().lock();
			res = jsonStore.getString(FESTIVAL).hashCode();
		}
		catch (Exception e)
		{}
		finally {
			dataLock.readLock().unlock();
		}

		return res;
	}

	/**
	 * On the first call it builds, under the read lock, a list of only the Android buttons sorted
	 * by ascending weight. That list is reused until update() clears it because the buttons hash
	 * changed.
	 */
	public List<Button> getButtons()
	{
		try {
			dataLock.readLock().lock();
			if (this.buttonList == null) {
				List<Button> allButtons = buildObjectsFromJsonArray(BUTTONS, JsonButton.class);

				if (allButtons == null) return null;

				this.buttonList = new ArrayList<Button>();
				for (Button button : allButtons) {
					if (button.isAndroidButton()) {
						this.buttonList.add(button);
					}
				}

				Collections.sort(this.buttonList, new Comparator<Button>() {
					@Override
					public int compare(Button lhs, Button rhs) {
						return (int)(lhs.getWeight() - rhs.getWeight());
					}
				});
			}
			return this.buttonList;
		} finally {
			dataLock.readLock().unlock();
		}
	}

	public long getButtonsHash() {
		long res = 0;

		try
		{
			dataLock.readLock().lock();
			res = jsonStore.getString(BUTTONS).hashCode();
		}
		catch (Exception e)
		{}
		finally {
			dataLock.readLock().unlock();
		}

		return res;
	}

	/**
	 * Searches a freshly built list of all published buttons, Android or not, rather than the
	 * cached list.
	 */
	public Button findButton(long id)
	{
		List<Button> buttons = buildObjectsFromJsonArray(BUTTONS, JsonButton.class);

		for(Button each : buttons)
		{
			if (each.getId() == id)
			{
				return each;
			}
		}
		
		return null;
	}

	/**
	 * With requireCoords, places whose latitude or longitude is NaN are dropped; otherwise the
	 * published list is returned as built.
	 */
	public List<Place> getPlaces(boolean requireCoords)
	{
		List<Place> allPlaces = buildObjectsFromJsonArray("places", JsonPlace.class);
		List<Place> places;
		if (requireCoords) {
			places = new ArrayList<Place>();
			for (Place place : allPlaces) {
				if (!Double.isNaN(place.getLatitude())
				&&  !Double.isNaN(place.getLongitude())) {
					places.add(place);
				}
			}
		}
		else {
			places = allPlaces;
		}
		return places;
	}

	public List<Place> getPlaces() {
		return getPlaces(false);
	}

	public List<EventTag> getEventTags() {
		return buildObjectsFromJsonArray("eventTags", JsonEventTag.class);
	}

	/**
	 * Each lookup rebuilds the whole tag list, so looking up n ids costs n full builds; the same
	 * holds for the other id lookups below.
	 */
	public EventTag getEventTag(long id) {
		for (EventTag tag : getEventTags()) {
			if (tag.getId() == id)
			{
				return tag;
			}
		}
		return null;
	}

	public List<PlaceTag> getPlaceTags() {
		return buildObjectsFromJsonArray("placeTags", JsonPlaceTag.class);
	}

	public PlaceTag getPlaceTag(int id) {
		for (PlaceTag tag : getPlaceTags()) {
			if (tag.getId() == id)
			{
				return tag;
			}
		}
		return null;
	}

	public List<Sponsor> getSponsors() {
		return buildObjectsFromJsonArray("sponsors", JsonSponsor.class);
	}

	public Sponsor getSponsor(int id) {
		for (Sponsor sponsor : getSponsors()) {
			if (sponsor.getId() == id)
			{
				return sponsor;
			}
		}
		return null;
	}

	public List<SponsorLevel> getSponsorLevels() {
		return buildObjectsFromJsonArray("sponsorLevels", JsonSponsorLevel.class);
	}

	public SponsorLevel getSponsorLevel(long id) {
		for (SponsorLevel sponsorLevel : this.getSponsorLevels()) {
			if (sponsorLevel.getId() == id)
			{
				return sponsorLevel;
			}
		}
		return null;
	}

	/**
	 * Keeps published banners aimed at all devices, at Android or at no target, sorted by
	 * BannerWeightComparator(true). The skip test reduces to requireImage with no images: with
	 * requireImage false it is false and every banner is kept, and with true only banners that
	 * have images remain.
	 */
	public List<Banner> getBanners(boolean requireImage)
	{
		List<Banner> result = new ArrayList<Banner>();

		try
		{
			Log.d(TAG, "In getBanners - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().lock();

			if (jsonStore.has(BANNERS))
			{
				for (JSONObject itemJson : new JsonObjectArrayIterator(jsonStore.getJSONArray(BANNERS)))
				{
					JsonBanner newItem = new JsonBanner(itemJson, this);
					if (newItem.getStatus() == STATUS_PUBLISHED) {
						// Hide the item if it's not targeted at android or all devices.
						if(newItem.getTarget() == null
							|| newItem.getTarget() == Banner.Target.ALL
							|| newItem.getTarget() == Banner.Target.ANDROID) {

							if (
									(!requireImage || newItem.getImages().isEmpty()) && requireImage
									)
							{
								continue;
							}

							result.add(newItem);
						}
					}
				}
			}

		} catch(JSONException joe) {
			Log.e(TAG, "Error parsing newsItems", joe);
			Crashlytics.logException(joe);
		} catch (Exception e) {
			Log.e(TAG, "Error building objects for array newsItems", e);
			Crashlytics.logException(e);
		} finally {
			Log.d(TAG, "In getBanners - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
			this.dataLock.readLock().unlock();
		}
		if (result != null) {
			Collections.sort(result, new Banner.BannerWeightComparator(true));
		}

		return result;
	}

	public long getBannersHash() {
		long res = 0;

		try
		{
			this.dataLock.readLock().lock();
			res = jsonStore.getString(BANNERS).hashCode();
		}
		catch (Exception e)
		{}
		finally {
			this.dataLock.readLock().unlock();
		}

		return res;
	}

	/**
	 * Returns the alerts for the current festival that match the user's audience and
	 * subscribed channels. Alerts without channels are always included. If no channel
	 * subscriptions are saved, returns an empty list.
	 */
	public List<Alert> getAlerts()
	{
		List<Alert> allAlerts = buildObjectsFromJsonArray(ALERTS, JsonAlert.class);

		AppState state = new AppState(this.context);
		// The user counts as authenticated when check-in info is saved; this decides whether
		// AUTHED or GUESTS alerts are shown.
		boolean isAuthed = state.getDelegatesChatCheckInInfo() != null;
		AlertChannelSubscriptions subscriptions = state.getSavedAlertChannelSubscriptions();
		
		List<Alert> result = new ArrayList<Alert>();
		if (subscriptions != null)
		{
			for(Alert eachAlert : allAlerts)
			{
				if (eachAlert != null)
				{
					Alert.Audience audience = eachAlert.getAudience();
					// Example: a GUESTS alert shows only when no check-in info is saved, and a
					// null audience counts like ALL.
					if (audience == null
					|| audience == Alert.Audience.ALL
					|| (audience == Alert.Audience.AUTHED && isAuthed)
					|| (audience == Alert.Audience.GUESTS && !isAuthed))
					{
						long[] channelIds = eachAlert.getChannelIds();
						if (channelIds == null)
						{
							// No channel specified - show the alert anyway.
							result.add(eachAlert);
						}
						else
						{
							// An alert with channels {3, 8} is added once when the user is
							// subscribed to 3 or 8; the break stops a second match from adding it
							// again.
							for(long eachChannelId : channelIds)
							{
								if (subscriptions.isSubscribedForChannel(eachChannelId))
								{
									result.add(eachAlert);
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Searches only the alerts getAlerts lets this user see, so the id of a hidden alert returns
	 * null.
	 */
	public Alert findAlert(long id)
	{
		List<Alert> alerts = getAlerts();
		if (alerts != null)
		{
			for(Alert temp : alerts)
			{
				if (temp != null && temp.getId() == id)
				{
					return temp;
				}
			}
		}

		return null;
	}

	/**
	 * Keeps published items whose languages array holds the first entry of getLanguages, which is
	 * the preferred language when the festival offers it. getLanguages may re-enter the read lock
	 * through getFestival, which a ReentrantReadWriteLock read lock allows. Any exception ends the
	 * scan and returns the items gathered so far.
	 */
	public List<NewsItem> getNewsItems() {
		List<NewsItem> result = new ArrayList<NewsItem>();

		try
		{
			Log.d(TAG, "In getNewsItems - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
			dataLock.readLock().lock();

			if (jsonStore.has("newsItems"))
			{
				for (JSONObject itemJson : new JsonObjectArrayIterator(jsonStore.getJSONArray("newsItems")))
				{
					if (itemJson.getInt("status") == STATUS_PUBLISHED 
							&& contains(itemJson.getJSONArray("languages"), getLanguages()[0])) {
						result.add(new JsonNewsItem(itemJson, this));
					}
				}
			}

		} catch(JSONException joe) {
			Log.e(TAG, "Error parsing newsItems", joe);
			Crashlytics.logException(joe);
		} catch (Exception e) {
			Log.e(TAG, "Error building objects for array newsItems", e);
			Crashlytics.logException(e);
		} finally {
			Log.d(TAG, "In getNewsItems - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
			this.dataLock.readLock().unlock();
		}

		return result;
	}
	
	/**
	 * Compares with item.equals on each element, so only string elements can match; a read error
	 * counts as no match.
	 */
	private boolean contains(JSONArray array, String item) {
		try {
			for(int i = 0; i < array.length(); i++) {
				if(item.equals(array.get(i))) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<MediaTag> getMediaTags() {
		return buildObjectsFromJsonArray("mediaTags", JsonMediaTag.class);
	}

	public List<TicketPackage> getTicketPackages() {
		return buildObjectsFromJsonArray("ticketPackages", JsonTicketPackage.class);
	}

	public TicketPackage getTicketPackage(long id) {
		for (TicketPackage tp : getTicketPackages())
		{
			if (tp.getId() == id)
			{
				return tp;
			}
		}

		return null;
	}

	/**
	 * Published items of type link or page become JsonInformationLink or JsonInformationPage, and
	 * other types are skipped. A JSONException ends the scan and returns the items gathered so
	 * far.
	 */
	public List<InformationItem> getInformationItems()
	{
		List<InformationItem> informationItems = new ArrayList<InformationItem>();

		try
		{
			Log.d(TAG, "In getInformationItems - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
			this.dataLock.readLock().lock();
			if (jsonStore.has("informationItems"))
			{
				String type;
				int status;

				for (JSONObject informationItemJson : new JsonObjectArrayIterator(jsonStore.getJSONArray("informationItems")))
				{
					type = informationItemJson.getString("type");
					status = informationItemJson.getInt("status");

					if (status == STATUS_PUBLISHED)
					{
						if ("link".equals(type))
						{
							informationItems.add(new JsonInformationLink(informationItemJson, this));
						}
						else if ("page".equals(type))
						{
							informationItems.add(new JsonInformationPage(informationItemJson, this));
						}
					}
				}
			}
		} catch (JSONException e) {

		} finally {
			Log.d(TAG, "In getInformationItems - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
			this.dataLock.readLock().unlock();
		}

		return informationItems;
	}

	/**
	 * Calls the target class's public (JSONObject, AppData) constructor, through reflection, for
	 * each published element of the named array. A missing array gives an empty list. Any failure,
	 * such as a missing constructor or one that throws, is logged, and the elements built before
	 * it are returned. The result is never null.
	 */
	private <T> List<T> buildObjectsFromJsonArray(String arrayName, Class target) {
		List<T> result = new ArrayList<T>();

		try
		{
			Log.d(TAG, "In buildObjectsFromJsonArray - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
			this.dataLock.readLock().lock();
			// Looked up before the loop, so a target without this constructor fails at once and
			// yields an empty list.
			Constructor<T> constructor = target.getConstructor(JSONObject.class, AppData.class);

			if (jsonStore.has(arrayName))
			{
				for (JSONObject itemJson : new JsonObjectArrayIterator(jsonStore.getJSONArray(arrayName)))
				{
					if (itemJson.getInt("status") == STATUS_PUBLISHED) {
						result.add(constructor.newInstance(itemJson, this));
					}
				}
			}

		} catch(JSONException joe) {
			Log.e(TAG, "Error parsing " + arrayName, joe);
			Crashlytics.logException(joe);
		} catch (Exception e) {
			Log.e(TAG, "Error building objects for array " + arrayName, e);
			Crashlytics.logException(e);
		} finally {
			Log.d(TAG, "In buildObjectsFromJsonArray - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
			this.dataLock.readLock().unlock();
		}

		return result;
	}

	public List<Media> getMedias() {
		return buildObjectsFromJsonArray(MEDIA, JsonMedia.class);
	}

	public long getMediasHash() {
		long res = 0;

		try
		{
			// Hashed the same way as getEventsHash: a missing section gives 0.
			res = jsonStore.getString(MEDIA).hashCode();
		}
		catch (JSONException e)
		{}

		return res;
	}

	public long getAlertsHash() {
		long res = 0;

		try
		{
			res = jsonStore.getString(ALERTS).hashCode();
		}
		catch (JSONException e)
		{}

		return res;
	}

	public MediaTag getMediaTag(int id) {
		for (MediaTag tag : getMediaTags())
		{
			if (tag.getId() == id)
			{
				return tag;
			}
		}
		return null;
	}

	/**
	 * Keeps the order of filterTags, and an unknown id adds a null entry in its place; a null
	 * array gives an empty list.
	 */
	public List<PageTag> findPageTags(long[] filterTags)
	{
		List<PageTag> tags = new ArrayList<PageTag>();

		if (filterTags != null)
		{
			for (long each : filterTags)
			{
				tags.add(getPageTag(each));
			}
		}

		return tags;
	}

	public PageTag getPageTag(long id)
	{
		for (PageTag tag : getPageTags()) {
			if (tag.getId() == id)
			{
				return tag;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match on the name; a null or empty name returns null without
	 * searching.
	 */
	public PageTag getPageTag(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		for (PageTag tag : getPageTags()) {
			if (name.compareTo(tag.getName()) == 0)
			{
				return tag;
			}
		}
		return null;
	}

	public List<PageTag> getPageTags()
	{
		return buildObjectsFromJsonArray("pageTags", JsonPageTag.class);
	}

	/**
	 * Built on first use and cleared by update() when the pages hash changes, or by updatePage
	 * when it edits the pages array.
	 */
	private List<Page> getPages() {
		if (this.pageList == null) {
			this.pageList = buildObjectsFromJsonArray(PAGES, JsonPage.class);
		}
		return this.pageList;
	}

	public long getPagesHash() {
		long res = 0;

		try
		{
			dataLock.readLock().lock();
			res = jsonStore.getString(PAGES).hashCode();
		}
		catch (Exception e)
		{}
		finally {
			dataLock.readLock().unlock();
		}

		return res;
	}

	/**
	 * Searches every published place, with or without coordinates.
	 */
	public Place getPlace(long placeId) {
		for (Place place : this.getPlaces()) {
			if (place.getId() == placeId) return place;
		}
		return null;
	}

	public List<Route> getRoutes() {
		return buildObjectsFromJsonArray("routes", JsonRoute.class);
	}

	/**
	 * Loads the JSON data represented by the passed stream directly into memory. The stream is
	 * closed when this method returns.
	 * @param updateStream to data to load to memory
	 * @throws IOException if there is an issue with the passsed stream
	 * @throws JSONException if the response seems to be invalid JSON
	 */
	private void load(InputStream updateStream) throws IOException, JSONException
	{
		long start = new Date().getTime();
		Reader streamReader = new InputStreamReader(updateStream);
		MEAJsonReader reader = new MEAJsonReader(streamReader);

		try
		{
			Log.d(TAG, "In load - acquiring JSON data write lock. Thread " + Thread.currentThread().getId());
			// The store is filled and maxLastUpdated set under one write lock, so no reader sees
			// the new data paired with the old timestamp.
			this.dataLock.writeLock().lock();
			reader.loadObjectInto(jsonStore);
			this.maxLastUpdated = reader.getMaxLastUpdated();
		} finally {
			Log.d(TAG, "In load - releasing JSON data write lock. Thread " + Thread.currentThread().getId());
			this.dataLock.writeLock().unlock();
			// Closed after the lock is released, in finally so that a parse failure still closes
			// it.
			reader.close();
		}
		long end = new Date().getTime();
		Log.i(TAG, "Load took " + (end - start) + " ms");
	}

	/**
	 * Applies the updates from the provided stream to the given store. The stream is closed
	 * when this method returns.
	 * @param updateStream Stream of data containing updates
	 * @param updateTarget The store the updates are applied to
	 * @return The latest modification timestamp found in the update
	 * @throws IOException if there is an issue with the passsed stream
	 * @throws JSONException if the response seems to be invalid JSON
	 */
	private long update(InputStream updateStream, JsonStore updateTarget) throws IOException, JSONException
	{
		// The update is one JSON object whose members are sections. An array section merges
		// element by element into the stored array of that name through updateJsonArray, or
		// becomes a new array when none is stored. An object section replaces the stored one, and
		// a null section is skipped, leaving the stored one alone. Array elements pass through
		// shrinkObject first. Locking is left to the caller: a full reload fills a private store,
		// and the incremental path holds the write lock.
		final MEAJsonReader reader = new MEAJsonReader(new InputStreamReader(updateStream));
		reader.beginObject();

		long start = new Date().getTime();
		while(reader.peek() != JsonToken.END_OBJECT)
		{
			String objectName = reader.nextName();
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				// The instanceof test keeps a stored value that isn't an array from being merged
				// into; such a value is replaced by a new array instead.
				if(updateTarget.has(objectName)
				&& updateTarget.get(objectName) instanceof JSONArray){
					JSONArray targetArray = updateTarget.getJSONArray(objectName);
					while(reader.peek() != JsonToken.END_ARRAY) {
						updateTarget.updateJsonArray(targetArray, shrinkObject(objectName, reader.nextObject()));
					}
				}else{
					// Add a new JSONArray node to the JsonStore.
					copyShrunkenArrayMembers(reader, objectName, updateTarget);
				}
				reader.endArray();
			} else	if (reader.peek() == JsonToken.BEGIN_OBJECT){
				updateTarget.put(objectName, reader.nextObject());
			} else if(reader.peek() == JsonToken.NULL) {
				reader.nextNull();
			}
		}
		reader.close();
		long end = new Date().getTime();
		Log.d(TAG, "Update took " + (end - start) + "ms");
		return reader.getMaxLastUpdated();
	}

	/**
	 * Reads members of the current array being read from the provided read and saves them to
	 * the specified JsonStore.
	 * @throws JSONException 
	 * @throws IOException 
	 */
	private void copyShrunkenArrayMembers(MEAJsonReader reader, String type, JsonStore dstJsonStore) throws IOException, JSONException {
		// Builds a new array in input order and puts it under type, replacing whatever was stored
		// there.
		JSONArray newArray = new JSONArray();
		while(reader.peek() != JsonToken.END_ARRAY) {
			newArray.put(newArray.length(), shrinkObject(type, reader.nextObject()));
		}

		dstJsonStore.put(type, newArray);
	}

	/**
	 * Only events and pages are shrunk, and only after saveObject has written their full copy to
	 * disk. If that write fails, the object keeps every field, so no field is dropped without a
	 * copy on disk. Other sections pass through unchanged.
	 */
	private JSONObject shrinkObject(String type, JSONObject object) throws JSONException {
		if(EVENTS.equals(type)) {
			if (saveObject(type, object)) {
				object = shrinkEvent(object);
			}
		} else if(PAGES.equals(type)) {
			if (saveObject(type, object)) {
				object = shrinkPage(object);
			}
		}
		return object;
	}

	/**
	 * Writes the whole object to the private file <type>-<id>, e.g. events-17, replacing any
	 * earlier copy. Returns false on any failure, a missing id included, and never throws.
	 */
	private boolean saveObject(String objectType, JSONObject object) {
		boolean success = false;
		try {

			Log.d(TAG, "Saving " + objectType + object.getLong("id"));
			Log.d(TAG, "In saveObject - acquiring AppData class lock. Thread " + Thread.currentThread().getId());
			// The class lock keeps this write from overlapping a save task or wipeFiles.
			synchronized (AppData.class) {
				FileOutputStream out = this.context.openFileOutput(objectType + "-" + object.getLong("id"), Context.MODE_PRIVATE);
				try {
					out.write(object.toString().getBytes());
				} finally {
					out.close();
				}
			}
			Log.d(TAG, "In saveObject - releasing AppData class lock. Thread " + Thread.currentThread().getId());
			success = true;
		} catch(Exception e) {
			Log.e(TAG, "Unable to store event", e);
			Crashlytics.logException(e);
		}
		return success;
	}

	/**
	 * Removes the listed fields, in place, from each of the en, fr and es sub-objects and returns
	 * the same object. Languages the event lacks are skipped, and fields a language lacks are
	 * ignored.
	 */
	private JSONObject shrinkEvent(JSONObject event) throws JSONException {
		String[] langs = new String[] { "en", "fr", "es"};
		for(String lang : langs) {
			if(event.has(lang)) {
				JSONObject langObj = event.getJSONObject(lang);
				for(String field : new String[] {"description", "facebookShareUrl", "facebookShareMessage", "url", "tweetMessage", "photos", "videos", "ticketPhoneNumber"}) {
					langObj.remove(field);
				}
			}
		}

		return event;
	}

	/**
	 * Same scheme as shrinkEvent, but only body is removed.
	 */
	private JSONObject shrinkPage(JSONObject page) throws JSONException {
		String[] langs = new String[] { "en", "fr", "es"};
		for(String lang : langs) {
			if(page.has(lang)) {
				JSONObject langObj = page.getJSONObject(lang);
				for(String field : new String[] {"body"}) {
					langObj.remove(field);
				}
			}
		}

		return page;
	}

	/**
	 * Reads the full record saved by saveObject from <type>-<id>, falling back to the bundled
	 * asset <type>-<id>.json only when that file doesn't exist. Returns null when the record can't
	 * be read or parsed. An IO error on an existing private file returns null without trying the
	 * asset.
	 */
	public JSONObject expandJson(String type, long id) throws JSONException
	{
		JSONObject res = null;

		try
		{
			final FileInputStream fis = context.openFileInput(type + "-" + id);
			try
			{
				res = new JSONObject(new String(IOUtils.readFullBytes(fis)));
			}
			catch(IOException ioe) {}
			finally {
				IOUtils.closeQuietly(fis);
			}
		} catch(FileNotFoundException fnfe) {
			try {
				final InputStream stream = context.getAssets().open(type + "-" + id + ".json");
				try {
					res = new JSONObject(new String(IOUtils.readFullBytes(stream)));
				} finally {
					stream.close();
				}
			}
			catch(IOException ioe) {
				Log.e(TAG, "Loading expansion from assets should never fail", ioe);
				Crashlytics.logException(ioe);
			}
			catch(JSONException joe) {}
		}
		catch(JSONException joe) {}

		return res;
	}

	/**
	 * Writes the page's JSON to pages-<id>, the name expandJson reads for type pages; closing the
	 * PrintStream also closes the file stream.
	 */
	private void savePageToFile(Page page) throws FileNotFoundException {
		FileOutputStream fos = this.context.openFileOutput("pages-" + page.getId(), Context.MODE_PRIVATE);
		PrintStream out = new PrintStream(fos);

		out.print(page.toJson().toString());
		out.close();
	}

	/**
	 * A null array throws NullPointerException, and an unknown id adds a null entry in its place.
	 */
	public List<EventTag> findEventTags(long[] filterTagIds)
	{
		List<EventTag> tags = new ArrayList<EventTag>(filterTagIds.length);

		for (long eachTagId : filterTagIds)
		{
			tags.add(getEventTag(eachTagId));
		}

		return tags;
	}

	/**
	 * @param name The name of the tag to find
	 * @return The matching tag, or null if no such tag exists
	 */
	public MediaTag getMediaTag(String name)
	{
		for (MediaTag each : getMediaTags())
		{
			if (each.getName().equals(name))
			{
				return each;
			}
		}

		return null;
	}

	public List<Media> findMedias(Criteria<Media> criteria) {
		List<Media> res = new ArrayList<Media>();
		for (Media each : getMedias())
		{
			if (criteria.matches(each))
			{
				res.add(each);
			}
		}
		return res;
	}

	public Media findMedia(Criteria<Media> criteria) {
		for (Media each : this.getMedias())
		{
			if (criteria.matches(each))
			{
				return each;
			}
		}
		return null;
	}

	public MediaTag findMediaTag(Criteria<MediaTag> criteria) {
		for (MediaTag each : this.getMediaTags())
		{
			if (criteria.matches(each))
			{
				return each;
			}
		}
		return null;
	}

	public int getListenerCount() {
		int count;
		Log.d(TAG, "In getListenerCount - acquiring listeners lock. Thread " + Thread.currentThread().getId());
		synchronized(this.dataChangeNotificationLock) {
			count = this.listeners.size();
		}
		Log.d(TAG, "In getListenerCount - releasing listeners lock. Thread " + Thread.currentThread().getId());
		return count;
	}

	/**
	 * Matches events whose id is any of ids, then hands comparator to findEvents; a null
	 * comparator leaves list order.
	 */
	public List<Event> findEventsById(final long[] ids, Comparator<Event> comparator) {
		return findEvents(new Criteria<Event>() {
			@Override
			public boolean matches(Event candidate) {
				for(int i = 0; i < ids.length; i++) {
					if(candidate.getId() == ids[i]) return true;
				}
				return false;
			}
		}, comparator);
	}

	/**
	 * With no tag ids, returns Page.ALL itself, so findPages can take its shortcut to the cached
	 * list. Any id makes a criteria, including ids with no tag, which put null into filterTags.
	 */
	public Criteria<Page> buildPageCriteriaFromFilterTags(long[] filterTagIds) {
		final List<PageTag> filterTags = findPageTags(filterTagIds);
		return filterTags.size() > 0
			 ? new Criteria<Page>() {
					@Override
					public boolean matches(Page candidate) {
						return candidate.hasTags(filterTags);
					}
			   }
			 : Page.ALL;
	}

	/**
	 * Filters getNewsItems and sorts the matches with comparator.
	 */
	public List<NewsItem> findNewsItems(Criteria<NewsItem> criteria, Comparator<NewsItem> comparator) {
		List<NewsItem> newsItems = new ArrayList<NewsItem>();
		for (NewsItem newsItem : getNewsItems())
		{
			if (criteria.matches(newsItem)) {
				newsItems.add(newsItem);
			}
		}
		Collections.sort(newsItems, comparator);
		return newsItems;
	}

	public NewsItem findNewsItem(Criteria<NewsItem> criteria) {
		for(NewsItem newsItem : getNewsItems()) {
			if(criteria.matches(newsItem)) return newsItem;
		}
		return null;
	}

	public NewsItem findNewsItemById(final long newsItemId) {
		return findNewsItem(new Criteria<NewsItem>() {
			@Override
			public boolean matches(NewsItem candidate) {
				return candidate.getId() == newsItemId;
			}
		});
	}

	public Sponsor findSponsorById(long id) {
		for (Sponsor sponsor : getSponsors())
		{
			if (sponsor.getId() == id)
			{
				return sponsor;
			}
		}
		return null;
	}

	/**
	 * Updates a page within the app's JSON data.
	 * @param cachedPage the page to be updated. If the page does not already exist within the app,
	 * it is added.
	 */
	public void updatePage(Page cachedPage) {
		try {
			// Runs entirely under the write lock, so no reader sees the array mid-change; the
			// cached page list is cleared whenever the array changes, so getPages rebuilds it.
			dataLock.writeLock().lock();
			if(!jsonStore.has(AppData.PAGES) || jsonStore.isNull(AppData.PAGES)) {
				// Set the list containing the updated object as the pages list.
				JSONArray pagesJsonArray = new JSONArray();	
				pagesJsonArray.put(cachedPage.toJson());
				try {
					jsonStore.put(AppData.PAGES, pagesJsonArray);
					this.pageList = null;
				} catch (JSONException e) {
					Crashlytics.logException(e);
				}
			}else{
			
				JSONArray pagesJsonArray;
				try {
					pagesJsonArray  = jsonStore.getJSONArray(AppData.PAGES);
					// Iterate through the list of pages in the JSONStore.
					boolean pageFound = false;
					// Every entry with the same id is replaced, not just the first, and entries
					// that aren't JSON objects are left in place.
					for(int i = 0; i < pagesJsonArray.length(); i++) {
						JSONObject pageJsonObj;
						// Wrap retrieving the JSONObject in a try/catch to ensure we don't delete pages
						//  we can't parse or read from the JSONArray.
						try{
							pageJsonObj = pagesJsonArray.getJSONObject(i);
						}catch(JSONException jsone){
							continue;
						}
						// Parse the JSONObject into a Page.
						Page eachPage = new JsonPage(pageJsonObj, this);
						if(eachPage.getId() == cachedPage.getId()) {
							try {
								// Update the page.
								pagesJsonArray.put(i, cachedPage.toJson());
								// Invalidate the pages list so it will be rebuilt from the JSONArray
								//  the next time it is needed.
								this.pageList = null;
								savePageToFile(cachedPage);
							}catch(JSONException e) {
								Crashlytics.logException(e);
							}catch(FileNotFoundException fnfe) {
								Log.e(TAG, fnfe.getMessage());
							}
							pageFound = true;
						}
					}
					// A page not found by id is appended and also written to its own file.
					if(!pageFound) {
						pagesJsonArray.put(cachedPage.toJson());
						this.pageList = null;
						try {
							savePageToFile(cachedPage)	;
						}catch(FileNotFoundException fnfe) {
							Log.e(TAG, fnfe.getMessage());
						}
					}
				} catch (JSONException e1) {
					Crashlytics.logException(e1);
				}
			}
		} finally {
			dataLock.writeLock().unlock();
		}
	}

	/**
	 * Kept in the JSON store, so wipeMemory clears it and the next save writes it to disk.
	 */
	public void setUserKey(String userKey) {
		try {
			jsonStore.put(USER_KEY, userKey);
		} catch (JSONException ignored) {}
	}

	/**
	 * Null when no key is stored, in which case requests go without an Authorization header.
	 */
	public String getUserKey() {
		if (jsonStore.has(USER_KEY))
		{
			try
			{
				return jsonStore.getString(USER_KEY);
			} catch (JSONException e) {

			}
		}

		return null;
	}

	/**
	 * Writes the given store's text form to app<id>.json on a background thread. It takes the
	 * class lock and then the read lock, the same order used by update and loadLocalData, so the
	 * store cannot change while it is written. MODE_PRIVATE without append replaces the earlier
	 * file. IO failures are logged, not thrown.
	 */
	private class SaveLocalJsonTask extends AsyncTask<JsonStore, Void, Void> {

		@Override
		protected Void doInBackground(JsonStore... params) {

			// The store passed at execute time; after a full reload this is the newly installed
			// store.
			JsonStore localJSON = params[0];
			FileOutputStream fos = null;
			Log.d(TAG, "In SaveLocalJsonTask - acquiring AppData class lock. Thread " + Thread.currentThread().getId());
			synchronized(AppData.class) {
				try
				{
					Log.d(TAG, "In SaveLocalJsonTask - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
					dataLock.readLock().lock();
					String filename = getAppFileName();
					Log.d(TAG, "Save the update to " + filename);
					fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
					long start = new Date().getTime();
					PrintStream out = new PrintStream(fos);

					out.print(localJSON.toString());
					out.flush();
					long end = new Date().getTime();
					Log.d(TAG, "SaveLocalJsonTask took " + (end - start) + " ms");
				} catch (IOException ioe) {
					Log.e(TAG, "Could not save JSON to cache", ioe);
					Crashlytics.logException(ioe);
				} finally {
					Log.d(TAG, "In SaveLocalJsonTask - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
					dataLock.readLock().unlock();
					if (fos != null)
					{
						try
						{
							fos.close();
						} catch(IOException ioe) {
							Log.e(TAG, "Could not close file output stream", ioe);
							Crashlytics.logException(ioe);
						}
					}
				}
			}
			Log.d(TAG, "In SaveLocalJsonTask - releasing AppData class lock. Thread " + Thread.currentThread().getId());
			return null;
		}
	}
	
	/**
	 * Called on the main thread by notifyListeners, once per posted result.
	 */
	public static interface AppDataListener {
		public void onAppDataChanged(DataUpdateResult result);
	}

	public List<Question> getQuestions() {
		return buildObjectsFromJsonArray(QUESTIONS, JsonQuestion.class);
	}

	public List<AlertChannel> getAlertChannels() {
		return buildObjectsFromJsonArray(ALERT_CHANNELS, JsonAlertChannel.class);
	}
}
