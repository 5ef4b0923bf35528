/*
 * Drives DelegateExternalLoginActivity under Robolectric and checks the result it hands back.
 * open() builds the launching intent, passing whether the loaded festival data asks for email, and
 * returns only once the auth_choice_facebook button is visible. dialog() waits for a showing alert
 * with a given title, and press() clicks one of its buttons and drains the main looper. The tests
 * tap a sign-in choice, walk through the dialogs that follow, and read the activity's result code
 * and result intent.
 */
package com.miretra.mea2.delegates;

import static com.miretra.mea2.delegates.Delegates.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.DelegateExternalLoginActivity;
import com.miretra.mea2.models.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 2 and 3: the external login, started as MyEventAppActivity.handleDelegateAuth starts it; the
 * sign-in services sign in the stand-in's test account, Casey Tester.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalLoginTest
{
	static DelegateExternalLoginActivity open() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DelegateExternalLoginActivity.class);
		// The flag comes from a freshly loaded AppState, so it reflects any data setup that ran
		// before open() was called.
		intent.putExtra(DelegateExternalLoginActivity.EXTRA_ASK_FOR_EMAIL,
				new AppState(RuntimeEnvironment.getApplication()).loadData().getFestival().isAuthAskForEmail());
		// setup() takes the activity through create, start and resume; callers can tap the choices
		// as soon as the wait below returns.
		final DelegateExternalLoginActivity activity = Robolectric.buildActivity(DelegateExternalLoginActivity.class, intent).setup().get();
		waitFor(() -> activity.findViewById(R.id.auth_choice_facebook).getVisibility() == View.VISIBLE);
		return activity;
	}

	/** Waits for a dialog with this title and returns it. */
	static AlertDialog dialog(final String title) throws Exception
	{
		// getLatestAlertDialog() is read again on every check, so a dialog that replaces an
		// earlier one is still found; String.valueOf turns the title into text for comparison.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the caller checks state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void facebookSignInFindsTheUsersPageAndReturnsItWithThePicture() throws Exception
	{
		// Both data changes come before open(), so the activity starts with page 702 titled as the
		// later confirmation dialog expects.
		Delegates.install("authPageTagId", Delegates.DELEGATES_TAG);
		Delegates.setPageField(702, "title", "Casey Tester");
		DelegateExternalLoginActivity activity = open();

		activity.findViewById(R.id.auth_choice_facebook).performClick();
		AlertDialog names = dialog("Select your name");
		ListAdapter pages = names.getListView().getAdapter();
		// The list can mix Page items with other rows; the loop keeps the index of the last Page
		// item and leaves -1 if there is none, so the next line fails.
		int casey = -1;
		for (int i = 0; i < pages.getCount(); i++) {
			casey = pages.getItem(i) instanceof Page ? i : casey;
		}
		assertEquals(702, ((Page) pages.getItem(casey)).getId());
		// Picking the row and then idling brings up a confirmation dialog titled with the page's
		// name, which press() accepts.
		shadowOf(names).clickOnItem(casey);
		shadowOf(Looper.getMainLooper()).idle();
		press(dialog("Casey Tester"), AlertDialog.BUTTON_POSITIVE);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// page_id comes back as a long extra; profile_pic_url holds the picture address at width
		// and height 200.
		assertEquals(702L, result.getLongExtra("page_id", 0));
		assertEquals("https://graph.facebook.com/100000000000001/picture?width=200&height=200", result.getStringExtra("profile_pic_url"));
	}

	@Test
	public void linkedInSignInWithoutAMatchingPageSaysSo() throws Exception
	{
		Delegates.install("authPageTagId", Delegates.DELEGATES_TAG);
		// With contactEmailRecipient blanked on both pages, no delegate has an email.
		Delegates.setPageField(701, "contactEmailRecipient", "");
		Delegates.setPageField(702, "contactEmailRecipient", "");
		DelegateExternalLoginActivity activity = open();
		assertEquals(View.GONE, activity.findViewById(R.id.auth_choice_email).getVisibility()); // no delegate has an email

		activity.findViewById(R.id.auth_choice_linkedin).performClick();

		AlertDialog error = dialog("Error");
		// The message must match exactly, including the trailing space.
		assertEquals("No delegate found for the name Casey Tester Tester Casey ", shadowOf(error).getMessage().toString());
		// When no page matches, the screen stays open instead of finishing.
		assertEquals(false, activity.isFinishing());
	}
}
