/*
 * Loads an app's store details page, built from the app id, and parses the "Current Version:"
 * value into a Version, or returns null when no content is held.
 */
package com.lorvitix.craigslist.http;

import com.lorvitix.craigslist.utils.RegexMatcher;
import com.lorvitix.craigslist.utils.Version;

public final class AppVersionPage extends PageLoader {

  String appId = null;

  public AppVersionPage(String appId) {
    super("https://market.android.com/details?id=" + appId);
    this.appId = appId;
  }

  public final Version loadContent() {
    String src = content;

    if (src == null)
      return null;

    return Version.parse(RegexMatcher.findGroup(src, "<dt>Current Version:</dt><dd>([^<>]*)</dd>"));
  }
}
