/*
 * Maps the share dialog's choices by index: 0 shares by email, 1 by SMS, and any other index is
 * ignored.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class ItemSecondaryActionListener implements DialogInterface.OnClickListener {

	final ItemActivity activity;

	ItemSecondaryActionListener(final ItemActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		if(which == 0) activity.shareViaEmail();
		else if(which == 1) activity.shareViaSms();
	}
}
