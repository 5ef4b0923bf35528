/*
 * Robolectric tests of the landing screen's extras: push alerts, the settings screen, the update
 * offer and the rotation slideshow. setUp starts each test from a reset backend with sample data
 * installed, and `landing` builds the screen and waits until its button container has children.
 * Buttons are found by walking the view tree for a view tagged with a Button of a given function.
 * Dialogs are found through the fragment manager by tag. After each action the main looper is
 * drained with `idle`, because work posted to it does not run on its own.
 */
package com.miretra.mea2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.PageDetailsActivity;
import com.miretra.mea2.activities.SettingsActivity;
import com.miretra.mea2.activities.SlideshowActivity;
import com.miretra.mea2.activities.fragments.AlertDetailsDialog;
import com.miretra.mea2.activities.fragments.AppVersionUpdateDialog;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.mea2.testutil.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The landing screen's push alerts, settings, update prompt and slideshow by rotation (issue 10 jobs 8-11). */
@RunWith(RobolectricTestRunner.class)
public class LandingExtrasTest {

	/**
	 * Application context, fetched again in every setUp.
	 */
	private Context app;

	@Before
	public void setUp() {
		// The backend is reset before sample data for SampleData.APP_ID is installed, and AppState
		// is then set to that same id, so each test starts on that festival.
		Backend.reset();
		app = RuntimeEnvironment.getApplication();
		SampleData.install(SampleData.APP_ID);
		new AppState(app).setAppId(SampleData.APP_ID);
	}

	@Test
	public void pushAlertOpensItsDetailsAndANewOneIsFetchedFirst() throws Exception {
		// Alert 1001 is in the installed sample data, so its dialog can show without any new
		// download.
		ActivityController<LandingActivity> controller = landing(push(1001));
		Wait.until(10000, () -> dialog(controller.get(), AlertDetailsDialog.TAG) != null);
		assertEquals("Gates open", shadowOf(dialog(controller.get(), AlertDetailsDialog.TAG)).getTitle().toString());
		dialog(controller.get(), AlertDetailsDialog.TAG).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// Alert 1003 exists only on the backend at this point, so its title can appear only after
		// the app fetches the alerts.
		Backend.put(1561, "alerts", "[{\"id\": 1003, \"status\": 2, \"weight\": 3, \"title\": \"Stage moved\","
				+ " \"description\": \"Jazz moves to the tent.\", \"audience\": \"all\", \"lastUpdated\": \"2024-08-01T00:00:00+0000\"}]");
		// newIntent hands the push to the running activity instead of building a second one.
		controller.newIntent(push(1003));
		Wait.until(10000, () -> dialog(controller.get(), AlertDetailsDialog.TAG) != null);
		assertEquals("Stage moved", shadowOf(dialog(controller.get(), AlertDetailsDialog.TAG)).getTitle().toString());
		dialog(controller.get(), AlertDetailsDialog.TAG).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// Newer data reloads the screen when it shows again; the alert is not shown twice.
		controller.pause().stop();
		// The data is synchronized while the screen is stopped, so the reload happens on restart;
		// the null dialog afterwards shows that alert 1003 is not offered again.
		Backend.put(1561, "alerts", "[{\"id\": 1004, \"status\": 2, \"title\": \"Fireworks\", \"lastUpdated\": \"2024-08-02T00:00:00+0000\"}]");
		assertTrue(new AppState(app).trySynchronize());
		controller.restart().start().resume();
		idle();
		assertNull(dialog(controller.get(), AlertDetailsDialog.TAG));

		// newer data still without the pushed alert: the user is told it was not found
		Backend.put(1561, "alerts", "[{\"id\": 1005, \"status\": 2, \"title\": \"Late bus\", \"lastUpdated\": \"2024-08-03T00:00:00+0000\"}]");
		// Alert 1099 is neither installed nor on the backend, so the plain AlertDialog with
		// R.string.alert_not_found is read through ShadowDialog.getLatestDialog rather than by
		// fragment tag.
		controller.newIntent(push(1099));
		Wait.until(10000, () -> app.getString(R.string.alert_not_found)
				.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
	}

	@Test
	public void settingsShowVersionAndTimesOpenThePrivacyPolicyAndResetTheUserData() {
		SettingsActivity settings = settings(landing(new Intent(app, LandingActivity.class))).get();

		// The expected text puts the app id before the version.
		assertEquals("AppId: 1561, Version: 1.0.0-1", text(settings, R.id.setting_version_value));
		// Sample data was installed in setUp, so a time is shown instead of the placeholder.
		assertFalse(text(settings, R.id.setting_last_updated_value).contains("<no data yet>"));

		settings.findViewById(R.id.setting_privacy_policy_button).performClick();
		Intent policy = shadowOf(settings).getNextStartedActivity();
		assertEquals(PageDetailsActivity.class.getName(), policy.getComponent().getClassName());
		// The default of 0 makes a missing pageId extra fail the check instead of matching.
		assertEquals(703, policy.getLongExtra("pageId", 0));

		AppState appState = new AppState(app);
		// A stored page value gives the reset something to clear.
		appState.getUser().setPageValue(703, "answer", "42");
		settings.findViewById(R.id.settings_reset_data_button).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each poll advances the looper clock by one second, so the reset's delayed work can run;
		// a plain idle would leave it waiting.
		Wait.until(10000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return settings.getString(R.string.settings_data_reset_success_message)
					.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		});
		// After the reset the stored value reads back as an empty string.
		assertEquals("", appState.getUser().getPageValue(703, "answer"));
		// the download's time is shown
		assertFalse(text(settings, R.id.setting_last_update_time).contains("<no data yet>"));
		// The request log is the failure message, so a missing download shows every request that
		// was made.
		assertTrue(Backend.requests(), Backend.requests().contains("GET /festival/1561/api/v51\""));
	}

