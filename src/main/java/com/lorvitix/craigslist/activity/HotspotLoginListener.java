/*
 * A dialog button handler for ItemListActivity that hands the activity's current listingUrl to
 * whatever app views web addresses, so the user can finish a hotspot login there.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the list's page in the web browser, where a public hotspot asks for its login.
 */
final class HotspotLoginListener implements DialogInterface.OnClickListener {
	final ItemListActivity activity;

	HotspotLoginListener(ItemListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// listingUrl is read at click time, not when the listener is built, so the page opened is
		// whichever list page the activity requested last.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.listingUrl)));
	}
}
