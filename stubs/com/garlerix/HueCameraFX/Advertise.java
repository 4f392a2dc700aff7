/*
 * Stand-in for the app's ad-network layer (interstitials and a more-apps button), whose networks
 * can't be had here. Loading and showing ads do nothing; a back press finishes the activity.
 */
package com.garlerix.HueCameraFX;

import android.app.Activity;
import android.view.View;

public class Advertise {
	public Advertise(Activity activity, View adContent) {
	}

	public void loadAppNextInstWall() {
	}

	public void loadAppNextMoreAppButt() {
	}

	public void showCachedIntrAd(boolean force) {
	}

	public void onBackPressed(Activity activity) {
		activity.finish();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onConfigurationChanged() {
	}

	public void onDestroy() {
	}
}
