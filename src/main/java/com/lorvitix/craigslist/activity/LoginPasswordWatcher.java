/*
 * Copies the password field's text into the login activity's password field after each edit, so
 * the activity holds the current entry without reading the view. It reads the EditText given at
 * construction rather than the Editable passed in. The other two callbacks do nothing.
 */
package com.lorvitix.craigslist.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class LoginPasswordWatcher implements TextWatcher {
    final LoginActivity activity;
    private final EditText editText;

    LoginPasswordWatcher(LoginActivity activity, EditText text) {
        this.activity = activity;
        editText = text;
    }

    public final void afterTextChanged(Editable editable) {
        activity.password = editText.getText().toString();
    }

    public final void beforeTextChanged(CharSequence charsequence, int start, int count, int after) {}

    public final void onTextChanged(CharSequence charsequence, int start, int before, int count) {}
}
