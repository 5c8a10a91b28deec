/*
 * Dialog click listener bound to a SearchActivity; its click handler takes no action for any
 * button.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class SearchCancelListener implements DialogInterface.OnClickListener {
	
	final SearchActivity activity;
	
	SearchCancelListener(final SearchActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    
	}
}
