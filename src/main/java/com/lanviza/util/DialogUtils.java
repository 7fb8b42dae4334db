package com.lanviza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * 	Builds the SDK's dialogs and dismisses them safely.
 */
public class DialogUtils {

	public static AlertDialog.Builder createAlertBuilder(Activity activity) {
		return new AlertDialog.Builder(activity);
	}

	public static ProgressDialog createProgressDialog(Activity activity) {
		return new ProgressDialog(activity);
	}

	/**
	 * A dialog whose window is already gone throws on dismiss; that is ignored.
	 */
	public static void dismiss(DialogInterface dialog) {
		try {
			// A null dialog is allowed, so callers can dismiss one that was never created.
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
}
