/*
 * Keyboard action handler for a login text field: the Done action starts a login through the held
 * LoginActivity, passing null as the view.
 */
package com.lorvitix.craigslist.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class LoginEditorActionListener implements TextView.OnEditorActionListener {

	/**
	 * member variables
	 */
	final LoginActivity activity;

	LoginEditorActionListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only IME_ACTION_DONE is consumed; returning false for any other action lets the field
		// apply its default behaviour.
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {

			activity.login(null);
			handled = true;
		}
		return handled;
	}

}
