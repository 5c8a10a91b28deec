/*
 * Builds rows for PostSelectionActivity's list, each showing the name of the Section at that
 * position in activity.posts. A recycled row is reused when its root id matches, and rows
 * alternate two background selectors.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvitix.craigslist.model.Section;
import com.lorvitix.craigslistfree.R;

import java.util.List;

final class PostSelectionAdapter extends ArrayAdapter<Section>{
	
	final PostSelectionActivity activity;
	
	public PostSelectionAdapter(final PostSelectionActivity activity
			, final Context context, final List<Section> objects) {
		super(context, 0, objects);
		this.activity = activity;
	}

	@Override
	public final View getView(int position, View row, ViewGroup parent) {
		
		View itemView = row;

        // Only a row whose root has row_item_root is reused; null or any other view leads to a
        // fresh post_selection_list_cell.
        if (itemView == null || itemView.getId() != R.id.row_item_root) {

        	itemView = activity.getLayoutInflater()
        			.inflate(R.layout.post_selection_list_cell, parent, false);
        }
       
        
        final TextView label = (TextView) itemView
        		.findViewById(R.id.post_selection_row_name);
        
        	// posts must cover every position the count allows; otherwise get throws
        	// IndexOutOfBoundsException.
        	Section section = activity.posts.get(position);
        	
        	label.setText(section.name);
        
        
        int backgroundId ;
        // Even positions take the even selector, so rows 0, 2 and 4 share one background.
        if(position%2 == 0){
        	backgroundId = R.drawable.list_bg_selector_even;
        }else{
        	backgroundId = R.drawable.list_bg_selector_odd;
        }
        
        final Drawable drawable = this.activity
        		.getResources().getDrawable(backgroundId);
        itemView.setBackgroundDrawable(drawable);
        
        return itemView;
	}
}
