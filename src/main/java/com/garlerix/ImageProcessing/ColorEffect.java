package com.garlerix.ImageProcessing;

import android.graphics.ColorMatrix;

/**
 * Colour effects as 4x5 colour matrices. Each call concatenates the effect after what cm already
 * holds, so calls chain in the order they are made.
 */
public class ColorEffect {
	/** The value each kind takes from a slider at 50; kinds without a value ignore theirs. */
	private static final float[] DEFAULT_VALUES = { 180f, 2f, 0f, 1275f, 2.5f, 0f, 0f, 0f, 0f };

	// Luminance weights of the hue rotation and of the grey kinds.
	private static final float LUM_R = 0.213f, LUM_G = 0.715f, LUM_B = 0.072f;

	public void concatColorMatrix(int kind, ColorMatrix cm) {
		concatColorMatrix(kind, cm, DEFAULT_VALUES[kind]);
		if (kind == 0) // Hue/Sat Master at 50 is hue 180 and then saturation 2
			concatColorMatrix(1, cm);
	}

	/**
	 * kind 0 rotates the hue by value degrees; 1 scales saturation by value (0 grey, 1 as is);
	 * 2 greys; 3 greys and pushes grey apart about mid-grey, harder as value (0 to 2550) grows;
	 * 4 scales by value about mid-grey; 5 adds value to red, green and blue; 6 sepia,
	 * 7 negative and 8 polaroid take no value.
	 */
	public void concatColorMatrix(int kind, ColorMatrix cm, float value) {
		ColorMatrix m = new ColorMatrix();
		switch (kind) {
		case 0: { // hue
			double rad = Math.toRadians(value);
			float c = (float) Math.cos(rad);
			float s = (float) Math.sin(rad);
			m.set(new float[] {
				LUM_R + c * (1 - LUM_R) - s * LUM_R, LUM_G - c * LUM_G - s * LUM_G, LUM_B - c * LUM_B + s * (1 - LUM_B), 0, 0,
				LUM_R - c * LUM_R + s * 0.143f, LUM_G + c * (1 - LUM_G) + s * 0.140f, LUM_B - c * LUM_B - s * 0.283f, 0, 0,
				LUM_R - c * LUM_R - s * (1 - LUM_R), LUM_G - c * LUM_G + s * LUM_G, LUM_B + c * (1 - LUM_B) + s * LUM_B, 0, 0,
				0, 0, 0, 1, 0 });
			break;
		}
		case 1: // saturation
			m.setSaturation(value);
			break;
		case 2: // mono
			m.setSaturation(0);
			break;
		case 3: // black white
			greyScaled(m, 1 + value / 255f);
			break;
		case 4: // contrast
			scaleAboutMidGrey(m, value);
			break;
		case 5: // brightness
			m.set(new float[] {
				1, 0, 0, 0, value,
				0, 1, 0, 0, value,
				0, 0, 1, 0, value,
				0, 0, 0, 1, 0 });
			break;
		case 6: // sepia
			m.set(new float[] {
				0.393f, 0.769f, 0.189f, 0, 0,
				0.349f, 0.686f, 0.168f, 0, 0,
				0.272f, 0.534f, 0.131f, 0, 0,
				0, 0, 0, 1, 0 });
			break;
		case 7: // negative
			scaleAboutMidGrey(m, -1);
			break;
		case 8: // polaroid
			m.set(new float[] {
				1.438f, -0.062f, -0.062f, 0, -7.65f,
				-0.122f, 1.378f, -0.122f, 0, 12.75f,
				-0.016f, -0.016f, 1.483f, 0, -5.1f,
				0, 0, 0, 1, 0 });
			break;
		}
		cm.postConcat(m);
	}

	/** Grey, then f times its distance from mid-grey. */
	private static void greyScaled(ColorMatrix m, float f) {
		float t = 127.5f * (1 - f);
		m.set(new float[] {
			f * LUM_R, f * LUM_G, f * LUM_B, 0, t,
			f * LUM_R, f * LUM_G, f * LUM_B, 0, t,
			f * LUM_R, f * LUM_G, f * LUM_B, 0, t,
			0, 0, 0, 1, 0 });
	}

	private static void scaleAboutMidGrey(ColorMatrix m, float f) {
		float t = 127.5f * (1 - f);
		m.set(new float[] {
			f, 0, 0, 0, t,
			0, f, 0, 0, t,
			0, 0, f, 0, t,
			0, 0, 0, 1, 0 });
	}
}
