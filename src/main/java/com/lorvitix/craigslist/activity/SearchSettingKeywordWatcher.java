/*
 * Copies the edited text into SearchSettingActivity.minPrice after each change and sets
 * settingsChanged, whether or not the value differs.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchSettingKeywordWatcher implements TextWatcher {

	final SearchSettingActivity activity;

	SearchSettingKeywordWatcher(final SearchSettingActivity activity){
		this.activity = activity;
	}
	
	public final void afterTextChanged(Editable s) {

		// TextWatcher also fires when text is set from code, so filling the field that way marks
		// the settings changed too.
		activity.minPrice = s.toString();
		activity.settingsChanged = true;
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {

	}
}
