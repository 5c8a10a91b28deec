/*
 * Dialog button handler that ignores which button and id it receives and asks the held
 * LoginActivity to open the account page.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class LoginConfirmListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final LoginActivity activity;

	LoginConfirmListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {

		activity.openAccountPage();
	}
}
