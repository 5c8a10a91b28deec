/*
 * Dialog click listener bound to a PostSelectionActivity; its click handler takes no action for
 * any button.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostSelectionDialogListener 
	implements DialogInterface.OnClickListener{
	
	final PostSelectionActivity activity;

	PostSelectionDialogListener(final PostSelectionActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
