/*
 * Common base for the table helpers. Every subclass opens the same SQLite file at schema version
 * 1, and the create and upgrade hooks are empty, so tables are created by subclasses.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabase extends SQLiteOpenHelper {
    public BaseDatabase(Context context) {
        super(context, "dudu.db", null, 1);
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal; for example, it's
     * becomes it''s. Null becomes an empty string, so null fields are stored as empty text.
     */
    static String escapeSql(String text) {
        if(text != null)
            return text.replaceAll("'", "''");
        else
            return "";
    }

    /**
     * Deletes every row of the subclass's table but keeps the table itself; it opens and closes
     * its own connection.
     */
    public final void clearTable() {
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        sqlitedatabase.execSQL("DELETE FROM " + getTableName());
        sqlitedatabase.close();
    }

    public abstract String getTableName();

    public void onCreate(SQLiteDatabase sqlitedatabase) {}

    public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {}
}
