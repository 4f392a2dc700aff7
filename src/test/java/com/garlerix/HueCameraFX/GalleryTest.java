/*
 * Robolectric tests of the gallery opened from the main screen's gallery button. openFromMain
 * commits the save folder to the default shared preferences, clicks the button, and builds the
 * gallery from the intent that click starts. root fetches the gallery's layout root, which the
 * tests treat as a large image at child 0 and a horizontal scroll of thumbnails at child 1.
 * Pictures are two-colour PNGs from Support.picture, and the shown picture is identified by its
 * pixel at (5,5).
 */
package com.garlerix.HueCameraFX;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.garlerix.GalleryLib.GalleryLibActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens the gallery as the main screen's button does, on the save folder. */
	private GalleryLibActivity openFromMain(File folder) {
		HueCameraFXActivity main = Support.startMain();
		// The folder must be committed before the click, because the gallery is built only from
		// the intent that the click starts.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
			.putString("menuSaveFilePath", folder.getPath()).commit();
		Intent open = Support.click(main, R.id.galButt);
		// setup() drives the activity through create, start and resume, so its views exist when
		// the test reads them.
		return Robolectric.buildActivity(GalleryLibActivity.class, open).setup().get();
	}

	private static ViewGroup root(GalleryLibActivity gallery) {
		// android.R.id.content holds the activity's content view, so its first child is the layout
		// root that the gallery set.
		return (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void showsTheFolderAndTheTouchedPicture() throws Exception {
		Support.picture(tmp.newFile("a.jpg"), Color.RED, Color.RED);
		File green = Support.picture(tmp.newFile("b.png"), Color.GREEN, Color.GREEN);
		tmp.newFile("notes.txt");
		ViewGroup root = root(openFromMain(tmp.getRoot()));
		// The thumbnails are the children of the scroll view's single child.
		ViewGroup thumbs = (ViewGroup) ((HorizontalScrollView) root.getChildAt(1)).getChildAt(0);
		// Three files but two thumbnails: notes.txt is not counted as a picture.
		assertEquals(2, thumbs.getChildCount());
		// Both halves of a.jpg are red, so (5,5) is red whichever half it falls in, and the first
		// picture is the one shown.
		assertEquals(Color.RED, Support.pixel(root.getChildAt(0), 5, 5));
		thumbs.getChildAt(1).performClick();
		assertEquals(Color.GREEN, Support.pixel(root.getChildAt(0), 5, 5));

		// after a save the editor opens the saved file, which comes first
		GalleryLibActivity saved = Robolectric.buildActivity(GalleryLibActivity.class,
			new Intent().setData(Uri.fromFile(green))).setup().get();
		// A file URI as the intent's data is enough to show that file, with no folder preference
		// involved.
		assertEquals(Color.GREEN, Support.pixel(root(saved).getChildAt(0), 5, 5));
	}

	@Test
	public void anEmptyOrMissingFolderSaysSo() throws Exception {
		File empty = tmp.newFolder("empty");
		openFromMain(empty);
		// The toast names the exact path that was given, with the empty folder first.
		assertEquals("No pictures in " + empty.getPath(), ShadowToast.getTextOfLatestToast());
		File missing = new File(empty, "missing");
		openFromMain(missing);
		// A folder that does not exist gets the same message as an empty one.
		assertEquals("No pictures in " + missing.getPath(), ShadowToast.getTextOfLatestToast());
	}
}
