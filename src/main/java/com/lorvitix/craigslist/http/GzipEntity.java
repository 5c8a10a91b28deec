/*
 * Wraps an HTTP entity so that its content is read through a GZIP decompressor, while all other
 * entity behaviour is inherited from HttpEntityWrapper.
 */
package com.lorvitix.craigslist.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

final class GzipEntity extends HttpEntityWrapper {


        public GzipEntity(final HttpEntity entity) {
                super(entity);
        }

        @Override
        public final InputStream getContent() throws IOException {
                return new GZIPInputStream(this.wrappedEntity.getContent());
        }

        @Override
        public final long getContentLength() {
                // The decompressed size is not known in advance, so -1 reports an unknown length.
                return -1;
        }
}
