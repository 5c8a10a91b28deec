/*
 * Routes taps on the category list: a row inside categoryList selects that category and closes the
 * activity, while a row past its end opens the category grid.
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lorvitix.craigslist.model.Category;

final class CategoryItemClickListener
	implements AdapterView.OnItemClickListener{
	
	final CategoryActivity activity;
	
	CategoryItemClickListener(final CategoryActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view
			, int position, long id) {
		// Because the adapter adds one extra row, a list of 5 categories has rows 0 to 4 here, and
		// row 5 goes to the grid.
		if(position < activity.categoryList.size()){
        	Category category = activity.categoryList.get(position);
        	
        	activity.selectCategory(category);
        	activity.finish();
        	
        }else{
        	// the extra last row opens the category grid
        	activity.onShowGrid(activity.gridItem.getItemView());
        	
        }
	}
}
