/*
 * Expands a metro into itself plus the sub-areas listed in the sublinks block of its loaded page.
 * Each sub-area copies the parent's state and region and gets the parent's url with its own path
 * appended.
 */
package com.lorvitix.craigslist.http;

import java.util.ArrayList;

import com.lorvitix.craigslist.model.Metro;
import com.lorvitix.craigslist.utils.RegexMatcher;

import org.apache.commons.text.StringEscapeUtils;

public final class SublinkParser extends PageLoader {
    public SublinkParser(String url) {
        super(url);
    }

    public final ArrayList<Metro> getSublinks(Metro metro) {
        ArrayList<Metro> linkMetros = new ArrayList<>();
        if (content != null) {
            String page = this.content;
            // The given metro always comes first, even when the page has no sublinks. If nothing
            // is loaded, the list is empty and the metro is left out.
            linkMetros.add(metro);
            String sublinks = RegexMatcher.substringBetween(page, "<ul class=\"sublinks\">", "</ul>");
            if (sublinks != null) {
                // Splitting on the closing anchor leaves one piece per link; the text after the
                // last one lacks href and title and is skipped.
                for (String link : sublinks.split("</a>")) {
                    String href = RegexMatcher.findGroup(link, "<a href=\"([^\"]*)\"");
                    String title = RegexMatcher.findGroup(link, "title=\"([^\"]*)\">");
                    if (!(href == null || title == null)) {
                        Metro sublinkMetro = new Metro();
                        sublinkMetro.name = StringEscapeUtils.unescapeHtml4(title);
                        // Every slash in href is dropped, so a parent url U with href "/eby/"
                        // gives "U/eby", and "/a/b" would give "U/ab".
                        sublinkMetro.url = metro.url + "/" + href.replace("/", "");
                        sublinkMetro.state = metro.state;
                        sublinkMetro.region = metro.region;
                        linkMetros.add(sublinkMetro);
                    }
                }
            }
        }
        return linkMetros;
    }
}
