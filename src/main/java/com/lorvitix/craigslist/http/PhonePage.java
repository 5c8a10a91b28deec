/*
 * Finds a ten-digit phone number in the fetched page, with optional parentheses and space, dash or
 * dot separators, e.g. "(555) 123-4567". Returns "" when no content is held.
 */
package com.lorvitix.craigslist.http;

import com.lorvitix.craigslist.utils.RegexMatcher;

public final class PhonePage extends PageLoader {

  final String phonePattern = "(\\(?\\d\\d\\d\\)?[ -\\.]?\\d\\d\\d[ -\\.]?\\d{4})";

  public PhonePage(String url) {
    super(url);
  }

  public final String loadContent() {
    String src = content;

    if (src == null)
      return "";

    return RegexMatcher.extractGroupBetween(src, "(\\(?\\d\\d\\d\\)?[ -\\.]?\\d\\d\\d[ -\\.]?\\d{4})", null, null);
  }
}
