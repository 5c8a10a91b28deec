/*
 * Persists listings in a SQLite table named by getTableName, so a subclass can reuse this logic
 * for another table. The listing URL, stored in detailUrl, is the lookup key: saveItem inserts,
 * isSaved checks for a row with that URL, deleteItem removes matching rows, and loadAll rebuilds
 * Listing objects, newest first. Up to four images are stored in fixed columns. Each method opens
 * and closes its own connection.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitix.craigslist.model.Listing;

import java.util.ArrayList;

public class ItemDatabase extends BaseDatabase {
    public ItemDatabase(Context context) {
        super(context);
        // getTableName is called during construction, so a subclass override gets its own table
        // created here.
        String createTable = "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" + "ID INTEGER PRIMARY KEY AUTOINCREMENT, " + " title TEXT" + ", time TEXT" + ", replyUrl TEXT" + ", price TEXT" + ", email TEXT" + ", detailUrl TEXT" + ", imageUrl0 TEXT" + ", imageUrl1 TEXT" + ", imageUrl2 TEXT" + ", imageUrl3 TEXT" + ", phoneNumber TEXT" + ", location TEXT" + ", bodyImageUrl TEXT" + ", extraInfo TEXT" + ", detail TEXT" + ")";
        // The index on detailUrl backs the URL lookups in isSaved and deleteItem.
        String createIndex = "CREATE INDEX IF NOT EXISTS IDX_URL on " + getTableName() + "(detailUrl)";
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        sqlitedatabase.execSQL(createTable);
        sqlitedatabase.execSQL(createIndex);
        sqlitedatabase.close();
    }

    public final void deleteItem(Listing listing) {
        // Removes every row whose detailUrl equals the listing's URL, so a listing saved twice
        // loses both rows.
        String sql = "DELETE FROM " + getTableName() + " WHERE detailUrl='" + escapeSql(listing.url) + "'";
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        sqlitedatabase.execSQL(sql);
        sqlitedatabase.close();
    }

    public final void clearItems() {
        clearTable();
    }

    public final boolean isSaved(Listing listing) {
        String sql = "SELECT ID FROM " + getTableName() + " where detailUrl='" + escapeSql(listing.url) + "'";
        SQLiteDatabase sqlitedatabase = getReadableDatabase();
        Cursor cursor = sqlitedatabase.rawQuery(sql, null);
        int id;
        try {
            // With no matching row, getInt throws and the catch sets -1, so the result is false.
            // Any stored ID is 1 or more under AUTOINCREMENT, which gives true.
            cursor.moveToFirst();
            id = cursor.getInt(0);
        } catch(Exception exception) {
            id = -1;
        }
        cursor.close();
        sqlitedatabase.close();
        return id >= 0;
    }

    public final ArrayList loadAll() {
        ArrayList arraylist;
        String columns[];
        SQLiteDatabase sqlitedatabase;
        Cursor cursor;
        arraylist = new ArrayList();
        // This column order fixes cursor indexes 0 to 14 used below and has to match the insert
        // column list in saveItem.
        columns = (new String[] {
            "title", "time", "replyUrl", "price", "email", "detailUrl", "imageUrl0", "imageUrl1", "imageUrl2", "imageUrl3", "phoneNumber", "location", "bodyImageUrl", "extraInfo", "detail"
        });
        sqlitedatabase = getReadableDatabase();
        // Ordering by ID descending returns the most recently inserted listing first.
        cursor = sqlitedatabase.query(getTableName(), columns, null, null, null, null, "ID desc");
        if(cursor.moveToFirst()) {
            do {
                Listing listing = new Listing();
                // Columns do not match field names. replyUrl holds replyAddress, email holds contact,
                // phoneNumber holds phone, bodyImageUrl holds image, extraInfo holds
                // attributes and detail holds body. saveItem writes this same mapping.
                listing.title = cursor.getString(0);
                listing.postedAt = cursor.getString(1);
                listing.replyAddress = cursor.getString(2);
                listing.price = cursor.getString(3);
                listing.contact = cursor.getString(4);
                listing.url = cursor.getString(5);
                listing.images = new ArrayList();
                // saveItem stores an absent image as empty text, never null, and empty entries are
                // skipped here; for example, two saved images come back as a two-entry list.
                String imageUrl = cursor.getString(6);
                if(imageUrl.length() > 0)
                    listing.images.add(imageUrl);
                imageUrl = cursor.getString(7);
                if(imageUrl.length() > 0)
                    listing.images.add(imageUrl);
                imageUrl = cursor.getString(8);
                if(imageUrl.length() > 0)
                    listing.images.add(imageUrl);
                imageUrl = cursor.getString(9);
                if(imageUrl.length() > 0)
                    listing.images.add(imageUrl);
                listing.phone = cursor.getString(10);
                listing.location = cursor.getString(11);
                listing.image = cursor.getString(12);
                listing.attributes = cursor.getString(13);
                listing.body = cursor.getString(14);
                arraylist.add(listing);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        sqlitedatabase.close();
        return arraylist;
    }

    public final void saveItem(Listing listing) {
        // Up to four image URLs, one per imageUrl column
        String imageUrls[] = new String[4];
        // Example: images holding three URLs fill columns 0 to 2, and column 3 gets an empty
        // string because escapeSql turns the null into one. A null images list gives four empty
        // strings.
        for (int i = 0; i < 4; i++) {
            if (listing.images != null) {
                String imageUrl;
                if (listing.images.size() > i)
                    imageUrl = (String) listing.images.get(i);
                else
                    imageUrl = null;
                imageUrls[i] = escapeSql(imageUrl);
            } else {
                imageUrls[i] = "";
            }
        }
        // Every value is a quoted literal passed through escapeSql, which also maps null fields to
        // empty text. There is no check for an existing row, so saving the same URL twice adds a
        // second row. Keep this column order in step with loadAll.
        String sql = "INSERT INTO " + getTableName() + "(" + "title, time, replyUrl, price, email, detailUrl, imageUrl0, imageUrl1, imageUrl2, imageUrl3, phoneNumber, location, bodyImageUrl, extraInfo, detail) " + "VALUES " + "('" + escapeSql(listing.title) + "', '" + escapeSql(listing.postedAt) + "', '" + escapeSql(listing.replyAddress) + "', '" + escapeSql(listing.price) + "', '" + escapeSql(listing.contact) + "', '" + escapeSql(listing.url) + "', '" + imageUrls[0] + "', '" + imageUrls[1] + "', '" + imageUrls[2] + "', '" + imageUrls[3] + "', '" + escapeSql(listing.phone) + "', '" + escapeSql(listing.location) + "', '" + escapeSql(listing.image) + "', '" + escapeSql(listing.attributes) + "', '" + escapeSql(listing.body) + "')";
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        sqlitedatabase.execSQL(sql);
        sqlitedatabase.close();
    }

    /**
     * Subclasses override this to point every method here at another table.
     */
    public String getTableName() {
        return "item_table";
    }
}
