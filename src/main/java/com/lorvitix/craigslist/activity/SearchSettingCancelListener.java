/*
 * Dialog listener that closes SearchSettingActivity on any button press without calling
 * saveSettings.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class SearchSettingCancelListener implements DialogInterface.OnClickListener {
	
	final SearchSettingActivity activity;

	SearchSettingCancelListener(final SearchSettingActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}
}
