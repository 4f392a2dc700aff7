/*
 * Replacement for the AdBlockersDetector library's warning: names the ad blocker and offers to
 * uninstall it or to leave. It can't be dismissed without a choice.
 */
package com.AdBlockersDetector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class WarningDialog {
	public interface Callback {
		void onCallback(boolean del);
	}

	private final AlertDialog dialog;

	public WarningDialog(Context context, AdBlockersDetector.Info info, final Callback callback) {
		dialog = new AlertDialog.Builder(context)
			.setTitle("Ads are blocked")
			.setMessage("The ads of this free app are blocked by " + info.details2
				+ ". Please uninstall it to go on.")
			.setCancelable(false)
			.setPositiveButton("Uninstall", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					callback.onCallback(true);
				}
			})
			.setNegativeButton("Leave", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					callback.onCallback(false);
				}
			})
			.create();
	}

	public void show() {
		dialog.show();
	}
}
