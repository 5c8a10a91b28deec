/*
 * Refreshes the list adapter, then moves the selection to the row at the activity's loadedCount.
 */
package com.lorvitix.craigslist.activity;

final class ItemListScrollRunnable implements Runnable {
    final ItemListActivity activity;

    ItemListScrollRunnable(ItemListActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.adapter.notifyDataSetChanged();
        // This runs after notifyDataSetChanged so that the row count already includes the selected
        // position.
        activity.getListView().setSelection(activity.loadedCount);
    }
}
