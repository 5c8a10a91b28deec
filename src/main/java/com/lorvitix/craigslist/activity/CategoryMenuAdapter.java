package com.lorvitix.craigslist.activity;

import android.content.Context;

final class CategoryMenuAdapter extends greendroid.widget.QuickAction {

	public CategoryMenuAdapter(Context context, int nameResourceId,
			CharSequence typeface) {
		// Passes all three arguments straight to the superclass unchanged.
		super(context, nameResourceId, typeface);
	}
}
