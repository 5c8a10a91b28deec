/*
 * Dialog button handler whose onClick body is empty, so a click does only what the dialog does on
 * its own.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class ItemListNoOpListener implements DialogInterface.OnClickListener {
    final ItemListActivity activity;

    ItemListNoOpListener(ItemListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialoginterface, int which) {}
}
