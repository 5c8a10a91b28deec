/*
 * Pulls values out of a loaded page's HTML with regular expressions: an image source just before a
 * closing center tag, a recaptcha challenge field's value and a textarea's text.
 */
package com.lorvitix.craigslist.http;

import com.lorvitix.craigslist.utils.RegexMatcher;

public final class CaptchaParser extends PageLoader {
    public CaptchaParser(String url) {
        super(url);
    }
    
    String imagePattern = "src=\"([^\"]*)\"></center>";
    public final String loadContent(){
    	if (content == null) {
            return null;
        }
        return RegexMatcher.findGroup(content, imagePattern);
    }

    /**
     * Unlike the other two getters, this gives an empty string rather than null when no content
     * has been loaded.
     */
    public final String getChallengeValue() {
        return content == null ? "" : RegexMatcher.findGroup(content, "id=\"recaptcha_challenge_field\" value=\"([^\"]*)\"");
    }

    public final String getTextareaContent() {
        return content == null ? null : RegexMatcher.findGroup(content, "<textarea[^>]*>([^>]*)</textarea>");
    }
}
