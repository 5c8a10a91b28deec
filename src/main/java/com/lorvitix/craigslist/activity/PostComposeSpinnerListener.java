/*
 * Records the spinner's chosen item, as its toString text, in PostComposeActivity.privacy; when
 * nothing is selected, the previous value stays.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;

public final class PostComposeSpinnerListener 
	implements AdapterView.OnItemSelectedListener{
	
	final PostComposeActivity activity;

	public PostComposeSpinnerListener(final PostComposeActivity activity){
		this.activity = activity;
	}
	
	@Override
    public final void onItemSelected(AdapterView<?> parent
    		, View view, int pos, long id) {
		activity.privacy = parent.getItemAtPosition(pos).toString();
    }

	@Override
    public final void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
}
