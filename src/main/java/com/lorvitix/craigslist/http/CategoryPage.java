/*
 * Turns a region's category index page into a flat list of Category entries. The page is split
 * into column blocks. Each block's heading gives the section name, and when the heading is a link
 * it also gives an "ALL <section>" entry. Each list link in the block becomes a category. Some
 * links expand into several entries: an apartments link into four fixed apartment codes, the "cas"
 * code into four gender-tagged copies, and codes found in categoryCodes into by-owner and
 * by-dealer variants.
 */
package com.lorvitix.craigslist.http;

import com.lorvitix.craigslist.model.Category;
import com.lorvitix.craigslist.utils.RegexMatcher;
import java.util.ArrayList;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;

public final class CategoryPage extends PageLoader {

  /**
   * Rows of three codes. Column 0 is matched against a category url with slashes removed; column 2
   * becomes the "- By Owner" url and column 1 the "- By Dealer" url. The all-null last row is what
   * ends the scan in loadContent, so it must stay last.
   */
  static final String[][] categoryCodes = {
      {"ppa", "ppd", "app"},
      {"pta", "ptd", "pts"},
      {"bia", "bid", "bik"}, // Bikes
      {"boo", "bod", "boa"}, // Boats
      {"cta", "ctd", "cto"}, // Cars
      {"moa", "mod", "mob"},
      {"sya", "syd", "sys"},
      {"ela", "eld", "ele"},
      {"fua", "fud", "fuo"},
      {"mca", "mcd", "mcy"},
      {"rva", "rvd", "rvs"},
      {"tia", "tid", "tix"},
      {null, null, null}
  };

  public CategoryPage(String url) {
    super(url);
  }

