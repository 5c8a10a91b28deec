/*
 * Passes the index of the chosen dialog entry to SearchActivity.onLocationPicked, which decides
 * what that index means.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class SearchChoiceListener implements DialogInterface.OnClickListener {
	
	final SearchActivity activity;
	
	SearchChoiceListener(final SearchActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    this.activity.onLocationPicked(which);
	}
}
