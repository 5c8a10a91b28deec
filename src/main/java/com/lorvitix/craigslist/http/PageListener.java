/*
 * Callback given the loader whose fetch has finished, as PageLoadTask calls it.
 */
package com.lorvitix.craigslist.http;

public interface PageListener {

  void onPageLoaded(PageLoader pageLoader);
}
