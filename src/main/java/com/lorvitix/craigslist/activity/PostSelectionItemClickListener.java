/*
 * Forwards the index of a tapped row to PostSelectionActivity.onPostSelected, ignoring any
 * position at or beyond the size of posts.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;

final class PostSelectionItemClickListener 
	implements AdapterView.OnItemClickListener{
	
	final PostSelectionActivity activity;
		
	PostSelectionItemClickListener(final PostSelectionActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view
			, int position, long id) {
		if(position < activity.posts.size()){
        	activity.onPostSelected(position);
        }
	}
}
