/*
 * Builds a plain-text diagnostic block, wrapped in blank lines, with the current time, device
 * maker, model and OS release, the app's version name, heap figures and the available network
 * type. Each call reads fresh values from the context and the runtime.
 */
package com.lorvitix.craigslist.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DeviceInfo
{
	Context context;
	
	public DeviceInfo(Context ctx)
	{
		this.context = ctx;
	}
	
	/**
	 * Any failure of the package lookup yields an empty string, so the device line is still built.
	 */
	private String getVersionName()
	{
		String result = "";
		try
		{
			//	Getting the version name:
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (Exception ex) { }
		
		return result;
	}
	
	public final String getDeviceInfo()
	{
		String result = "";
		
		result += "\n";
		
		//	Add date and time:
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd, hh:mma zzz");		
		// hh is a 12-hour field, so the am/pm marker from "a" is needed to read the time.
		result += sdf.format(new Date()) + "\n";		
		
		//	Add device and version information
	    result += Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " +  getVersionName() + "\n";
	    
	    //	Add memory info:
	    Runtime rt = Runtime.getRuntime();
	    // Free, total and max heap in KB, truncated by integer division: 1536000 bytes prints as
	    // 1500K.
	    result += (rt.freeMemory() / 1024) + "K/" + (rt.totalMemory() / 1024) + "K/" + (rt.maxMemory() / 1024) + "K" + "\n";

	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo niWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	    // WiFi wins when both networks are available; a null extra info prints as "null" through
	    // string concatenation.
	    if (niWiFi != null && niWiFi.isAvailable())
	    {
	    	result += "WiFi " + niWiFi.getExtraInfo() + "\n";
	    }
	    else if (ni3g != null && ni3g.isAvailable())
	    {
	    	result += "3G " + ni3g.getExtraInfo() + "\n";
	    }  
	    else
	    {
	    	result += "Unknown" + "\n";
	    }

	    result += "\n";
	    
	    return result;
	}
}
