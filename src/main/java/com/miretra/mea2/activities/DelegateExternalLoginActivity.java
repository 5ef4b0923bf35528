/*
 * Presents a login screen that offers guest, Facebook, LinkedIn and email routes for picking a
 * delegate page, and reports the choice to the calling activity through setResult. The buttons are
 * wired only once AppState delivers AppData to onAppDataLoad. That method hides any route whose
 * festival label is empty, and hides email when no tagged page has a recipient. Social logins go
 * through SocialAuthAdapter: authorize, then onComplete fetches the profile, splits it into names,
 * and matches them against titles of pages carrying the festival's auth tag. Email login has two
 * phases: a CMS request stores a confirmation code in AppState, and a later tap asks the CMS
 * whether that code was confirmed. The single dialog field holds the most recently shown tracked
 * dialog, so dismissDialog and onDestroy can close it.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.FilteredPageListAdapter;
import com.miretra.mea2.adapters.PageListItemProvider;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.StringConverter;
import com.miretra.mea2.services.TypedJsonString;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DelegateExternalLoginActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener,
		DialogListener {

	/**
	 * Request code for DelegateSelectionActivity; onActivityResult acts only on this code, reading
	 * the chosen "page_id".
	 */
	private static final int REQUEST_GET_DELEGATE_EMAIL = 100;
	private static final String TAG = DelegateExternalLoginActivity.class.getSimpleName();
	/**
	 * Intent extra key. When it is true, the email route asks the user to type an address instead
	 * of opening DelegateSelectionActivity.
	 */
	public static String EXTRA_ASK_FOR_EMAIL = "askForEmail";

	/**
	 * Social login adapter; its listener is set to this activity in onResume and cleared in
	 * onPause.
	 */
	private SocialAuthAdapter adapter;
	private AppState appState;
	/**
	 * Null until onAppDataLoad runs. The email lookups, the name matching and onActivityResult all
	 * read it, and the buttons that lead to them are only wired after it is set.
	 */
	private AppData appData;
	/**
	 * Each show call in this class overwrites this field, so dismissDialog closes only the latest
	 * tracked dialog, not earlier ones.
	 */
	private Dialog dialog;
	/**
	 * Copied from EXTRA_ASK_FOR_EMAIL in onCreate; it is false when the extra is absent.
	 */
	private boolean askForEmail;
	private List<Page> pagesWithEmail;
	/**
	 * Bound in onAppDataLoad; updateEmailButtonText writes to it, so that method must not run
	 * before the data has loaded.
	 */
	private TextView emailButtonView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delegate_external_login);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		askForEmail = getIntent().getBooleanExtra(EXTRA_ASK_FOR_EMAIL, false);

		adapter = new SocialAuthAdapter(this);
		appState = new AppState(this);
		// This activity is passed as the listener, so onAppDataLoad receives the AppData and
		// builds the buttons; until then only the layout defaults are visible.
		appState.loadData(this);
	}

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch(requestCode){
            case REQUEST_GET_DELEGATE_EMAIL:
                if(resultCode == RESULT_OK){
                    // A missing "page_id" defaults to 0, which the next check treats as no
                    // selection, so an empty pick starts no check-in.
                    final long selectedPageId = data.getLongExtra("page_id", 0);
                    if(selectedPageId != 0){
                        final Page selectedPage = appData.findPageById(selectedPageId);
                        beginEmailCheckIn(selectedPage);
                    }
                }
                break;
            default:
                break;
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		adapter.setListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.setListener(this);
	}

    /**
     * Sends the page's recipient as the JSON object {"email": recipient} to the CMS confirmation
     * request under AppState.DEFAULT_APP_ID. Both callbacks dismiss the progress dialog before
     * handing off to the success or failure handler.
     */
    private void beginEmailCheckIn(final Page page){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("email", page.getEmailRecipient());
        } catch (final JSONException e) {
            // A JSON error is only logged and the method returns, so no dialog or request appears.
            Crashlytics.logException(e);
            return;
        }

        // StringConverter makes the callback receive the raw response body as a String, which the
        // handlers parse by hand with JSONObject.
        final RestAdapter cmsAdapter = new RestAdapter.Builder().setConverter(new StringConverter()).setEndpoint("https://cms.example")
                .build();
        final CmsService service = cmsAdapter.create(CmsService.class);
        // Indeterminate and not cancelable, so the user cannot dismiss it; only dismissDialog in
        // the callback removes it.
        dialog = ProgressDialog.show(this, getString(R.string.delegateEmailVerificationRequestDialogTitle),
                getString(R.string.delegateEmailVerificationRequestDialogBody), true, false, null);
        TypedJsonString data = new TypedJsonString(sendObj.toString());
        service.requestEmailConfirmation(AppState.DEFAULT_APP_ID, data,
                new retrofit.Callback<String>() {

                    @Override
                    public void success(final String cmsResponseData, final Response response) {
                        dismissDialog();
                        onCmsEmailConfirmationRequestComplete(page, cmsResponseData);
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        dismissDialog();
                        onCmsEmailConfirmationRequestFailed();
                    }
                });
    }

    private void onCmsEmailConfirmationRequestFailed() {
        showErrorMessage(getString(R.string.delegateEmailVerificationRequestErrorDialogBody));
    }

    /**
     * Expects a JSON body holding a string "code". A malformed body or a missing key throws
     * JSONException, which shows an error, logs the message, and stores nothing.
     */
    private void onCmsEmailConfirmationRequestComplete(final Page page, final String cmsResponseData) {
        String confirmationCode = null;
        try {
            final JSONObject responseObject = new JSONObject(cmsResponseData);
            confirmationCode = responseObject.getString("code");
        } catch (final JSONException e) {
            showErrorMessage(getString(R.string.delegateEmailVerificationRequestErrorDialogBody));
            Crashlytics.log(Log.ERROR, TAG, "Email confirmation request failed: " + e.getMessage());
            return;
        }

        // Storing the code, recipient, page id and title marks a verification as pending. From
        // then on, onButtonEmailClicked checks its status instead of starting a new request, and
        // the email button shows the pending label.
        appState.setEmailConfirmationData(confirmationCode, page.getEmailRecipient(), page.getId(), page.getTitle());
        updateEmailButtonText();

        dialog = new AlertDialog.Builder(this).setTitle(R.string.success)
                .setMessage(R.string.delegateEmailVerificationRequestSuccessDialogBody)
				.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).show();
    }

	/**
	 * Determine the correct button text and sets it
	 */
	private void updateEmailButtonText() {
		// Null means no verification is pending, so the plain email label is shown.
		final AppState.EmailConfirmationData confirmationData = appState.getEmailConfirmationData();
		if (confirmationData == null) {
			emailButtonView.setText(R.string.delegate_auth_email_label);
		} else {
			emailButtonView.setText(R.string.delegate_auth_email_verification_pending_label);
		}
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // Finishes without calling setResult, so the caller receives the activity default,
                // RESULT_CANCELED.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see com.miretra.mea2.AppState.OnAppDataLoadedListener#onAppDataLoad(com.miretra.mea2.models.AppData)
	 */
	@Override
	public void onAppDataLoad(final AppData appData) {
		// Kept for the later email and name lookups and for findPageById in onActivityResult.
		this.appData = appData;
		final Festival festival = appData.getFestival();

		String text = festival.getAuthLoginPreamble();
		// A null or empty preamble leaves the layout's own text in place.
		if (text != null && !text.isEmpty()) {
			final TextView preambleTextView = (TextView) findViewById(R.id.auth_preamble_text);
			preambleTextView.setText(text);
		}

		final Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonCancelClicked();
			}
		});

		// The guest, Facebook and LinkedIn buttons follow one rule: a null or empty festival label
		// hides the button with GONE; otherwise it shows that label and gets a click handler.
		text = festival.getAuthGuestLabel();
		final TextView guestButtonView = (TextView) findViewById(R.id.auth_choice_guest);
		if (text != null && !text.isEmpty()) {
			guestButtonView.setVisibility(View.VISIBLE);
			guestButtonView.setText(text);
			guestButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onButtonGuestClicked();
				}
			});
		} else {
			guestButtonView.setVisibility(View.GONE);
		}

		text = festival.getAuthFacebookLabel();
		final TextView facebookButtonView = (TextView) findViewById(R.id.auth_choice_facebook);
		if (text != null && !text.isEmpty()) {
			facebookButtonView.setVisibility(View.VISIBLE);
			facebookButtonView.setText(text);
			facebookButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onButtonFacebookClicked();
				}
			});
		} else {
			facebookButtonView.setVisibility(View.GONE);
		}

		// The email button's text comes from resources, not the festival, and its visibility
		// depends on whether any tagged page has a recipient.
		emailButtonView = (TextView) findViewById(R.id.auth_choice_email);
		// Called before the visibility check, so a verification left pending in AppState shows the
		// pending label at once.
		updateEmailButtonText();

		pagesWithEmail = getDelegatePagesWithEmail();
		if (pagesWithEmail == null || pagesWithEmail.isEmpty()) {
			emailButtonView.setVisibility(View.GONE);
		} else {
			emailButtonView.setVisibility(View.VISIBLE);
			emailButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onButtonEmailClicked();
				}
			});
		}

		text = festival.getAuthLinkedInLabel();
		final TextView linkedinButtonView = (TextView) findViewById(R.id.auth_choice_linkedin);
		if (text != null && !text.isEmpty()) {
			linkedinButtonView.setVisibility(View.VISIBLE);
			linkedinButtonView.setText(text);
			linkedinButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onButtonLinkedInClicked();
				}
			});
		} else {
			linkedinButtonView.setVisibility(View.GONE);
		}

	}

	private void onButtonLinkedInClicked() {
		// The progress dialog opened here is closed by the DialogListener callbacks onComplete,
		// onError, onCancel and onBack.
		showLoginProgress();
		adapter.authorize(this, SocialAuthAdapter.Provider.LINKEDIN);
	}

	private void showLoginProgress() {
		dialog = ProgressDialog.show(this, null, getString(R.string.connecting), true, false, null);
	}

	/**
	 * Returns the pages that carry the festival's auth tag and have a non-empty email recipient.
	 */
	private List<Page> getDelegatePagesWithEmail() {
		final long delegateTag = appData.getFestival().getAuthPageTagId();
		return appData.findPages(new Criteria<Page>() {

			@Override
			public boolean matches(final Page page) {
				// A tag id of 0 is treated as unset and matches no page, which hides the email
				// button.
				if (delegateTag != 0 && page.hasTag(delegateTag)) {
					final String email = page.getEmailRecipient();
					if (email != null && !email.isEmpty()) {
						return true;
					}
				}

				return false;
			}
		});
	}

	private void onButtonEmailClicked() {
		// A pending verification takes priority, so a second tap checks the CMS status instead of
		// sending a new request.
		final AppState.EmailConfirmationData confirmationData = appState.getEmailConfirmationData();
		if (confirmationData != null) {
			checkEmailVerificationStatus(confirmationData);
			return;
		}

		if (askForEmail) {
			showEmailEntryDialog();
		}
		else {
			final Intent intent = new Intent(this, DelegateSelectionActivity.class);
			// The selection comes back through onActivityResult under REQUEST_GET_DELEGATE_EMAIL.
			startActivityForResult(intent, REQUEST_GET_DELEGATE_EMAIL);
		}
	}

	private void showEmailEntryDialog() {
		// This dialog is not stored in the dialog field, so dismissDialog does not close it.
		AlertDialog.Builder emailEntryDialogBuilder = new AlertDialog.Builder(this);
		emailEntryDialogBuilder.setTitle(R.string.delegateEmailEntryDialogTitle);

		final LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.email_entry_view, null);
		final EditText edit = (EditText) view.findViewById(R.id.emailEntryViewEmailEditText);

		emailEntryDialogBuilder.setView(view);

		emailEntryDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Reads the field when OK is pressed; Cancel just closes the dialog.
				onEmailAddressEntered(edit.getText().toString());
			}
		});

		emailEntryDialogBuilder.setNegativeButton(R.string.cancel, null);

		emailEntryDialogBuilder.show();
	}

	/**
	 *
	 * @param emailAddress
	 */
	protected void onEmailAddressEntered(final String emailAddress) {
		// For null or empty input, the entry dialog's title string is shown as a toast and no
		// lookup is made.
		if (emailAddress == null || emailAddress.isEmpty()) {
			Toast.makeText(this, R.string.delegateEmailEntryDialogTitle, Toast.LENGTH_LONG).show();
			return;
		}

		// Find an email that matches the one entered
		Page userPage = null;
		// Scans the pages returned for a null criteria, skipping null entries. Unlike
		// getDelegatePagesWithEmail, it does not check the delegate tag, so any page with a
		// matching recipient qualifies.
		final List<Page> pages = appData.findPages(null);
		for (Page page : pages) {
			if (page == null) {
				continue;
			}
			final String pageEmail = page.getEmailRecipient();
			if (pageEmail != null && !pageEmail.isEmpty()) {
				// The comparison ignores letter case, and the first matching page in list order
				// wins.
				if (pageEmail.equalsIgnoreCase(emailAddress)) {
					userPage = page;
					break;
				}
			}
		}

		if (userPage == null) {
			showUserPageNotFound(emailAddress);
		}
		else {
			beginEmailCheckIn(userPage);
		}

	}

	/**
	 * @param emailAddress
	 *
	 */
	private void showUserPageNotFound(final String emailAddress) {
		final AlertDialog.Builder userPageNotFoundDialogBuilder = new AlertDialog.Builder(this);
		// The entered address is passed as the only format argument to the not-found resource
		// string.
		final String message = String.format(getString(R.string.delegateEmailVerificationUserNotFound), emailAddress);
		userPageNotFoundDialogBuilder.setMessage(message);
		userPageNotFoundDialogBuilder.setPositiveButton(R.string.ok, null);

		userPageNotFoundDialogBuilder.show();
	}

	/**
	 * @param confirmationData
	 */
	private void checkEmailVerificationStatus(final AppState.EmailConfirmationData confirmationData) {
		// Built the same way as in beginEmailCheckIn, but sends the stored code and email to the
		// status check instead.
		final RestAdapter cmsAdapter = new RestAdapter.Builder().setConverter(new StringConverter()).setEndpoint("https://cms.example")
				.build();
		final CmsService service = cmsAdapter.create(CmsService.class);
		dialog = ProgressDialog.show(this, getString(R.string.delegateEmailVerificationStatusDialogTitle),
				getString(R.string.delegateEmailVerificationStatusDialogBody), true, false, null);
		service.checkEmailConfirmationStatus(AppState.DEFAULT_APP_ID, confirmationData.getConfirmationCode(),
				confirmationData.getEmail(), new retrofit.Callback<String>() {

					@Override
					public void success(final String cmsResponseData, final Response response) {
						dismissDialog();
						onEmailVerificationCheckComplete(cmsResponseData, confirmationData);
					}

					@Override
					public void failure(final RetrofitError error) {
						dismissDialog();
						onEmailVerificationCheckFailed();
					}
				});
	}

	private void onEmailVerificationCheckFailed() {
		// Yes keeps the pending data, so the next tap checks again; No clears it and restores the
		// plain email label.
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.delegateEmailVerificationStatusCheckFailedDialogBody)
				.setPositiveButton(android.R.string.yes, null)
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						appState.clearEmailConfirmationData();
						updateEmailButtonText();
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
     * @param cmsResponseData
	 * @param confirmationData
	 */
	private void onEmailVerificationCheckComplete(final String cmsResponseData, final AppState.EmailConfirmationData confirmationData) {
		// Expects a boolean "confirmed". True clears the pending data and finishes with the stored
		// page id and no image URL, and false leaves the verification pending. A parse error
		// clears the data, resets the label and shows an error.
		try {
			final JSONObject responseObject = new JSONObject(cmsResponseData);
			final boolean isConfirmed = responseObject.getBoolean("confirmed");
			if (isConfirmed) {
				appState.clearEmailConfirmationData();
				// The button label is not refreshed here because onDelegateAuthorizationComplete
				// finishes the activity.
				onDelegateAuthorizationComplete(confirmationData.getDelegatePageId(), null);
			} else {
				showEmailVerificationStatusUnconfirmed();
			}

		}
		catch (final JSONException e) {
			appState.clearEmailConfirmationData();
			updateEmailButtonText();
			showErrorMessage(getString(R.string.delegateEmailVerificationStatusErrorDialogBody));
			Crashlytics.log(Log.ERROR, TAG, "Email confirmation status check failed: " + e.getMessage());
		}
	}

    /**
     * Builds the RESULT_OK intent from "page_id", the show-me flag, "is_show_my_profile_pic" and
     * "profile_pic_url", which is null on the email route. Both checkboxes are read at the moment
     * of completion.
     */
    private void onDelegateAuthorizationComplete(final long pageId, final String userProfileImageUrl){

		final boolean isShowMe = ((CheckBox) findViewById(R.id.showme_option)).isChecked();
        boolean isShowMyProfilePicture = ((CheckBox) findViewById(R.id.show_my_profile_picture)).isChecked();
        final Bundle bundle = new Bundle();
        bundle.putLong("page_id", pageId);
		bundle.putBoolean(DelegateInternalLoginActivity.EXTRA_IS_SHOW_ME, isShowMe);
        bundle.putBoolean("is_show_my_profile_pic", isShowMyProfilePicture);
        bundle.putString("profile_pic_url", userProfileImageUrl);
        final Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

	protected void showEmailVerificationStatusUnconfirmed() {
        // No gives up on the pending verification and restores the plain label; Yes keeps waiting,
        // so a later tap checks again.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delegateEmailVerificationStatusUnconfirmedDialogTitle)
                .setMessage(R.string.delegateEmailVerificationStatusUnconfirmedDialogBody)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        appState.clearEmailConfirmationData();
                        updateEmailButtonText();
                    }
                }).setPositiveButton(R.string.yes, null)
				.setIcon(android.R.drawable.ic_dialog_info).show();
	}

	private void onButtonFacebookClicked() {
		showLoginProgress();
		adapter.authorize(this, SocialAuthAdapter.Provider.FACEBOOK);
	}

	protected void onButtonCancelClicked() {
		cancelLogin();
	}

	protected void onButtonGuestClicked() {
        // The guest result carries "is_guest" true and no "page_id", but still passes both
        // checkbox states.
        final boolean isShowMe = ((CheckBox) findViewById(R.id.showme_option)).isChecked();
        final boolean isShowMyProfilePicture = ((CheckBox) findViewById(R.id.show_my_profile_picture)).isChecked();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("is_guest", true);
		bundle.putBoolean(DelegateInternalLoginActivity.EXTRA_IS_SHOW_ME, isShowMe);
        bundle.putBoolean("is_show_my_profile_pic", isShowMyProfilePicture);
        final Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
	}

	protected void cancelLogin() {
		// Returns RESULT_CANCELED with no intent data.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void dismissDialog() {
		// The null check and reset make repeated calls harmless, for example onComplete followed
		// later by onDestroy.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes any tracked dialog still showing before the activity is torn down.
		dismissDialog();
		super.onDestroy();
	}

	/**
	 * @param message
	 */
	protected void showErrorMessage(final String message) {
		// The OK listener is empty; pressing the button simply closes the dialog.
		dialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
					}
				}).show();
	}

	/**
	 * @param names
	 * @param profileImageUrl
	 */
    private void onUserProfileReceived(final List<String> names, final String profileImageUrl) {
        // With no matching page, shows an error whose argument is the names joined with a trailing
        // space each. For example, ["Alpha","Beta"] becomes "Alpha Beta ". If the names are null
        // or empty, a fixed English sentence is used instead. Otherwise the matches are offered in
        // a list dialog.
        final List<Page> delegatePages = findDelegatePagesByName(names);
		if (delegatePages == null || delegatePages.isEmpty()) {
			String nameList = "";
			if (names != null && !names.isEmpty()) {
				for (final String n : names) {
					nameList += n + " ";
				}
			}
			else {
				nameList = "Your profile doesn't contain your name, can't log you in";
			}
			showErrorMessage(String.format(getString(R.string.delegate_name_not_found_message), nameList));
		} else {

            // The matches are listed alphabetically, and the tapped row's item goes to
            // onAuthorizedNameSelected together with the image URL captured from the profile.
            final PageListItemProvider itemProvider = new PageListItemProvider(this, getLayoutInflater(), -1, Color.DKGRAY, null, false, null, null, 0);
            final FilteredPageListAdapter pageListAdapter = new FilteredPageListAdapter(itemProvider, delegatePages, null,
                    PageListButtonConfig.Ordering.ALPHABETICAL, appState,
                    null, true);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.delegate_default_select_yourname_message)
                    .setAdapter(pageListAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            onAuthorizedNameSelected(pageListAdapter.getItem(which), profileImageUrl);
                        }

                    }).setNegativeButton(R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_info).setCancelable(true).show();
		}

	}

	/**
	 * @param item
	 * @param profileImageUrl
	 */
	protected void onAuthorizedNameSelected(final Object item, final String profileImageUrl) {
        // Items that are not a Page are ignored and produce no dialog.
        if (item instanceof Page) {
            Page page = (Page) item;
            showSelectionConfirmationDialog(page, profileImageUrl);
        }

	}

	/**
	 * @param page
	 */
    private void showSelectionConfirmationDialog(final Page page, final String profileImageUrl) {
        String confirmDialogText = appData.getFestival().getAuthSelfChoiceConfirmMessage();
        // A non-empty festival message overrides the default confirmation resource.
        if (confirmDialogText == null || confirmDialogText.isEmpty()) {
            confirmDialogText = getString(R.string.delegate_default_self_confirm_message);
        }

        dialog = new AlertDialog.Builder(this).setTitle(page.getTitle()).setMessage(confirmDialogText)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
					public void onClick(final DialogInterface dialog, final int which) {
                        // Only Yes completes the login; No just closes the dialog, leaving the
                        // screen open.
                        onDelegateAuthorizationComplete(page.getId(), profileImageUrl);
					}
				}).setNegativeButton(R.string.no, null).setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info).show();
	}

	/**
	 * @param names
	 */
    private List<Page> findDelegatePagesByName(final List<String> names) {
		// Splits each tagged page title on space, comma and period, and returns the page when any
		// token equals any profile name, ignoring case. For example, the title "Alpha, Beta" gives
		// the tokens "Alpha" and "Beta", so the names ["Beta","Gamma"] match it on "Beta".
		final long delegateTag = appData.getFestival().getAuthPageTagId();
		return appData.findPages(new Criteria<Page>() {

			@Override
			public boolean matches(final Page page) {
				if (delegateTag != 0 && page.hasTag(delegateTag)) {
					// With no names, no page can match, which leads onUserProfileReceived to its
					// not-found message.
					if (names == null || names.isEmpty()) {
						return false;
					}

					final String pageTitle = page.getTitle();
					if (pageTitle != null && !pageTitle.isEmpty()) {
						final StringTokenizer tokenizer = new StringTokenizer(pageTitle, " ,.");
						while (tokenizer.hasMoreTokens()) {
							final String pageTitleName = tokenizer.nextToken();
							if (pageTitleName == null) {
								continue;
							}

							for (String name : names) {
								if (name != null) {
                                    if (pageTitleName.compareToIgnoreCase(name) == 0) {
										return true;
									}
								}
							}
						}
					}
				}

				return false;
			}
		});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.brickred.socialauth.android.DialogListener#onBack()
	 */
	@Override
	public void onBack() {
		// Closes only the progress dialog, leaving the screen open for another choice.
		dismissDialog();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.brickred.socialauth.android.DialogListener#onCancel()
	 */
	@Override
	public void onCancel() {
		dismissDialog();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.brickred.socialauth.android.DialogListener#onComplete(android.os.Bundle)
	 */
	@Override
	public void onComplete(final Bundle bundle) {
		// The progress dialog closes before the profile fetch, so none is shown while it runs.
		dismissDialog();
		// Both callbacks pass their work to runOnUiThread before touching dialogs or views.
		adapter.getUserProfileAsync(new SocialAuthListener<Profile>() {

			@Override
			public void onExecute(final String provider, final Profile profile) {
                // A null profile does nothing: no dialog and no error.
                if (profile != null) {
                    String imageUrl = profile.getProfileImageURL();
                    String url = null;
                    // Only Facebook image URLs are kept, with size parameters appended; other
                    // providers leave profileImageUrl null.
                    if (imageUrl != null && !imageUrl.isEmpty() && provider.equalsIgnoreCase(SocialAuthAdapter.Provider.FACEBOOK
                            .name())) {
                        url = imageUrl + "?width=200&height=200";
                    }

                    final String profileImageUrl = url;

                    // Collects the full-name tokens, then the last name, then the first name, so
                    // duplicates are possible. For example, full "Alpha Beta", last "Beta" and
                    // first "Alpha" give [Alpha, Beta, Beta, Alpha]. This is harmless, since
                    // matching needs only one equal token.
                    final List<String> names = new ArrayList<>();
                    if (profile.getFullName() != null) {
                        final StringTokenizer tokenizer = new StringTokenizer(profile.getFullName(), " ,.");
                        while (tokenizer.hasMoreTokens()) {
                            names.add(tokenizer.nextToken());
                        }
                    }
                    if (profile.getLastName() != null) {
                        names.add(profile.getLastName());
                    }
                    if (profile.getFirstName() != null) {
                        names.add(profile.getFirstName());
                    }

                    runOnUiThread(new Runnable() {

                        /*
                         * (non-Javadoc)
                         *
                         * @see java.lang.Runnable#run()
                         */
                        @Override
                        public void run() {
                            onUserProfileReceived(names, profileImageUrl);
                        }
                    });
                }
            }

			@Override
			public void onError(final SocialAuthError error) {
				android.util.Log.e(TAG, error.getMessage());
				runOnUiThread(new Runnable() {

					/*
					 * (non-Javadoc)
					 *
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						showErrorMessage("Login failed: " + error.getMessage());
					}
				});
			}
		});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.brickred.socialauth.android.DialogListener#onError(org.brickred.socialauth.android.SocialAuthError)
	 */
	@Override
	public void onError(final SocialAuthError error) {
		// An authorization error closes the progress dialog, logs the message, and shows it in an
		// error dialog on the UI thread.
		dismissDialog();
		android.util.Log.e(TAG, error.getMessage());
		runOnUiThread(new Runnable() {

			/*
			 * (non-Javadoc)
			 *
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				showErrorMessage("Login failed: " + error.getMessage());
			}
		});
	}
}
