/*
 * Selects the body format postRequest writes: multipart form data or URL-encoded pairs.
 */
package com.lorvitix.craigslist.http;

public enum PostEncoding {
	MULTIPART,
	URL_ENCODED
};
