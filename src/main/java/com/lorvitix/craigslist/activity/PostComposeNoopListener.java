/*
 * Dialog button handler whose click does nothing; attaching it gives a button no action beyond
 * what the dialog does on its own.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeNoopListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final PostComposeActivity activity;

	PostComposeNoopListener(PostComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// do nothing

	}
}
