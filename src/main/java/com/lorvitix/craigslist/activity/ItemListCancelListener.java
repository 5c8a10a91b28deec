/*
 * Dialog button handler for the list screen that cancels the clicked dialog, whatever button index
 * it receives; the stored activity is not read.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class ItemListCancelListener implements DialogInterface.OnClickListener {
    final ItemListActivity activity;

    ItemListCancelListener(ItemListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialoginterface, int which) {
        dialoginterface.cancel();
    }
}
