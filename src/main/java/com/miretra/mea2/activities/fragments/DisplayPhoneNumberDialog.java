/*
 * Shows a phone number as the message of a simple dialog with a fixed title and one OK button;
 * showDialog stores the number in the fragment's arguments and onCreateDialog reads it back.
 */
package com.miretra.mea2.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.miretra.mea.app.R;

/**
 * A dialog that displays a phone number to the user
 */
public class DisplayPhoneNumberDialog extends DialogFragment {
	public static final String TAG = DisplayPhoneNumberDialog.class.getCanonicalName();
	private static final String KEY_PHONE_NUMBER = DisplayPhoneNumberDialog.TAG + ".phoneNumber";

	public static void showDialog(FragmentActivity parent, String phoneNumber){
		DisplayPhoneNumberDialog newFragment = new DisplayPhoneNumberDialog();

		Bundle dialogArguments = new Bundle();
		dialogArguments.putString(KEY_PHONE_NUMBER, phoneNumber);

		newFragment.setArguments(dialogArguments);
		newFragment.show(parent.getSupportFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		final String phoneNumber = arguments.getString(KEY_PHONE_NUMBER);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_display_phone_number)
		.setMessage(phoneNumber)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			// Nothing is done on OK beyond the dialog closing itself, as AlertDialog buttons do by
			// default.
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder.create();
	}
}
