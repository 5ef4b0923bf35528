/*
 * Shows and edits the notes kept for one item, identified by a type string and a numeric id,
 * loading them from AppState each time the screen starts and saving the view's text back each time
 * it stops. Callers open it through the static startActivity, which packs a title, the type, the
 * id and a prebuilt HTML details string into intent extras; generateEmailDetails builds that
 * string. The email menu item appends those details to the current notes, flattens the HTML to
 * plain text and hands the result to an app that accepts a send intent.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class NotesActivity extends ActionBarFragmentActivity {

    private String type;
    private long id;
    private String title;
    private TextView notesTextView;
    private AppState appState;

    /**
     * HTML line breaks used to lay out the email details; Html.fromHtml in generateEmailBody turns
     * them into plain line breaks.
     */
    private static final String HTML_SHORT_BREAK = "<br>";
    private static final String HTML_LONG_BREAK = "<br><br>";
    private static final String TAG = NotesActivity.class.getCanonicalName();
    /**
     * Extra keys are prefixed with the canonical class name so they cannot clash with other extras
     * in the same intent.
     */
    private static final String BUNDLE_KEY_TITLE = TAG + ".title";
    private static final String BUNDLE_KEY_TYPE = TAG + ".type";
    private static final String BUNDLE_KEY_ID = TAG + ".id";
    private static final String BUNDLE_KEY_EMAIL_DETAILS = TAG + ".emailDetails";
    
    /**
     * Only way the extras read in onCreate are filled; emailDetails is expected to come from one
     * of the generateEmailDetails overloads.
     */
    public static void startActivity(Activity parent, String title, String type, long id, String emailDetails) {
        Intent intent = new Intent(parent, NotesActivity.class);
        intent.putExtra(BUNDLE_KEY_TITLE, title);
        intent.putExtra(BUNDLE_KEY_TYPE, type);
        intent.putExtra(BUNDLE_KEY_ID, id);
        intent.putExtra(BUNDLE_KEY_EMAIL_DETAILS, emailDetails);
        parent.startActivity(intent);
    }
    
    /**
     * Each non-empty part goes on its own line, and the body follows after a blank gap; e.g. title
     * "Talk", date null, address "" and body "Hi" give "<br><br>Talk<br><br><br>Hi". With all
     * parts null or empty the result is just "<br><br>".
     */
    public static String generateEmailDetails(String title, String date, String address, String body) {
        StringBuilder emailDetails = new StringBuilder(HTML_LONG_BREAK);
        if (title != null && !title.isEmpty()) {
            emailDetails.append(title);
            emailDetails.append(HTML_SHORT_BREAK);
        }
        if (date != null && !date.isEmpty()) {
            emailDetails.append(date);
            emailDetails.append(HTML_SHORT_BREAK);
        }
        if (address != null && !address.isEmpty()) {
            emailDetails.append(address);
            emailDetails.append(HTML_SHORT_BREAK);
        }
        if (body != null && !body.isEmpty()) {
            emailDetails.append(HTML_LONG_BREAK);
            emailDetails.append(body);
        }
        return emailDetails.toString();
    }
    
    /**
     * Same layout with no date or address lines.
     */
    public static String generateEmailDetails(String title, String body) {
        return generateEmailDetails(title, null, null, body);
    }
    
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        appState = new AppState(this);
        setContentView(R.layout.activity_notes);
        notesTextView = (TextView) findViewById(R.id.notes_text);
        // The suffixed title is kept in the field because it is also used as the email subject.
        title = getIntent().getStringExtra(BUNDLE_KEY_TITLE) + getString(R.string.notes_title_suffix);
        setTitle(title);
        type = getIntent().getStringExtra(BUNDLE_KEY_TYPE);
        // The id is -1 when the extra is missing.
        id = getIntent().getLongExtra(BUNDLE_KEY_ID, -1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        appState.initLanguage();
        // Loading in onStart rather than onCreate means the text is re-read every time the screen
        // comes back into view.
        String notes = appState.getNotes(type, id);
        notesTextView.setText(notes);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving in onStop stores the text whichever way the user leaves the screen: back, home or
        // another app.
        appState.setNotes(type, id, notesTextView.getText().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_notes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                break;

            case R.id.menu_email:

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
                        generateEmailBody());
                // Marks the email app for clearing on a task reset, so relaunching the app returns
                // to the notes rather than the half-written email.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Could not find an email app for sharing "
                            + "notes");
                    Crashlytics.logException(e);
                }
                break;

            default:
                result = result && super.onOptionsItemSelected(item);
        }
        return result;
    }

    private String generateEmailBody() {
        // Add any important details to the end of the notes
        String emailDetails = getIntent().getStringExtra(BUNDLE_KEY_EMAIL_DETAILS);
        // Notes, a blank gap and the stored details are parsed as HTML together, so the returned
        // string is plain text with the breaks turned into line breaks.
        return Html.fromHtml(notesTextView.getText() + HTML_LONG_BREAK + 
                emailDetails).toString();
    }
}
