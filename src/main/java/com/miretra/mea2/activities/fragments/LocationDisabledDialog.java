package com.miretra.mea2.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.miretra.mea.app.R;

/**
 * A dialog telling the user that no location provider is enabled, with a way to the location
 * settings
 */
public class LocationDisabledDialog extends DialogFragment {
	public static String TAG = LocationDisabledDialog.class.getCanonicalName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.location_disabled_title)
		.setMessage(R.string.location_disabled_message)
		.setPositiveButton(R.string.location_disabled_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder.create();
	}
}
