/*
 * Dialog button handler that only cancels its own dialog, leaving the compose screen and its held
 * PostComposeActivity untouched.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeCancelListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final PostComposeActivity activity;

	PostComposeCancelListener(PostComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {

		dialog.cancel();

	}

}
