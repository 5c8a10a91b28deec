/*
 * A response interceptor for PageLoader's HTTP client that swaps a gzip-encoded body for a
 * GzipEntity, so the readers that come after get plain bytes.
 */
package com.lorvitix.craigslist.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Unwraps a gzip-encoded reply, which the request asks for, through GzipEntity.
 */
final class ListPostRunnable implements HttpResponseInterceptor {
	final PageLoader page;

	ListPostRunnable(PageLoader page) {
		this.page = page;
	}

	@Override
	public final void process(HttpResponse response, HttpContext context) {
		HttpEntity entity = response.getEntity();
		// A reply with no body has a null entity, so the encoding is only looked up when an entity
		// exists.
		Header encoding = entity == null ? null : entity.getContentEncoding();
		// Only the single token gzip matches, in any letter case; any other coding, or a header
		// naming several, leaves the entity as it was sent.
		if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
			response.setEntity(new GzipEntity(entity));
		}
	}
}
