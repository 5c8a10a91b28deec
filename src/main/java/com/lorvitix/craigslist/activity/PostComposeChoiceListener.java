/*
 * List-dialog handler that maps the chosen row to a picture source: row 0 takes a new picture, row
 * 1 picks an existing one, and any other index is ignored.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeChoiceListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final PostComposeActivity activity;

	PostComposeChoiceListener(PostComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		if (which == 0) {

			activity.takePicture();

		} else if (which == 1) {

			activity.pickPicture();

		}

	}
}
