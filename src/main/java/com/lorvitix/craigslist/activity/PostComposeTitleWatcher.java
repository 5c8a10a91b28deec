/*
 * Mirrors an EditText into the compose activity's title field: after each edit, the field's whole
 * current text is copied over, so the activity holds the latest title without reading the view.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class PostComposeTitleWatcher implements TextWatcher {

	/**
	 * member variables
	 */
	private final EditText editText;
	final PostComposeActivity activity;

	PostComposeTitleWatcher(PostComposeActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public final void afterTextChanged(Editable s) {

		activity.title = editText.getText().toString();

	}

	/**
	 * The before and during callbacks stay empty because only the settled text after an edit is
	 * needed.
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
