/*
 * Dialog click listener bound to a CategoryActivity; its click handler takes no action for any
 * button.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class CategoryDialogListener 
	implements DialogInterface.OnClickListener{
	
	final CategoryActivity activity;

	CategoryDialogListener(final CategoryActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
