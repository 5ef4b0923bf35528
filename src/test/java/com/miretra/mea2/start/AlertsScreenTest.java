/*
 * Exercises AlertsActivity against the sample festival data installed on the fake backend. One
 * test toggles a channel checkbox, leaves the screen through the full lifecycle and reads the
 * subscriptions back from AppState and from the push installation's channel list. The other saves
 * a subscription before the screen opens, then checks the listed alerts, opens one alert's details
 * dialog and dismisses it with the negative button. ListViews are filled with populateItems and
 * the main looper is idled after each step, because Robolectric neither lays out list children nor
 * runs posted work by itself.
 */
package com.miretra.mea2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AlertChannelSubscriptions;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.AlertsActivity;
import com.miretra.mea2.models.Alert;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;
import com.parse.ParseInstallation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The ALERTS button's screen: alerts list, details dialog, channel subscriptions saved and registered for push. */
@RunWith(RobolectricTestRunner.class)
public class AlertsScreenTest {

	/**
	 * Set up fresh for each test with the sample app selected; the tests use it to save
	 * subscriptions and to read dismissed alerts.
	 */
	private AppState appState;

	@Before
	public void setUp() {
		Backend.reset();
		SampleData.install(SampleData.APP_ID);
		appState = new AppState(RuntimeEnvironment.getApplication());
		appState.setAppId(SampleData.APP_ID);
	}

	@Test
	public void channelChoicesAreSavedOnLeavingAndRegisteredForPush() {
		// setup runs the screen through create, start and resume, so the channel list loads as on
		// a device.
		ActivityController<AlertsActivity> controller = Robolectric.buildActivity(AlertsActivity.class).setup();
		idle();
		ListView channels = (ListView) controller.get().findViewById(R.id.channel_list);
		// Without populateItems the ListView has no child views, and getChildAt below would return
		// null.
		shadowOf(channels).populateItems();
		assertEquals(3, channels.getCount());
		// Nothing saved yet: no alerts are shown.
		assertEquals(0, ((ListView) controller.get().findViewById(R.id.listView1)).getCount());

		// Child 1 is the second channel row; its name is checked next so the test fails clearly if
		// the order changes.
		CheckBox programChanges = (CheckBox) channels.getChildAt(1).findViewById(R.id.channel_enabled_checkbox);
		assertEquals("Program changes", ((TextView) channels.getChildAt(1).findViewById(R.id.channel_name)).getText().toString());
		assertFalse(programChanges.isChecked());
		programChanges.performClick();
		// "always on" can't be switched off
		assertFalse(channels.getChildAt(2).findViewById(R.id.channel_enabled_checkbox).isEnabled());
		// The choices are saved only as the screen is left, so the lifecycle must reach pause or
		// later before reading them back.
		controller.pause().stop().destroy();

		// A new AppState reads what was saved, not what the screen holds in memory; 1102 is now
		// subscribed and 1101 was never checked.
		AlertChannelSubscriptions saved = new AppState(RuntimeEnvironment.getApplication()).getSavedAlertChannelSubscriptions();
		assertTrue(saved.isSubscribedForChannel(1102));
		assertFalse(saved.isSubscribedForChannel(1101));
		// The push channels are read from the Parse installation; each must carry the mea-na-1561-
		// prefix of this app.
		List<String> pushChannels = ParseInstallation.getCurrentInstallation().getList("channels");
		assertTrue(String.valueOf(pushChannels), pushChannels != null && !pushChannels.isEmpty());
		for (String channel : pushChannels) {
			assertTrue(channel, channel.startsWith("mea-na-1561-"));
		}
	}

	/**
	 * Channel 1101 is subscribed through AppState before the screen is built, so its two alerts
	 * are listed on opening.
	 */
	@Test
	public void subscribedAlertsAreListedAndDismissedFromTheirDetails() {
		AlertChannelSubscriptions subscriptions = new AlertChannelSubscriptions();
		subscriptions.setSubscription(1101, true);
		appState.updateAlertChannelSubscriptions(subscriptions, false);

		AlertsActivity screen = Robolectric.buildActivity(AlertsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AlertsActivity.class).putExtra("title", "News flash")).setup().get();
		idle();
		assertEquals("News flash", screen.getTitle().toString());
		ListView alerts = (ListView) screen.findViewById(R.id.listView1);
		shadowOf(alerts).populateItems();
		assertEquals(2, alerts.getCount());
		// Text in the list rows must be black to stay readable on the light theme.
		assertEquals(Color.BLACK, ((TextView) alerts.getChildAt(0)).getCurrentTextColor()); // readable on the light theme
		Alert rainDelay = (Alert) alerts.getItemAtPosition(1);
		assertEquals("Rain delay", rainDelay.getTitle());

		// Clicking the row shows the details dialog for that alert, whose title is the alert's
		// title.
		alerts.getChildAt(1).performClick();
		idle();
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Rain delay", shadowOf(details).getTitle().toString());
		// The negative button dismisses the alert; idling lets the screen record it and refresh
		// the list.
		details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The dismissal is stored on the user in AppState, and the list drops from two alerts to
		// one.
		assertTrue(appState.getUser().isAlertDismissed(rainDelay));
		assertEquals(1, alerts.getCount());
		// The details dialog fragment is removed from the fragment manager, not just hidden.
		assertNull(screen.getSupportFragmentManager().findFragmentByTag(com.miretra.mea2.activities.fragments.AlertDetailsDialog.TAG));
	}

	/**
	 * Runs every task already queued on the main looper, without moving its clock forward.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
