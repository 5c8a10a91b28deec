/*
 * Logs in through a two-step exchange driven by its own onPageLoaded callback. login first fetches
 * the login form by GET; the callback then posts the credentials, and the second callback
 * classifies the reply. The outcome goes to the LoginListener, and Session time is set to now on
 * success or to 0 on failure. A captcha page triggers onRecaptchaRequired instead, after which
 * submitChallenge posts the challenge together with the credentials. requestMethod records which
 * step is in progress.
 */
package com.lorvitix.craigslist.http;

import com.lorvitix.craigslist.model.KeyValue;
import com.lorvitix.craigslist.model.Session;
import com.lorvitix.craigslist.utils.RegexMatcher;
import java.util.ArrayList;

public final class LoginPage extends PageLoader implements PageListener {

  String email = null;
  String password = null;
  LoginListener listener = null;
  /**
   * GET while the form fetch is pending and POST once credentials have been sent; onPageLoaded
   * branches on this value.
   */
  RequestMethod requestMethod;

  /**
   * Starts with no url; login and submitChallenge set it before loading.
   */
  public LoginPage() {
    super(null);
  }

  /**
   * Returns the src of an iframe on the page, used as the captcha address, or null without
   * content.
   */
  public final String loadContent() {
    String src = content;

    if (src == null) {
      return null;
    }

    String captchaUrl = RegexMatcher.findGroup(src, "<iframe[^<]*src=\"([^\"]*)\"");
    return captchaUrl;
  }

  // after the login form was fetched the credentials are posted; after the post the result is reported
  @Override
  public final void onPageLoaded(PageLoader pageLoader) {
    // The form response is not read. The step is switched to POST and the same object is reloaded
    // with the credentials as its own listener, so the next callback takes the else branch.
    if (requestMethod == RequestMethod.GET) {
      ArrayList params = new ArrayList();
      params.add(new KeyValue("step", "confirmation"));
      params.add(new KeyValue("rt", ""));
      params.add(new KeyValue("rp", ""));
      params.add(new KeyValue("p", "0"));
      params.add(new KeyValue("inputEmailHandle", email));
      params.add(new KeyValue("inputPassword", password));
      PostEncoding encoding = PostEncoding.URL_ENCODED;

      this.setParamsAndEncoding(params, encoding);
      requestMethod = RequestMethod.POST;
      loadAsync(this);
    } else {
      String errorMesage = null;
      String welcomePhrase = "home of " + email;

      // No content counts as failure; the message is set only when the loader reports no success
      // and is otherwise null.
      if (content == null) {
        Session.setSessionTime(0);
        if (!pageLoader.isSuccess())
          errorMesage = "No Network Connection";

        listener.onLoginResult(false, errorMesage, this);
      } else if (content.toLowerCase().indexOf(welcomePhrase.toLowerCase()) >= 0) {
        Session.setSessionTime(System.currentTimeMillis());
        listener.onLoginResult(true, null, this);
      } else if (content.indexOf("www.google.com/recaptcha/api") >= 0) {
        listener.onRecaptchaRequired(this);
      } else if (content.indexOf("You must reset your account password") >= 0) {
        Session.setSessionTime(0);
        listener.onLoginResult(false,
            "The server requests yout to reset your account password.",
            this);
      } else {
        Session.setSessionTime(0);
        listener.onLoginResult(false, null, this);
      }
    }
  }

  /**
   * Stores the credentials and listener and starts at the GET step, so the first callback posts
   * the form.
   */
  public final void login(String email, String password, LoginListener listener) {
    this.email = email;
    this.password = password;
    this.listener = listener;
    this.requestMethod = RequestMethod.GET;

    url = "https://accounts.craigslist.org/login";
    this.loadAsync(this);
  }

  /**
   * Skips the form fetch by starting in the POST step, so its single callback goes straight to the
   * outcome checks. The response field is the fixed text "manual_challenge", while challenge fills
   * the challenge field.
   */
  public final void submitChallenge(String email, String password, LoginListener listener, String challenge) {
    this.email = email;
    this.password = password;
    this.listener = listener;
    this.requestMethod = RequestMethod.POST;
    ArrayList params = new ArrayList();
    params.add(new KeyValue("step", "confirmation"));
    params.add(new KeyValue("originalURI", "/"));
    params.add(new KeyValue("rt", ""));
    params.add(new KeyValue("rp", ""));
    params.add(new KeyValue("recaptcha_challenge_field", challenge));
    params.add(new KeyValue("recaptcha_response_field", "manual_challenge"));
    params.add(new KeyValue("inputEmailHandle", email));
    params.add(new KeyValue("inputPassword", password));

    url = "https://accounts.craigslist.org/";
    setParamsAndEncoding(params, PostEncoding.URL_ENCODED);
    loadAsync(this);
  }
}
