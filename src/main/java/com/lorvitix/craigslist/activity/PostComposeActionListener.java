/*
 * Dialog button handler for the compose screen that hands every click to finishIfPosted on the
 * held PostComposeActivity, ignoring which button fired.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeActionListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final PostComposeActivity activity;

	PostComposeActionListener(PostComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		activity.finishIfPosted();

	}
}
