/*
 * Exercises DelegateInternalLoginActivity with user name and password sign-in and with the guest
 * button. setUp() prepares the data before each test. open() starts the activity and waits until
 * the login button reads "Sign in", and logIn() fills both fields and taps it. One test checks
 * that a matching account returns its page along with the show-me choice. The other checks that a
 * wrong password shows an error without finishing, after which the guest button still returns a
 * result.
 */
package com.miretra.mea2.delegates;

import static com.miretra.mea2.delegates.Delegates.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.DelegateInternalLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the internal login, started as MyEventAppActivity.handleDelegateAuth starts it. */
@RunWith(RobolectricTestRunner.class)
public class InternalLoginTest
{
	@Before
	public void setUp() throws Exception
	{
		// Runs before every test, so each activity opens against the same prepared data.
		Delegates.install("authPageTagId", Delegates.DELEGATES_TAG);
	}

	private DelegateInternalLoginActivity open() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DelegateInternalLoginActivity.class);
		final DelegateInternalLoginActivity activity = Robolectric.buildActivity(DelegateInternalLoginActivity.class, intent).setup().get();
		// The button text is the readiness signal: tests type and tap only once it reads Sign in.
		waitFor(() -> "Sign in".equals(((Button) activity.findViewById(R.id.button_login)).getText().toString()));
		return activity;
	}

	private void logIn(Activity activity, String user, String password)
	{
		((EditText) activity.findViewById(R.id.username_edit_text)).setText(user);
		((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
		// Both fields are set before the click, because the click reads them.
		activity.findViewById(R.id.button_login).performClick();
	}

	@Test
	public void passwordMatchingAPageReturnsThatPage() throws Exception
	{
		DelegateInternalLoginActivity activity = open();
		assertEquals("Delegates sign in to chat and show themselves on the map.",
				((TextView) activity.findViewById(R.id.auth_preamble_text)).getText().toString());
		((CheckBox) activity.findViewById(R.id.showme_option)).setChecked(true);

		// The show-me box was ticked before logging in, so the result should carry is_show_me as
		// true.
		logIn(activity, "dana", "secret");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// A matching user name and password return page 701 and mark the user as not a guest.
		assertEquals(701L, result.getLongExtra("page_id", 0));
		assertTrue(result.getBooleanExtra("is_show_me", false));
		assertFalse(result.getBooleanExtra("is_guest", false));
	}

	@Test
	public void wrongPasswordSaysSoAndGuestReturnsAGuest() throws Exception
	{
		DelegateInternalLoginActivity activity = open();

		logIn(activity, "dana", "wrong");

		// The alert is read right after the click with no wait, so the check has already finished
		// by the time performClick returns.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Wrong user name or password", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissing the error keeps the activity open, so the user can try again or continue as a
		// guest.
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.button_guest).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("is_guest", false));
		// A guest result carries is_guest and has no page_id extra at all.
		assertFalse(result.hasExtra("page_id"));
	}
}
