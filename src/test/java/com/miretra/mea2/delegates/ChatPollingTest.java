/*
 * Drives DelegateMessagesService under Robolectric against the test backend, checking that a
 * started service fetches page 701's messages, notifies its listener of new unread ones, and
 * fetches again each time the main looper advances 30 seconds, until it is stopped. Each test
 * resets the backend through Delegates.install and clears the service's static singleton by
 * reflection, so no polling state carries over between tests. New messages reach the backend
 * either by editing its "messages" list directly or by posting the chat page's form over HTTP.
 * Fetches are counted from the backend's request log, and waitFor runs the main looper while
 * background fetches proceed.
 */
package com.miretra.mea2.delegates;

import static com.miretra.mea2.delegates.Delegates.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miretra.mea2.AppState;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.mea2.testutil.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 7: chat polling as LandingActivity starts it after a delegate check-in (page 701, "Dana Delegate"). */
@RunWith(RobolectricTestRunner.class)
public class ChatPollingTest
{
	/** Sam (702) writes to Dana (701) on the backend. */
	private static void samWrites(long timestamp) throws Exception
	{
		// Appends to the stored list rather than replacing it. The new id is one past the current
		// length, so with three messages stored the new one gets id 4.
		JSONArray messages = new JSONArray(Backend.get(Delegates.APP_ID, "messages"));
		messages.put(new JSONObject().put("id", messages.length() + 1).put("from", "Sam Speaker").put("fromPageId", 702)
				.put("to", "Dana Delegate").put("toPageId", 701).put("message", "Lunch?").put("timestamp", timestamp));
		Backend.put(Delegates.APP_ID, "messages", messages.toString());
	}

	/** Sam opens the chat page the app opens for his chat with Dana, and sends its form as a browser does. */
	private static void samWritesOnTheChatPage() throws Exception
	{
		// The room URL comes from the same AppState builder the app uses, with 702 as the sender
		// and 701 as the recipient, so the test posts to the page the app links to.
		URL room = new URL(AppState.createChatRoomUrl(702, 701, "Sam Speaker", Delegates.APP_ID));
		String page = read(room.openConnection());
		// The page text is passed as the assertion message, so a failure prints what the server
		// returned.
		assertTrue(page, page.contains("See you at the Main Stage?"));
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
		assertTrue(page, action.find());
		// The body starts with the URL-encoded message. Every name/value input pair found in the
		// page is then appended with its value encoded, as a browser submits a form's fields.
		StringBuilder form = new StringBuilder("message=Lunch%3F");
		for (Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page); field.find(); ) {
			form.append('&').append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2), "UTF-8"));
		}
		// The action is resolved against the room URL, so a relative action works. setDoOutput
		// makes the connection send a POST.
		URLConnection post = new URL(room, action.group(1)).openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		assertTrue(read(post).contains("Lunch?")); // back on the page, which lists it
	}

	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole body as one
	 * token. An empty body makes next() throw NoSuchElementException.
	 */
	private static String read(URLConnection connection) throws Exception
	{
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/**
	 * Only GET requests for user 701's message file are counted, which are the service's fetches;
	 * every other logged request is ignored.
	 */
	private static int polls() throws Exception
	{
		JSONArray requests = new JSONArray(Backend.requests());
		int polls = 0;
		for (int i = 0; i < requests.length(); i++) {
			polls += requests.getString(i).startsWith("GET /mea-na-1561/~user-701.json") ? 1 : 0;
		}
		return polls;
	}

	/** A fresh service (it is a process-wide singleton) for the sample app. */
	private static DelegateMessagesService newService() throws Exception
	{
		Delegates.install();
		// The service keeps its singleton in a static field named "instance". The field is nulled
		// by reflection, so a rename of that field fails only at run time, not at compile time.
		Field instance = DelegateMessagesService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return DelegateMessagesService.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pollsEveryThirtySecondsUntilStopped() throws Exception
	{
		final DelegateMessagesService service = newService();
		final AtomicInteger notices = new AtomicInteger();
		service.setListener(notices::incrementAndGet);

		// No 30-second wait is needed for the first fetch. The sample backend already holds an
		// unread message from 702 and lobby room messages, so the first fetch produces exactly one
		// notice.
		service.start(701, "Dana Delegate");

		waitFor(() -> service.hasUnreadUserMessages(702));
		assertTrue(service.hasUnreadRoomMessages("lobby"));
		assertEquals(1, notices.get());
		// markAsRead must clear the flag at once, so a later true can only come from a later
		// fetch.
		service.markAsRead(702);
		assertFalse(service.hasUnreadUserMessages(702));

		samWritesOnTheChatPage();
		// Advancing the main looper 30 seconds fires the scheduled poll. That second fetch finds
		// the posted message, which makes the second notice and a poll count of 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> service.hasUnreadUserMessages(702));
		assertEquals(2, notices.get());
		service.markAsRead(702);
		assertEquals(2, polls());

		// After stop, a new message is written and 90 seconds (three poll periods) pass. The sleep
		// lets any stray background fetch finish and idle() delivers its reply, so the unchanged
		// counts show that no poll ran.
		service.stop();
		samWrites(1719870000000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.hasUnreadUserMessages(702));
		assertEquals(2, notices.get());
		assertEquals(2, polls());
	}

	/**
	 * A stop and start while the first fetch is in flight must leave a single polling chain. The
	 * restart sends its own fetch (2 polls), and the next 30 seconds add only one more (3), not
	 * two.
	 */
	@Test
	public void aRestartWhileAFetchIsUnderwayPollsOnce() throws Exception
	{
		final DelegateMessagesService service = newService();
		service.start(701, "Dana Delegate");
		shadowOf(Looper.getMainLooper()).idle(); // the first fetch is sent

		service.stop();
		service.start(701, "Dana Delegate");
		waitFor(() -> polls() == 2 && service.hasUnreadUserMessages(702));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle(); // both replies are in

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> polls() >= 3);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, polls());
		service.stop();
	}

	/**
	 * The fault makes requests under this prefix answer 200 with an empty body. Waiting for one
	 * poll before clearing the fault ensures that the first fetch received the empty reply.
	 */
	@Test
	public void anEmptyReplyIsSkippedAndPollingGoesOn() throws Exception
	{
		final DelegateMessagesService service = newService();
		Backend.fault(200, "/mea-na-1561/", "");

		service.start(701, "Dana Delegate");
		waitFor(() -> polls() == 1);
		Backend.clearFaults();
		// Each check advances the main looper by one second, so the poll due after 30 simulated
		// seconds is reached step by step while the condition is rechecked.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return service.hasUnreadUserMessages(702);
		});
		// Exactly two fetches happened, the empty one and the next scheduled one. The empty reply
		// neither stopped polling nor caused an extra retry.
		assertEquals(2, polls());
		service.stop();
	}
}
