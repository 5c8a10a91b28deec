package com.lorvitix.craigslist.http;

import com.lorvitix.craigslist.model.Listing;
import com.lorvitix.craigslist.utils.RegexMatcher;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import org.apache.commons.text.StringEscapeUtils;

public final class SearchPage extends PageLoader {

  public SearchPage(String url) {
    super(url);
  }

  /**
   * True only when both a next link and a total count are present; false when nothing was loaded.
   */
  public final boolean hasNextPage() {
    String src = content;

    if (src == null)
      return false;

    // a 'next' link together with a total count means there are more pages
    return src.contains("> next &gt; <") && (src.contains("<span class=\"totalcount\">"));
  }

  public final ArrayList parseResults() {
    ArrayList results = new ArrayList();

    String src = content;
    if (src == null)
      return results;

    // omit anything below the 'few local results' notice
    int showNearbyIdx = src.indexOf("Few LOCAL results found");
    // Only a positive index cuts, so a notice at the very start is kept.
    if (showNearbyIdx > 0)
      src = src.substring(0, showNearbyIdx);

    // split rows
    String[] rows = src.split("<p class=\"row\"");
    // Fewer than five pieces hints at the other row markup; whichever split gives more pieces is
    // kept.
    if (rows.length < 5) {
      // fall back to the alternative row markup
      String[] rows2 = src.split("<p class=\"srch row\"");
      if (rows2.length > rows.length)
        rows = rows2;
    }

    // build base from the page url
    URL baseURL = null;
    try {
      baseURL = new URL(url);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return results;
    }
    String base = baseURL.getProtocol() + "://" + baseURL.getHost();

    // build results
    for (int i = 1; i < rows.length; i++) {
      String row = rows[i];
      row = row.replace('\n', ' ');
      row = row.replace('\r', ' ');

      // The title is the first link text at least two characters long.
      String titletag = ">([^<]{2,})</a>";
      String title = RegexMatcher.findGroup(row, titletag);

      if ((title == null) || (title.length() == 0))
        continue;

      // get posting url
      String urltag = "<a href=\"([^>\"]*)\"";
      String url = RegexMatcher.findGroup(row, urltag);

      if (url == null)
        continue;

      Listing p = new Listing();
      p.title = title;

      p.title = StringEscapeUtils.unescapeHtml4(p.title);

      // get price
      String pricetag = "price\">&#x0024;([0-9][0-9\\.]*)</span";
      p.price = RegexMatcher.findGroup(row, pricetag);

      // Keeps the digits and dots after the dollar entity, e.g. &#x0024;1200 gives $1200.
      if ((p.price != null) && (p.price.length() != 0))
        p.price = "$" + p.price;
      else {
        // no price: take a w4m-style tag or a dashed number from the title instead
        String re = "([wmt]4[wmt][\\- 0-9]*)";
        // E.g. the title "Hi m4w 30" gives m4w 30, and the title becomes "Hi ".
        p.price = RegexMatcher.findGroup(p.title, re);

        if ((p.price == null) || (p.price.length() == 0)) {
          // E.g. "Sofa - 40" gives 40; an empty match leaves the title as it is.
          re = "- ([0-9]*)";
          p.price = RegexMatcher.findGroup(p.title, re);
        }

        if ((p.price != null) && (p.price.length() > 0))
          p.title = p.title.replace(p.price, "");
      }

      // get posting url
      p.url = base + url;

      // get location
      String loctag = "<small> \\(([^<]*)\\)</small>";
      p.location = RegexMatcher.findGroup(row, loctag);

      p.location = StringEscapeUtils.unescapeHtml4(p.location);

      // get attributes
      String attrtag = "<small class=\"gc\"><[^>]*>([^<>]*)</a></small>";
      p.attributes = RegexMatcher.findGroup(row, attrtag);
      p.attributes = StringEscapeUtils.unescapeHtml4(p.attributes);

      results.add(p);
    }

    return results;
  }
}
