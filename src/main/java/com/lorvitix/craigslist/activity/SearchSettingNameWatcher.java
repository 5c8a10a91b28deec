/*
 * Copies the edited text into SearchSettingActivity.maxPrice after each change and sets
 * settingsChanged on every edit.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchSettingNameWatcher implements TextWatcher {
	
	final SearchSettingActivity activity;
	
	SearchSettingNameWatcher(final SearchSettingActivity activity){
		this.activity = activity;
	}
	
	public final void afterTextChanged(Editable s) {

		activity.maxPrice = s.toString();
		activity.settingsChanged = true;
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {

	}
}
