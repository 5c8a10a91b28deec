/*
 * Stores categories in one SQLite table and reads them back filtered by section. The constructor
 * creates the table and a section index if they are absent. saveAll appends rows in one
 * transaction, and getBySection maps rows back into Category objects sorted by section, then by
 * name. Each method opens and closes its own connection.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lorvitix.craigslist.model.Category;

import java.util.ArrayList;
import java.util.Iterator;

public final class CategoryDatabase extends BaseDatabase {
    public CategoryDatabase(Context context) {
        super(context);
        // An SQLiteException raised while creating the table is caught and dropped, and the
        // constructor still returns normally.
        try {
            SQLiteDatabase sqlitedatabase = getWritableDatabase();
            sqlitedatabase.execSQL("CREATE TABLE IF NOT EXISTS category_table (ID INTEGER PRIMARY KEY AUTOINCREMENT,  name TEXT, section TEXT, url TEXT)");
            sqlitedatabase.execSQL("CREATE INDEX IF NOT EXISTS IDX_SECTION on category_table(section)");
            sqlitedatabase.close();
        } catch (SQLiteException sqliteexception) {}
    }

    public final ArrayList getBySection(String section) {
        ArrayList arraylist = new ArrayList();
        // This column order fixes the cursor indexes read below: 0 is name, 1 is url and 2 is
        // section.
        String columns[] = {
            "name", "url", "section"
        };
        SQLiteDatabase sqlitedatabase = getReadableDatabase();
        Cursor cursor;
        String selection;
        // A null section adds no WHERE clause, so every category is returned, ordered by section
        // and then by name.
        if(section == null)
            selection = null;
        else
            selection = "section = '" + escapeSql(section) + "'";
        cursor = sqlitedatabase.query("category_table", columns, selection, null, null, null, "section ASC, name ASC");
        // moveToFirst is false on an empty result, so the loop is skipped and an empty list is
        // returned.
        if(cursor.moveToFirst()) {
            do {
                Category category = new Category();
                category.name = cursor.getString(0);
                category.url = cursor.getString(1);
                category.section = cursor.getString(2);
                arraylist.add(category);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        sqlitedatabase.close();
        return arraylist;
    }

    public final String getTableName() {
        return "category_table";
    }

    public final void saveAll(ArrayList arraylist) {
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        // All inserts share one transaction and commit together at END TRANSACTION. Rows are
        // appended, not replaced, so saving the same list twice stores duplicates unless
        // clearTable ran first.
        sqlitedatabase.execSQL("BEGIN TRANSACTION");
        Category category;
        String sql;
        // The for header runs execSQL(sql) as its update step, so each INSERT executes right after
        // the body builds it.
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); sqlitedatabase.execSQL(sql)) {
            category = (Category)iterator.next();
            Object values[] = new Object[3];
            values[0] = escapeSql(category.name);
            values[1] = escapeSql(category.section);
            values[2] = escapeSql(category.url);
            sql = String.format("INSERT INTO category_table (name, section, url) VALUES ('%s', '%s', '%s')", values);
        }

        sqlitedatabase.execSQL("END TRANSACTION");
        sqlitedatabase.close();
    }
}
