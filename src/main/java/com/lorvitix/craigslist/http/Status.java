/*
 * Outcome of a PageLoader request; WRONG_CODE marks an unexpected HTTP status code.
 */
package com.lorvitix.craigslist.http;

public enum Status {
	SUCCESS,
	FAILURE,
	WRONG_CODE
};
