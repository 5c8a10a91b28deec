/*
 * Four named states that the post compose screen can be in.
 */
package com.lorvitix.craigslist.activity;

enum PostComposeState {
	
	INITIAL ,
	SUBMIT ,
	CONFIRM ,
	VALID
}
