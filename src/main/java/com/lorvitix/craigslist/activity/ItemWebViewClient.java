/*
 * Intercepts one fixed URL, matched exactly, in the item web view to call showPost and report it
 * handled; every other URL loads as normal.
 */
package com.lorvitix.craigslist.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ItemWebViewClient extends WebViewClient{
	
	final ItemActivity activity;
	
	ItemWebViewClient (final ItemActivity activity){
		this.activity = activity;
	}
	
	public final boolean shouldOverrideUrlLoading(final WebView view, String url){
        
		if (url.compareTo("http://www.zzzzz.com/") == 0){
			activity.showPost();
			
			return true;
		}else{
        	return false;
        }
    }
}
