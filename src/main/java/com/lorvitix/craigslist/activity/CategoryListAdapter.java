/*
 * Backs the category list in CategoryActivity with the activity's categories plus one extra "More
 * Categories ..." row. It reuses recycled rows whose root id matches and alternates two background
 * selectors. A fixed set of eight section labels supports fast-scroll indexing at ten positions
 * per section.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lorvitix.craigslist.model.Category;
import com.lorvitix.craigslistfree.R;

import java.util.List;

final class CategoryListAdapter 
	extends ArrayAdapter<Category>
	implements SectionIndexer{
	
	final CategoryActivity activity;
	
	public CategoryListAdapter(final CategoryActivity activity
			, final Context context, final List<Category> objects) {
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default row.
		super(context, 0, objects);
		this.activity = activity;
	}
	
	public final int getCount(){
		return super.getCount()+1; // one extra row for "More Categories ..."
	}
	
	@Override
	public final View getView(int position, View row, ViewGroup parent) {
		
		View itemView = row;

        // A recycled row is reused only when its root carries row_item_root; null or any other
        // view gets a fresh category_list_cell.
        if (itemView == null || itemView.getId() != R.id.row_item_root) {

        	itemView = activity.getLayoutInflater()
        			.inflate(R.layout.category_list_cell, parent, false);
        }
        
        
        final TextView label = (TextView) itemView.findViewById(R.id.category_row_name);
        
        final ImageView image = (ImageView) itemView.findViewById(R.id.category_row_image);
        
        // Positions from categoryList.size() on fall to the extra row, which also shows the image
        // that category rows hide.
        if(position < activity.categoryList.size()){
        	
        	Category category = activity.categoryList.get(position);
        	
        	label.setText(category.name);
        	
        	image.setVisibility(View.INVISIBLE);
        	
        	// special highlight for option "ALL"
        	if (category.name.indexOf("ALL")>=0){
        		label.setTextColor(Color.argb(255, 56, 0, 97));
        	}else{
        		label.setTextColor(Color.BLACK);
        	}
        }else{
        	 label.setText("More Categories ...");
        	 label.setTextColor(Color.argb(255, 88, 0, 129));
        	 image.setVisibility(View.VISIBLE);
        }
        
        
        int backgroundId ;
        // Example: position 3 gives 3 % 2 = 1 and the odd selector.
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
	
	public Object[] getSections() {
		return new String[]{"For Sale", "Services", "Community"
		, "Housing", "Gigs", "Resume", "Personals", "Jobs"};
	}

	public int getPositionForSection(int section) {
		// Example: section 3, Housing, starts at position 30.
		return section*10;
	}

	public int getSectionForPosition(int position) {
		// Integer division inverts it: positions 20 to 29 give section 2; position 70 and beyond
		// give the last label, 7.
		return Math.min(position/10, 7);
	}
}
