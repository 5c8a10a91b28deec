/*
 * Lists the compose form as a sequence of layout resource ids from activity.cells. Each row is
 * inflated from its id and handed to bindFormViews to wire up its fields.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

final class PostComposeLayoutAdapter extends ArrayAdapter<Integer>{
	
	final PostComposeActivity activity;
	
	public PostComposeLayoutAdapter(final PostComposeActivity activity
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
        Integer layoutId = activity.cells.get(position);

        // Every call drops the recycled row and inflates a new view, so a row built from one
        // layout never serves a position that needs another.
        itemView = activity.getLayoutInflater().inflate(layoutId, parent, false);
        activity.bindFormViews(itemView);

        return itemView;
	}
}
