/*
 * Tests of the main screen and what its buttons start. Most tests begin from Support.startMain;
 * backLeavesTheApp keeps the ActivityController so it can drive the screen through destroy. Button
 * clicks are checked through the intent they start, the dialog they show, or the preference they
 * change.
 */
package com.garlerix.HueCameraFX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.EditTextPreference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start (see the README) and the main screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * These are the ids that the first test requires to be shown.
	 */
	private static final int[] BUTTONS = { R.id.camButt, R.id.editButt, R.id.galButt,
		R.id.optButt, R.id.aboutButt, R.id.feedbackButt };

	@Test
	public void startShowsTheSixButtons() throws Exception {
		HueCameraFXActivity main = Support.startMain();
		for (int id : BUTTONS) {
			View button = main.findViewById(id);
			// Printing each entry name shows which button failed before the assertion stops the
			// loop.
			System.out.println(main.getResources().getResourceEntryName(id) + " shown: " + button.isShown());
			assertTrue(button.isShown());
		}
		View root = main.getWindow().getDecorView();
		// The bitmap is sized to the laid-out decor view; a zero width or height would make
		// createBitmap throw IllegalArgumentException.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		File png = new File("target/main_screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	@Test
	public void backLeavesTheApp() {
		ActivityController<HueCameraFXActivity> screen = Robolectric.buildActivity(HueCameraFXActivity.class).setup();
		// onBackPressed only marks the activity as finishing, so isFinishing is checked before any
		// lifecycle step runs.
		screen.get().onBackPressed();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy(); // the slider's receiver goes with the screen
		Intent slider = new Intent("com.ironsource.mcslidermenu.MCWidgetCallbackAction");
		// Once the activity is destroyed, the application must have no receiver left for the
		// slider's callback action.
		assertFalse(shadowOf(screen.get().getApplication()).hasReceiverForIntent(slider));
	}

	@Test
	public void optionsSetTheSaveFolder() {
		HueCameraFXActivity main = Support.startMain();
		Intent options = Support.click(main, R.id.optButt);
		Prefs prefs = Robolectric.buildActivity(Prefs.class, options).setup().get();
		EditTextPreference folder = (EditTextPreference) prefs.findPreference("menuSaveFilePath");
		// Before any edit, getSavedPath returns the default folder.
		assertEquals("/sdcard/HueCameraFX/Images", Prefs.getSavedPath(main));
		// setText persists the value, and getSavedPath reads it back through the main screen's
		// context.
		folder.setText("/data/pictures");
		assertEquals("/data/pictures", Prefs.getSavedPath(main));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		HueCameraFXActivity main = Support.startMain();
		main.findViewById(R.id.aboutButt).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(about).getMessage().toString();
		// The message is passed to assertTrue so that a failure shows the text actually found.
		assertTrue(text, text.contains("Hue Camera FX") && text.contains("Version 1.0"));
	}

	@Test
	public void feedbackOpensTheMarketPage() {
		Intent market = Support.click(Support.startMain(), R.id.feedbackButt);
		// The feedback button opens the app's market page with a VIEW intent.
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("https://market.android.com/details?id=com.garlerix.HueCameraFX", market.getDataString());
	}
}
