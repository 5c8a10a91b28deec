// Stand-in for lib.html.text.util.TextNormalizer: collapses white space, by commons-lang3.
package lib.html.text.util;

import org.apache.commons.lang3.StringUtils;

public final class TextNormalizer {
    private TextNormalizer() {
    }

    /** " a \n b " -> "a b"; null stays null. */
    public static String normalize(String text) {
        return StringUtils.normalizeSpace(text);
    }
}
