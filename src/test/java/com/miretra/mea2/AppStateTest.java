/*
 * Checks that AppState keeps its state across instances and computes its lookups correctly, using
 * the Robolectric application as its store. Values written through one AppState are read back
 * through a new AppState built on the same application. Closest-child lookups run over Festival
 * proxies that answer only the calls the lookups make. Quiz uploads are tried while Backend is
 * stopped and retried later. The language setting is checked against both the resources and the
 * data order, and chat containers are checked for unread state after being stored and read back.
 * Work that touches the network runs through offMainThread.
 */
package com.miretra.mea2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.mea2.models.ChatMessageList;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.GsonFestivalPlacesCoordinates;
import com.miretra.mea2.models.GsonQuestionResult;
import com.miretra.mea2.models.GsonQuizResult;
import com.miretra.mea2.models.IFestivalPlacesCoordinates;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application and framework classes such as Location, so preferences,
 * resources and files work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest
{
	/**
	 * Every AppState in a test is built on this one application, so what one instance stores is
	 * what the next instance reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Job: what AppState keeps survives a new AppState. */
	@Test
	public void whatIsKeptSurvivesANewAppState()
	{
		// The writes cover the app id, per-app user keys, check-in info, alert subscriptions,
		// button access codes, quiz flags, notes and scanned page lists, and the reads below check
		// each kind.
		AppState first = new AppState(app);
		first.setAppId(1562);
		first.saveUserKey(1562, "key-1562");
		first.saveUserKey(1564, "key-1564");
		DelegatesChatCheckInInfo checkIn = new DelegatesChatCheckInInfo();
		checkIn.setSelfPageId(701);
		checkIn.setPageTitle("Dana");
		checkIn.setProfileImageUrl("https://cms.example/files/img/dana.png");
		first.setDelegatesChatCheckInInfo(checkIn);
		// Channel 2 is stored as explicitly off, so the reader can tell a known-but-unsubscribed
		// channel (hasInfo true) from channel 3, of which nothing is known (hasInfo false).
		AlertChannelSubscriptions subscriptions = new AlertChannelSubscriptions();
		subscriptions.setSubscription(1, true);
		subscriptions.setSubscription(2, false);
		// The false argument is what later reads back as isAlertPushNotificationEnabled() ==
		// false.
		first.updateAlertChannelSubscriptions(subscriptions, false);
		first.setButtonAccessCode(2010, "1234");
		first.setQuizTaken(1562);
		first.setNotes("event", 601, "Bring earplugs");
		// Read-modify-write: the ids are appended to the list for app 1561 and the whole list is
		// stored back; the later read expects them in insertion order.
		List<Long> scanned = first.getScannedPageIds(1561);
		scanned.add(701L);
		scanned.add(702L);
		first.setScannedPagesList(1561, scanned);

		// A new instance on the same application must return every value stored above.
		AppState later = new AppState(app);
		assertEquals(1562, later.getAppId());
		assertEquals("key-1562", later.getSavedUserKey(1562));
		assertEquals("key-1564", later.getSavedUserKey(1564));
		// Missing entries come back as null for user keys and access codes, false for quiz flags
		// and an empty string (not null) for notes.
		assertNull(later.getSavedUserKey(1563));
		DelegatesChatCheckInInfo keptCheckIn = later.getDelegatesChatCheckInInfo();
		assertEquals(701, keptCheckIn.getSelfPageId());
		assertEquals("Dana", keptCheckIn.getPageTitle());
		assertEquals("https://cms.example/files/img/dana.png", keptCheckIn.getProfileImageUrl());
		AlertChannelSubscriptions kept = later.getSavedAlertChannelSubscriptions();
		assertTrue(kept.isSubscribedForChannel(1));
		assertTrue(kept.hasInfo(2));
		assertFalse(kept.isSubscribedForChannel(2));
		assertFalse(kept.hasInfo(3));
		assertFalse(later.isAlertPushNotificationEnabled());
		assertEquals("1234", later.getButtonAccessCode(2010));
		assertNull(later.getButtonAccessCode(2011));
		assertTrue(later.isQuizTaken(1562));
		assertFalse(later.isQuizTaken(1563));
		assertEquals("Bring earplugs", later.getNotes("event", 601));
		assertEquals("", later.getNotes("event", 602));
		assertEquals(Arrays.asList(701L, 702L), later.getScannedPageIds(1561));

		// Storing null clears the check-in info, so a further new instance reads null rather than
		// the earlier page.
		later.setDelegatesChatCheckInInfo(null);
		assertNull(new AppState(app).getDelegatesChatCheckInInfo());
	}

	@Test
	public void closestChildIsTheNearestPlaceOrAveragePosition()
	{
		// Places are parsed with Gson as the server JSON would be: child 1562 has places 301 and
		// 302, and child 1563 has place 311.
		List<IFestivalPlacesCoordinates> places = new Gson().fromJson(
				"[{id: 1562, coords: [{place_id: 301, latitude: 45.4412, longitude: -75.6911},"
				+ " {place_id: 302, latitude: 45.4203, longitude: -75.7005}]},"
				+ " {id: 1563, coords: [{place_id: 311, latitude: 45.3902, longitude: -75.7213}]}]",
				new TypeToken<ArrayList<GsonFestivalPlacesCoordinates>>() {}.getType());
		// Each child also carries an average position; child 1565 sits at 0, 0, which the average
		// lookup has to skip.
		Festival parent = parent(Arrays.asList(
				child(1562, 45.4312, -75.6823),
				child(1563, 45.3987, -75.7154),
				child(1565, 0, 0)), places);
		AppState state = new AppState(app);

		// The place lookup returns {child id, place id}. The point 45.4201, -75.7003 is 0.0002
		// degrees from place 302 on both axes, far nearer than 301 or 311, so the answer is child
		// 1562 through place 302. The second point is nearest place 311, so the answer is child
		// 1563.
		assertArrayEquals(new long[] { 1562, 302 }, state.getClosestByPlaceChildId(app, parent, location(45.4201, -75.7003)));
		assertArrayEquals(new long[] { 1563, 311 }, state.getClosestByPlaceChildId(app, parent, location(45.3811, -75.7302)));
		// Null comes back both for a missing location and for a parent whose child places are null
		// (the same children passed through parent with null places).
		assertNull(state.getClosestByPlaceChildId(app, parent, null));
		assertNull(state.getClosestByPlaceChildId(app, parent(parent.getChildren(), null), location(45.4201, -75.7003)));

		// The average lookup compares against each child's own average: 45.4411, -75.6702 lies
		// nearest 1562's 45.4312, -75.6823, and 45.3811, -75.7302 lies nearest 1563's 45.3987,
		// -75.7154.
		assertEquals(1562, state.getClosestByAverageChildId(parent, location(45.4411, -75.6702)));
		assertEquals(1563, state.getClosestByAverageChildId(parent, location(45.3811, -75.7302)));
		// A child without an average position (read as 0, 0) is never the closest.
		assertNotEquals(1565, state.getClosestByAverageChildId(parent, location(0.5, 0.5)));
		// Without a location the average lookup returns -1 instead of throwing.
		assertEquals(-1, state.getClosestByAverageChildId(parent, null));
	}

	@Test
	public void aQuizResultIsKeptUntilTheCmsTakesIt() throws Exception
	{
		Backend.reset();
		final GsonQuizResult result = new GsonQuizResult();
		result.setPlayerName("Sam");
		GsonQuestionResult answer = new GsonQuestionResult(1801, 10);
		answer.addAnswerId(1811);
		result.addQuestionResult(answer);

		// The first upload happens while Backend is stopped, so nothing may arrive. The result
		// still has to be kept, because the retry below passes null and is expected to deliver the
		// name.
		Backend.stop();
		offMainThread(new Runnable() {
			public void run() {
				new AppState(app).uploadQuizResult(1561, result);
			}
		});
		Backend.restart();
		assertFalse(Backend.get(1561, "quiz-responses").contains("Sam"));

		Runnable retry = new Runnable() {
			public void run() {
				// A null result adds nothing new; the call only sends whatever an earlier failed
				// attempt kept.
				new AppState(app).uploadQuizResult(1561, null);
			}
		};
		offMainThread(retry);
		String stored = Backend.get(1561, "quiz-responses");
		// Both JSON spacings are accepted, so the assertion does not depend on how the stored body
		// is serialized.
		assertTrue(stored, stored.contains("\"name\":\"Sam\"") || stored.contains("\"name\": \"Sam\""));
		// A second retry leaves the stored responses unchanged, so once a kept result has been
		// delivered it is not sent again.
		offMainThread(retry);
		assertEquals(stored, Backend.get(1561, "quiz-responses"));
	}

	@Test
	public void theChosenLanguageOrdersTheDataAndSwitchesTheResources()
	{
		Backend.reset();
		// The sample data for app 1561 is installed, so loadData has data to reorder without
		// downloading it.
		SampleData.install(1561);
		AppState state = new AppState(app);

		// This one call is expected to switch the application's resource locale, to put French
		// first in the data's language list, and to store the choice for new instances.
		state.setPreferredLanguage("fr");

		assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
		assertEquals("fr", state.loadData().getLanguages()[0]);
		assertEquals("fr", new AppState(app).getPreferredLanguage());
	}

	@Test
	public void chatMessagesFromOthersStayUnreadUntilRead()
	{
		// Two direct messages and two room messages; in each pair one comes from page 701 and one
		// from page 702.
		ChatMessageList list = new Gson().fromJson("{messages: ["
				+ "{from: 'Ana', fromPageId: 702, to: 'Dana', timestamp: 100},"
				+ "{from: 'Dana', fromPageId: 701, to: 'Ana', timestamp: 110},"
				+ "{from: 'Ana', fromPageId: 702, room: '705', timestamp: 120},"
				+ "{from: 'Dana', fromPageId: 701, room: '706', timestamp: 130}]}", ChatMessageList.class);
		// The container belongs to page 701, so only messages whose fromPageId differs from 701
		// can count as unread.
		ChatMessageContainer messages = new ChatMessageContainer(701);

		// updateUserMessages returns the sender page ids with new direct messages, which is only
		// 702 because 701's own message is left out. updateRoomMessages returns rooms with new
		// messages from others, which is only 705. The maximum timestamp of 130 comes from 701's
		// own room message, so own messages still advance it.
		assertEquals(Collections.singleton(702L), messages.updateUserMessages(list.getMessages(), "Dana"));
		assertEquals(Collections.singleton("705"), messages.updateRoomMessages(list.getMessages(), "Dana"));
		assertEquals(130, messages.getMaxTimeStamp());
		// The container is stored through one AppState and reread through another, so the unread
		// flags have to survive persistence.
		new AppState(app).setDelegateMessageRecords(messages);

		ChatMessageContainer kept = new AppState(app).getDelegateMessageContainer(701);
		assertTrue(kept.hasUnreadUserMessages(702));
		assertFalse(kept.hasUnreadUserMessages(701));
		assertTrue(kept.hasUnreadRoomMessages("705"));
		assertFalse(kept.hasUnreadRoomMessages("706"));
		// markAsRead is overloaded: a long clears a user's direct messages and a String clears a
		// room.
		kept.markAsRead(702);
		kept.markAsRead("705");
		assertFalse(kept.hasUnreadUserMessages(702));
		assertFalse(kept.hasUnreadRoomMessages("705"));
		// The same messages polled again are not new.
		assertTrue(kept.updateUserMessages(list.getMessages(), "Dana").isEmpty());
		assertFalse(kept.hasUnreadUserMessages(702));
	}

	/**
	 * Joins for at most 30 s; a thread still alive after that fails the test instead of hanging
	 * it. An exception thrown inside the work is not passed back to the caller.
	 */
	private static void offMainThread(Runnable work) throws InterruptedException
	{
		Thread thread = new Thread(work);
		thread.start();
		thread.join(30000);
		assertFalse("still running", thread.isAlive());
	}

	/**
	 * The provider name is arbitrary; only latitude and longitude are set.
	 */
	private static Location location(double latitude, double longitude)
	{
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * A dynamic proxy for Festival.Child that answers getId and the two average coordinates; any
	 * other call throws UnsupportedOperationException, so a lookup needing more data fails the
	 * test loudly.
	 */
	private static Festival.Child child(final long id, final double latitude, final double longitude)
	{
		return (Festival.Child) Proxy.newProxyInstance(Festival.class.getClassLoader(), new Class<?>[] { Festival.Child.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getId": return id;
					case "getAveragePlaceLatitude": return latitude;
					case "getAveragePlaceLongitude": return longitude;
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/**
	 * A Festival proxy that answers only getChildren and getChildrenPlaces; places may be null to
	 * exercise the place lookup with no place data.
	 */
	private static Festival parent(final List<Festival.Child> children, final List<IFestivalPlacesCoordinates> places)
	{
		return (Festival) Proxy.newProxyInstance(Festival.class.getClassLoader(), new Class<?>[] { Festival.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getChildren": return children;
					case "getChildrenPlaces": return places;
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
