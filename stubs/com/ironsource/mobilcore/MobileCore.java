/*
 * Stand-in for the mobileCore ad SDK, which no registry here serves. It shows no ads and no
 * slider menu: the slider only sets the activity's layout, which is all the app's code needs.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {
	public enum LOG_TYPE { DEBUG, PRODUCTION }

	public enum AD_UNITS { OFFERWALL, SLIDER }

	public static class Slider {
		public void setContentViewWithSlider(Activity activity, int layoutId) {
			activity.setContentView(layoutId);
		}
	}

	private static final Slider SLIDER = new Slider();

	public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... units) {
	}

	public static Slider getSlider() {
		return SLIDER;
	}
}
