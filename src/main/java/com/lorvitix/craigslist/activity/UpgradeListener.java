/*
 * A dialog button handler for SearchActivity that opens the store page for the package the app
 * runs as.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this package's store page.
 */
final class UpgradeListener implements DialogInterface.OnClickListener {
	final SearchActivity activity;

	UpgradeListener(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The id comes from the running package rather than a fixed string, so the link always
		// matches the installed package.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
	}
}
