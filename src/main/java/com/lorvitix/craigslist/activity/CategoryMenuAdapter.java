/*
 * Thin QuickAction subclass that passes its icon resource and label straight to the greendroid
 * constructor.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;

final class CategoryMenuAdapter extends greendroid.widget.QuickAction {

	public CategoryMenuAdapter(Context context, int iconResourceId,
			CharSequence label) {
		super(context, iconResourceId, label);
	}
}
