/*
 * Mirrors an EditText into the compose activity's price field: after each edit, the field's full
 * text is stored as a String, so an emptied field leaves an empty string rather than null.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class PostComposeFieldWatcher implements TextWatcher {

	/**
	 * member variables
	 */
	private final EditText editText;
	final PostComposeActivity activity;

	PostComposeFieldWatcher(PostComposeActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public final void afterTextChanged(Editable s) {

		activity.price = editText.getText().toString();

	}

	/**
	 * Only afterTextChanged matters here; the other two callbacks are left empty.
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
