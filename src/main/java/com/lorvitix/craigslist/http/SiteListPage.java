/*
 * Parses the site directory page into a flat list of Metro entries, each holding a url, city,
 * state and region. The page is split into region sections at each h1 anchor, and each section
 * into subregion lists at "</ul>". Every linked list item under a named subregion becomes one
 * Metro. Outside the "US" region, subregions in a fixed list of countries and provinces get ".en."
 * inserted at the url's first dot.
 */
package com.lorvitix.craigslist.http;

import com.lorvitix.craigslist.model.Metro;
import com.lorvitix.craigslist.utils.RegexMatcher;
import java.util.ArrayList;
import org.apache.commons.text.WordUtils;

public final class SiteListPage extends PageLoader {

  public SiteListPage(String url) {
    super(url);
  }

  public final ArrayList loadContent() {
    String src = content;
    ArrayList metros = new ArrayList();

    if (src == null)
      return metros;

    // Each piece after the first starts inside a region heading's anchor, so the region name is
    // the text just before "</h1>".
    String[] regions = src.split("<h1><a name=\"");



    for (int r = 0; r < regions.length; r++) {
      String region = regions[r];

      // When the name sits inside the link, this pattern matches only the empty text after "</a>".
      // That empty result triggers the second pattern, which reads the link text.
      String regionPattern = ">([^<]*)</h1>";
      String regionName = RegexMatcher.findGroup(region, regionPattern);

      if ((regionName == null) || (regionName.length() == 0))
      {
        regionPattern = ">([^<]*)</a></h1>";
        regionName = RegexMatcher.findGroup(region, regionPattern);
      }

      // An empty name still passes here; only a null one skips the section.
      if (regionName == null)
        continue;

      // Each "</ul>" closes one subregion's city list, so each piece holds a subregion heading
      // followed by its cities.
      String[] subregions = region.split("</ul>");

      for (int sr = 0; sr < subregions.length; sr++) {
        String subregion = subregions[sr];

        // Only plain-text h4 names work: "<h4>Alabama</h4>" gives "Alabama", while a name wrapped
        // in a tag yields "" and the piece is skipped.
        String subregionPattern = ">([^>]*)</h4>";
        String subregionName = RegexMatcher.findGroup(subregion, subregionPattern);

        if ((subregionName == null) || (subregionName.length() == 0))
          continue;

        String cityPattern = "<li><a href=\"([^\"]*)\">([^<]*)</a></li>";
        RegexMatcher cityMatcher = new RegexMatcher(subregion, cityPattern, null, null);
        while (cityMatcher.find()) {
          String url = cityMatcher.group(1);
          String city = cityMatcher.group(2);

          // A null group ends the current subregion's list.
          if ((url == null) || (city == null))
            break;

          // For example, "new york city" becomes "New York City".
          city = WordUtils.capitalizeFully(city);

          Metro metro = new Metro();
          if (!regionName.equalsIgnoreCase("US")
                  && (subregionName.equalsIgnoreCase("Quebec")
                  || subregionName.equalsIgnoreCase("Puerto Rico")
                  || subregionName.equalsIgnoreCase("Austria")
                  || subregionName.equalsIgnoreCase("Denmark")
                  || subregionName.equalsIgnoreCase("Finland")
                  || subregionName.equalsIgnoreCase("France")
                  || subregionName.equalsIgnoreCase("Germany")
                  || subregionName.equalsIgnoreCase("Italy")
                  || subregionName.equalsIgnoreCase("Norway")
                  || subregionName.equalsIgnoreCase("Portugal")
                  || subregionName.equalsIgnoreCase("Spain")
                  || subregionName.equalsIgnoreCase("Sweden")
                  || subregionName.equalsIgnoreCase("Switzerland")
                  || subregionName.equalsIgnoreCase("Turkey")
                  || subregionName.equalsIgnoreCase("Brazil")
                  || subregionName.equalsIgnoreCase("Argentina")
                  || subregionName.equalsIgnoreCase("Chile")
                  || subregionName.equalsIgnoreCase("Mexico")
                  || subregionName.equalsIgnoreCase("Uruguay")
                  || subregionName.equalsIgnoreCase("South Africa")
                  || subregionName.equalsIgnoreCase("Luxembourg")))
            url = url.replaceFirst("\\.", ".en.");

          metro.url = url;
          metro.name = city;
          metro.state = subregionName;
          metro.region = regionName;

          metros.add(metro);
        }
      }
    }

    return metros;
  }
}
