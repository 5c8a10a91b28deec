/*
 * Routes a tap in the list. Rows within the activity's items open that listing. The footer row
 * past them asks to remove all favorites in favorite mode, and otherwise loads more through
 * loadListing(true).
 */
package com.lorvitix.craigslist.activity;

import android.view.View;
import android.widget.AdapterView;

final class ItemListItemClickListener implements AdapterView.OnItemClickListener {
    final ItemListActivity activity;

    ItemListItemClickListener(ItemListActivity activity) {
        this.activity = activity;
    }

    public final void onItemClick(AdapterView adapterview, View view, int position, long id) {
        if (position < activity.items.size()) {
            activity.openItem(position);
        } else if (activity.listMode == ItemListMode.FAVORITE) {
            activity.confirmRemoveFavorites();
        } else {
            activity.loadListing(true);
        }
    }
}
