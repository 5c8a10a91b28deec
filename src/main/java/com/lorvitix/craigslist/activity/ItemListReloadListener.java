/*
 * Dialog button handler that calls clearFavorites on the list activity for any button index,
 * without cancelling the dialog itself.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

final class ItemListReloadListener implements DialogInterface.OnClickListener {
    final ItemListActivity activity;

    ItemListReloadListener(ItemListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialoginterface, int which) {
        activity.clearFavorites();
    }
}
