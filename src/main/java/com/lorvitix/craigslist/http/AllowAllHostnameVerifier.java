/*
 * Checks a hostname against the TLS session by delegating every call to the platform's default
 * HttpsURLConnection hostname verifier.
 */
package com.lorvitix.craigslist.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier implements HostnameVerifier {
		
		@Override
		public final boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
		
}
