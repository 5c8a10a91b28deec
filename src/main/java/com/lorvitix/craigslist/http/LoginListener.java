/*
 * Callbacks through which LoginPage reports a login outcome or a captcha demand.
 */
package com.lorvitix.craigslist.http;

public interface LoginListener {

  void onLoginResult(boolean success,
                     String errorMsg,
                     LoginPage loginPage);

  void onRecaptchaRequired(LoginPage loginPage);
}
