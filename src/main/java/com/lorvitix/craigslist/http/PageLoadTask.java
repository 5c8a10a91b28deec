/*
 * Runs a sequence of PageLoader fetches on an Android background thread and hands each finished
 * loader to the listener on the UI thread through progress updates. Failed loads show one "Network
 * Error" toast per task. Cancelling stops the loop and drops the listener.
 */
package com.lorvitix.craigslist.http;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;
import com.lorvitix.craigslist.model.Session;

public final class PageLoadTask extends AsyncTask<PageLoader, PageLoader, Object> {

  static int runCount = 0;
  PageListener listener;
  private boolean networkErrorShown = false;

  public final void setListener(PageListener listener) {
    this.listener = listener;
  }

  @Override
  protected final Object doInBackground(PageLoader[] pages) {
    // Pages load one after another, and each is published as soon as it finishes rather than at
    // the end, so the listener receives them in order.
    for (PageLoader pageLoader : pages) {
      if (isCancelled()) {
        listener = null;
        break;
      }
      if (pageLoader == null)
        continue;

      // this blocks while the page loads
      pageLoader.execute();

      if (!isCancelled())
        publishProgress(new PageLoader[]{pageLoader});
      else {
        listener = null;
        break;
      }
    }
    return null;
  }

  @Override
  protected final void onPostExecute(Object result) {
    listener = null;
  }

  @Override
  protected final void onProgressUpdate(PageLoader[] pages) {
    for (PageLoader pageLoader : pages) {
      if (isCancelled()) {
        listener = null;
        break;
      }

      // A failed page is still passed on to the listener after the toast.
      if (!pageLoader.isSuccess()) {
        if (!networkErrorShown) {
          Context context = Session.getContext();
          if (context != null) {
            Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
          }
          networkErrorShown = true;
        }
      }

      listener.onPageLoaded(pageLoader);
    }
  }
}
