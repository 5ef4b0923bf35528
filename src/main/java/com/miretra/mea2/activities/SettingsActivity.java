package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.DataSynchronizer;

import java.util.Date;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Settings screen with the language choice, data reset, version and update times, and an optional
 * privacy policy link. It is rebuilt from the app data on load and on every data change while
 * started.
 */
public class SettingsActivity extends ActionBarFragmentActivity implements 
	AppData.AppDataListener, AppState.OnAppDataLoadedListener{

	public static final String LANGUAGE_DIALOG_TAG =
			"com.miretra.mea2.activities.languageDialog";

	private static final String TAG = SettingsActivity.class.getCanonicalName();
	
	private RadioGroup languageRadioButtonsGroup;
	private Button resetDataButton;
	/**
	 * This is an index into both languages and the radio group's children, and -1 means nothing is
	 * chosen yet. It is never reset in initScreen, so a rebuild keeps the earlier selection when
	 * the preferred language is not matched.
	 */
	private int selectedLanguageIndex = -1;
	private TextView lastUpdated;
	private TextView versionValue;
	private ProgressDialog resetProgressDialog;
	private String[] languages;
	private String[] languageLabels;
	private TextView languageSelectorTitle;
	private AppState appState;
	
	@Override
	public void onCreate(Bundle savedInstance) {

		super.onCreate(savedInstance);
		
		// Log an event with the app state
		
		appState = new AppState(this);
		// This counts every creation of the screen, including recreation after a configuration
		// change.
		appState.getStats().getCounter(Counter.Type.SETTINGS).increment();

		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.settings);
		
		languageSelectorTitle = (TextView)findViewById(R.id.settings_languages_radiogroup_title);
		languageRadioButtonsGroup = (RadioGroup) findViewById(R.id.settings_languages_radiogroup);
		resetDataButton = (Button)findViewById(R.id.settings_reset_data_button);
		versionValue = (TextView)findViewById(R.id.setting_version_value);
		lastUpdated = (TextView)findViewById(R.id.setting_last_updated_value);
		
		appState.loadData(this);
	}
	
	// Handle clicks for the action bar "up" (home) button and menu items
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home: {
	        	finish();
	            return true;
	        }
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	// Apply the language at the given position of the language list
	private void onLanguageSelected(int which) {

		// Mark the selected language
		
		selectedLanguageIndex = which;
		
		// Save the updated language
		
		appState.setPreferredLanguage(languages[which]);

		// Collect a statistic for the language change
		
		appState.getStats().getCounter(Counter.Type.LANGUAGE, languages[which]).increment();
		
		// Reset the title of the screen
		
		getSupportActionBar().setTitle(R.string.settings);
		
		// Reset the title of the settings controls
		
		languageSelectorTitle.setText(R.string.setting_language);
		// These texts are read from resources again after the language is saved.
		resetDataButton.setText(R.string.setting_reset_data);
		Button privacyPolicyButton = (Button)findViewById(R.id.setting_privacy_policy_button);
		privacyPolicyButton.setText(R.string.settings_privacy_policy_button_title);
	}

	// Activity overrides
	@Override
	public void onStart() {
		super.onStart();

		// Initialize the user's preferred language
		
		appState.initLanguage();

		// Register for app appState changes
		
		appState.addListener(this);
		
		// The DataSynchronizer service is started every time this screen starts.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Unregister for app appState changes
		appState.removeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismiss the refresh progress dialog
		
		synchronized(this) {
			if (resetProgressDialog != null) {
				resetProgressDialog.dismiss();
				resetProgressDialog = null;
			}
		}
	}
	
	// Implementation of AppData.AppDataListener
	
	@Override
	public void onAppDataChanged(DataUpdateResult result) {

		// Re-initialize the settings screen when the data changes
		
		onAppDataLoad(result.getAppData());
		
	}

	// Implementation of AppState.OnAppDataLoadedListener
	
	@Override
	public void onAppDataLoad(AppData appData) {

		initScreen(appData);
		
	}
	
	/**
	 * Initialize the entire settings screen with the app festival data.
	 */
	private void initScreen(AppData appData) {
		// initialize the language selection radio buttons.
		initLanguageSelectionRadioButtons(appData);
		initResetDataButton();
		setLastUpdated(appData);
		setLastCheckForUpdate(appData);
		setVersionValue();

		// Initialize the privacy policy button (hidden if there is no page)

		setPrivacyPolicy(appData);
	}

	/**
	 * Initialize the view of the Privacy Policy page
	 */
	private void setPrivacyPolicy(AppData appData) {
		// Find the privacy policy page (if any)
		
		Page page = findPrivacyPolicyPage(appData);
		
		// With no page found, the button and divider are hidden, as the layout has them.
		if (page != null) {
			
			// Show the privacy policy button and  divider line

			findViewById(R.id.setting_privacy_policy_divider_line)
				.setVisibility(View.VISIBLE);

			View button = findViewById(R.id.setting_privacy_policy_button);
			button.setVisibility(View.VISIBLE);
			
			// Initialize the click handler to show the page details activity
			
			final long pageId = page.getId();
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(SettingsActivity.this, PageDetailsActivity.class);
					intent.putExtra("pageId", pageId);
					startActivity(intent);
				}
			});
		} else {
			findViewById(R.id.setting_privacy_policy_divider_line).setVisibility(View.GONE);
			findViewById(R.id.setting_privacy_policy_button).setVisibility(View.GONE);
		}
	}
	

	private Page findPrivacyPolicyPage(AppData appData) {

		// Retrieve the tag that marks a privacy policy page
		
		final PageTag tag = appData.getPageTag("PrivacyPolicy");
		if (tag == null) {return null;}
		
		return appData.findPage(
				new Criteria<Page>() {
					@Override
					public boolean matches(Page page) {
						boolean isMatch = false;
						if (page != null) {
							List<Long> ids = page.getTagIds();
							if (ids != null) {
								for (Long id: ids) {
									// A page matches when any of its tag ids equals the privacy
									// policy tag id. Null pages, null id lists and null ids never
									// match.
									if (id != null && id == tag.getId()) {
										isMatch = true;
										break;
									}
								}
							}
						}
						return isMatch;
					}
				}
		);
	}

	/**
	 * Initialize the view of the last updated label.
	 */
	private void setLastUpdated(AppData appData) {
		long lastUpdatedTime = appData.getMaxLastUpdated();
		// A time of 0 shows the label followed by "<no data yet>". Other times are formatted in
		// the device locale and time zone.
		String lastUpdatedString = (lastUpdatedTime == 0 ? "<no data yet>" :  new Date(lastUpdatedTime).toLocaleString());
		String labelText = this.getResources().getString(R.string.setting_last_updated_text);
		String result = String.format("%s %s", labelText,lastUpdatedString);
		lastUpdated.setText(result);
		
	}
	
	/**
	 * Initialize the view of the last successful update check timestamp.
	 */
	private void setLastCheckForUpdate(AppData appData) {
		
		long lastCheckForUpdateTime = appData.getLastSuccessfulUpdate();
		String lastCheckForUpdateString = (lastCheckForUpdateTime == 0 ? "<no data yet>" : new Date(lastCheckForUpdateTime).toLocaleString());
		String labelText = getResources().getString(R.string.setting_last_update_check_text);
		String result = String.format("%s %s", labelText,lastCheckForUpdateString);
		TextView lastCheckForUpdate = (TextView)findViewById(R.id.setting_last_update_time);
		lastCheckForUpdate.setText(result);
	}

	/**
	 * Build the a radio button list base on the available languages.
	 * Each radio button label is the language.
	 * With the selected radio button is the user preference (from the storage)
	 * @param appData the app data providing the festival languages
	 */
	private void initLanguageSelectionRadioButtons(AppData appData) {
		// get current (or default) locale
		String currentLanguage = appState.getPreferredLanguage();
		
		// Get the festival languages
		
		languages = appData.getFestival().getLanguages();
		// The labels run parallel to languages. A language that labelLanguage rejects still gets a
		// button, with an empty label.
		languageLabels = new String[languages.length];

		// The buttons are rebuilt on every init, so a data change does not add duplicates.
		languageRadioButtonsGroup.removeAllViews();

		for(int i = 0; i < languages.length; i++){

			// get the label of the current language (locale)
			try {
				languageLabels[i] = AppData.labelLanguage(languages[i]);
			} catch (IllegalArgumentException e) {
				languageLabels[i] = "";
			}

			// check if this language is the current (app) language
			if(languages[i].equals(currentLanguage)){
				selectedLanguageIndex = i;
			}
			
			RadioButton languageRadioButton = getLanguageRadioButton(languageLabels[i]);
			
			languageRadioButtonsGroup.addView(languageRadioButton);
			languageRadioButton.setTag(languages[i]);
			languageRadioButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onButtonLanguageClicked(view);
						}
					}
				);
		}
		
		// Set a default selection if necessary
		
		if (selectedLanguageIndex < 0 && languages.length > 0) {
			selectedLanguageIndex = 0;
		}
		
		// Put the current selection into effect
		
		if (selectedLanguageIndex >= 0 
				&& selectedLanguageIndex <= languageRadioButtonsGroup.getChildCount() - 1) {			
			RadioButton radioButton = (RadioButton)languageRadioButtonsGroup.getChildAt(selectedLanguageIndex);
			radioButton.setChecked(true);
		} else if (languageRadioButtonsGroup.getChildCount() > 0) {
			RadioButton radioButton = (RadioButton)languageRadioButtonsGroup.getChildAt(0);
			radioButton.setChecked(true);
		}
	}

	protected void onButtonLanguageClicked(View v){
	    boolean checked = ((RadioButton) v).isChecked();
	    if(checked){
	    	// A button's position in the group equals its language's index, because buttons are
	    	// added in the order of languages.
	    	int index = languageRadioButtonsGroup.indexOfChild(v);
	    	onLanguageSelected(index);
	    }
	}
	
	/**
	 * Update the app version (build number) 
	 */
	private void setVersionValue() {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);			
			// For example, versionName "2.1" with versionCode 34 gives "2.1-34".
			String appVersion = String.format("%s-%s", pi.versionName, pi.versionCode);
			long appId = appState.getAppId();
			String qcAppId = String
					.format("%s-%s", AppState.DEFAULT_APP_ID, appId);
			// App id 1561 is shown alone, and any other id as "1561-<appId>", so 42 shows
			// "1561-42".
			String versionAppIdText = appId != AppState.DEFAULT_APP_ID ? qcAppId
					: Long.toString(AppState.DEFAULT_APP_ID);

			String result = String.format("AppId: %s, Version: %s",
					versionAppIdText, appVersion);
			versionValue.setText(result);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version text keeps its layout value.
			Log.w(TAG, "Could not find version information");

		}
	}

	private void initResetDataButton() {
		resetDataButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onButtonResetDataClicked();
				}
			}
		);
	}

	private void onButtonResetDataClicked() {
		
		// Make sure the user really wants to reset the data before proceeding
		
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.setting_reset_data)
			.setMessage(R.string.settings_really_reset_data)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					resetData();
				}})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void resetData() {
		
		// Clear the user data
		appState.getUser().resetData();
		
		// Show the progress dialog
		
		resetProgressDialog = ProgressDialog.show(this, getString(R.string.setting_reset_data),
				getString(R.string.reloading_data), true, false, null);

		// Update the data
		
		final long progressStartTime = new Date().getTime();
		appState.reloadData(
			new AppState.AppDataReloadTaskListener() {

				@Override
				public void onError(Exception ex) {
					synchronized(this) {
						if (resetProgressDialog != null) {
							resetProgressDialog.dismiss();
							resetProgressDialog = null;
							showResetErrorNotification(
								getString(R.string.settings_data_reset_error_message)
							);
						}
					}
				}

				@Override
				public void onComplete(DataUpdateResult dataUpdateResult) {
					long progressEndTime = new Date().getTime();
					long runTime = progressEndTime - progressStartTime;
					// The progress dialog stays up for at least 2000 ms. A reload that finishes
					// after 500 ms is dismissed 1500 ms later. Because of the null check, only the
					// first dismissal shows a notification, and none appears if onDestroy already
					// dismissed the dialog.
					if (runTime < 2000 /* ms */) {
						new Handler().postDelayed(
							new Runnable() {
								public void run() {
									synchronized(this) {
										if (resetProgressDialog != null) {
											resetProgressDialog.dismiss();
											resetProgressDialog = null;
											showResetCompleteNotification();
										}
									}
								}
							},
							2000 - runTime
						);
						
					} else {
						synchronized(this) {
							if (resetProgressDialog != null) {
								resetProgressDialog.dismiss();
								resetProgressDialog = null;
								showResetCompleteNotification();
							}
						}
					}

					// The screen is rebuilt right away, not after the dialog delay.
					if (dataUpdateResult != null) {
						initScreen(dataUpdateResult.getAppData());
					}
				}
				
				// Handle the case where the API threw an HTTP 401 exception
				// (credentials expired)

				@Override
				public void onNotAuthorized(HttpNotAuthorizedException e,
						AppData appData) {
					
					// Report the expired credentials to the calling activity

					Intent resultIntent = new Intent();
					// The caller must read this same literal key. The result is set before finish
					// so the caller receives it.
					resultIntent.putExtra(
						LandingActivity.EXTRA_ACTIVITY_RESULT_CREDENTIALS_EXPIRED, true
					);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
				
			},
			true	// Reset the data
		);
	}
	
	protected void showResetCompleteNotification() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.success)
			.setMessage(getString(R.string.settings_data_reset_success_message))
			.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
			}).show();
	}
	
	protected void showResetErrorNotification(String errMsg) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(errMsg)
			.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
			}).show();
	}
	
	// Instantiate a RadioButton for a language with the label
	private RadioButton getLanguageRadioButton(String label) {
		RadioButton rb = new RadioButton(this);
		rb.setText(label);
		return rb;
	}

	private void onLanguageRadioButtonCheckedChanged() {
		for(int i = 0; i < languageRadioButtonsGroup.getChildCount(); i++) {
			RadioButton cb = (RadioButton)languageRadioButtonsGroup.getChildAt(i);
			if (cb.isChecked()) {
				onLanguageSelected(i);
			}
		}
	}

}
