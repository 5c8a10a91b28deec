/*
 * Lists the search settings screen as layout resource ids from activity.items. Each row is
 * inflated from its id and passed to setupViews to wire its controls.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

final class SearchSettingAdapter extends ArrayAdapter<Integer>{
	
	final SearchSettingActivity activity;
	
	public SearchSettingAdapter(final SearchSettingActivity activity
			, final Context context, final List<Integer> objects) {
		super(context, 0, objects);
		this.activity = activity;
	}

	public final int getCount(){
		return super.getCount();
	}
	
	@Override
	public final View getView(int position, View row, ViewGroup parent) {
		View itemView = row;
        Integer layoutId = activity.items.get(position);

        // A new view is inflated on every call and the recycled row is dropped, since rows can use
        // different layouts.
        itemView = activity.getLayoutInflater().inflate(layoutId, parent, false);
        this.activity.setupViews(itemView);

        return itemView;
	}
}
