/*
 * Builds a one-slider dialog for the brush size, retitles it as the slider moves, and passes the
 * chosen size to the listener only when OK is pressed.
 */
package com.garlerix.HueCameraFX;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

/** A slider from 1 to 100 at the current brush size; OK hands the chosen size on. */
public class ChangeBrushSizeDialog {
	public interface ICBSDialogListener {
		void processEvent(int value);
	}

	private static final int MIN_SIZE = 1;
	private static final int MAX_SIZE = 100;

	private final AlertDialog _dialog;

	public ChangeBrushSizeDialog(Context context, final ICBSDialogListener listener, int currentSize) {
		final SeekBar seek = new SeekBar(context);
		// SeekBar progress starts at 0, so progress is size minus MIN_SIZE: sizes 1 to 100 map to
		// 0 to 99, and a current size of 30 starts the slider at 29.
		seek.setMax(MAX_SIZE - MIN_SIZE);
		seek.setProgress(currentSize - MIN_SIZE);
		_dialog = new AlertDialog.Builder(context)
			.setTitle("Brush size: " + currentSize)
			.setView(seek)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.processEvent(seek.getProgress() + MIN_SIZE);
				}
			})
			.create();
		// Attached after create() because the listener writes the title of _dialog.
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				_dialog.setTitle("Brush size: " + (progress + MIN_SIZE));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void show() {
		_dialog.show();
	}
}
