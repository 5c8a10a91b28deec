/*
 * Dialog listener that calls PostComposeActivity.finishIfPosted on any button press, leaving the
 * decision to finish to that method.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeConfirmListener implements DialogInterface.OnClickListener {
	
	final PostComposeActivity activity;

	PostComposeConfirmListener(final PostComposeActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finishIfPosted();
	}
}
