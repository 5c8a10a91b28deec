/*
 * Submits verification from the keyboard. The done action calls VerificationActivity.verifiy with
 * a null view and consumes the event. Other actions return false for default handling.
 */
package com.lorvitix.craigslist.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class VerificationEditorActionListener implements TextView.OnEditorActionListener {
	
	final VerificationActivity activity;
	
	VerificationEditorActionListener(final VerificationActivity activity){
		this.activity = activity;
	}
	
	@Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
        	this.activity.verifiy(null);
            handled = true;
        }
        return handled;
    }
}
