/*
 * Dialog click listener bound to a SearchSettingActivity; its click handler takes no action for
 * any button.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class SearchSettingDialogListener implements DialogInterface.OnClickListener {
	
	final SearchSettingActivity activity;

	SearchSettingDialogListener(final SearchSettingActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    
	}
}
