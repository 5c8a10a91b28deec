/*
 * Passes the tapped Metro to CityActivity.selectItem; a position at or beyond the size of cities
 * is ignored.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lorvitix.craigslist.model.Metro;

final class CityItemClickListener
	implements AdapterView.OnItemClickListener{
	
	final CityActivity activity;
	
	CityItemClickListener(final CityActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view
			, int position, long id) {
		if(position < activity.cities.size()){
        	Metro metro = activity.cities.get(position);

        	activity.selectItem(metro);
        	
        }
	}
}
