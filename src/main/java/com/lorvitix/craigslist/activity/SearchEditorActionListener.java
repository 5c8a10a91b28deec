/*
 * Starts a search from the keyboard. The search action runs SearchActivity.search with a null view
 * and consumes the event. Other actions return false, so the default handling applies.
 */
package com.lorvitix.craigslist.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {
	
	final SearchActivity activity;
	
	SearchEditorActionListener(final SearchActivity activity){
		this.activity = activity;
	}
	
	@Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            this.activity.search(null);
            handled = true;
        }
        return handled;
    }
}
