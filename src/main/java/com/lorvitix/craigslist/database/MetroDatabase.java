/*
 * Stores metro areas in one SQLite table and answers two lookups: the metros within a state, and
 * the distinct states within a region. The constructor creates the table with indexes on region
 * and state, and saveAll appends rows in one transaction. Each query maps cursor rows back to
 * model objects, and every method opens and closes its own connection.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitix.craigslist.model.Metro;
import com.lorvitix.craigslist.model.Option;

import java.util.ArrayList;
import java.util.Iterator;

public final class MetroDatabase extends BaseDatabase {
    public MetroDatabase(Context context) {
        super(context);
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        sqlitedatabase.execSQL("CREATE TABLE IF NOT EXISTS metro_table (ID INTEGER PRIMARY KEY AUTOINCREMENT,  name TEXT, state TEXT, region TEXT, url TEXT)");
        sqlitedatabase.execSQL("CREATE INDEX IF NOT EXISTS IDX_REGION on metro_table(region)");
        sqlitedatabase.execSQL("CREATE INDEX IF NOT EXISTS IDX_STATE on metro_table(state)");
        sqlitedatabase.close();
    }

    public final ArrayList getByState(String state) {
        ArrayList arraylist = new ArrayList();
        String columns[] = {
            "name", "url", "state", "region"
        };
        // A null state is escaped to an empty string, so it matches rows that saveAll stored with
        // a null state.
        String selection = "state='" + escapeSql(state) + "'";
        SQLiteDatabase sqlitedatabase = getReadableDatabase();
        // Every returned row has the same state, so this ordering leaves the order among metros
        // unfixed.
        Cursor cursor = sqlitedatabase.query("metro_table", columns, selection, null, null, null, "state ASC");
        if(cursor.moveToFirst()) {
            do {
                Metro metro = new Metro();
                metro.name = cursor.getString(0);
                metro.url = cursor.getString(1);
                metro.state = cursor.getString(2);
                metro.region = cursor.getString(3);
                arraylist.add(metro);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        sqlitedatabase.close();
        return arraylist;
    }

    public final String getTableName() {
        return "metro_table";
    }

    /**
     * Returns one Option per distinct state in the given region. The label holds the state and
     * optionValue holds the region, so every option carries the same value.
     */
    public final ArrayList getRegions(String region) {
        ArrayList arraylist = new ArrayList();
        String columns[] = {
            "state", "region"
        };
        String selection = "region='" + escapeSql(region) + "'";
        SQLiteDatabase sqlitedatabase = getReadableDatabase();
        // The leading true makes the query DISTINCT, so a state with several metros appears once;
        // for example, three metros in one state give one Option.
        Cursor cursor = sqlitedatabase.query(true, "metro_table", columns, selection, null, null, null, "state ASC", null);
        if(cursor.moveToFirst()) {
            do {
                Option option = new Option();
                option.label = cursor.getString(0);
                option.optionValue = cursor.getString(1);
                arraylist.add(option);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        sqlitedatabase.close();
        return arraylist;
    }

    public final void saveAll(ArrayList arraylist) {
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        // One transaction commits the whole batch at END TRANSACTION. Rows are appended, so
        // repeated calls duplicate them unless the table was cleared first.
        sqlitedatabase.execSQL("BEGIN TRANSACTION");
        Metro metro;
        String sql;
        // The for update step runs execSQL(sql), so each INSERT executes right after the body
        // builds it.
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); sqlitedatabase.execSQL(sql)) {
            metro = (Metro)iterator.next();
            Object values[] = new Object[4];
            values[0] = escapeSql(metro.name);
            values[1] = escapeSql(metro.state);
            values[2] = escapeSql(metro.region);
            values[3] = escapeSql(metro.url);
            // The placeholders take name, state, region and url in that order, matching the column
            // list.
            sql = String.format("INSERT INTO metro_table (name, state, region, url) VALUES ('%s', '%s', '%s', '%s')", values);
        }

        sqlitedatabase.execSQL("END TRANSACTION");
        sqlitedatabase.close();
    }
}
