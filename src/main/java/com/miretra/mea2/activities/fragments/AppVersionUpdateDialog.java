/*
 * Prompts the user to update the app, showing a title and an HTML message with OK and Cancel
 * buttons. showDialog stores the three strings in the fragment's arguments and onCreateDialog
 * reads them back, so the dialog can be rebuilt from its arguments. OK hands the URL to whatever
 * app handles ACTION_VIEW; Cancel only closes the dialog.
 */
package com.miretra.mea2.activities.fragments;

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

/**
 * A dialog to prompt users to update their app version to the latest available version
 */
public class AppVersionUpdateDialog extends DialogFragment {
	public static final String TAG = AppVersionUpdateDialog.class.getCanonicalName();
	private static final String KEY_TITLE = AppVersionUpdateDialog.TAG + ".title";
	private static final String KEY_MESSAGE = AppVersionUpdateDialog.TAG + ".message";
	private static final String KEY_URL = AppVersionUpdateDialog.TAG + ".url";

	public static void showDialog(FragmentActivity parent, String title, String message, String url){
		AppVersionUpdateDialog newFragment = new AppVersionUpdateDialog();

		Bundle dialogArguments = new Bundle();
		dialogArguments.putString(KEY_TITLE, title);
		dialogArguments.putString(KEY_MESSAGE, message);
		dialogArguments.putString(KEY_URL, url);

		newFragment.setArguments(dialogArguments);

		newFragment.show(parent.getSupportFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		final String title = arguments.getString(KEY_TITLE);
		final String message = arguments.getString(KEY_MESSAGE);
		final String url = arguments.getString(KEY_URL);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
		.setMessage(Html.fromHtml(message))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The URL is parsed only when OK is tapped. If no installed app can open it, the
				// failure is logged and the dialog closes with nothing else done.
				Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				try {
					startActivity(updateIntent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "Could not find an app that handles the update URL: " + url);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// An empty listener is enough, since the dialog closes itself when either button is
			// clicked.
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder.create();
	}
}
