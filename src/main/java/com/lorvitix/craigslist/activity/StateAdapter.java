/*
 * Builds rows for StateActivity's list, each showing the label of the Option at that position in
 * activity.items. A recycled row is reused when its root id matches, and rows alternate two
 * background selectors by position.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvitix.craigslist.model.Option;
import com.lorvitix.craigslistfree.R;

import java.util.List;

final class StateAdapter extends ArrayAdapter<Option>{
	
	final StateActivity activity;
	
	public StateAdapter(final StateActivity activity
			, final Context context, final List<Option> objects) {
		super(context, 0, objects);
		this.activity = activity;
	}

	/**
	 * The count is the size of the list given to the constructor, with no extra row.
	 */
	public final int getCount(){
		return super.getCount();
	}
	
	@Override
	public final View getView(int position, View row, ViewGroup parent) {
		
		View itemView = row;

        if (itemView == null || itemView.getId() != R.id.row_item_root) {

        	itemView = activity.getLayoutInflater()
        			.inflate(R.layout.state_list_cell, parent, false);
        }
        
        
        final TextView label = (TextView) itemView.findViewById(R.id.state_row_name);
        
        	// Rows are read from activity.items, which must hold an entry for each counted
        	// position.
        	Option option = this.activity.items.get(position);
        	
        	label.setText(option.label);
        
        
        int backgroundId ;
        // Example: position 6 gives 6 % 2 = 0 and the even selector.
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
