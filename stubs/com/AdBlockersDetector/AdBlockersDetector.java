/*
 * Replacement for the AdBlockersDetector library, which no registry here serves: it looks
 * through the package manager for installed ad-blocking apps by their package names.
 */
package com.AdBlockersDetector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AdBlockersDetector {
	public static class Info {
		public String method;
		public String details1;
		public String details2;
	}

	static final String[] AD_BLOCKER_PACKAGES = {
		"org.adaway", "com.adguard.android", "org.jak_linux.dns66",
		"de.ub0r.android.adBlock", "com.bigtincan.android.adfree"
	};

	private final Context context;

	public AdBlockersDetector(Context context) {
		this.context = context;
	}

	public boolean detectAdBlockers(Info info) {
		PackageManager pm = context.getPackageManager();
		for (String pkg : AD_BLOCKER_PACKAGES) {
			try {
				ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
				info.method = "installed package";
				info.details1 = pkg;
				info.details2 = String.valueOf(pm.getApplicationLabel(app));
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return false;
	}
}
