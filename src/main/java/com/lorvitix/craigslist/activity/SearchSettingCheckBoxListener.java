/*
 * Mirrors a check box into SearchSettingActivity.hasImage, as 1 when checked and 0 otherwise, and
 * flags the settings as changed on every click.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.CheckBox;

final class SearchSettingCheckBoxListener implements View.OnClickListener {
	
	final SearchSettingActivity activity;

	SearchSettingCheckBoxListener(final SearchSettingActivity activity){
		this.activity = activity;
	}
	
	public final void onClick(View v) {

		CheckBox cb = (CheckBox) v;
		if (cb.isChecked()) {
			activity.hasImage = 1;
		} else {
			activity.hasImage = 0;
		}
		activity.settingsChanged = true;
	}

}
