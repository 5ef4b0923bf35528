/*
 * Checks that DataSynchronizer delivers quiz results that AppState could not upload, and then
 * shuts down. Two uploads are made on a separate thread while the fake backend is stopped, then
 * the backend is restarted and the service is created and started through Robolectric's
 * ServiceController. The test polls the backend until both players appear in order and the
 * festival API has been requested, then waits for the service's syncThread to sit in TIMED_WAITING
 * before destroying the service and expecting that thread to end. One 10 s deadline covers both
 * polling loops.
 */
package com.miretra.mea2.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.GsonQuestionResult;
import com.miretra.mea2.models.GsonQuizResult;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Background sync (issue 4, job 6): the service the screens start in onStart. */
@RunWith(RobolectricTestRunner.class)
public class DataSynchronizerTest {

	@Test
	public void syncsRetriesThePendingQuizUploadAndEndsWhenStopped() throws Exception {
		Backend.reset();
		Application app = RuntimeEnvironment.getApplication();
		SampleData.install(SampleData.APP_ID);
		final AppState appState = new AppState(app);
		appState.setAppId(SampleData.APP_ID);

		// QuizActivity's upload while the CMS cannot be reached: the result stays pending.
		Backend.stop();
		// Both uploads run on this thread, and join returns only after both have given up against
		// the stopped backend.
		Thread quiz = new Thread(new Runnable() {
			public void run() {
				appState.uploadQuizResult(SampleData.APP_ID, quizResult("Quinn Offline"));
				appState.uploadQuizResult(SampleData.APP_ID, quizResult("Quinn Again"));
			}
		});
		quiz.start();
		quiz.join();
		Backend.restart();
		// Checked after the restart: the backend has no response from either failed upload, so the
		// result can only arrive later through the service.
		assertFalse(Backend.get(SampleData.APP_ID, "quiz-responses").contains("Quinn Offline"));

		// startCommand(0, 1) passes no flags and start id 1.
		ServiceController<DataSynchronizer> service = Robolectric.buildService(DataSynchronizer.class,
				new Intent(app, DataSynchronizer.class)).create().startCommand(0, 1);
		// The deadline is set once and not renewed, so the wait for both results and the wait for
		// the idle thread share these 10 s.
		long end = System.currentTimeMillis() + 10000;
		// matches needs the whole response text to fit, and the pattern requires Quinn Offline
		// before Quinn Again, so the pending results must be sent in the order they were made.
		while (!Backend.get(SampleData.APP_ID, "quiz-responses").matches(".*Quinn Offline.*Quinn Again.*")) { // both, in order
			// Idling lets any work the sync thread posts to the main looper run; without it the
			// loop would not advance that work.
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("The pending quiz result was not sent");
			Thread.sleep(20);
		}
		// The request log shows the service also fetched the festival data from the v51 API of app
		// 1561, not only the pending upload.
		assertTrue(Backend.requests(), Backend.requests().contains("\"GET /festival/1561/api/v51\""));

		// Once it waits for the next round, stopping the service ends the thread.
		Thread sync = service.get().syncThread;
		// TIMED_WAITING is the thread's state while it waits with a timeout for its next round;
		// destroying the service before that point would not test ending the wait.
		while (sync.getState() != Thread.State.TIMED_WAITING) {
			if (System.currentTimeMillis() > end)
				fail("The service does not wait for its next round");
			Thread.sleep(20);
		}
		// Destroying the service must end the waiting thread; join allows it up to 5 s, after
		// which the thread must no longer be alive.
		service.destroy();
		sync.join(5000);
		assertFalse(sync.isAlive());
	}

	/**
	 * Builds one finished quiz with the given player name and a single answered question: question
	 * 1801, answer 1811, scored 10.
	 */
	private static GsonQuizResult quizResult(String name) {
		GsonQuizResult result = new GsonQuizResult();
		result.setPlayerName(name);
		GsonQuestionResult answer = new GsonQuestionResult(1801, 0);
		answer.incrementScore(10);
		answer.addAnswerId(1811);
		result.addQuestionResult(answer);
		return result;
	}
}
