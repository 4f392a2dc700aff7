/*
 * Builds a dialog from one parsed entry, with its title and text trimmed of the whitespace the
 * parser keeps. An Open button passes the entry's link to the callback, and a Close button only
 * dismisses.
 */
package com.garlerix.tattoocamNews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Shows an announcement; its action hands the link on, Close just closes. */
public class TattooNewsDialog {
	public interface TattooNewsDialogCallback {
		void onClickAction(String url);
	}

	private final AlertDialog _dialog;

	public TattooNewsDialog(Context context, final TattooCamNewsParser.Entry entry,
			final TattooNewsDialogCallback callback) {
		_dialog = new AlertDialog.Builder(context)
			.setTitle(entry.title.trim())
			.setMessage(entry.text.trim())
			.setPositiveButton("Open", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callback.onClickAction(entry.link);
				}
			})
			.setNegativeButton("Close", null)
			.create();
	}

	public void show() {
		_dialog.show();
	}
}
