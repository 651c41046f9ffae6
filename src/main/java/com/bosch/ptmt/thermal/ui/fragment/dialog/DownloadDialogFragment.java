package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bosch.ptmt.thermal.R;

/**
 * This class is to show progress dialog while downloading the file from server.
 */
public class DownloadDialogFragment extends CreateBaseDialogFragment {

	// Use this instance of the interface to deliver action
	private DownloadDialogListener listener;
	private ProgressDialog dialog;
	/**
	 * Kept so that a value set before onCreateDialog is still applied when the dialog is built.
	 */
	private int max;

	/**
	 * This is the activity interface for dialog button clicks.
	 */
	public interface DownloadDialogListener {
		void onDialogAbortClick(DownloadDialogFragment downloadDialogFragment);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getResources().getString(R.string.downloading));
		dialog.setIndeterminate(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setMax(max);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// Swallows Back so the progress dialog can only be closed through the Cancel button or by
		// the code, since it is also not cancelable.
		DialogInterface.OnKeyListener k = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true; // if true disables event for further processing
				}
				return false; // otherwise the event is processed further
			}
		};
		dialog.setOnKeyListener(k);

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onDialogAbortClick(DownloadDialogFragment.this);
			}
		});

		return dialog;
	}

	/**
	 * Does nothing until onCreateDialog has built the dialog. Progress is measured against the
	 * value from setMax.
	 */
	public void setProgress(int progress, int size) {
		if (dialog != null) {
			dialog.setProgress(progress);
		}
	}

	/**
	 * Safe to call before or after the dialog exists. Before, the value is kept for
	 * onCreateDialog; after, it is applied at once.
	 */
	public void setMax(int max) {
		this.max = max;
		if (dialog != null) {
			dialog.setMax(max);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// The listener is set only when the host activity implements DownloadDialogListener.
			listener = (DownloadDialogListener) activity;
		} catch (ClassCastException e) {
			// Activity doesn't implement the interface, the listener stays unset
		}
	}
}
