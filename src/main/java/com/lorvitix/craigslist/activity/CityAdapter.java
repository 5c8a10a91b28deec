/*
 * Supplies rows for the city list in CityActivity. Each row shows the name of a Metro from the
 * activity's cities list. The arrow is shown only for the default metro, and rows alternate two
 * background selectors by position.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitix.craigslist.model.Metro;
import com.lorvitix.craigslistfree.R;

import java.util.List;

final class CityAdapter extends ArrayAdapter<Metro>{
	
	final CityActivity activity;
	
	public CityAdapter(final CityActivity activity
			, final Context context, final List<Metro> objects) {
		super(context, 0, objects);
		this.activity = activity;
	}

	public final int getCount(){
		// No extra row is added, so the count is exactly the size of the list passed to the
		// constructor.
		return super.getCount();
	}
	
	@Override
	public final View getView(int position, View row, ViewGroup parent) {
		
		View itemView = row;

        // A recycled row is kept only when its root id is row_item_root; otherwise state_list_cell
        // is inflated anew.
        if (itemView == null || itemView.getId() != R.id.row_item_root) {

        	itemView = activity.getLayoutInflater()
        			.inflate(R.layout.state_list_cell, parent, false);
        }
        
        
        final TextView name = (TextView) itemView.findViewById(R.id.state_row_name);
        final ImageView arrow = (ImageView) itemView.findViewById(R.id.state_row_image);
        
        // Rows are read from activity.cities, so it must hold an entry for every position the
        // count allows.
        Metro metro = this.activity.cities.get(position);

        if (metro.isDefault){
        	arrow.setVisibility(View.VISIBLE);
        }else{
        	arrow.setVisibility(View.INVISIBLE);
        }
        
        name.setText(metro.name);

        int backgroundId ;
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
