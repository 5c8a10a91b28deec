/*
 * Dialog button handler that just cancels its own dialog; the LoginActivity it holds plays no part
 * in the click.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class LoginCancelListener implements DialogInterface.OnClickListener {

	/**
	 * member variables
	 */
	final LoginActivity activity;

	LoginCancelListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {

		dialog.cancel();

	}

}
