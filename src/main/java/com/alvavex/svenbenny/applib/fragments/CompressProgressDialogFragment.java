/*
 * Shows the packing progress as a horizontal bar out of the "max" argument. setProgress may be
 * called before or after the dialog exists; the value is kept in a field and applied when the
 * dialog is made.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.alvavex.svenbenny.applib.R;

/**
 * The progress of packing an issue, out of the entry count given as argument "max".
 */
public class CompressProgressDialogFragment extends DialogFragment {
	/**
	 * Holds the last progress, so that a dialog built later starts from it.
	 */
	private int progress;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(getString(R.string.compress_progress_message));
		// The "max" argument must be set, or getArguments() is null here.
		dialog.setMax(getArguments().getInt("max"));
		dialog.setProgress(progress);
		return dialog;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// Before the dialog exists only the field changes, and onCreateDialog applies it.
		if (getDialog() != null) {
			((ProgressDialog) getDialog()).setProgress(progress);
		}
	}
}
