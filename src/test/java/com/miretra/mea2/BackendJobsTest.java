/*
 * Runs AppState and AppData network jobs against Backend as the screens would call them: full and
 * partial reloads, a CMS page change picked up by synchronization, API lockdown with a login,
 * batched stats, update checks, quiz uploads that outlast an outage, page data pushes, and
 * failures that must keep the loaded data. setUp gives each test a reset Backend and a new
 * AppState. Asynchronous outcomes are polled through waitFor. Blocking calls run through
 * offMainThread, which hands back the work's result or rethrows its exception. reload wraps
 * reloadData in a Reload listener that records which callback fired.
 */
package com.miretra.mea2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretra.mea2.activities.fragments.AppVersionUpdateDialog;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.GsonQuestionResult;
import com.miretra.mea2.models.GsonQuizResult;
import com.miretra.mea2.models.GsonUser;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.LeaderboardItem;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.StringConverter;
import com.miretra.mea2.services.TypedJsonString;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.Wait;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.util.network.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** The data layer's network jobs against the backend stand-in, called as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest
{
	/**
	 * App 1561 loads freely; app 1564 only loads with a saved user key, as the lockdown test
	 * shows.
	 */
	private static final long APP_ID = 1561;
	private static final long LOCKED_APP_ID = 1564;

	private Application app;
	private AppState appState;

	@Before
	public void setUp()
	{
		Backend.reset();
		app = RuntimeEnvironment.getApplication();
		appState = new AppState(app);
	}

	@Test
	public void firstStartDownloadsTheDataAndTheNextStartReadsItFromTheFile() throws Exception
	{
		// true asks for a full reload; once onComplete has fired, loadData returns the downloaded
		// festival.
		Reload reload = reload(true);
		assertNotNull(reload.result);
		assertEquals("Riverside Arts Festival", appState.loadData().getFestival().getTitle());

		// The data is saved as app<id>.json in the files directory, possibly after onComplete, so
		// the test waits for a non-empty file before stopping Backend.
		File saved = new File(app.getFilesDir(), "app" + APP_ID + ".json");
		waitFor(10000, () -> saved.length() > 0);
		Backend.stop();
		// With Backend stopped, this new AppData can only get its festival and events from the
		// saved file through loadLocalData.
		AppData nextStart = new AppData(app, APP_ID, null);
		nextStart.loadLocalData();
		assertEquals("Riverside Arts Festival", nextStart.getFestival().getTitle());
		assertEquals("Opening Concert", nextStart.findEventById(601).getTitle());
	}

	@Test
	public void synchronizingBringsJustThePageChangedOnTheBackend() throws Exception
	{
		reload(true);
		// A delegate checks in elsewhere: the CMS page update the check-in screens make.
		cmsPut(701, "{\"tagIds\":[301,302],\"profileImageUrl\":\"\"}");
		// Results are gathered in a list, and only the first DataUpdateResult reported is checked.
		final List<DataUpdateResult> heard = new ArrayList<DataUpdateResult>();
		appState.addListener(heard::add);

		// trySynchronize runs off the main thread and must return true; listeners are notified
		// separately, so the test waits for one to be told.
		assertTrue(offMainThread(appState::trySynchronize));
		waitFor(10000, () -> !heard.isEmpty());

		DataUpdateResult result = heard.get(0);
		assertTrue(result.isPagesChanged());
		// Only the pages flag is set because the CMS change touched a single page, and tag 302
		// from that change now shows on page 701.
		assertFalse(result.isEventsChanged() || result.isButtonsChanged() || result.isFestivalChanged());
		assertTrue(appState.loadData().findPageById(701).hasTag(302));
	}

	@Test
	public void apiLockdownLoadsTheDataOnlyWithTheKeyOfARightPassword() throws Exception
	{
		// For the locked app without a key, a full reload ends in onNotAuthorized, not in
		// onComplete or onError.
		appState.setAppId(LOCKED_APP_ID);
		assertNotNull(reload(true).notAuthorized);

		// login returns the RetrofitError on failure: a wrong password gets HTTP 403, while the
		// right one yields a GsonUser whose key is saved for this app id.
		assertEquals(403, ((RetrofitError) login("admin", "wrong")).getResponse().getStatus());
		GsonUser user = (GsonUser) login("admin", "secret");
		appState.saveUserKey(LOCKED_APP_ID, user.getKey());

		// 1564 is not shipped: loading it downloads it with the saved key
		assertEquals("Members Summit", appState.loadData().getFestival().getTitle());
		// With the key saved, a further full reload is no longer refused.
		assertNull(reload(true).notAuthorized);
	}

	@Test
	public void statsCountersReachTheBackendAndAreClearedAfterwards() throws Exception
	{
		// An id no other test counts: their stats timers may still post while this one runs.
		appState.getStats().getCounter(Counter.Type.EVENT_VIEW, 69601).increment();
		appState.getStats().getCounter(Counter.Type.EVENT_VIEW, 69601).increment();
		// The key on the backend is the counter type's string form with 69601 substituted for its
		// <id> placeholder.
		String key = Counter.Type.EVENT_VIEW.toString().replace("<id>", "69601");

		// Counts are batched for 30 s.
		waitFor(45000, () -> Backend.get(APP_ID, "stats").contains(key));
		// The posted value is 2, the sum of both increments.
		assertEquals(2, JsonParser.parseString(Backend.get(APP_ID, "stats")).getAsJsonObject().get(key).getAsInt());
		// After a successful post the local stats file is rewritten as an empty JSON object.
		File file = new File(app.getFilesDir(), "stats_" + APP_ID + ".json");
		waitFor(5000, () -> "{}".equals(read(file)));
	}

	@Test
	public void updateCheckFindsTheNewerVersionAndNoneForTheInstalledOne() throws Exception
	{
		// A real FragmentActivity is needed because the check shows AppVersionUpdateDialog through
		// its fragment manager, where the test finds it by TAG.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		appState.checkAppVersionUpdate(activity);
		waitFor(10000, () -> activity.getSupportFragmentManager().findFragmentByTag(AppVersionUpdateDialog.TAG) != null);

		// With version 1.0.0 and versionCode 1 published, appUpdateCheck reports no update and
		// returns null.
		Backend.put(APP_ID, "client-android", "{\"version\":\"1.0.0\",\"versionCode\":1}");
		assertNull(appState.loadData().appUpdateCheck());
	}

	@Test
	public void quizResultUploadsAndWaitsWhileTheBackendIsDown() throws Exception
	{
		// This upload is started from the test thread and arrives later, so the test polls the
		// stored responses for the name.
		appState.setAppId(APP_ID);
		appState.uploadQuizResult(APP_ID, quizResult("Robin"));
		waitFor(10000, () -> Backend.get(APP_ID, "quiz-responses").contains("Robin"));

		Backend.stop();
		// While Backend is stopped the upload cannot deliver, yet the result must be kept, since
		// it appears after the null retry.
		offMainThread(() -> { appState.uploadQuizResult(APP_ID, quizResult("Kai")); return null; });
		Backend.restart();
		assertFalse(Backend.get(APP_ID, "quiz-responses").contains("Kai"));
		// The synchronizer's next round:
		offMainThread(() -> { appState.uploadQuizResult(appState.getAppId(), null); return null; });
		assertTrue(Backend.get(APP_ID, "quiz-responses").contains("Kai"));

		// A full reload afterwards brings a leaderboard that includes the player whose upload was
		// delayed.
		reload(true);
		List<LeaderboardItem> leaderboard = appState.loadData().getFestival().getLeaderboard();
		assertTrue(leaderboard.toString(), leaderboard.stream().anyMatch(item -> "Kai".equals(item.getName())));
	}

	@Test
	public void userPageDataReachesTheBackend() throws Exception
	{
		SampleData.install(APP_ID);
		// A star and accented letters check that the push keeps non-ASCII text intact.
		appState.getUser().setPageValue(704, "rating", "5 ★ très bien");

		// synchronize(true) forces the push and reports success as true.
		assertTrue(offMainThread(() -> appState.getUser().synchronize(true)));

		JsonObject pushed = pageDataOf(Backend.get(APP_ID, "pageData"));
		assertEquals(704, pushed.get("pageId").getAsLong());
		assertEquals("5 ★ très bien", pushed.get("value").getAsString());
	}

	@Test
	public void appDataFailuresKeepTheLoadedData() throws Exception
	{
		reload(true);
		// An anchored pattern that matches only the app data request, so the faults hit that call
		// alone.
		String appDataPath = "^/festival/" + APP_ID + "/api/v51$";

		Backend.fault(500, appDataPath, "");
		// Each failing reload is partial (false): a 500 reply comes back through onNotAuthorized,
		// while a truncated JSON body and a stopped Backend both come back through onError.
		assertNotNull("non-200 = credentials expired", reload(false).notAuthorized);
		Backend.clearFaults();
		Backend.fault(200, appDataPath, "{\"pages\": [{\"id\": 701,");
		assertNotNull("bad JSON", reload(false).error);
		Backend.stop();
		assertNotNull("no network", reload(false).error);

		// After the three failures, loadData still returns the data from the first full reload.
		assertEquals("Riverside Arts Festival", appState.loadData().getFestival().getTitle());
		assertEquals("Dana Delegate", appState.loadData().findPageById(701).getTitle());
	}

	@Test
	public void updateCheckAndPageDataPushFailures() throws Exception
	{
		SampleData.install(APP_ID);
		AppData appData = appState.loadData();
		// A version with only two parts gives null rather than an update or an error.
		Backend.put(APP_ID, "client-android", "{\"version\":\"1.1\",\"versionCode\":9}");
		assertNull("a version without three parts is ignored", appData.appUpdateCheck());
		// A 500 reply from the version endpoint makes appUpdateCheck throw SynchronizeException.
		Backend.fault(500, "/client/android", "");
		try {
			appData.appUpdateCheck();
			fail("non-200 must fail the check");
		} catch (SynchronizeException expected) {
		}

		// A refused push is not marked as pushed, so the next (unforced) synchronization sends it.
		Backend.fault(500, "/page-data", "");
		appState.getUser().setPageValue(704, "rating", "4");
		// With the page data push faulted, the forced synchronize returns false.
		assertFalse(offMainThread(() -> appState.getUser().synchronize(true)));
		Backend.clearFaults();
		// Once the faults are cleared, a plain synchronize() still sends the value 4 that was not
		// pushed before.
		assertTrue(offMainThread(() -> appState.getUser().synchronize()));
		assertEquals("4", pageDataOf(Backend.get(APP_ID, "pageData")).get("value").getAsString());
	}

	// ---------------------------------------------------------------------------------------------

	/** Records what AppState.reloadData reports. */
	private static class Reload implements AppState.AppDataReloadTaskListener
	{
		/**
		 * The callbacks run on another thread. Each one sets done last, and done is volatile, so
		 * when the polling thread sees done true it also sees the field written just before it.
		 */
		volatile boolean done;
		DataUpdateResult result;
		Exception error;
		HttpNotAuthorizedException notAuthorized;

		@Override
		public void onError(Exception exception)
		{
			error = exception;
			done = true;
		}

		@Override
		public void onComplete(DataUpdateResult result)
		{
			this.result = result;
			done = true;
		}

		@Override
		public void onNotAuthorized(HttpNotAuthorizedException exception, AppData appData)
		{
			notAuthorized = exception;
			done = true;
		}
	}

	/**
	 * Starts a full or partial reloadData and polls for up to 20 s until one of the three
	 * callbacks has fired.
	 */
	private Reload reload(boolean full)
	{
		Reload reload = new Reload();
		appState.reloadData(reload, full);
		waitFor(20000, () -> reload.done);
		return reload;
	}

	/** GsonUser on success, the RetrofitError on failure: the CMS login of the API-lockdown prompt. */
	private Object login(String user, String password)
	{
		// A one-slot array lets the anonymous callback hand its outcome back to the polling test
		// thread.
		final Object[] outcome = new Object[1];
		// The Authorization value passed to getUser is the Basic header built by
		// getBasicAuthString.
		CmsService service = new RestAdapter.Builder().setEndpoint("https://cms.example").build().create(CmsService.class);
		service.getUser(LOCKED_APP_ID, 51, NetworkUtils.getBasicAuthString(user, password), new Callback<GsonUser>() {
			@Override
			public void success(GsonUser gsonUser, Response response)
			{
				outcome[0] = gsonUser;
			}

			@Override
			public void failure(RetrofitError error)
			{
				outcome[0] = error;
			}
		});
		waitFor(10000, () -> outcome[0] != null);
		return outcome[0];
	}

	/**
	 * StringConverter lets the body go out as raw JSON in a TypedJsonString and come back as a
	 * String; a RetrofitError instead fails the assertion, with the error text as its message.
	 */
	private void cmsPut(long pageId, String body)
	{
		final Object[] outcome = new Object[1];
		CmsService service = new RestAdapter.Builder().setEndpoint("https://cms.example")
				.setConverter(new StringConverter()).build().create(CmsService.class);
		service.updatePage(APP_ID, 51, pageId, new TypedJsonString(body), new Callback<String>() {
			@Override
			public void success(String page, Response response)
			{
				outcome[0] = page;
			}

			@Override
			public void failure(RetrofitError error)
			{
				outcome[0] = error;
			}
		});
		waitFor(10000, () -> outcome[0] != null);
		assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof String);
	}

	/**
	 * Each result has one answered question; the player name is what the tests search for in the
	 * stored responses.
	 */
	private static GsonQuizResult quizResult(String name)
	{
		GsonQuizResult result = new GsonQuizResult();
		result.setPlayerName(name);
		GsonQuestionResult answer = new GsonQuestionResult(1801, 0);
		answer.incrementScore(10);
		answer.addAnswerId(1811);
		result.addQuestionResult(answer);
		return result;
	}

	/**
	 * The stored page data is an object with exactly one key whose value is an array; its first
	 * element is the pushed entry, with pageId and value.
	 */
	private static JsonObject pageDataOf(String pageData)
	{
		JsonObject byUid = JsonParser.parseString(pageData).getAsJsonObject();
		assertEquals(1, byUid.size());
		return byUid.entrySet().iterator().next().getValue().getAsJsonArray().get(0).getAsJsonObject();
	}

	/** Runs work on another thread, as the synchronizer does, and returns its result. */
	private static <T> T offMainThread(Callable<T> work) throws Exception
	{
		// Slot 0 holds the work's result and slot 1 its exception, which is rethrown on the
		// caller's thread.
		final Object[] outcome = new Object[2];
		Thread thread = new Thread(() -> {
			try {
				outcome[0] = work.call();
			} catch (Exception e) {
				outcome[1] = e;
			}
		});
		thread.start();
		// The join gives up after 20 s. Work still running then leaves a null result, and a caller
		// that passes a Boolean result to assertTrue or assertFalse fails when null is unboxed.
		thread.join(20000);
		if (outcome[1] != null) {
			throw (Exception) outcome[1];
		}
		@SuppressWarnings("unchecked")
		T result = (T) outcome[0];
		return result;
	}

	/** Polls; counts its sleeps, as Robolectric's clock stands still. */
	private static void waitFor(long millis, BooleanSupplier condition)
	{
		Wait.until(millis, condition);
	}

	/**
	 * A missing or unreadable file gives null, which the polling condition treats as not yet
	 * cleared.
	 */
	private static String read(File file)
	{
		try {
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
		} catch (Exception e) {
			return null;
		}
	}
}
