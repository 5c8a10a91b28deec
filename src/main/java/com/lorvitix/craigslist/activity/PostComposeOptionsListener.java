/*
 * List-dialog handler for picture options: row 0 takes a new picture, row 1 picks an existing one,
 * row 2 clears the current picture, and any other index is ignored.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeOptionsListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final PostComposeActivity activity;

	PostComposeOptionsListener(PostComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		if (which == 0) {

			activity.takePicture();

		} else if (which == 1) {

			activity.pickPicture();

		} else if (which == 2) {

			activity.clearPicture();

		}

	}
}
