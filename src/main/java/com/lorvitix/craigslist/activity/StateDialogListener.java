/*
 * Dialog click listener bound to a StateActivity; its click handler takes no action for any
 * button.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class StateDialogListener 
	implements DialogInterface.OnClickListener{
	
	final StateActivity activity;

	StateDialogListener(final StateActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