  /**
   * Returns a raw list of Category, empty rather than null when no content is held.
   */
  public final ArrayList loadContent() {
    String src = content;
    ArrayList categories = new ArrayList();

    if (src == null)
      return categories;

    // split the page into its columns
    String[] blocks = src.split("class=\"col\">");

    // Block 0 is the text before the first column marker; it is handled like the others and only
    // yields entries if it holds a heading that matches.
    for (int i = 0; i < blocks.length; i++) {
      String url = null;
      String block = blocks[i];
      String region = null;

      RegexMatcher catMatcher = new RegexMatcher(block, "<h4 class=\"ban\"><a href=\"([^\"]*)\".*?>([^<]+)<",
          null, null);

      if (catMatcher.find()) {
        url = catMatcher.group(1);
        region = catMatcher.group(2);
      }

      // skip forums
      if ((region != null) && (region.indexOf("forums") >= 0))
        continue;

      // A heading without a link still names the section, but url stays null, so no ALL entry is
      // made for it.
      if ((url == null) || (region == null)) {
        catMatcher = new RegexMatcher(block, "<h4 class=\"ban\">([^<]*)</h4>", null, null);
        if (catMatcher.find())
          region = catMatcher.group(1);
      }

      if (region == null) {
        continue;
      }

      // Entities are decoded before capitalizing, e.g. "SF BAY &amp; AREA" becomes "Sf Bay &
      // Area".
      region = WordUtils.capitalizeFully(StringEscapeUtils.unescapeHtml4(region));

      // Add link to all listings for the region
      if (url != null)
      {
        Category c = new Category();
        c.name = "ALL " + region;
        // The match is greedy, so everything from the first "/search" up to the last slash is
        // dropped, e.g. "/abc/search/sss/" becomes "/abc".
        c.url = url.replaceAll("/search.*/", "");

        // Script-style links are reduced to their category parameter plus a slash, e.g.
        // "/cgi-bin/x.cgi?category=abc" gives "abc/".
        if (c.url.indexOf("/cgi-bin/") >= 0) {
          String type = RegexMatcher.findGroup(c.url, "category=([a-zA-Z0-9]*)");

          c.url = type + "/";
        }

        c.section = region;
        c.enabled = true;
        categories.add(c);

        String BUG = "category url " + c.url;
      }

      // A list link matches only when "<sup" follows its text; group 1 is the href and group 2 the
      // name.
      catMatcher = new RegexMatcher(block, "<li><a href=\"([^\"]*)\".*?>([^<]+)<sup", null, null);
      while (catMatcher.find()) {
        url = catMatcher.group(1);
        String name = WordUtils.capitalizeFully(StringEscapeUtils.unescapeHtml4(catMatcher.group(2)));

        // A null group stops reading the rest of this block's links rather than skipping one.
        if ((url == null) || (name == null))
          break;

        url = url.replaceAll("/search.*/", "");

        // Links containing "/i/" are turned into a fixed code chosen by their path, into the
        // apartments script path, or into their category parameter.
        if (url.contains("/i/")) {
          if (url.contains("/i/autos"))
            url = "cta";
          else if (url.contains("/i/bikes"))
            url = "bia";
          else if (url.contains("/i/boats"))
            url = "boo";
          else if (url.contains("/i/computers"))
            url = "sya";
          else if (url.contains("/i/motorcycles"))
            url = "mca";
          else if (url.contains("/i/apartments")) {
            url = "/cgi-bin/apartments.cgi";
          } else {
            String type = RegexMatcher.findGroup(url, "category=([a-zA-Z0-9]*)");
            url = type;
            // a link with no category code names nothing to search
            if (url == null)
              continue;
          }
        }

        // if this is an apartment category, add sub-categories
        if (url.indexOf("/cgi-bin/apartments.cgi") >= 0) {
          // The apartments link is not added itself; the four fixed apartment entries take its
          // place.
          addApartmentCategories(categories, region);
          continue;
        }

        Category c = new Category();
        c.name = name;
        c.url = url;
        c.section = region;
        categories.add(c);

        String BUG = "category url " + c.url;

        // add the gender split categories
        if (c.url.compareTo("cas") == 0)
          addGenderVariants(categories, c);

        // add by-owner and by-dealer variants for known category codes
        String subCategory = c.url.replace("/", "");
        // Linear scan up to the all-null row. A match appends By Owner, then By Dealer, after the
        // base entry. For example, "cta" adds "<name> - By Owner" with url "cto" and "<name> - By
        // Dealer" with url "ctd".
        for (int j = 0; categoryCodes[j][0] != null; j++)
          if (subCategory.compareTo(categoryCodes[j][0]) == 0) {
            String[][] subCats = {
                {"- By Owner", categoryCodes[j][2]},
                {"- By Dealer", categoryCodes[j][1]}
            };

            addSubcategories(categories, c, subCats);
          }
      }
    }

    return categories;
  }

  /**
   * Appends four entries in fixed order, all in the given section; their urls are bare codes, not
   * links.
   */
  private static void addApartmentCategories(ArrayList list, String region) {
    String[][] aptTypes = {{"All Apartments", "aap"},
        {"All No-Fee Apartments", "nfa"},
        {"By-Owner Apartments", "abo"},
        {"Apartments - Broker", "fee"}
    };

    for (int i = 0; i < aptTypes.length; i++) {
      Category c = new Category();
      c.name = aptTypes[i][0];
      c.url = aptTypes[i][1];
      c.section = region;
      list.add(c);
    }
  }

  /**
   * Appends four copies of cat that share its url and section, so a name X becomes "X (w4m)", "X
   * (w4w)" and so on.
   */
  private static void addGenderVariants(ArrayList list, Category cat) {
    String[] gender = {"w4m", "w4w", "m4w", "m4m"};

    for (int i = 0; i < gender.length; i++) {
      Category c = new Category();
      c.name = cat.name + " (" + gender[i] + ")";
      c.url = cat.url;
      c.section = cat.section;
      list.add(c);

      String BUG = "category url " + c.url;
    }
  }

  /**
   * Appends one entry per row of subcats: the name is cat's name plus a space and the row's label,
   * the url is the row's code, and the section is kept.
   */
  private static void addSubcategories(ArrayList list, Category cat, String[][] subcats) {
    for (int i = 0; i < subcats.length; i++) {
      Category c = new Category();
      c.name = cat.name + " " + subcats[i][0];
      c.url = subcats[i][1];
      c.section = cat.section;
      list.add(c);
    }
  }
}
