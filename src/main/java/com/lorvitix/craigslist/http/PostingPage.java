/*
 * Reads a single listing page into an existing Listing through fillPosting, which sets the body,
 * posting date, image urls, reply link and contact link from the fetched content. Each helper
 * scans the same inherited content with its own pattern and has its own fallback. The body falls
 * back to an expiry message, the date from "updated" to "posted", and the images from the script
 * image list to the hosted-images table. Relative links are made absolute with the scheme and host
 * of the page's own url.
 */
package com.lorvitix.craigslist.http;

import com.lorvitix.craigslist.model.Listing;
import com.lorvitix.craigslist.utils.RegexMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

public final class PostingPage extends PageLoader {

  public Listing posting;
  static final String noPattern = null;
  final String phonePattern = "(\\(?\\d\\d\\d\\)?[ -\\.]?\\d\\d\\d[ -\\.]?\\d{4})";
  final String contactLinkPattern = "<a href=\"([^\"]*)\" class=\"showcontact\"";
  public boolean contactShown = false;

  public PostingPage(String url) {
    super(url);
  }

  /**
   * Fallback image source: takes the block that substringBetween finds for the hosted-images table
   * tag, splits it at each "<td", and keeps one img src per cell in page order.
   */
  private ArrayList getHostedImages() {
    String src = content;
    ArrayList images = new ArrayList();

    if (src == null)
      return images;

    String prefix = "<table summary=\"craigslist hosted images\">";
    String imageBlock = RegexMatcher.substringBetween(src, prefix, noPattern);

    if (imageBlock != null) {
      String[] imageElements = imageBlock.split("<td");
      for (String imageElement : imageElements) {
        String srcElement = "<img src=\"([^\"]*)\"";
        String image = RegexMatcher.findGroup(imageElement, srcElement);
        if (image != null) {
          images.add(new String(image));
        }
      }
    }

    return images;
  }

  /**
   * Leaves p untouched when no content is held; otherwise it overwrites body, postedAt, images,
   * replyAddress and phone.
   */
  public final void fillPosting(Listing p) {

    String src = content;

    if (src == null)
      return;

    p.body = getPostingBody();
    p.postedAt = getPostDate();

    ArrayList imageUrl = null;
    if (src != null) {
      String imageUrlsRegex = "imgList = \\[([^;]*)\\];";
      String imgsMatch = RegexMatcher.findGroup(src, imageUrlsRegex);

      if (imgsMatch == null) {
        imageUrl = getHostedImages();
      } else {
        imageUrl = new ArrayList();
        String regexForImageLinks = "\\}";
        String[] imgs = imgsMatch.split(regexForImageLinks);

        Iterator iterator = Arrays.asList(imgs).iterator();
        while (iterator.hasNext()) {
          String imgStr = (String) iterator.next();
          String regexForUrl = "\"(http://images[^\"]*)\"";
          String url = RegexMatcher.findGroup(imgStr, regexForUrl);
          if (url != null) {
            imageUrl.add(new String(url));
          }
        }
      }
    }

    p.images = imageUrl;

    p.replyAddress = getReplyUrl();
    // The contact link url is stored in the phone field.
    p.phone = getContactUrl();
  }

  /**
   * Looks for the show-contact link only inside the posting body section and prefixes it with the
   * page's scheme and host; returns "" without content.
   */
  private String getContactUrl() {
    String src = content;
    String replyUrl = "";
    if (src != null) {
      replyUrl = RegexMatcher.extractGroupBetween(src, contactLinkPattern,
          "<section id=\"postingbody\">", "</section>");

      if (replyUrl != null) {
        String domainPattern = "(https?://[^/]*)/";
        String domain = RegexMatcher.findGroup(url, domainPattern);
        replyUrl = domain + replyUrl;
      }
    }

    return replyUrl;
  }

  /**
   * Returns the reply link prefixed with the page's http or https host, or null when none is found.
   */
  private String getReplyUrl() {
    String src = content;
    String replyUrl = null;
    if (src != null) {
      String replyUrlPattern = "<span class=\"replylink\"><a[^>]*href=\"([^\"]*)\">";
      replyUrl = RegexMatcher.findGroup(src, replyUrlPattern);

      if (replyUrl != null) {
        String domainPattern = "(https?://[^/]*)/";
        String domain = RegexMatcher.findGroup(url, domainPattern);
        replyUrl = domain + replyUrl;
      }
    }
    return replyUrl;
  }

  /**
   * Prefers the updated time over the posted time and upper-cases the text with the default
   * locale; gives "" without content and null when neither time is found.
   */
  private String getPostDate() {
    String src = content;

    if (src == null)
      return "";

    String datetimePattern = "updated: <time[^>]*>([^<]*)<";
    String datetime = RegexMatcher.findGroup(src, datetimePattern);

    if (datetime == null) {
      datetimePattern = "posted: <time[^>]*>([^<]*)<";
      datetime = RegexMatcher.findGroup(src, datetimePattern);
    }

    if (datetime != null)
      datetime = datetime.toUpperCase(Locale.getDefault());

    return datetime;
  }

  /**
   * Cuts out the body section, then trims it before the "iw" div and before the inline image-list
   * script, so neither ends up in the body text.
   */
  private String getPostingBody() {
    String src = content;

    if (src == null)
      return "";

    String bodyPrefix = "<section id=\"postingbody\">";
    String body = RegexMatcher.substringBetween(src, bodyPrefix, "</section>");
    if (body != null) {
      String bodyPostfix = "<div class=\"iw\">";
      String cleanedPosting = RegexMatcher.substringBetween(body, null, bodyPostfix);

      if (cleanedPosting != null)
        body = cleanedPosting;
    }

    // no body section: treat the posting as expired
    if (body == null)
      body = "This posting has expired";

    // Matches only a comment opener followed by a newline and a tab before imgList; any other
    // whitespace there leaves the script in the body.
    String imagePartToRemovePrefix = "<!--\n\timgList";
    String truncatedBody = RegexMatcher.substringBetween(body, null, imagePartToRemovePrefix);

    if (truncatedBody != null)
      body = truncatedBody;

    return body;
  }
}
