/*
 * Routes WebView page events back to the owning BrowserActivity: a starting page shows its loading
 * indicator, and a finished page hides it and refreshes the title.
 */
package com.lorvitix.craigslist.activity;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BrowserWebViewClient extends WebViewClient {

	/**
	 * member variables
	 */
	final BrowserActivity activity;

	BrowserWebViewClient(BrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {

		activity.hideLoading();
		activity.updateTitle();

	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {

		activity.showLoading();

	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {

		view.loadUrl(url);

		// Returning true tells the WebView the navigation is handled here, so the explicit loadUrl
		// above is what keeps each clicked link inside this same view.
		return true;
	}
}
