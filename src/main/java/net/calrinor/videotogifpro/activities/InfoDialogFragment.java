/*
 * A DialogFragment whose dialog is an AlertDialog with the app name as title, the info text as
 * message and an OK button that only closes it.
 */
package net.calrinor.videotogifpro.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.calrinor.videotogifpro.R;

/**
 * The how-to shown on the first start.
 */
public class InfoDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(R.string.info_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
