/*
 * Shows progress dialogs, toasts and alert dialogs by running each call on the given activity's UI
 * thread, so callers may be on any thread. A single static ProgressDialog is shared across
 * activities. Showing a new one dismisses the previous one, setProgress updates it, and
 * cancelProgressDialog dismisses it and clears the reference.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

public class UIHandle {

	/**
	 * Read and written only inside UI-thread runnables; null while no progress dialog is open.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * A spinner with progress 0 that the user cannot cancel.
	 */
	public static void initCircleProgressDialog(Activity a, String title, String message) {
		showProgressDialog(a, title, message, ProgressDialog.STYLE_SPINNER, 0, false);
	}

	/**
	 * A horizontal bar that starts at the given progress, out of ProgressDialog's default maximum
	 * of 100.
	 */
	public static void initProgressDialog(Activity a, String title, String message, int progress, boolean cancelable) {
		showProgressDialog(a, title, message, ProgressDialog.STYLE_HORIZONTAL, progress, cancelable);
	}

	private static void showProgressDialog(final Activity a, final String title, final String message, final int style, final int progress, final boolean cancelable) {
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismissing the old dialog first keeps at most one progress dialog on screen.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(a);
				progressDialog.setProgressStyle(style);
				progressDialog.setTitle(title);
				progressDialog.setMessage(message);
				progressDialog.setProgress(progress);
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
			}
		});
	}

	/**
	 * Does nothing when no dialog is open, for example after cancelProgressDialog.
	 */
	public static void setProgress(Activity a, final int progress) {
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setProgress(progress);
				}
			}
		});
	}

	/**
	 * Setting the field to null after dismissing makes later setProgress calls no-ops.
	 */
	public static void cancelProgressDialog(Activity a) {
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	public static void toast(final Activity a, final String text) {
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void msgBoxOne(Activity a, String title, String message, String button, DialogInterface.OnClickListener listener, boolean cancelable) {
		msgBox(a, title, message, button, listener, null, null, cancelable);
	}

	public static void msgBoxOne(Activity a, String message, String button, DialogInterface.OnClickListener listener, boolean cancelable) {
		msgBox(a, null, message, button, listener, null, null, cancelable);
	}

	/**
	 * Shows a single cancelable OK button whose null listener just closes the dialog.
	 */
	public static void msgBoxOne(Activity a, String message) {
		msgBox(a, null, message, a.getString(android.R.string.ok), null, null, null, true);
	}

	public static void msgBoxTwo(Activity a, String title, String message, String button1, DialogInterface.OnClickListener listener1, String button2, DialogInterface.OnClickListener listener2) {
		msgBox(a, title, message, button1, listener1, button2, listener2, true);
	}

	/**
	 * The builder omits a button whose text is null, so the one-button forms, which pass null for
	 * button2, show only the positive button. A null title leaves the dialog untitled. The dialog
	 * is not stored, so nothing here can dismiss it later.
	 */
	private static void msgBox(final Activity a, final String title, final String message, final String button1, final DialogInterface.OnClickListener listener1, final String button2, final DialogInterface.OnClickListener listener2, final boolean cancelable) {
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(a).setTitle(title).setMessage(message).setPositiveButton(button1, listener1).setNegativeButton(button2, listener2).setCancelable(cancelable).show();
			}
		});
	}
}
