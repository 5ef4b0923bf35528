/*
 * Lets a user sign in as a delegate by matching credentials against loaded page data, or continue
 * as a guest, and hands the outcome back to the calling activity as a result intent. onCreate asks
 * AppState for the AppData, and only when onAppDataLoad receives it are the festival's texts
 * applied and the three button listeners attached, so no button acts before the data exists. A
 * login succeeds when a page's auth value equals the MD5 encoding of app id, username and
 * password, and the page id is returned; otherwise a failure dialog offers a retry or cancel.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Page;
import com.miretra.util.MD5;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class DelegateInternalLoginActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {
	
	/** Intent out extra variable: Boolean indicating if the guest switch is enabled */
	public static final String EXTRA_IS_GUEST = "is_guest";
	
	/** Intent out extra variable: Long with value being a page id */
	public static final String EXTRA_PAGE_ID = "page_id";
	
	/** Intent out extra variable: String with value being a URL to an image */
	public static final String EXTRA_PROFILE_IMAGE_URL = "profile_pic_url";
	
	/** Intent out extra variable: Boolean indicating if "Show me" is checked */
	public static final String EXTRA_IS_SHOW_ME = "is_show_me";
	
	/** Intent out extra variable: Boolean indicating 
	 * 				if guest clicked the show my profile picture */
	public static final String EXTRA_IS_SHOW_MY_PROFILE_PICT = "is_show_my_profile_pic";
	
	/**
	 * Set in onAppDataLoad before any button listener is attached, so the login handler can rely
	 * on it being non-null.
	 */
	private AppData appData;
	/**
	 * Kept so onDestroy can dismiss a failure dialog that is still showing.
	 */
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delegate_internal_login);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The result arrives through onAppDataLoad on this activity, which is passed as the
		// listener.
		AppState appState = new AppState(this);
		appState.loadData(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value;
	    switch (item.getItemId()) {
	    case android.R.id.home:
			// Finishing here sets no result, so the caller receives the default RESULT_CANCELED
			// with no data.
			finish();
			value = true;
	        break;
	        
	    default:
	    	value = super.onOptionsItemSelected(item);
	    }
	    return value;
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		this.appData = appData;
		Festival festival = appData.getFestival();
		
		// Each festival text replaces the layout's default only when it is non-null and non-empty,
		// otherwise the layout text stays.
		String content = festival.getAuthLoginPreamble();
		if( content != null && ! content.isEmpty() ) {
			TextView tv = (TextView) findViewById(R.id.auth_preamble_text);
			tv.setText(content);
		}

		content = festival.getAuthUsernameLabel();
		if( content != null && ! content.isEmpty() ) {
			TextView tv = (TextView) findViewById(R.id.username_label_text);
			tv.setText(content);
		}
		
		content = festival.getAuthPasswordLabel();
		if( content != null && ! content.isEmpty() ) {
			TextView tv = (TextView) findViewById(R.id.password_label_text);
			tv.setText(content);
		}
		
		content = festival.getAuthLoginLabel();
		final Button button_login = (Button) findViewById( R.id.button_login );
		if( content != null && ! content.isEmpty() ) {
			button_login.setText(content);
		}
		// Listeners are attached here rather than in onCreate so clicks cannot reach appData
		// before it is loaded.
		button_login.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonLoginClicked();
			}
		});
		
		content = festival.getAuthGuestLabel();
		final Button button_guest = (Button) findViewById( R.id.button_guest );
		if( content != null && ! content.isEmpty() ) {
			button_guest.setText(content);
		}
		button_guest.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonGuestClicked();
			}
		});
		// Unlike the other two buttons, the cancel label always comes from the layout.
		final Button button_cancel = (Button) findViewById( R.id.button_cancel );
		button_cancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonCancelClicked();
			}
		});
	}
	
	protected void onButtonCancelClicked() {
		onLoginCanceled();
    }

    /**
     * The guest result carries no page id; the caller tells it apart from a login by the
     * EXTRA_IS_GUEST flag being true.
     */
    protected void onButtonGuestClicked() {
		CheckBox showme = (CheckBox) findViewById(R.id.showme_option);
		boolean isShowMe = showme.isChecked();
		CheckBox showpict = (CheckBox) findViewById(R.id.show_my_profile_picture);
		boolean isShowMyPic = showpict.isChecked();

		Bundle data = new Bundle();
		data.putBoolean(EXTRA_IS_GUEST, true);
		data.putBoolean(EXTRA_IS_SHOW_ME, isShowMe);
		data.putBoolean(EXTRA_IS_SHOW_MY_PROFILE_PICT, isShowMyPic);
		Intent intent = new Intent();
		intent.putExtras(data);
		setResult(RESULT_OK, intent);
		finish();
    }

	/**
	 * Reads the raw field texts without trimming, so surrounding spaces become part of the hash
	 * input.
	 */
	protected void onButtonLoginClicked() {
    	EditText et = (EditText) findViewById(R.id.username_edit_text);
    	final String username = et.getText().toString();
    	et = (EditText) findViewById(R.id.password_edit_text);
    	String password = et.getText().toString();
		CheckBox showme = (CheckBox) findViewById(R.id.showme_option);
		boolean isShowMe = showme.isChecked();

		// The three values are joined with no separator, so app id "A", user "bc", password "d"
		// hash the same as user "b", password "cd".
		final String authString = MD5.encode( appData.getAppId() 
    							           + username + password);

		// A tag id of 0 means no tag restriction applies to the search.
		final long delegateTag = appData.getFestival().getAuthPageTagId();
		Page page = appData.findPage(new Criteria<Page>() {
			@Override
			public boolean matches(Page item) {
				// && binds tighter than ||: with a non-zero tag, a page must carry that tag and
				// have a matching auth; with tag 0, any page whose auth matches is accepted.
				return delegateTag != 0  &&
					   item.hasTag(delegateTag) &&
					   authString.compareTo(item.getAuth()) == 0
					|| delegateTag == 0 &&
					   authString.compareTo(item.getAuth()) == 0;
			}
		});
		
		// No matching page is the only failure case and leaves the activity open for another
		// attempt.
		if( page == null ) {
			showLoginFailedDialog();
		} else {
			// A successful login returns the page id and the "show me" choice, but not the profile
			// picture choice.
			Bundle data = new Bundle();
	    	data.putLong(EXTRA_PAGE_ID, page.getId());
			data.putBoolean(EXTRA_IS_SHOW_ME, isShowMe);
			Intent intent = new Intent();
			intent.putExtras(data);
			setResult(RESULT_OK, intent);
			finish();
		}
    }
	
	private void showLoginFailedDialog() {
		String message = appData.getFestival().getAuthFailureMessage();
		if( message == null || message.isEmpty()) {
			message = getString(R.string.delegate_default_login_failed);
		}
		// Falls back to the built-in failure string when the festival gives none.
		dialog =
		new AlertDialog.Builder(this)
			.setTitle( R.string.warning )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				// Does nothing beyond the dialog closing, so the user stays on the form to retry.
				@Override
				public void onClick(DialogInterface dialogInterface,
						int which) {
				}
			})
			.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface,
						int which) {
					// Cancelling from the failure dialog ends the whole login with
					// RESULT_CANCELED.
					onLoginCanceled();
					
				}
			})
			.create();
		dialog.show();
	}

	/**
	 * No intent is attached, so the caller gets no extras on cancel.
	 */
	protected void onLoginCanceled() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void dismissDialog() {
		if( dialog != null ) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any failure dialog still showing when the activity goes away.
		dismissDialog();
	}
}
