/*
 * Handles a reply page. loadContent yields an iframe src as the captcha address, and
 * submitCaptchaChallenge prepares a form post of the replyKey and challenge to the form's action.
 * getEmail and getPhone read the mailto text and the phone list item from the content.
 */
package com.lorvitix.craigslist.http;

import com.lorvitix.craigslist.model.KeyValue;
import com.lorvitix.craigslist.utils.RegexMatcher;
import java.util.ArrayList;

public final class ReplyPage extends PageLoader {

  private static String iframePattern = "<iframe[^<]*src=\"([^\"]*)\"";

  public ReplyPage(String url) {
    super(url);
  }

  public final String loadContent() {
    String src = content;

    if (src == null) {
      return null;
    }

    String captchaUrl = RegexMatcher.findGroup(src, iframePattern);

    return captchaUrl;
  }

  /**
   * Only sets the parameters, encoding and target; the request is not started here. The replyKey
   * value is read from the current page's input, so content must still hold the form page.
   */
  public final void submitCaptchaChallenge(String challenge) {
    ArrayList params = new ArrayList();
    params.add(new KeyValue("replyKey", findInputValue("replyKey")));
    params.add(new KeyValue("recaptcha_challenge_field", challenge));
    params.add(new KeyValue("recaptcha_response_field", "manual_challenge"));
    PostEncoding encoding = PostEncoding.URL_ENCODED;

    String urlPattern = "action=\"([^\"]*)\"";
    String actionUri = RegexMatcher.findGroup(content, urlPattern);

    // Without an action the form posts back to the page's own address.
    if ((actionUri != null) && (actionUri.indexOf("http://") < 0) &&
        (actionUri.indexOf("https://") < 0)) {
      String domainPattern = "(https?://[^/]*)/";
      String domain = RegexMatcher.findGroup(url, domainPattern);
      actionUri = domain + actionUri;
    }

    setParamsAndUrl(params, encoding, actionUri);
  }

  public final String getEmail() {
    String src = content;

    if (src == null)
      return null;

    String emailPattern = "href=\"mailto[^>]*>([^<]*)<";
    String email = RegexMatcher.findGroup(src, emailPattern);

    return email;
  }

  public final String getPhone() {
    String src = content;

    if (src == null)
      return null;

    // The phone number follows the &#9742; entity inside a list item.
    String phonePattern = "<li>&#9742; ([^<]*)</li>";
    String phone = RegexMatcher.findGroup(src, phonePattern);

    return phone;
  }
}
