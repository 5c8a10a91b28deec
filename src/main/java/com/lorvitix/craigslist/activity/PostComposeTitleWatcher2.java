/*
 * Keeps PostComposeActivity.location in step with an EditText by copying the field's whole text
 * after each edit; the other two callbacks do nothing.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class PostComposeTitleWatcher2 implements TextWatcher {
	
	final PostComposeActivity activity;
	
	private final EditText editText;
	
	PostComposeTitleWatcher2(final PostComposeActivity activity,final EditText editText){
		this.activity = activity;
		this.editText = editText;
		
	}
	
	public final void afterTextChanged(Editable s) {
		// The stored EditText is read rather than s; when the watcher is attached to that same
		// field, both hold the same text.
		activity.location = editText.getText().toString();
	}

	public final void beforeTextChanged(CharSequence s
			, int start, int count, int after) {

	}
	
	public final void onTextChanged(CharSequence s
			, int start, int before, int count) {

	}

}
