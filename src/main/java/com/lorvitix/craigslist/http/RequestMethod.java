/*
 * Two HTTP verbs, which LoginPage uses to track its login step.
 */
package com.lorvitix.craigslist.http;

enum  RequestMethod { GET, POST };
