/*
 * Dialog listener that closes VerificationActivity whichever button is pressed, since the button
 * index is not checked.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class VerificationDialogListener implements DialogInterface.OnClickListener {
	
	final VerificationActivity activity;

	VerificationDialogListener(final VerificationActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}
}
