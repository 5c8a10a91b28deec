/*
 * A redirect handler for PageLoader's HTTP client. It keeps the default redirect rules and only
 * tallies how many redirects a load followed.
 */
package com.lorvitix.craigslist.http;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Follows redirects as the client's default does, counting each in the page's redirectCount.
 */
final class HotspotCancelListener extends DefaultRedirectHandler {
	final PageLoader page;

	HotspotCancelListener(PageLoader page) {
		this.page = page;
	}

	@Override
	public final URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		// The count goes up before the parent resolves the Location header, so a redirect the
		// parent rejects with ProtocolException is still counted.
		page.redirectCount++;
		return super.getLocationURI(response, context);
	}
}
