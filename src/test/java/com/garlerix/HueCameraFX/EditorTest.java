/*
 * Tests the picture editor through its screen and checks the colour code beneath it directly. The
 * editor is reached through the main screen's edit button with a picked URI. It is then driven
 * through the effects gallery, sliders, apply and reject buttons, brush toggles and save, and
 * pixels of its views are read to check each result. MediaStoreProvider answers media-store
 * queries so a content URI resolves to a file. colorMatrixKinds and colorPhases check ColorEffect
 * and ImageEffect, with filter applying a matrix by hand.
 */
package com.garlerix.HueCameraFX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;

import com.garlerix.GalleryLib.GalleryLibActivity;
import com.garlerix.ImageProcessing.ColorEffect;
import com.garlerix.ImageProcessing.ImageEffect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private static final int RED = Color.RED, BLUE = Color.BLUE;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The editor's intent that the main screen starts with the picture that the user picked. */
	private static Intent editIntent(Uri picked) {
		HueCameraFXActivity main = Support.startMain();
		Intent chooser = Support.click(main, R.id.editButt);
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditPicture.class.getName(), edit.getComponent().getClassName());
		return edit;
	}

	private EditPicture openEditor(Uri picked) {
		// setup() takes the editor through create, start and resume and makes it visible, so its
		// views get laid out.
		return Robolectric.buildActivity(EditPicture.class, editIntent(picked)).setup().get();
	}

	private Uri redBlue() throws Exception {
		// A picture whose left part is red and right part blue, as the checks at x 10 to 30 and at
		// x 40 show.
		return Uri.fromFile(Support.picture(tmp.newFile("pic.png"), RED, BLUE));
	}

	/** Chooses the effect at that gallery position. */
	private static void choose(EditPicture editor, int position) {
		Gallery gallery = editor.findViewById(R.id.fxGal);
		// The clicked view is null; only the position picks the effect.
		gallery.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle(); // lays the effect menu out
	}

	private static void slide(EditPicture editor, int seekId, int progress) {
		SeekBar seek = editor.findViewById(seekId);
		seek.setProgress(progress);
		// setProgress doesn't call onStopTrackingTouch, so it is called here as a finished drag
		// would.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
	}

	@Test
	public void effectsApplyRejectAndSave() throws Exception {
		// The folder doesn't exist yet, so saving must create it.
		File folder = new File(tmp.getRoot(), "new/Images");
		EditPicture editor = openEditor(redBlue());
		PreferenceManager.getDefaultSharedPreferences(editor).edit()
			.putString("menuSaveFilePath", folder.getPath()).commit();
		View src = editor.findViewById(R.id.imgSrc);

		choose(editor, 14); // Negative
		// Negative is 255 minus each channel, so blue 0,0,255 shows as yellow 255,255,0 in the
		// effect view.
		assertEquals(Color.YELLOW, Support.pixel(editor.findViewById(R.id.imgFx), 40, 10));
		editor.findViewById(R.id.decFxButt).performClick();
		assertEquals(BLUE, Support.pixel(src, 40, 10));

		choose(editor, 1); // Hue/Sat Master renders as its sliders at 50 do
		int master = Support.pixel(editor.findViewById(R.id.imgFx), 10, 10);
		slide(editor, R.id.seekHueVal, 50);
		assertEquals(master, Support.pixel(editor.findViewById(R.id.imgFx), 10, 10));
		editor.findViewById(R.id.decFxButt).performClick();

		choose(editor, 2); // Hue/Sat Reds turns the reds only
		editor.findViewById(R.id.applyFxButt).performClick();
		int left = Support.pixel(src, 10, 10);
		// The red part is turned away from red toward green; on failure, the message shows the
		// pixel in hex.
		assertTrue(Integer.toHexString(left), Color.red(left) < 100 && Color.green(left) > 150);
		assertEquals(BLUE, Support.pixel(src, 40, 10));

		choose(editor, 14);
		editor.findViewById(R.id.applyFxButt).performClick();
		assertEquals(Color.YELLOW, Support.pixel(src, 40, 10));

		choose(editor, 12); // Brightness at 60 adds 51 to the picture with Negative applied
		slide(editor, R.id.seekHueVal, 60);
		editor.findViewById(R.id.applyFxButt).performClick();
		// Yellow 255,255,0 plus 51 on each channel clamps to 255,255,51.
		assertEquals(Color.rgb(255, 255, 51), Support.pixel(src, 40, 10));

		editor.findViewById(R.id.saveButt).performClick();
		File saved = new File(folder, "pic.png");
		// The saved file keeps the original's name in the chosen folder, and its pixel is compared
		// within a tolerance of 12.
		assertTrue(Support.near(Color.rgb(255, 255, 51),
			BitmapFactory.decodeFile(saved.getPath()).getPixel(50, 30), 12));
		Intent gallery = shadowOf(editor).getNextStartedActivity();
		assertEquals(GalleryLibActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(saved, new File(gallery.getData().getPath()));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void brushErasesAndRestoresTheEffect() throws Exception {
		EditPicture editor = openEditor(redBlue());
		View fx = editor.findViewById(R.id.imgFx);
		choose(editor, 14);
		// Negative turns red into cyan; erasing shows the original red under the brush.
		editor.findViewById(R.id.eraseToggle).performClick();
		touch(fx, fx.getWidth() / 2f, fx.getHeight() / 2f);
		assertEquals(RED, Support.pixel(fx, 20, 24)); // inside the brush of 30
		assertEquals(Color.CYAN, Support.pixel(fx, 0, 0)); // outside it

		editor.findViewById(R.id.brushSizeButt).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) shadowOf(dialog).getView()).setProgress(4);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		editor.findViewById(R.id.restoreToggle).performClick();
		touch(fx, fx.getWidth() / 2f, fx.getHeight() / 2f);
		// Restoring with the smaller brush puts the effect back only near the centre, leaving the
		// earlier erase at x 20.
		assertEquals(Color.CYAN, Support.pixel(fx, 30, 24)); // inside the brush of 5
		assertEquals(RED, Support.pixel(fx, 20, 24));

		RuntimeEnvironment.setQualifiers("+land"); // a view wider than the picture's shape
		editor = Robolectric.buildActivity(EditPicture.class, editor.getIntent()).setup().get();
		fx = editor.findViewById(R.id.imgFx);
		choose(editor, 14);
		editor.findViewById(R.id.eraseToggle).performClick();
		float scale = Math.min(fx.getWidth() / 64f, fx.getHeight() / 48f); // as fitCenter shows it
		touch(fx, (fx.getWidth() - 64 * scale) / 2 + 2 * scale, fx.getHeight() / 2f); // at (2, 24)
		assertEquals(RED, Support.pixel(fx, 2, 24));
		assertEquals(Color.YELLOW, Support.pixel(fx, 40, 24)); // beyond the brush of 30
	}

	/**
	 * A single ACTION_DOWN at view coordinates, with no move or up event.
	 */
	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** The media store's part: it maps an image's URI to its file. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The file path the next query returns, set by the test before the provider is registered.
		 */
		static String data;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row holding only the DATA column, whatever URI or projection is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { data });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void picksByMimetypePathAndMediaStoreUri() throws Exception {
		String path = redBlue().getPath();
		// The file's path follows the mimetype segment; blue at x 40 shows that this file was
		// loaded.
		EditPicture editor = openEditor(Uri.parse("content://files/mimetype/" + path));
		assertEquals(BLUE, Support.pixel(editor.findViewById(R.id.imgSrc), 40, 10));

		// The colours are swapped against pic.png, so red at x 40 shows that the store's file was
		// read.
		MediaStoreProvider.data = Support.picture(tmp.newFile("store.png"), BLUE, RED).getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		editor = openEditor(Uri.parse("content://media/external/images/media/7"));
		assertEquals(RED, Support.pixel(editor.findViewById(R.id.imgSrc), 40, 10));

		editor.findViewById(R.id.deleteButt).performClick(); // discard
		assertTrue(editor.isFinishing());
	}

	@Test
	public void noPictureClosesTheEditor() {
		Intent edit = editIntent(Uri.parse("mailto:someone")); // a URI with no path
		// create() alone: setup() would go on to lay out an editor that has finished
		assertTrue(Robolectric.buildActivity(EditPicture.class, edit).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(EditPicture.class, editIntent(null)).create().get().isFinishing());
	}

	/** Applies cm to a colour as the colour filter does. */
	private static int filter(ColorMatrix cm, int color) {
		float[] m = cm.getArray();
		int[] out = new int[3];
		for (int row = 0; row < 3; row++) {
			float v = m[row * 5] * Color.red(color) + m[row * 5 + 1] * Color.green(color)
				+ m[row * 5 + 2] * Color.blue(color) + m[row * 5 + 4];
			out[row] = Math.round(Math.max(0, Math.min(255, v)));
		}
		return Color.rgb(out[0], out[1], out[2]);
	}

	private static int effect(int kind, Float value, int color) {
		ColorMatrix cm = new ColorMatrix();
		if (value == null)
			new ColorEffect().concatColorMatrix(kind, cm);
		else
			new ColorEffect().concatColorMatrix(kind, cm, value);
		return filter(cm, color);
	}

	@Test
	public void colorMatrixKinds() {
		int grey = Color.rgb(100, 100, 100), orange = Color.rgb(200, 100, 50);
		// At 360 degrees cos is 1 and sin is 0, so each row reduces to the identity and only float
		// error is left.
		assertTrue(Support.near(orange, effect(0, 360f, orange), 1)); // a full turn
		// At 120 degrees cos is -0.5 and sin is 0.866. The green row's red weight is 0.213 + 0.107
		// + 0.124 = 0.443, so red 255 gives green 113. The red and blue rows' red weights are
		// negative and clamp to 0.
		assertTrue(Support.near(Color.rgb(0, 113, 0), effect(0, 120f, RED), 1));
		assertEquals(orange, effect(1, 1f, orange));
		int grey2 = effect(2, null, orange);
		assertTrue(Color.red(grey2) == Color.green(grey2) && Color.green(grey2) == Color.blue(grey2));
		assertEquals(grey2, effect(1, 0f, orange));
		assertEquals(grey2, effect(3, 0f, orange));
		// The default 1275 gives f = 1 + 1275/255 = 6. The weights sum to 1, so grey 100 gives 600
		// - 637.5 = -37.5, which clamps to 0.
		assertEquals(Color.BLACK, effect(3, null, grey)); // pushed apart about mid-grey
		// f = 2: 200 + 127.5 * (1 - 2) = 72.5, which rounds to 73.
		assertEquals(Color.rgb(73, 73, 73), effect(4, 2f, grey));
		// The default 2.5: 250 - 191.25 = 58.75, which rounds to 59.
		assertEquals(Color.rgb(59, 59, 59), effect(4, null, grey));
		assertEquals(Color.rgb(150, 150, 150), effect(5, 50f, grey));
		assertEquals(grey, effect(5, null, grey));
		// The row sums 1.351, 1.203 and 0.937 times 100 round to 135, 120 and 94.
		assertEquals(Color.rgb(135, 120, 94), effect(6, null, grey)); // sepia
		assertEquals(Color.rgb(55, 155, 205), effect(7, null, orange));
		assertNotEquals(grey, effect(8, null, grey)); // polaroid

		ColorMatrix chained = new ColorMatrix(); // calls chain: grey, then brighter
		new ColorEffect().concatColorMatrix(2, chained);
		new ColorEffect().concatColorMatrix(5, chained, 20f);
		// Mono keeps grey 100, then brightness adds 20.
		assertEquals(Color.rgb(120, 120, 120), filter(chained, grey));
	}

	@Test
	public void colorPhases() {
		float[] hsv = new float[3];
		int[] phaseColors = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };
		// Each of the six primary and secondary colours lies only in its own phase.
		for (int phase = 0; phase < 6; phase++)
			for (int c = 0; c < 6; c++)
				assertEquals(phase == c, new ImageEffect().CheckColorPhase(phaseColors[c], hsv, phase));
		// 345 + 30 = 375, which wraps to 15 and falls in phase 0, so the reds band crosses 0
		// degrees.
		assertTrue(new ImageEffect().CheckColorPhase(Color.HSVToColor(new float[] { 345, 1, 1 }), hsv, 0));
		assertEquals(345, hsv[0], 1);
		assertTrue(new ImageEffect().CheckColorPhase(Color.HSVToColor(new float[] { 89, 1, 1 }), hsv, 1));
		// The yellow-to-green border is 90 degrees: 89 + 30 = 119 gives phase 1, and 91 + 30 = 121
		// gives phase 2.
		assertTrue(new ImageEffect().CheckColorPhase(Color.HSVToColor(new float[] { 91, 1, 1 }), hsv, 2));
	}
}
