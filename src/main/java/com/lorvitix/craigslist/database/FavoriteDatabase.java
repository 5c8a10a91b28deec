/*
 * Reuses all of ItemDatabase's storage and queries against favorite_table. The parent constructor
 * creates that table through this override.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;

public final class FavoriteDatabase extends ItemDatabase {
    public FavoriteDatabase(Context context) {
        super(context);
    }

    public final String getTableName() {
        return "favorite_table";
    }
}
