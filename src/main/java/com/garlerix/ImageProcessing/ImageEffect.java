package com.garlerix.ImageProcessing;

import android.graphics.Color;

/** Per-pixel tests that the hue-range effects rest on. */
public class ImageEffect {
	/**
	 * Fills hsv with the colour's hue, saturation and value, and says whether its hue lies in
	 * the phase's 60-degree band: 0 reds (330 to 30 degrees), 1 yellows, 2 greens, 3 cyans,
	 * 4 blues, 5 magentas.
	 */
	public boolean CheckColorPhase(int color, float[] hsv, int phase) {
		Color.colorToHSV(color, hsv);
		return (int) (((hsv[0] + 30) % 360) / 60) == phase;
	}
}
