/*
 * Dialog click listener bound to a CityActivity; its click handler takes no action for any button.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class CityDialogListener 
	implements DialogInterface.OnClickListener{
	
	final CityActivity activity;

	CityDialogListener(final CityActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