	@Test
	public void aLanguageChosenInSettingsReloadsTheLandingScreenInIt() {
		// the Settings button's title in both languages of the festival
		JsonArray buttons = JsonParser.parseString(Backend.get(1561, "buttons")).getAsJsonArray();
		// Only the button whose function is "settings" is rewritten: its single title is replaced
		// by per-language "en" and "fr" objects.
		for (JsonElement button : buttons) {
			if ("settings".equals(button.getAsJsonObject().get("function").getAsString())) {
				button.getAsJsonObject().remove("title");
				button.getAsJsonObject().add("en", JsonParser.parseString("{\"title\": \"Settings\"}"));
				button.getAsJsonObject().add("fr", JsonParser.parseString("{\"title\": \"Param\u00e8tres\"}"));
			}
		}
		Backend.put(1561, "buttons", buttons.toString());
		// Installing again picks up the changed buttons from the backend before the landing screen
		// is built.
		SampleData.install(1561);
		ActivityController<LandingActivity> landing = landing(new Intent(app, LandingActivity.class));
		assertEquals("Settings", label(landing.get().getWindow().getDecorView(), Button.Function.SETTINGS));
		ActivityController<SettingsActivity> settings = settings(landing);

		// The test relies on French being the radio group's second child.
		RadioButton french = (RadioButton) ((RadioGroup) settings.get().findViewById(R.id.settings_languages_radiogroup)).getChildAt(1);
		assertEquals("Fran\u00e7ais", french.getText().toString());
		french.performClick();
		// Settings is destroyed and the landing screen is brought back, so the landing screen must
		// rebuild itself in the chosen language.
		settings.pause().stop().destroy();
		landing.restart().start().resume();
		idle();
		assertEquals("Param\u00e8tres", label(landing.get().getWindow().getDecorView(), Button.Function.SETTINGS));
		assertEquals("fr", landing.get().getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void aNewerVersionIsOfferedOncePerStart() {
		// Only this first start is expected to show the update offer.
		ActivityController<LandingActivity> first = landing(new Intent(app, LandingActivity.class));
		Wait.until(10000, () -> dialog(first.get(), AppVersionUpdateDialog.TAG) != null);
		AlertDialog offer = dialog(first.get(), AppVersionUpdateDialog.TAG);
		assertEquals("Update available", shadowOf(offer).getTitle().toString());
		// The positive button is expected to open the backend's update address in an ACTION_VIEW
		// intent.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(first.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://cms.example/files/about.html", view.getDataString());

		// leaving with Back drops the data service's pending start
		first.get().onBackPressed();
		first.pause().stop().destroy();
		// Four minutes of looper time let any delayed start run, so a null next service means none
		// was queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ActivityController<LandingActivity> again = landing(new Intent(app, LandingActivity.class));
		idle();
		assertNull(dialog(again.get(), AppVersionUpdateDialog.TAG));
		// With a limit of -1, split keeps trailing empty pieces, so pieces minus one equals the
		// number of occurrences: "a client/android b" gives 2 pieces, which is 1 request. Across
		// both starts the version check is expected exactly once.
		assertEquals(1, Backend.requests().split("client/android", -1).length - 1);
	}

	@Test
	public void turningTheDeviceStartsTheSlideshowWhenTheFestivalHasIt() throws Exception {
		JsonObject festival = JsonParser.parseString(Backend.get(1561, "festival")).getAsJsonObject();
		// Adding the "slideshow-rotation" feature and installing again turns the feature on before
		// the screen starts.
		festival.getAsJsonArray("features").add("slideshow-rotation");
		Backend.put(1561, "festival", festival.toString());
		SampleData.install(1561);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before the activity starts, so the landing screen can
		// find it when it subscribes.
		shadowOf(sensors).addSensor(accelerometer);

		LandingActivity landing = landing(new Intent(app, LandingActivity.class)).get();
		// newer data from the server rebuilds the screen
		festival.addProperty("lastUpdated", "2024-08-01T00:00:00+0000");
		Backend.put(1561, "festival", festival.toString());
		assertTrue(new AppState(app).trySynchronize());
		idle();

		// upright, then turned on its side (gravity along the device's x axis)
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
		// Gravity along y (upright) must start nothing.
		assertNull(shadowOf(landing).peekNextStartedActivity());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
		Intent slideshow = shadowOf(landing).getNextStartedActivity();
		assertNotNull(slideshow);
		assertEquals(SlideshowActivity.class.getName(), slideshow.getComponent().getClassName());
		assertFalse(slideshow.getBooleanExtra("allowInitialPortraitOrientation", true));
		// Each getNextStartedActivity call removes what it returns, so a second null means only
		// one slideshow was started.
		assertNull("one slideshow per turn", shadowOf(landing).getNextStartedActivity());
	}

	/**
	 * setup runs create, start and resume; the screen's buttons load later, hence the wait of up
	 * to 20 seconds for the container to fill.
	 */
	private ActivityController<LandingActivity> landing(Intent intent) {
		ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class, intent).setup();
		Wait.until(20000, () -> ((ViewGroup) controller.get().findViewById(R.id.landing_buttons)).getChildCount() > 0);
		return controller;
	}

	/** Presses the SETTINGS button and starts the screen it asks for, the landing screen going to the background. */
	private static ActivityController<SettingsActivity> settings(ActivityController<LandingActivity> landing) {
		press(landing.get(), Button.Function.SETTINGS);
		// The result request is consumed here; the test then builds the settings activity itself
		// from the same intent.
		ShadowActivity.IntentForResult request = shadowOf(landing.get()).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(LandingActivity.REQUEST_PICK_CHILD, request.requestCode);
		landing.pause().stop();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();
		idle();
		return settings;
	}

	/** The intent the push receiver delivers for an alert. */
	private Intent push(long alertId) {
		return new Intent(app, LandingActivity.class)
				.putExtra("com.parse.Data", "{\"alert\": \"New alert\", \"id\": " + alertId + ", \"push_hash\": \"h" + alertId + "\"}");
	}

	/**
	 * Returns null when no fragment has the tag; the cast assumes the fragment's dialog is an
	 * AlertDialog.
	 */
	private static AlertDialog dialog(FragmentActivity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	/**
	 * Depth-first search that clicks the first matching view and stops; a tagged view with no
	 * click listener is skipped and the search goes on.
	 */
	private static boolean press(View view, Button.Function function) {
		if (view.getTag() instanceof Button && ((Button) view.getTag()).getFunction() == function && view.hasOnClickListeners()) {
			view.performClick();
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (press(((ViewGroup) view).getChildAt(i), function)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String label(View view, Button.Function function) {
		// Like press, but it matches only TextViews and reads their text instead of clicking; it
		// returns null when nothing matches.
		if (view instanceof TextView && view.getTag() instanceof Button && ((Button) view.getTag()).getFunction() == function) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String label = label(((ViewGroup) view).getChildAt(i), function);
				if (label != null) {
					return label;
				}
			}
		}
		return null;
	}

	private static void press(LandingActivity landing, Button.Function function) {
		// The assert message is the function's name, so a failure names the button that was not
		// found.
		assertTrue(function.name(), press(landing.getWindow().getDecorView(), function));
		idle();
	}

	private static String text(android.app.Activity activity, int id) {
		// Assumes the id belongs to a TextView in the activity's layout.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs only tasks already due and does not move the clock; delayed work needs idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
