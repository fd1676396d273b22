package com.zalretra.lightracer3dbasic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Dialogs shared by the online screens: an error with an OK button, and a progress spinner.
 */
public class LightRacerUI {

	/**
	 * Shows the exception's message in an error dialog.
	 */
	public static void showErrorDialog(Context context, Exception e) {
		// Only the message reaches the user, not the exception's type or cause.
		showErrorDialog(context, e.getMessage());
	}

	/**
	 * Shows the message in an error dialog that OK closes.
	 */
	public static void showErrorDialog(Context context, String message) {
		// The OK button has no listener, so pressing it only closes the dialog.
		new AlertDialog.Builder(context)
			.setTitle(R.string.error)
			.setMessage(message)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/**
	 * Returns an indeterminate progress dialog that is already showing; the caller only dismisses
	 * it.
	 */
	public static ProgressDialog createProgressDialog(Context context, int messageResId) {
		// The last argument makes it indeterminate; the null title leaves only the message.
		return ProgressDialog.show(context, null, context.getString(messageResId), true);
	}
}
