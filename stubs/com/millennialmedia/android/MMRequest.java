// Stand-in for Millennial Media's ad request: a plain holder with nothing in it.
package com.millennialmedia.android;

public class MMRequest {
}
