/*
 * Opens the tapped Option through StateActivity.openState; positions at or beyond the size of
 * items are ignored.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lorvitix.craigslist.model.Option;

final class StateItemClickListener
	implements AdapterView.OnItemClickListener{
	
	final StateActivity activity;
	
	StateItemClickListener(final StateActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view
			, int position, long id) {
		if(position < activity.items.size()){
        	Option option = activity.items.get(position);

        	activity.openState(option);
        	
        }
	}
}
