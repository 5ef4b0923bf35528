/*
 * Runs the email path of DelegateExternalLoginActivity with the festival set to ask for an address
 * and page 701 given a contact address. Entering that address sends a mail and relabels the
 * button. A tap before the mailed link is opened only reports that the address is not confirmed
 * yet. A tap after the link is opened finishes the screen with page 701 as its result. Dialogs are
 * found and pressed through ExternalLoginTest's helpers.
 */
package com.miretra.mea2.delegates;

import static com.miretra.mea2.delegates.ExternalLoginTest.dialog;
import static com.miretra.mea2.delegates.ExternalLoginTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.DelegateExternalLoginActivity;
import com.miretra.mea2.testutil.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 3: email confirmation on the external login screen (the festival asks for the address). */
@RunWith(RobolectricTestRunner.class)
public class EmailConfirmationTest
{
	@Test
	public void aConfirmedEmailReturnsItsPage() throws Exception
	{
		// Login is limited to pages carrying the delegates tag, and the email question is turned
		// on. setPageField then reinstalls the sample app with page 701's contact address, which
		// the entered address must match.
		Delegates.install("authPageTagId", Delegates.DELEGATES_TAG, "authAskForEmail", 1);
		Delegates.setPageField(701, "contactEmailRecipient", "dana@cms.example");
		DelegateExternalLoginActivity activity = ExternalLoginTest.open();
		TextView emailButton = (TextView) activity.findViewById(R.id.auth_choice_email);

		emailButton.performClick();
		AlertDialog entry = dialog("Your email address");
		((EditText) entry.findViewById(R.id.emailEntryViewEmailEditText)).setText("dana@cms.example");
		press(entry, AlertDialog.BUTTON_POSITIVE);
		press(dialog("Success"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Email sent: tap when confirmed", emailButton.getText().toString());
		// Matches the mail in the backend outbox: the To line, one more header line, a blank line,
		// then the body. It captures a confirm link with a numeric id. "." does not match line
		// breaks here, so the link must be on the first body line.
		Matcher mail = Pattern.compile("To: dana@cms.example\n[^\n]*\n\n.*(http://cms.example:8080/confirm/\\d+)").matcher(Backend.outbox());
		assertTrue(Backend.outbox(), mail.find());

		emailButton.performClick();
		press(dialog("Not confirmed yet"), AlertDialog.BUTTON_POSITIVE);
		// A tap before confirmation leaves the screen open.
		assertEquals(false, activity.isFinishing());

		HttpURLConnection link = (HttpURLConnection) new URL(mail.group(1)).openConnection();
		// Opening the captured link with a plain HTTP GET is what confirms the address, and 200
		// shows the backend accepted it.
		assertEquals(200, link.getResponseCode());
		emailButton.performClick();
		// The finishing tap may complete after background work, so the test waits instead of
		// asserting at once.
		Delegates.waitFor(() -> activity.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The default of 0 means a missing "page_id" extra fails the comparison with 701.
		assertEquals(701L, shadowOf(activity).getResultIntent().getLongExtra("page_id", 0));
	}
}
