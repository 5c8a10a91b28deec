/*
 * Dialog button handler that responds to any click by calling sendBugReport on the held
 * PostComposeActivity.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeSaveListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final PostComposeActivity activity;

	PostComposeSaveListener(PostComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {

		activity.sendBugReport();

	}

}
