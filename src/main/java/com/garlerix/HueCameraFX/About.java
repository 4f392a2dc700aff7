package com.garlerix.HueCameraFX;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/** The app's name and its version from the manifest. */
public class About {
	private final AlertDialog _dialog;

	public About(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// our own package is always installed
		}
		_dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.app_name)
			.setMessage(context.getString(R.string.app_name) + "\nVersion " + version)
			.setPositiveButton("OK", null)
			.create();
	}

	public void show() {
		_dialog.show();
	}
}
