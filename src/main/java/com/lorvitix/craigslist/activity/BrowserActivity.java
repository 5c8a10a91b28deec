/*
 * Shows a web page inside a GreenDroid activity, either from inline HTML or by loading a URL, both
 * taken from the launching intent's extras. Two action-bar items, added in onCreate, step the
 * WebView back and forward. Helper methods show and hide a single progress dialog and copy the
 * page title into the activity title.
 */
package com.lorvitix.craigslist.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorvitix.craigslistfree.R;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

public class BrowserActivity extends GDActivity
{
    WebView webView;
    /**
     * Null whenever no dialog is showing; showLoading and hideLoading keep it so, which allows at
     * most one dialog at a time.
     */
    ProgressDialog loadingDialog = null;

    
    final void showLoading()
    {
        // Any exception from showing the dialog is ignored, leaving loadingDialog null so a later
        // call tries again.
        try {
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(
                   this, "", "Loading. Please wait...", true, true);
            }
         } catch(Exception e) {
         }
     }
    
    @Override
    public final boolean onHandleActionBarItemClick(ActionBarItem item, int position)
    {
        boolean ret = true;
        // Positions follow the order the items were added in onCreate: 0 is the left item, 1 the
        // right item.
        switch (position) {
        case 0:
            webView.goBack();
            break;
        case 1:
            webView.goForward();
            break;                    
        default:
            ret = super.onHandleActionBarItemClick(item, position);
            break;
        }
        return ret;
    }

	 final void hideLoading()
     {
         if (loadingDialog != null) {
            loadingDialog.cancel();
         }
         // Cleared even when no dialog existed, so the next showLoading creates a fresh one.
         loadingDialog = null;
     }

     final void updateTitle()
     {
    	 String newTitle = webView.getTitle(); 
    	 // A page without a title yields null here, and the current activity title is kept.
    	 if (newTitle != null) {
    		 setTitle(newTitle);
    	 }
     }
     
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The launching intent must carry extras; a null bundle would throw on the next line.
        Bundle bundle = this.getIntent().getExtras();
        String url = bundle.getString("url");
        String htmlPage = bundle.getString("htmlPage");
        
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        
        webView.setWebViewClient(new BrowserWebViewClient(this));
        setActionBarContentView(webView);

        // Inline HTML wins over the URL, which then serves only as the base for relative links;
        // with neither extra the view stays blank.
        if (htmlPage != null) {
            webView.loadDataWithBaseURL(url, htmlPage, "text/html", "utf-8", null);
        }
        else if (url != null) {
            webView.loadUrl(url);
        }
        
        ActionBarItem left = getGDActionBar().newActionBarItem(NormalActionBarItem.class);
        left.setDrawable(R.drawable.triangelleft);
        addActionBarItem(left);
        
        ActionBarItem right = getGDActionBar().newActionBarItem(NormalActionBarItem.class);
        right.setDrawable(R.drawable.triangelright);
        addActionBarItem(right);
    }
}
