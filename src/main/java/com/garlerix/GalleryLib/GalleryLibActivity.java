/*
 * Shows the JPEG and PNG files of one folder as a large view above a scrolling row of thumbnails,
 * and tapping a thumbnail shows that picture large. The intent's data path names either the folder
 * itself or a file in it. For a file, the parent folder is listed, and the file is moved to the
 * front when it is among the listed pictures, so it is shown first. Thumbnails and the large view
 * both go through the same sampled decode.
 */
package com.garlerix.GalleryLib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the pictures of a folder, or of a file's folder with that file first, as a row of
 * thumbnails under the chosen picture shown large.
 */
public class GalleryLibActivity extends Activity {
	private static final int THUMB_SIZE = 96;

	private ImageView _large;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		// Missing intent data or a missing path becomes an empty path, which is neither a
		// directory nor a file and has no parent, so the list comes out empty and the toast is
		// shown.
		File chosen = new File(data == null || data.getPath() == null ? "" : data.getPath());
		File folder = chosen.isDirectory() ? chosen : chosen.getParentFile();
		List<File> pictures = listPictures(folder);
		if (chosen.isFile() && pictures.remove(chosen))
			pictures.add(0, chosen);
		if (pictures.isEmpty()) {
			Toast.makeText(this, "No pictures in " + chosen.getPath(), Toast.LENGTH_SHORT).show();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		_large = new ImageView(this);
		// Height 0 with weight 1 gives the large view all the height left after the thumbnail
		// strip.
		root.addView(_large, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout thumbs = new LinearLayout(this);
		for (final File picture : pictures) {
			ImageView thumb = new ImageView(this);
			thumb.setImageBitmap(decode(picture, THUMB_SIZE));
			thumb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					show(picture);
				}
			});
			thumbs.addView(thumb, new LinearLayout.LayoutParams(THUMB_SIZE, THUMB_SIZE));
		}
		HorizontalScrollView strip = new HorizontalScrollView(this);
		strip.addView(thumbs);
		root.addView(strip);
		setContentView(root);
		show(pictures.get(0));
	}

	private void show(File picture) {
		// The picture is decoded afresh each time it is shown, aiming for a longer side near 1024
		// pixels.
		_large.setImageBitmap(decode(picture, 1024));
	}

	private static List<File> listPictures(File folder) {
		File[] files = folder == null ? null : folder.listFiles(new FileFilter() {
			public boolean accept(File f) {
				String name = f.getName().toLowerCase();
				return f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
			}
		});
		if (files == null)
			return new ArrayList<File>();
		// All files share one folder, so sorting by path orders them by name.
		Arrays.sort(files);
		return new ArrayList<File>(Arrays.asList(files));
	}

	/** Decodes at a power-of-two sample size that brings the longer side near size. */
	private static Bitmap decode(File picture, int size) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picture.getPath(), opt);
		opt.inJustDecodeBounds = false;
		// Integer division, floored at 1. For example, a 4000x3000 picture at size 96 gives 41,
		// which the decoder rounds down to the power of two 32, giving about 125x94.
		opt.inSampleSize = Math.max(1, Math.max(opt.outWidth, opt.outHeight) / size);
		return BitmapFactory.decodeFile(picture.getPath(), opt);
	}
}
