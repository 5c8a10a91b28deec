/*
 * Process-wide singleton, created lazily on first use, which every static method reads or writes.
 * It holds a one-shot attribute map, an HTTP cookie store, the application context and a session
 * timestamp checked against a two-hour limit.
 */
package com.lorvitix.craigslist.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public final class Session
{
	static Session instance = null;
	
	Map attributes = null;
	long sessionTime = 0;
	BasicCookieStore cookieStore = null;
	Context context = null;
	
	public static Object takeAttribute(String name)
	{
		// Removes as it returns, so each stored attribute can be taken only once; a missing name
		// yields null.
		return instance().attributes.remove(name);
	}
	
	public static void  setSessionTime(long sessionTime)
	{
		instance().sessionTime = sessionTime;
	}
	
	public static void  putAttribute(String name, Object attribute)
	{
		instance().attributes.put(name, attribute);
	}
	
	public static boolean isSessionValid()
	{
		// sessionTime starts at 0, so the session is invalid until setSessionTime is called.
		// Example: set 3 hours ago gives 10800 secs, not under 7200, so the result is false.
		long diff = System.currentTimeMillis() - instance().sessionTime;
		diff /= 1000; // in secs
		return diff < 2 * 60 * 60; // 2hrs
	}
	
	public static void resetCookies()
	{
		// Replaces the store rather than clearing it, so references obtained earlier from
		// getCookieStore keep the old cookies.
		instance().cookieStore = new BasicCookieStore();
	}
	
	public static CookieStore  getCookieStore()
	{
		return instance().cookieStore;
	}
	
	public static void setContext(Context context)
	{
		instance().context = context;
	}
	
	public static Context  getContext()
	{
		return instance().context;
	}

	
	private static Session instance()
	{
		if (instance == null) {
			instance = new Session();
			instance.attributes = new HashMap();
			instance.cookieStore = new BasicCookieStore();
		}
		return instance;
	}
}
