/*
 * Asks SearchSettingActivity to save its settings and closes it only when saveSettings returns
 * true; a false result keeps the screen open.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class SearchSettingSaveListener implements DialogInterface.OnClickListener {
	
	final SearchSettingActivity activity;

	SearchSettingSaveListener(final SearchSettingActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    boolean result = this.activity.saveSettings();
	    if (result){
	    	this.activity.finish();
	    }
	}
}
