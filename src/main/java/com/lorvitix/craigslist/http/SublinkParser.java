package com.lorvitix.craigslist.http;

import java.util.ArrayList;

import com.lorvitix.craigslist.model.Metro;
import com.lorvitix.craigslist.utils.RegexMatcher;

import org.apache.commons.text.StringEscapeUtils;

public final class SublinkParser extends PageLoader {
    public SublinkParser(String content) {
        super(content);
    }

    /**
     * Returns the given metro first, then one entry per sublink. The list is empty only when no
     * content is loaded.
     */
    public final ArrayList<Metro> getSublinks(Metro metro) {
        ArrayList<Metro> linkMetros = new ArrayList<>();
        if (content != null) {
            String ths = this.content;
            linkMetros.add(metro);
            String substringBetween = RegexMatcher.substringBetween(ths, "<ul class=\"sublinks\">", "</ul>");
            if (substringBetween != null) {
                // Each chunk holds one link. Chunks lacking an href or title are skipped.
                for (String str : substringBetween.split("</a>")) {
                    String findGroup = RegexMatcher.findGroup(str, "<a href=\"([^\"]*)\"");
                    String findGroup2 = RegexMatcher.findGroup(str, "title=\"([^\"]*)\">");
                    if (!(findGroup == null || findGroup2 == null)) {
                        Metro metro2 = new Metro();
                        metro2.name = StringEscapeUtils.unescapeHtml4(findGroup2);
                        // Slashes are stripped from the href before appending, so url "U" with
                        // href "/brk/" gives "U/brk".
                        metro2.url = metro.url + "/" + findGroup.replace("/", "");
                        metro2.state = metro.state;
                        metro2.region = metro.region;
                        linkMetros.add(metro2);
                    }
                }
            }
        }
        return linkMetros;
    }
}
