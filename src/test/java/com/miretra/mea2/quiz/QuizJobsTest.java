/*
 * Tests the QUIZ button's screens under Robolectric: the intro with its name prompt, playing the
 * questions, and the leaderboard. setUp only resets the backend; each test then calls install.
 * This lets a test first rewrite the backend's buttons or quiz responses, for example to make the
 * quiz one-time or allow multiple answers, so that the sample data and AppState see the change.
 * The play tests start QuizActivity directly with the quiz button's config and a player name. They
 * answer through the answer helpers and wait until the uploaded response appears in the backend.
 */
package com.miretra.mea2.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.QuizActivity;
import com.miretra.mea2.activities.QuizInfoActivity;
import com.miretra.mea2.activities.QuizLeaderboardActivity;
import com.miretra.mea2.models.GsonQuestionResult;
import com.miretra.mea2.models.GsonQuizResult;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.SampleData;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The QUIZ button's screens: intro with name prompt, playing the quiz, the leaderboard. */
@RunWith(RobolectricTestRunner.class)
public class QuizJobsTest {

	/**
	 * Set by install, so it is null in a test that has not called install.
	 */
	private AppState appState;

	@Before
	public void setUp() {
		Backend.reset();
	}

	/**
	 * Installs the sample data and chooses the sample app; call it after any Backend.put that
	 * should take effect.
	 */
	private void install() {
		SampleData.install(SampleData.APP_ID);
		appState = new AppState(RuntimeEnvironment.getApplication());
		appState.setAppId(SampleData.APP_ID);
	}

	@Test
	public void theIntroShowsTheInfoPageAndStartsOnlyWithAName() {
		install();
		// The intro is built from the same intent the landing screen builds for the quiz button.
		QuizInfoActivity intro = Robolectric.buildActivity(QuizInfoActivity.class, QuizTestSupport.landingQuizIntent()).setup().get();
		// The button's text is set once the quiz info has loaded in the background, so the test
		// waits for it before checking the info page and prompt.
		QuizTestSupport.waitFor(() -> ((Button) intro.findViewById(R.id.quiz_info_start_quiz)).getText().length() > 0);

		WebView info = (WebView) intro.findViewById(R.id.quiz_info_content);
		assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Two questions, ten points each."));
		assertEquals("Your name", ((TextView) intro.findViewById(R.id.quiz_info_name_entry_prompt)).getText().toString());
		Button start = (Button) intro.findViewById(R.id.quiz_info_start_quiz);
		assertEquals("Start", start.getText().toString());
		assertFalse(start.isEnabled());
		EditText name = (EditText) intro.findViewById(R.id.quiz_info_name_edit);
		// A name of only spaces keeps Start disabled; "Ann" enables it.
		name.setText("   ");
		assertFalse(start.isEnabled());
		name.setText("Ann");
		assertTrue(start.isEnabled());

		start.performClick();
		Intent quiz = shadowOf(intro).getNextStartedActivity();
		assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
		// The entered name goes to the quiz as "playerName".
		assertEquals("Ann", quiz.getStringExtra("playerName"));
		assertEquals("Quiz", quiz.getStringExtra("title"));
		// Coming back from the quiz closes the intro
		shadowOf(intro).receiveResult(quiz, android.app.Activity.RESULT_OK, null);
		assertTrue(intro.isFinishing());
	}

