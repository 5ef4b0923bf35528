/*
 * Shows one alert in a dialog with an optional View button and a Dismiss button. showDialog packs
 * the alert's id, title, description, URL and internal flag into the fragment's arguments, and
 * onCreateDialog reads them back from there, so the dialog can be rebuilt from its arguments
 * alone. The host activity must implement AlertDetailsDialogListener; it is captured in onAttach
 * and told the alert id when the user taps Dismiss.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.Alert;

/**
 * A dialog to display details for an alert from a popup message
 */
public class AlertDetailsDialog extends DialogFragment {
	public static final String TAG = AlertDetailsDialog.class.getCanonicalName();
	private static final String BUNDLE_KEY_ID = AlertDetailsDialog.TAG + ".id";
	private static final String BUNDLE_KEY_TITLE = AlertDetailsDialog.TAG + ".title";
	private static final String BUNDLE_KEY_DESCRIPTION = AlertDetailsDialog.TAG + ".message";
	private static final String BUNDLE_KEY_URL = AlertDetailsDialog.TAG + ".url";
	private static final String BUNDLE_KEY_IS_INTERNAL = AlertDetailsDialog.TAG + ".isInternal";
	
	public interface AlertDetailsDialogListener {
		public void onDismissed(long alertId);
	}
	
	AlertDetailsDialogListener mListener;
	
	public static void showDialog(FragmentActivity parent, Alert alert){
		AlertDetailsDialog newFragment = new AlertDetailsDialog();
		Bundle dialogArguments = new Bundle();
		dialogArguments.putLong(BUNDLE_KEY_ID, alert.getId());
		dialogArguments.putString(BUNDLE_KEY_TITLE, alert.getTitle());
		dialogArguments.putString(BUNDLE_KEY_DESCRIPTION, alert.getDescription());
		dialogArguments.putString(BUNDLE_KEY_URL, alert.getUrl());
		dialogArguments.putBoolean(BUNDLE_KEY_IS_INTERNAL, alert.isInternal());
		newFragment.setArguments(dialogArguments);
		newFragment.show(parent.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement the listener fails here at attach time, not later
			// when Dismiss is tapped.
			mListener = (AlertDetailsDialogListener)activity;
		}
		catch(ClassCastException ex){
			throw new ClassCastException(activity.toString() + " must implement AlertDetailsDialogListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		final long alertId = arguments.getLong(BUNDLE_KEY_ID);
		final String title = arguments.getString(BUNDLE_KEY_TITLE);
		final String description = arguments.getString(BUNDLE_KEY_DESCRIPTION);
		final String url = arguments.getString(BUNDLE_KEY_URL);
		final boolean isInternal = arguments.getBoolean(BUNDLE_KEY_IS_INTERNAL);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		if ((title != null) && !(title.isEmpty())) {
			builder.setTitle(title);
		}

		if ((description != null) && !(description.isEmpty())) {
			// The description is parsed as HTML, so markup in it is rendered rather than shown as
			// text.
			builder.setMessage(Html.fromHtml(description));
		}

		// The View button appears only for a non-empty URL; without one the dialog offers Dismiss
		// alone.
		if ((url != null) && !(url.isEmpty())) {
			builder.setPositiveButton(R.string.button_view, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Internal alerts open in the app's own browser activity with the alert title.
					// Others go to whatever app handles an ACTION_VIEW of the URL, and if none
					// exists the tap only logs a warning.
					if (isInternal) {
						WebBrowserActivity.startActivityForUrl(getActivity(), title, url);
					}
					else {
						try {
							Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(updateIntent);
						}
						catch (ActivityNotFoundException ex) {
							Log.w(TAG, "Could not find an app that handles the URL: " + url);
						}
					}
				}
			});
		}
		
		builder.setNegativeButton(R.string.button_dismiss, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Only this button reports the alert id to the listener; closing the dialog any
				// other way does not call onDismissed.
				AlertDetailsDialog.this.mListener.onDismissed(alertId);
				AlertDetailsDialog.this.dismiss();
			}
		});

		return builder.create();
	}
}
