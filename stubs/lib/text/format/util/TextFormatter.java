// Stand-in for lib.text.format.util.TextFormatter: capitalises words, by commons-text.
package lib.text.format.util;

import org.apache.commons.text.WordUtils;

public final class TextFormatter {
    private TextFormatter() {
    }

    /** "for sale" -> "For Sale"; null stays null. */
    public static String format(String text) {
        return WordUtils.capitalizeFully(text);
    }
}