	@Test
	public void playingSumsTheAnswersUploadsTheResultAndMarksAOneTimeQuizTaken() {
		// Sets every "oneTimeQuiz" flag in the buttons to true, whatever spacing surrounds the
		// colon, before install loads them.
		Backend.put(1561, "buttons", Backend.get(1561, "buttons").replaceAll("\"oneTimeQuiz\":\\s*false", "\"oneTimeQuiz\":true"));
		install();
		// The quiz is started directly, as the intro would start it for "Ann".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class)
				.putExtra("title", "Quiz")
				.putExtra("quizButtonConfig", QuizTestSupport.quizButton().getQuizConfig())
				.putExtra("playerName", "Ann");
		QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
		TextView question = (TextView) quiz.findViewById(R.id.quiz_qustion_text);
		QuizTestSupport.waitFor(() -> question.getText().length() > 0);

		// Question 1: single choice, in the order of the data
		assertEquals("Which river runs past the Main Stage?", question.getText().toString());
		assertEquals("1 / 2", ((TextView) quiz.findViewById(R.id.quiz_question_number)).getText().toString());
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_timer_container).getVisibility());
		// "The Ottawa" is the answer worth 10 points on question 1, as the stored score below
		// shows.
		answer(quiz, "The Ottawa").setChecked(true);
		Button next = (Button) quiz.findViewById(R.id.quiz_submit);
		assertEquals("Next", next.getText().toString());
		next.performClick();

		// Question 2 (answers shuffled): the top answer can be checked, as on question 1; the timer (30 s)
		// submits what is checked
		assertEquals("How many stages are there?", question.getText().toString());
		assertEquals("2 / 2", ((TextView) quiz.findViewById(R.id.quiz_question_number)).getText().toString());
		// Question 2's answers are shuffled, so the test checks the top one, whatever it is.
		CompoundButton top = (CompoundButton) ((ViewGroup) quiz.findViewById(R.id.quiz_singlechoice_answers_container)).getChildAt(0);
		top.setChecked(true);
		assertTrue(top.isChecked());
		// Only "Three" scores on question 2. If it landed on top the expected total is 10 + 10 =
		// 20, otherwise 10 + 0 = 10.
		int second = "Three".equals(top.getText().toString()) ? 10 : 0;
		// Advancing the clock 31 s passes the 30 s question timer, which submits the checked
		// answer and ends the quiz.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

		AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Your score: " + (10 + second), shadowOf(summary).getMessage().toString());
		// A one-time quiz is marked as taken when the summary appears, before the result is
		// uploaded.
		assertTrue(appState.isQuizTaken(SampleData.APP_ID));
		// Back does not close the summary: OK uploads the result
		summary.onBackPressed();
		assertTrue(summary.isShowing());
		summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		QuizTestSupport.idle();

		Intent leaderboard = shadowOf(quiz).getNextStartedActivity();
		assertEquals(QuizLeaderboardActivity.class.getName(), leaderboard.getComponent().getClassName());
		// The leaderboard gets the result as a parcelable extra with the same total.
		GsonQuizResult result = leaderboard.getParcelableExtra("quizResult");
		assertEquals(10 + second, result.getTotalScore());
		// The upload runs in the background, so the test waits until the backend's responses
		// contain the player's name.
		QuizTestSupport.waitFor(() -> String.valueOf(Backend.get(1561, "quiz-responses")).contains("Ann"));
		String stored = Backend.get(1561, "quiz-responses");
		// Question 1 is stored with its score and the chosen answer id 1811; question 2's score is
		// the 10 or 0 worked out above.
		assertTrue(stored, stored.contains("\"q1.score\":10,\"q1.answerIds\":\"1811\"") && stored.contains("\"q2.score\":" + second + ","));
	}

	@Test
	public void multipleAnswersAllCountAndLeavingMidQuizAsksFirst() {
		// Allows multiple answers on every question, so the multi-choice container is shown and
		// the single-choice one hidden.
		Backend.put(1561, "buttons", Backend.get(1561, "buttons").replaceAll("\"supportMultipleAnswers\":\\s*false", "\"supportMultipleAnswers\":true"));
		install();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class)
				.putExtra("title", "Quiz")
				.putExtra("quizButtonConfig", QuizTestSupport.quizButton().getQuizConfig())
				.putExtra("playerName", "Ann");
		QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
		TextView question = (TextView) quiz.findViewById(R.id.quiz_qustion_text);
		QuizTestSupport.waitFor(() -> question.getText().length() > 0);
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_multichoice_answers_scroll).getVisibility());
		assertEquals(View.GONE, quiz.findViewById(R.id.quiz_singlechoice_answers_scroll).getVisibility());

		// Up asks before leaving a running quiz
		shadowOf(quiz).clickMenuItem(android.R.id.home);
		// Up on a running quiz asks for confirmation first; the negative button keeps the quiz
		// open.
		AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(quiz.getString(R.string.quiz_exit_confirmation_text), shadowOf(leave).getMessage().toString());
		leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(quiz.isFinishing());

		Button next = (Button) quiz.findViewById(R.id.quiz_submit);
		// Two answers are checked per question and every one counts. Question 1 takes 1811 and
		// 1812, question 2 takes 1822 and 1823, and the total is 20.
		answer(quiz, R.id.quiz_multichoice_answers_container, "The Ottawa").setChecked(true);
		answer(quiz, R.id.quiz_multichoice_answers_container, "The Thames").setChecked(true);
		next.performClick();
		answer(quiz, R.id.quiz_multichoice_answers_container, "Three").setChecked(true);
		answer(quiz, R.id.quiz_multichoice_answers_container, "Five").setChecked(true);
		next.performClick();

		AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Your score: 20", shadowOf(summary).getMessage().toString());
		summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		QuizTestSupport.waitFor(() -> String.valueOf(Backend.get(1561, "quiz-responses")).contains("Ann"));
		String stored = Backend.get(1561, "quiz-responses");
		// Either order of the answer ids is accepted.
		assertTrue(stored, stored.matches("(?s).*\"q1.answerIds\":\"(1811,1812|1812,1811)\".*"));
		assertTrue(stored, stored.matches("(?s).*\"q2.answerIds\":\"(1822,1823|1823,1822)\".*"));
	}

	@Test
	public void theLeaderboardShowsTheTopTenAndThePlayerHighlighted() {
		// Builds twelve stored responses, P1 to P12, each scoring twice its number on question
		// 1801: P1 gets 2 and P12 gets 24.
		StringBuilder responses = new StringBuilder("[");
		for (int i = 1; i <= 12; i++) {
			responses.append(i > 1 ? "," : "").append("{\"delegateId\": 0, \"name\": \"P").append(i)
					.append("\", \"q1.id\": 1801, \"q1.score\": ").append(i * 2).append(", \"q1.answerIds\": \"1811\"}");
		}
		Backend.put(1561, "quiz-responses", responses.append("]").toString());
		install();
		GsonQuizResult mine = new GsonQuizResult();
		mine.setPlayerName("Ann");
		// The player's own result is 15 on the same question.
		mine.addQuestionResult(new GsonQuestionResult(1801, 15));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizLeaderboardActivity.class)
				.putExtra("title", "Quiz").putExtra("quizResult", mine);
		QuizLeaderboardActivity board = Robolectric.buildActivity(QuizLeaderboardActivity.class, intent).setup().get();
		ListView list = (ListView) board.findViewById(R.id.quiz_leaderboard_score_list);
		QuizTestSupport.waitFor(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();

		// P12 (24) ... P3 (6) are the top ten; Ann (15) sits between P8 (16) and P7 (14)
		assertEquals(11, list.getCount());
		assertEquals("P12", name(list, 0).getText().toString());
		assertEquals("24", ((TextView) list.getChildAt(0).findViewById(R.id.quiz_leaderboard_item_score)).getText().toString());
		assertEquals("P3", name(list, 10).getText().toString());
		TextView ann = name(list, 5);
		assertEquals("Ann", ann.getText().toString());
		// Only the player's row is highlighted in colour and bold italic; the row above it (P8)
		// keeps the normal colour.
		assertEquals(board.getResources().getColor(R.color.quiz_leaderboard_list_item_highlighted), ann.getCurrentTextColor());
		assertEquals(Typeface.BOLD_ITALIC, ann.getTypeface().getStyle());
		assertEquals(board.getResources().getColor(R.color.quiz_leaderboard_list_item_normal), name(list, 4).getCurrentTextColor());
	}

	/**
	 * Reads the name of a populated leaderboard row.
	 */
	private static TextView name(ListView list, int row) {
		return (TextView) list.getChildAt(row).findViewById(R.id.quiz_leaderboard_item_name);
	}

	/**
	 * Looks for the answer in the single-choice container.
	 */
	private static CompoundButton answer(QuizActivity quiz, String text) {
		return answer(quiz, R.id.quiz_singlechoice_answers_container, text);
	}

	/**
	 * Returns the first compound button in the container whose text equals the given text, and
	 * throws an AssertionError if none matches.
	 */
	private static CompoundButton answer(QuizActivity quiz, int container, String text) {
		ViewGroup answers = (ViewGroup) quiz.findViewById(container);
		for (int i = 0; i < answers.getChildCount(); i++) {
			View child = answers.getChildAt(i);
			if (child instanceof CompoundButton && text.equals(((CompoundButton) child).getText().toString())) {
				return (CompoundButton) child;
			}
		}
		throw new AssertionError("No answer " + text);
	}
}
