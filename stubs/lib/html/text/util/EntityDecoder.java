// Stand-in for the HTML entity decoder the app calls as lib.html.text.util.EntityDecoder (also
// lib.text.format.util.HtmlDecoder, lib.text.html.util.HtmlText and a.a.a.a.h, whose callers
// now use this one class); the work is done by Apache commons-text.
package lib.html.text.util;

import org.apache.commons.text.StringEscapeUtils;

public final class EntityDecoder {
    private EntityDecoder() {
    }

    /** "a &amp; b" -> "a & b"; null stays null. */
    public static String decode(String html) {
        return StringEscapeUtils.unescapeHtml4(html);
    }
}
