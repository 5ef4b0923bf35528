/*
 * Tests the data layer against app 1561's sample data under Robolectric: loading the saved app
 * data, stats counters, favourites, a sync that overlaps a save, closing of files, and the parsing
 * and merge rules. setUp resets the backend and makes a fresh AppState for each test. A test
 * either installs the sample data as it is, or reads the sample app JSON, edits it and writes it
 * as the saved app file before calling loadData. Updates are simulated by editing a section on the
 * backend and calling trySynchronize. Where possible the expected values are worked out from the
 * backend's own sections, such as published ids and the latest lastUpdated.
 */
package com.miretra.mea2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.miretra.mea2.AlertChannelSubscriptions;
import com.miretra.mea2.AppState;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.mea2.testutil.Wait;
import com.miretra.util.ImageCache;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data layer's jobs on app 1561's sample data (loading the saved data, stats, favourites) and
 * the rules they rest on (published status, localized fields, dates, incremental merge by id).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * APP is the sample app's id, taken from SampleData.
     */
    private static final long APP = SampleData.APP_ID;
    /**
     * A lastUpdated value that marks edited items as changed; a second round uses 2099-01-02 so
     * that it is newer than this one.
     */
    private static final String LATER = "2099-01-01T00:00:00+0000";

    private Application context;
    private AppState appState;

    @Before
    public void setUp() {
        Backend.reset();
        context = RuntimeEnvironment.getApplication();
        appState = new AppState(context);
    }

    // ---- jobs

    @Test
    public void savedAppDataLoadsIntoTheFinders() throws Exception {
        SampleData.install(APP);
        AlertChannelSubscriptions subscriptions = new AlertChannelSubscriptions();
        // Subscribes to every alert channel in the sample data, since the alerts assertion expects
        // every published alert.
        for (JSONObject channel : section("alertChannels")) {
            subscriptions.setSubscription(channel.getLong("id"), true);
        }
        appState.updateAlertChannelSubscriptions(subscriptions, false);

        AppData data = appState.loadData();

        assertEquals(APP, data.getFestival().getId());
        // Buttons count only if their targets array holds android, and news items only if their
        // languages array holds en.
        assertEquals(publishedIds("buttons", "targets", "android"), ids(data.getButtons()));
        assertEquals(publishedIds("pages", null, null), ids(data.findPages(Page.ALL)));
        // The null is cast to pick the Criteria overload of findEvents rather than the one taking
        // tag ids.
        assertEquals(publishedIds("events", null, null), ids(data.findEvents((Criteria<Event>) null)));
        assertEquals(publishedIds("places", null, null), ids(data.getPlaces()));
        assertEquals(publishedIds("media", null, null), ids(data.getMedias()));
        assertEquals(publishedIds("banners", null, null), ids(data.getBanners(false)));
        assertEquals(publishedIds("alerts", null, null), ids(data.getAlerts()));
        assertEquals(publishedIds("newsItems", "languages", "en"), ids(data.getNewsItems()));
        assertEquals(publishedIds("informationItems", null, null), ids(data.getInformationItems()));
        assertEquals(publishedIds("questions", null, null), ids(data.getQuestions()));
    }

    @Test
    public void statsCountersCountAndPersist() throws Exception {
        SampleData.install(APP);
        StatsData stats = appState.getStats();

        // Event 601's counter goes 1 + 2 = 3, and each getCounter call is expected to return the
        // same counter.
        stats.getCounter(Counter.Type.EVENT_VIEW, 601).increment();
        stats.getCounter(Counter.Type.EVENT_VIEW, 601).add(2);
        stats.getCounter(Counter.Type.SETTINGS).increment();
        // A second StatsData for the same app raises settings to 2, so both instances must share
        // the saved file and counts.
        new StatsData(context, APP).getCounter(Counter.Type.SETTINGS).increment();

        // Counters are saved as stats_1561.json, keyed as event:view:601 and settings.
        JSONObject saved = readFile("stats_" + APP + ".json");
        assertEquals(3, saved.getInt("event:view:601"));
        assertEquals(2, saved.getInt("settings"));
    }

    @Test
    public void favouritesToggleAndAreKeptInTheUserFile() throws Exception {
        SampleData.install(APP);
        // A calendar named Personal is inserted and chosen, so favouriting an event is expected to
        // add exactly one calendar event.
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Personal");
        Uri calendarUri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
        appState.setFavoriteCalendar(ContentUris.parseId(calendarUri));
        AppData data = appState.loadData();
        Page page = data.findPageById(701);
        Event event = data.findEventById(601);

        // A toggle returns true when the item becomes a favourite.
        assertTrue(appState.getUser().toggleFavouritePage(page));
        assertTrue(appState.getUser().toggleFavouriteEvent(event, context, appState.getStats()));

        JSONObject saved = readFile("user" + APP + ".json");
        assertEquals("[701]", saved.getJSONArray("favouritePages").toString());
        assertEquals("[601]", saved.getJSONArray("favouriteEvents").toString());
        assertEquals(1, calendarEvents());

        // A new UserData reads the saved user file, so toggling again returns false and removes
        // both favourites along with the calendar event.
        UserData reopened = new UserData(context, data.getFestival());
        assertFalse(reopened.toggleFavouritePage(page));
        assertFalse(reopened.toggleFavouriteEvent(event, context, appState.getStats()));
        // A third instance reads the file once more to confirm the removals were saved.
        UserData again = new UserData(context, data.getFestival());
        assertFalse(again.isFavouritePage(page));
        assertFalse(again.isFavouriteEvent(event));
        assertEquals(0, calendarEvents());
    }

    @Test
    public void anUpdateGoesOnWhileTheSaveOfTheOneBeforeWaits() throws Exception {
        SampleData.install(APP);
        AppData data = appState.loadData();
        JSONArray pages = new JSONArray(Backend.get(APP, "pages"));
        byId(pages, 701).put("title", "Dana (changed)").put("lastUpdated", LATER);
        Backend.put(APP, "pages", pages.toString());
        // Created now but started only while the test thread holds the lock below.
        Thread next = new Thread(new Runnable() {
            public void run() {
                try {
                    appState.trySynchronize();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });

        final CountDownLatch busy = new CountDownLatch(1);
        // Occupies an AsyncTask worker until busy is counted down, so the first update's save has
        // to wait.
        new AsyncTask<Void, Void, Void>() { // the background tasks are busy: the first update's save waits
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();

        synchronized (AppData.class) { // and so is the app file
            // The test thread already holds the AppData.class monitor; monitors are reentrant, so
            // this thread's own sync can still enter it.
            assertTrue(appState.trySynchronize());
            byId(pages, 701).put("title", "Dana (updated)").put("lastUpdated", "2099-01-02T00:00:00+0000");
            Backend.put(APP, "pages", pages.toString());
            next.start();
            // The second sync's thread is blocked on a lock the test thread holds.
            Wait.until(10000, () -> next.getState() == Thread.State.BLOCKED);
            busy.countDown();
            // Once the worker is released, the save task runs and blocks too, with a frame of a
            // class named SaveLocalJsonTask on top.
            Wait.until(10000, () -> blocked("SaveLocalJsonTask"));
        }
        // Leaving the synchronized block frees the lock; the join gives the second sync up to
        // 10000 ms to finish.
        next.join(10000);

        assertFalse("deadlocked", next.isAlive());
        // The AppData loaded before either update must reflect the second one.
        assertEquals("Dana (updated)", data.findPageById(701).getTitle());
    }

    @Test
    public void theFilesOfUpdatesAndCachedImagesAreClosed() throws Exception {
        SampleData.install(APP);
        appState.loadData();
        ImageCache cache = new ImageCache(context);
        URL url = new URL("https://cms.example/files/img/cached.png");
        cache.save(url, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The baseline is taken after one save, so only handles left open by the loads below are
        // counted.
        int open = openFiles();

        for (int i = 0; i < 10; i++) {
            cache.load(url);
            cache.loadResized(url, 2, 2);
        }
        // A margin under 3 allows for a few handles held for other reasons, while ten unclosed
        // loads would exceed it.
        assertTrue(openFiles() - open < 3);

        // Every page and event gets LATER, is synced, then gets a day later and is synced again,
        // so two full rounds of updated files are written.
        for (String name : new String[] { "pages", "events" }) { // every page and event changes, twice
            JSONArray items = new JSONArray(Backend.get(APP, name));
            for (int i = 0; i < items.length(); i++) {
                items.getJSONObject(i).put("lastUpdated", LATER);
            }
            Backend.put(APP, name, items.toString());
        }
        assertTrue(appState.trySynchronize());
        Backend.put(APP, "pages", Backend.get(APP, "pages").replace(LATER, "2099-01-02T00:00:00+0000"));
        Backend.put(APP, "events", Backend.get(APP, "events").replace(LATER, "2099-01-02T00:00:00+0000"));
        assertTrue(appState.trySynchronize());
        assertTrue(openFiles() - open < 3);
    }

    // ---- rules

    @Test
    public void wholeNumberCoordinatesAreRead() throws Exception {
        JSONObject app = sampleApp();
        // Puts whole numbers, so the JSON holds integers rather than decimals for these
        // coordinates.
        byId(app.getJSONArray("places"), 501).put("latitude", 45).put("longitude", -75);
        install(app);

        Place place = appState.loadData().getPlace(501);

        assertEquals(45.0, place.getLatitude(), 0);
        assertEquals(-75.0, place.getLongitude(), 0);
    }

    @Test
    public void anEventWithSeveralOfTheFilterTagsIsFoundOnce() throws Exception {
        SampleData.install(APP);

        // Tag ids 102 and 103 both match event 602, and it must appear only once.
        List<Event> events = appState.loadData().findEvents(new long[] { 102, 103 }); // 602 has both

        assertEquals(1, events.size());
        assertEquals(602, events.get(0).getId());
    }

    @Test
    public void onlyPublishedItemsAreListed() throws Exception {
        JSONObject app = sampleApp();
        // Only status 2 counts as published in publishedIds, so statuses 1 and 3 hide these items.
        byId(app.getJSONArray("pages"), 702).put("status", 1);
        byId(app.getJSONArray("events"), 602).put("status", 3);
        install(app);

        AppData data = appState.loadData();

        assertNull(data.findPageById(702));
        assertNull(data.findEventById(602));
        // One page was hidden, so the count is the section's length minus one.
        assertEquals(app.getJSONArray("pages").length() - 1, data.findPages(Page.ALL).size());
    }

    @Test
    public void localizedFieldsFollowThePreferredLanguage() throws Exception {
        JSONObject app = sampleApp();
        JSONObject event = byId(app.getJSONArray("events"), 602);
        // The plain teaser is removed so that only the per-language objects can supply it.
        event.remove("teaser");
        event.put("en", new JSONObject().put("teaser", "Hello"));
        event.put("fr", new JSONObject().put("teaser", "Bonjour"));
        JSONObject place = byId(app.getJSONArray("places"), 501);
        place.remove("address");
        place.put("en", new JSONObject().put("address", "1 River Road"));
        // The French address is empty, and the test expects the English address instead.
        place.put("fr", new JSONObject().put("address", ""));
        install(app);
        AppData data = appState.loadData();

        data.setPreferredLanguage("fr");
        assertEquals("Bonjour", data.findEventById(602).getTeaser());
        assertEquals("1 River Road", data.getPlace(501).getAddress());
        // An event with no language objects keeps its plain title whatever the preferred language.
        assertEquals(byId(app.getJSONArray("events"), 601).getString("title"), data.findEventById(601).getTitle());

        data.setPreferredLanguage("en");
        assertEquals("Hello", data.findEventById(602).getTeaser());
    }

    @Test
    public void datesAreReadWithTheirOffset() throws Exception {
        JSONObject app = sampleApp();
        // 12:00 at +0200 is 10:00 UTC, and 06:00 at -0400 is also 10:00 UTC.
        byId(app.getJSONArray("events"), 602).getJSONArray("schedule").getJSONObject(0)
                .put("start", "2030-07-11T12:00:00+0200");
        byId(app.getJSONArray("newsItems"), 1601).put("publicationDate", "2024-06-20T06:00:00-0400");
        install(app);
        AppData data = appState.loadData();

        assertEquals(utc("2030-07-11T10:00:00"), data.findEventById(602).getStart().getMillis());
        assertEquals(utc("2024-06-20T10:00:00"), data.findNewsItemById(1601).getPublicationDate().getTime());
        // The saved data's latest lastUpdated must equal the greatest one found anywhere in the
        // app text.
        assertEquals(maxLastUpdated(app.toString()), data.getMaxLastUpdated());
    }

    @Test
    public void incrementalSyncMergesChangedItemsById() throws Exception {
        SampleData.install(APP);
        AppData data = appState.loadData();
        int pageCount = data.findPages(Page.ALL).size();
        JSONArray pages = new JSONArray(Backend.get(APP, "pages"));
        // One page changes, page 703 is unpublished and page 799, copied from 702, is added, so
        // the page count nets out unchanged (+1 - 1).
        byId(pages, 701).put("title", "Dana (changed)").put("lastUpdated", LATER);
        byId(pages, 703).put("status", 1).put("lastUpdated", LATER);
        pages.put(new JSONObject(byId(pages, 702).toString()).put("id", 799).put("title", "New page").put("lastUpdated", LATER));
        Backend.put(APP, "pages", pages.toString());
        final List<DataUpdateResult> results = new ArrayList<DataUpdateResult>();
        appState.addListener(new AppData.AppDataListener() {
            @Override
            public void onAppDataChanged(DataUpdateResult result) {
                results.add(result);
            }
        });

        // The second sync has nothing new, and the test expects it to send no change to the
        // listener.
        assertTrue(appState.trySynchronize());
        assertTrue(appState.trySynchronize());
        byId(pages, 701).put("title", "Dana (updated)").put("lastUpdated", "2099-01-02T00:00:00+0000");
        Backend.put(APP, "pages", pages.toString());
        assertTrue(appState.trySynchronize());
        // Runs the main looper so any listener calls queued there are delivered before results is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // Two results are expected: one from the first sync and one from the third.
        assertEquals(2, results.size());
        assertTrue(results.get(1).isPagesChanged());
        assertFalse(results.get(1).isEventsChanged());
        assertEquals("Dana (updated)", data.findPageById(701).getTitle());
        assertNull(data.findPageById(703));
        assertEquals("New page", data.findPageById(799).getTitle());
        assertEquals(pageCount, data.findPages(Page.ALL).size());
        // The event count is compared with the whole events section, which none of these edits
        // touch.
        assertEquals(data.findEvents((Criteria<Event>) null).size(), section("events").size());
    }

    // ---- helpers

    /** Whether a thread waits to enter a lock in the named class. */
    private static boolean blocked(String className) {
        // Checks every live thread for one in the BLOCKED state whose top stack frame's class name
        // contains the given text.
        for (Map.Entry<Thread, StackTraceElement[]> each : Thread.getAllStackTraces().entrySet()) {
            if (each.getKey().getState() == Thread.State.BLOCKED && each.getValue().length > 0
                    && each.getValue()[0].getClassName().contains(className)) {
                return true;
            }
        }
        return false;
    }

    /** The files of the app's data folder this process has open. */
    private int openFiles() throws Exception {
        // Counts the entries in /proc/self/fd whose canonical target lies under the app's data
        // folder, which relies on the Linux proc file system.
        String dataDir = context.getDataDir().getCanonicalPath();
        int open = 0;
        for (File each : new File("/proc/self/fd").listFiles()) {
            open += each.getCanonicalPath().startsWith(dataDir) ? 1 : 0;
        }
        return open;
    }

    private static JSONObject sampleApp() throws Exception {
        return new JSONObject(Backend.get(APP, "app"));
    }

    private void install(JSONObject app) throws Exception {
        // Writes the saved app file app1561.json in private mode, in UTF-8, before loadData is
        // called.
        OutputStream out = context.openFileOutput("app" + APP + ".json", Context.MODE_PRIVATE);
        out.write(app.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static List<JSONObject> section(String name) throws Exception {
        JSONArray array = new JSONArray(Backend.get(APP, name));
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    /** Ids of the section's published items; with a key, only those whose array there holds value. */
    private static TreeSet<Long> publishedIds(String name, String key, String value) throws Exception {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (JSONObject item : section(name)) {
            // Status 2 counts as published; with a key, the value is found by substring in the
            // array's JSON text, inside quotes, so "en" does not match "eng".
            if (item.getInt("status") == 2 && (key == null || item.getJSONArray(key).toString().contains("\"" + value + "\""))) {
                ids.add(item.getLong("id"));
            }
        }
        return ids;
    }

    private static TreeSet<Long> ids(List<?> items) throws Exception {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (Object item : items) {
            // getId is called by reflection and cast to Long, so it has to return a long.
            ids.add((Long) item.getClass().getMethod("getId").invoke(item));
        }
        return ids;
    }

    private static JSONObject byId(JSONArray array, long id) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getLong("id") == id) {
                return array.getJSONObject(i);
            }
        }
        // Fails loudly when the id is absent, rather than letting a null reach put calls.
        throw new IllegalArgumentException("No item " + id);
    }

    private JSONObject readFile(String name) throws Exception {
        // The \A delimiter makes the whole stream a single token, so next returns the entire file.
        Scanner scanner = new Scanner(context.openFileInput(name), "UTF-8").useDelimiter("\\A");
        String text = scanner.next();
        scanner.close();
        return new JSONObject(text);
    }

    private int calendarEvents() {
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static long utc(String text) throws Exception {
        // Appends +0000 so the text parses as UTC with the Z pattern.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(text + "+0000").getTime();
    }

    /** The latest "lastUpdated" anywhere in the app data text. */
    private static long maxLastUpdated(String text) throws Exception {
        long max = 0;
        // Matches "lastUpdated":"..." in compact JSON text with no spaces; with no matches the
        // result stays 0.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"lastUpdated\":\"([^\"]+)\"").matcher(text);
        while (m.find()) {
            max = Math.max(max, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(m.group(1)).getTime());
        }
        return max;
    }
}
