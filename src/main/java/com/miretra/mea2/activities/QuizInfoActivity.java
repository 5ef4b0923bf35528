/*
 * Shows a quiz's introduction screen and launches QuizActivity from it. onCreate takes the title
 * and QuizButtonConfig from saved state or the launching intent, then asks AppState to load app
 * data. onAppDataLoad uses the loaded data to set up the name prompt, the HTML info page and the
 * start button. Clicking start builds an intent carrying the title, the config and a player name,
 * which is either typed in or taken from the delegate check-in page. When the started quiz
 * returns, this screen finishes as well.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.QuizButtonConfig;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class QuizInfoActivity extends ActionBarFragmentActivity
		implements AppState.OnAppDataLoadedListener {
	
	/**
	 * Bundle keys for onSaveInstanceState; the typed name is kept so a recreated screen shows the
	 * same text and button state.
	 */
	private static final String STATE_TITLE = "title";
	private static final String STATE_BUTTON_CONFIG = "buttonConfig";
	private static final String STATE_NAME = "name";
	
	/**
	 * Request code that onActivityResult matches to recognise the return from QuizActivity.
	 */
	private static final int REQUEST_START_QUIZ_ACTIVITY = 100;
	
	/**
	 * Intent extra key for the QuizButtonConfig; the title is read from a separate "title" extra.
	 */
	public static final String EXTRA_BUTTON_CONFIG = "quiz_button_config";
	
	private String screenTitle;
	private QuizButtonConfig config;
	
	private AppState appState;
	private AppData appData;
	
	private TextView nameEntryPromptView;
	private EditText nameEditView;
	private Button startQuizButton;
	private WebView contentWebView;
	/**
	 * Set from the config in onAppDataLoad; it decides both whether the name views show and where
	 * the player name for QuizActivity comes from.
	 */
	private boolean askForName;
	
	
	@Override
	public void onCreate(Bundle savedInstance) {
		
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_quiz_info);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Load state (if available)
		
		if (savedInstance != null) {

			// Restore state
			
			screenTitle = savedInstance.getString(STATE_TITLE);
			// Once state is restored, the intent extras are not read again.
			config = savedInstance.getParcelable(STATE_BUTTON_CONFIG);

			// Retain the name

			getNameEditView().setText(savedInstance.getString(STATE_NAME));
			// Re-evaluates the start button for the restored name; onAppDataLoad later sets the
			// enabled state again, taking askForName into account.
			onNameEditViewChanged();
			
		} else {

			// Load the state from the intent (if any)
			
			Bundle extras = getIntent().getExtras();
			
			if (extras != null) {
				screenTitle = extras.getString("title");
				config = extras.getParcelable(EXTRA_BUTTON_CONFIG);
			} else {
				// Without extras the screen has an empty title and no config, so onAppDataLoad
				// keeps the name views hidden and loads no info page.
				screenTitle = "";
				config = null;
			}
		}
		

		// Set the title of the activity
		
		setTitle(screenTitle);
		
		// Start initializing app data
		
		appState = new AppState(this);
		// The activity passes itself as listener; all view setup that depends on the config waits
		// for onAppDataLoad.
		appState.loadData(this);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		// Save the state
		
		savedInstanceState.putString(STATE_TITLE, screenTitle);
		savedInstanceState.putParcelable(STATE_BUTTON_CONFIG, config);
		savedInstanceState.putString(STATE_NAME, getNameEditView().getText().toString());
		
		super.onSaveInstanceState(savedInstanceState);
	}

	// Implementation of AppState.OnAppDataLoadedListener
	
	@Override
	public void onAppDataLoad(AppData loadedAppData) {
		
		appData = loadedAppData;

		// Initialize data from the config
		
		askForName = false;
		String nameEntryPrompt = "";
		String startQuizButtonLabel = null;
		String infoPage = null;
		
		if (config != null) {
			// The config is handed the loaded data before any of its getters are read.
			config.setAppData(appData);
			askForName = config.askForName();
			nameEntryPrompt = config.getNamePrompt();
			startQuizButtonLabel = config.getStartQuizButtonLabel();
			infoPage = config.getInfoPage();
		}
		
		// Initialize the name prompt and edit control
		
		getNameEntryPromptView().setVisibility(askForName ? View.VISIBLE : View.GONE);
		getNameEntryPromptView().setText(nameEntryPrompt);
		getNameEditView().setVisibility(askForName ? View.VISIBLE : View.GONE);
		// Each edit re-runs onNameEditViewChanged, so the button keeps tracking whether a
		// non-blank name is present.
		getNameEditView().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				onNameEditViewChanged();
			}
		});
		
		// Set the info html page into the content web view.
		
		if (infoPage != null && !infoPage.isEmpty()) {
			// Loaded as UTF-8 HTML with a null base URL; a null or empty page leaves the web view
			// untouched.
			WebView contentView = getContentWebView();
		    contentView.loadDataWithBaseURL(null, infoPage, "text/html", "utf-8", null);
		}

		// Initialize the start quiz button (a name is only required when prompted for)
		
		getStartQuizButton().setText(startQuizButtonLabel);
		// Enabled when no name is asked for, or when the trimmed name is non-empty; for example, "
		// " keeps the button disabled while " x " enables it.
		getStartQuizButton().setEnabled(
				!askForName || !getNameEditView().getText().toString().trim().isEmpty());
		// The click listener is attached only here, after appData is assigned, because
		// onButtonStartQuizClicked reads appData.
		getStartQuizButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onButtonStartQuizClicked();
					}
				}
		);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onNameEditViewChanged() {
		
		// Disable the start quiz button when a non-empty name is not entered
		
		String name = getNameEditView().getText().toString().trim();
		// Trims before testing, so whitespace alone counts as empty; this method does not check
		// askForName itself.
		getStartQuizButton().setEnabled(!name.isEmpty());
	}
	
	private void onButtonStartQuizClicked() {
		
		// Start the app quiz activity
		
		Intent intent = new Intent(
			getApplicationContext(),
			QuizActivity.class
		);
		
		intent.putExtra("title", screenTitle);
		intent.putExtra(QuizActivity.EXTRA_BUTTON_CONFIG, config);
		
		if (askForName) {
			// The typed name is passed untrimmed.
			intent.putExtra(QuizActivity.EXTRA_PLAYER_NAME, getNameEditView().getText().toString());

		} else {

			// Without a typed name, the player is the checked-in delegate: its self page id goes
			// in as "delegateId" and that page's title as the name. With no check-in info neither
			// extra is set, and with no matching page only the id is set.
			DelegatesChatCheckInInfo checkInInfo = appState.getDelegatesChatCheckInInfo();
			if (checkInInfo != null) {
				intent.putExtra("delegateId", checkInInfo.getSelfPageId());
				Page selfPage = appData.findPageById(checkInInfo.getSelfPageId());
				if (selfPage != null) {
					intent.putExtra(QuizActivity.EXTRA_PLAYER_NAME, selfPage.getTitle());
				}
			}

		}
		
		// Started for a result so that onActivityResult can close this screen when the quiz
		// returns.
		startActivityForResult(intent, REQUEST_START_QUIZ_ACTIVITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code from the quiz, including a cancel, ends this screen.
		if (requestCode == REQUEST_START_QUIZ_ACTIVITY) {
			// Done with the quiz info.  Go back to the previous activity.
			finish();
		}
	}
	
	private TextView getNameEntryPromptView() {
		// Each view getter looks its view up once and caches it in the field for later calls.
		if (nameEntryPromptView == null) {
			nameEntryPromptView = (TextView) findViewById(R.id.quiz_info_name_entry_prompt);
		}
		return nameEntryPromptView;
	}

	private EditText getNameEditView() {
		if (nameEditView == null) {
			nameEditView = (EditText) findViewById(R.id.quiz_info_name_edit);
		}
		return nameEditView;
	}

	private Button getStartQuizButton() {
		if (startQuizButton == null) {
			startQuizButton = (Button) findViewById(R.id.quiz_info_start_quiz);
		}
		return startQuizButton;
	}

	private WebView getContentWebView() {
		if (contentWebView == null) {
			contentWebView = (WebView) findViewById(R.id.quiz_info_content);
		}
		return contentWebView;
	}

}
