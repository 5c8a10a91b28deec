/*
 * Cancels the clicked dialog, then clears ItemListActivity's static showWifiWarning flag. Because
 * the flag is static, it stays false for every instance of that activity class.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class ItemListClearFlagListener implements android.content.DialogInterface.OnClickListener {
    final ItemListActivity activity;

    ItemListClearFlagListener(ItemListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialoginterface, int which) {
        dialoginterface.cancel();
        ItemListActivity.showWifiWarning = false;
    }
}
