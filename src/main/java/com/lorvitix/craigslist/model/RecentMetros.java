/*
 * Keeps up to four recently used metros in default shared preferences, newest first, each stored
 * as four string keys suffixed with its slot number. saveRecentMetro loads the current list, moves
 * or inserts the given metro at the front, drops the oldest when full, and writes every slot back.
 * loadRecentMetros reads slots in order until one is incomplete.
 */
package com.lorvitix.craigslist.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class RecentMetros
{
    /***
	 * Short list of the most recently used metros, newest first
	 */
    
    private static String indexedKey(String key, int index) 
    {
        // Example: ("RECENT_METRO_URL", 2) gives "RECENT_METRO_URL2".
        return key + index;
    }
    
    public static ArrayList  loadRecentMetros(Context context)
    {
        ArrayList values = new ArrayList();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < 4; ++i) {
            Metro metro = new Metro();
            metro.name = prefs.getString(indexedKey("RECENT_METRO_NAME", i), null);
            metro.url = prefs.getString(indexedKey("RECENT_METRO_URL", i), null);
            metro.state = prefs.getString(indexedKey("RECENT_METRO_STATE", i), null);
            metro.region = prefs.getString(indexedKey("RECENT_METRO_REGION", i), null);
            // The first slot with any missing field ends the list, so later slots are never read,
            // even if present.
            if (metro.name == null || metro.url == null || metro.state == null || metro.region == null) {
                break;
            }
            values.add(metro);
        }
        return values;
    }
    
    public static void saveRecentMetro(Context context, Metro metro)
    {
        ArrayList values = loadRecentMetros(context);
        
        int index = -1;
        int counter = 0;
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            Metro stored = (Metro) iterator.next();
            // Matching is by exact name only; metro.name must be non-null, since compareTo throws
            // on null. A match is replaced by the new object, whose URL, state and region are the
            // ones saved.
            if (stored.name.compareTo(metro.name) == 0) {
                index = counter;
                break;
            }
            counter++;
        }
        
        if (index >= 0) {
            // Example: saving C into [A, B, C, D] gives [C, A, B, D]; saving E instead gives [E,
            // A, B, C].
            values.remove(index); // move to front
        }
        else if (values.size() >= 4) {
            values.remove(3);
        }
        values.add(0, metro);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        index = 0;
        // Slots 0 through size-1 are rewritten; keys beyond them are not removed.
        for (Iterator iter = values.iterator(); iter.hasNext();) {
            Metro m = (Metro) iter.next();
            editor.putString(indexedKey("RECENT_METRO_NAME", index), m.name);
            editor.putString(indexedKey("RECENT_METRO_URL", index), m.url);
            editor.putString(indexedKey("RECENT_METRO_STATE", index), m.state);
            editor.putString(indexedKey("RECENT_METRO_REGION", index), m.region);
            index++;
        }
        editor.commit();
    }
}
