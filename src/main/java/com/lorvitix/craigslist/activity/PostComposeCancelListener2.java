/*
 * Dialog listener that calls PostComposeActivity.openPreview for whichever button is pressed,
 * since the button index is not checked.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class PostComposeCancelListener2 implements DialogInterface.OnClickListener {
	
	final PostComposeActivity activity;

	PostComposeCancelListener2(final PostComposeActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.openPreview();
	}
}
