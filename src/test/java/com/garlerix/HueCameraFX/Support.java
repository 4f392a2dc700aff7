package com.garlerix.HueCameraFX;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** What the tests share: the main screen's start, pictures, and waiting for the UI thread. */
final class Support {
	static HueCameraFXActivity startMain() {
		return Robolectric.buildActivity(HueCameraFXActivity.class).setup().get();
	}

	/** Clicks a view of the main screen and returns the intent that it starts. */
	static Intent click(HueCameraFXActivity main, int id) {
		main.findViewById(id).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Runs the UI thread until cond holds, at most five seconds; says whether it held. */
	static boolean idleUntil(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** A 64x48 PNG: the left half in left, the right half in right. */
	static File picture(File file, int left, int right) throws Exception {
		Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(left);
		bm.setPixels(solid(right, 32 * 48), 0, 32, 32, 0, 32, 48);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static int[] solid(int color, int n) {
		int[] pixels = new int[n];
		java.util.Arrays.fill(pixels, color);
		return pixels;
	}

	static int pixel(View imageView, int x, int y) {
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap().getPixel(x, y);
	}

	/** Whether two colours differ by at most tolerance in each channel. */
	static boolean near(int expected, int actual, int tolerance) {
		return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
			&& Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
			&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
	}
}
