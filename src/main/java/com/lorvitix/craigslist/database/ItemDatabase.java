package com.lorvitix.craigslist.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitix.craigslist.model.Listing;

import java.util.ArrayList;

/**
 * Stores one row per saved listing. Rows are matched by detailUrl, and subclasses reuse the schema
 * by overriding getTableName.
 */
public class ItemDatabase extends BaseDatabase {
    public ItemDatabase(Context context) {
        super(context);
        // getTableName is called here, during construction, before a subclass's fields are set.
        // Overrides must return a constant.
        String s = (new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (").append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ").append(" title TEXT").append(", time TEXT").append(", replyUrl TEXT").append(", price TEXT").append(", email TEXT").append(", detailUrl TEXT").append(", imageUrl0 TEXT").append(", imageUrl1 TEXT").append(", imageUrl2 TEXT").append(", imageUrl3 TEXT").append(", phoneNumber TEXT").append(", location TEXT").append(", bodyImageUrl TEXT").append(", extraInfo TEXT").append(", detail TEXT").append(")").toString();
        // Indexed because deleteItem and isSaved both match on detailUrl.
        String s1 = (new StringBuilder()).append("CREATE INDEX IF NOT EXISTS IDX_URL on ").append(getTableName()).append("(detailUrl)").toString();
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        sqlitedatabase.execSQL(s);
        sqlitedatabase.execSQL(s1);
        sqlitedatabase.close();
    }

    public final void deleteItem(Listing listing) {
        // Removes every row with this URL, including duplicates from repeated saves.
        String s = (new StringBuilder()).append("DELETE FROM ").append(getTableName()).append(" WHERE detailUrl='").append(escapeSql(listing.url)).append("'").toString();
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        sqlitedatabase.execSQL(s);
        sqlitedatabase.close();
    }

    public final void clearItems() {
        clearTable();
    }

    public final boolean isSaved(Listing listing) {
        String s = (new StringBuilder()).append("SELECT ID FROM ").append(getTableName()).append(" where detailUrl='").append(escapeSql(listing.url)).append("'").toString();
        SQLiteDatabase sqlitedatabase = getReadableDatabase();
        Cursor cursor = sqlitedatabase.rawQuery(s, null);
        int j;
        try {
            // With no match, moveToFirst fails and getInt throws, giving -1. A stored
            // AUTOINCREMENT ID is always at least 1.
            cursor.moveToFirst();
            j = cursor.getInt(0);
        } catch(Exception exception) {
            j = -1;
        }
        cursor.close();
        sqlitedatabase.close();
        if (j >= 0)
            return true;
        else
            return false;
    }

    public final ArrayList loadAll() {
        ArrayList arraylist;
        String columns[];
        SQLiteDatabase sqlitedatabase;
        Cursor cursor;
        arraylist = new ArrayList();
        columns = (new String[] {
            "title", "time", "replyUrl", "price", "email", "detailUrl", "imageUrl0", "imageUrl1", "imageUrl2", "imageUrl3", "phoneNumber", "location", "bodyImageUrl", "extraInfo", "detail"
        });
        sqlitedatabase = getReadableDatabase();
        // ID descending returns the most recently inserted rows first.
        cursor = sqlitedatabase.query(getTableName(), columns, null, null, null, null, "ID desc");
        if(cursor.moveToFirst()) {
            do {
                Listing listing = new Listing();
                // Columns do not match field names. replyUrl holds category, email holds contact,
                // phoneNumber holds sellerName, bodyImageUrl holds image, extraInfo holds
                // attributes and detail holds body. saveItem writes this same mapping.
                listing.title = cursor.getString(0);
                listing.postedAt = cursor.getString(1);
                listing.category = cursor.getString(2);
                listing.price = cursor.getString(3);
                listing.contact = cursor.getString(4);
                listing.url = cursor.getString(5);
                listing.images = new ArrayList();
                // Empty image columns are skipped, so images keeps only the filled slots, in
                // column order.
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
                listing.sellerName = cursor.getString(10);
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
        for (int i = 0; i < 4; i++) {
            if (listing.images != null) {
                Object obj;
                // Slots past the list size escape null, which stores "". Images past the fourth
                // are not saved.
                if (listing.images.size() > i)
                    obj = (String) listing.images.get(i);
                else
                    obj = null;
                imageUrls[i] = escapeSql(((String) (obj)));
            } else {
                imageUrls[i] = "";
            }
        }
        // The column order must match the value order here and in loadAll. Saving the same listing
        // twice inserts two rows.
        String s = (new StringBuilder()).append("INSERT INTO ").append(getTableName()).append("(").append("title, time, replyUrl, price, email, detailUrl, imageUrl0, imageUrl1, imageUrl2, imageUrl3, phoneNumber, location, bodyImageUrl, extraInfo, detail) ").append("VALUES ").append("('").append(escapeSql(listing.title)).append("', '").append(escapeSql(listing.postedAt)).append("', '").append(escapeSql(listing.category)).append("', '").append(escapeSql(listing.price)).append("', '").append(escapeSql(listing.contact)).append("', '").append(escapeSql(listing.url)).append("', '").append(imageUrls[0]).append("', '").append(imageUrls[1]).append("', '").append(imageUrls[2]).append("', '").append(imageUrls[3]).append("', '").append(escapeSql(listing.sellerName)).append("', '").append(escapeSql(listing.location)).append("', '").append(escapeSql(listing.image)).append("', '").append(escapeSql(listing.attributes)).append("', '").append(escapeSql(listing.body)).append("')").toString();
        SQLiteDatabase sqlitedatabase = getWritableDatabase();
        sqlitedatabase.execSQL(s);
        sqlitedatabase.close();
    }

    /**
     * Overridden by FavoriteDatabase. It must stay constant, because the constructor calls it.
     */
    public String getTableName() {
        return "item_table";
    }
}
