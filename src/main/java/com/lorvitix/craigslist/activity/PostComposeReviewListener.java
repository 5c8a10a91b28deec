/*
 * A dialog button handler for PostComposeActivity's success dialog. It records that a review was
 * requested, opens the store page for the running package, and then asks the activity to finish.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Opens this package's store page for a review and remembers that it was asked, so the success
 * dialog stops offering it; then ends the compose screen as "Later" does.
 */
final class PostComposeReviewListener implements DialogInterface.OnClickListener {
	final PostComposeActivity activity;

	PostComposeReviewListener(PostComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The flag is written with commit, which writes synchronously, before the store app takes
		// the foreground, so it is stored even if this activity is stopped right after.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("DONE_RATING2", true).commit();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		activity.finishIfPosted();
	}
}
