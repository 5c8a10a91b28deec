/*
 * Keeps PostComposeActivity.description in step with an EditText by copying the field's whole text
 * after each edit; the other two TextWatcher callbacks do nothing.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class PostComposeBodyWatcher2 implements TextWatcher {
	
	final PostComposeActivity activity;
	
	private final EditText editText;
	
	PostComposeBodyWatcher2(final PostComposeActivity activity, final EditText editText){
		this.activity = activity;
		this.editText = editText;
		
	}
	
	public final void afterTextChanged(Editable s) {
		
		// The text comes from the stored EditText rather than from s, so the watcher reflects
		// whichever field it was built with.
		activity.description = editText.getText().toString();
		

	}

	public final void beforeTextChanged(CharSequence s
			, int start, int count, int after) {

	}
	
	public final void onTextChanged(CharSequence s
			, int start, int before, int count) {
		
	}
}
