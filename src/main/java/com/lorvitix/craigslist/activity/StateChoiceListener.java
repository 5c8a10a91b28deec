/*
 * Handles a choice in the region dialog: the chosen entry from the items array is shown in a toast
 * and passed to StateActivity.saveRegion.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.widget.Toast;

final class StateChoiceListener implements DialogInterface.OnClickListener {
	
	final StateActivity activity;

	private final CharSequence[] items;

	StateChoiceListener(final StateActivity activity, final CharSequence[] items){
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Toast.makeText(this.activity.getApplicationContext(), items[which]
				, Toast.LENGTH_SHORT).show();
        // The entry is cast to String, so items must hold Strings, and which must be a valid index
        // into items.
        this.activity.saveRegion((String) items[which]);
	}
}
