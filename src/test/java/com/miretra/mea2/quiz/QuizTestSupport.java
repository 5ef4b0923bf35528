package com.miretra.mea2.quiz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.QuizInfoActivity;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.testutil.Wait;
import com.miretra.mea2.views.SlideshowLayout;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the quiz, news and camera tests: the landing button's intent, waiting for background work. */
final class QuizTestSupport {

	private QuizTestSupport() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work posts back to it), at most 20 s. */
	static void waitFor(Callable<Boolean> condition) {
		Wait.until(20000, () -> {
			try {
				return condition.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** The landing screen of the sample app, with its buttons shown. */
	static LandingActivity startLanding() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
		waitFor(() -> label(landing.findViewById(android.R.id.content), "Settings") != null);
		return landing;
	}

	/** Presses the landing button with this label as a user does. */
	static void press(LandingActivity landing, String label) {
		View view = label(landing.findViewById(android.R.id.content), label);
		if (view == null) {
			throw new AssertionError("No button " + label);
		}
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	private static TextView label(View view, String label) {
		if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = label(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Button button(Button.Function function) {
		for (Button button : new AppState(RuntimeEnvironment.getApplication()).loadData().getButtons()) {
			if (button.getFunction() == function) {
				return button;
			}
		}
		throw new AssertionError("No " + function + " button");
	}

	static Button quizButton() {
		return button(Button.Function.QUIZ);
	}

	/** What the landing screen's QUIZ button starts. */
	static Intent landingQuizIntent() {
		Button button = quizButton();
		return landingIntent(QuizInfoActivity.class, button).putExtra("quiz_button_config", button.getQuizConfig());
	}

	/** The title and slideshow extras the landing screen adds to every screen it starts. */
	static Intent landingIntent(Class<?> screen, Button button) {
		return new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("title", button.getTitle())
				.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
	}
}
