/*
 * Stores the second spinner's selected text in SearchSettingActivity.sortOrder, flagging
 * settingsChanged only when it differs from the stored value.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;

public final class SearchSettingSecondSpinnerListener 
	implements AdapterView.OnItemSelectedListener{
	
	final SearchSettingActivity activity;

	public SearchSettingSecondSpinnerListener(final SearchSettingActivity activity){
		this.activity = activity;
	}
	
	@Override
    public final void onItemSelected(AdapterView<?> parent
    		, View view, int pos, long id) {
		
		// Example: with sortOrder null, the first selection sets the flag; picking the same entry
		// again compares equal and leaves the flag unchanged.
		if (activity.sortOrder == null ||
				activity.sortOrder.
				compareTo(parent.getItemAtPosition(pos).toString())!=0){
			activity.settingsChanged = true;
		}
		
		activity.sortOrder = parent.getItemAtPosition(pos).toString();
    }

	@Override
    public final void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
}
