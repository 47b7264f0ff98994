/*
 * Supplies reusable alert and progress dialogs as DialogFragment subclasses, each building its
 * dialog in onCreateDialog from values held in instance fields. A caller creates an instance,
 * configures it through a chained setter or the public delegate field, then shows it, so
 * configuration must happen before the dialog is created. Button clicks in ErrorDialog and
 * StepSyncDialog are forwarded to a DialogDelegate when one is set. Nothing is stored in fragment
 * arguments, so each instance keeps only the values set on it.
 */
package com.calvotro.bp.support.helpers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialogs is a simple utility class that consists of a few frequently instantiated dialogs that show things like
 * alerts or a modal progress indicator.
 */
public class Dialogs {

	/**
	 * Receives button callbacks; StepSyncDialog only ever calls onCancel, while ErrorDialog calls
	 * onOk only when its Ok button was enabled.
	 */
	public static interface DialogDelegate {
		public void onCancel();
		public void onOk();
	}

	public static class ErrorDialog extends DialogFragment {
		private String title;
		private String message;
		/**
		 * Optional; when null, both buttons still dismiss the dialog but notify no one.
		 */
		public DialogDelegate delegate;
		private boolean showOkButton;

		public ErrorDialog() { }

		/**
		 * Returns this so the call can chain straight into show; onCreateDialog reads these
		 * fields, so it must run before the dialog is built.
		 */
		public ErrorDialog setErrorMessage(String title, String message, boolean showOkButton) {
			this.title = title;
			this.message = message;
			this.showOkButton = showOkButton;
			return this;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title)
					.setMessage(message)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (delegate != null) {
								delegate.onCancel();
							}
						}
					});
			// With showOkButton false the dialog offers Cancel only, so onOk can never fire.
			if (showOkButton) {
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (delegate != null) {
							delegate.onOk();
						}
					}
				});
			}
			return builder.create();
		}
	}

	public static class OkDialog extends DialogFragment {
		private String title;
		private String message;

		public OkDialog() { }

		/**
		 * Chained setter read later by onCreateDialog; unset values leave the title and message
		 * null.
		 */
		public OkDialog setMessage(String title, String message) {
			this.title = title;
			this.message = message;
			return this;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title)
					.setMessage(message)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						// Empty listener: the click only closes the dialog and reports nothing.
						public void onClick(DialogInterface dialog, int id) { }
					});
			return builder.create();
		}
	}

	public static class StepSyncDialog extends DialogFragment {
		public DialogDelegate delegate;

		public StepSyncDialog() { }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder
					.setTitle("Sync your Steps")
					.setMessage("Tap the metal part of your tracker 3x until it vibrates")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (delegate != null) {
								delegate.onCancel();
							}
						}
					});

			Dialog dialog = builder.create();
			// Taps outside do not close it; the back key can still cancel, and that path skips
			// delegate.onCancel, which only the Cancel button calls.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
	}

	public static class Progress extends DialogFragment {
		private String title;

		public Progress() { }

		public Progress setProgressTitle(String title) {
			this.title = title;
			return this;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Title is null unless setProgressTitle ran first; the message is fixed.
			ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setTitle(title);
			progress.setMessage("Please Wait …");
			return progress;
		}
	}
}
