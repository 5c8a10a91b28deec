package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog button handler that ends the compose screen, returning result code 2 with an empty Intent
 * to whichever activity started it.
 */
final class PostComposeDiscardListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final PostComposeActivity activity;

	PostComposeDiscardListener(PostComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		// setResult has to run before finish so the caller receives the code when this activity
		// closes.
		Intent intent = new Intent();
		activity.setResult(2, intent);
		activity.finish();
	}

}
