/*
 * Maps the item dialog's choices by index to ItemActivity actions: 0 calls the poster, 1 emails, 2
 * sends an SMS, and any other index does nothing.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class ItemActionListener implements DialogInterface.OnClickListener {
	
	final ItemActivity activity;

	ItemActionListener(final ItemActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		if(which == 0) activity.callPoster();
		else if(which == 1) activity.emailPoster();
		else if(which == 2) activity.sendSms();
	}
}
