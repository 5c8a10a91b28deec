/*
 * Stores the first spinner's selected text in SearchSettingActivity.scope, setting settingsChanged
 * only when that text differs from the stored one.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;

public final class SearchSettingFirstSpinnerListener 
	implements AdapterView.OnItemSelectedListener{
	
	final SearchSettingActivity activity;

	public SearchSettingFirstSpinnerListener(final SearchSettingActivity activity){
		this.activity = activity;
	}
	
	@Override
    public final void onItemSelected(AdapterView<?> parent
    		, View view, int pos, long id) {
		
		// A null scope counts as a change, so the first selection always sets the flag;
		// reselecting the same text later leaves the flag as it was.
		if (activity.scope == null ||
				activity.scope.
				compareTo(parent.getItemAtPosition(pos).toString())!=0){
			activity.settingsChanged = true;
		}
		activity.scope = parent.getItemAtPosition(pos).toString();
    }

	@Override
    public final void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
}
