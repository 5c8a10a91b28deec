/*
 * Dialog button handler that, whatever button is pressed, calls sendBugReport on the held
 * LoginActivity and does nothing else.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class LoginRetryListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final LoginActivity activity;

	LoginRetryListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {

		activity.sendBugReport();

	}

}
