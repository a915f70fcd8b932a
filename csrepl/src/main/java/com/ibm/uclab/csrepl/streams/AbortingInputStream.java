/*
 * Wraps the content stream of an HttpClient request and records whether a read has reached the
 * end. On close, if the end was never seen, it aborts the request before closing the wrapped
 * stream. Both read overloads are tracked; skip is not.
 */
package com.ibm.uclab.csrepl.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.log4j.Logger;

/**
 * Response content stream that aborts its request when it is closed before
 * the end, instead of reading the rest of the response.
 */
public class AbortingInputStream extends FilterInputStream {
    private static final Logger log = Logger.getLogger(AbortingInputStream.class);

    private final HttpUriRequest req;

    /**
     * Set once any read returns -1. Skipping to the end does not set it, so the close still counts
     * as early.
     */
    private boolean eof;

    public AbortingInputStream(HttpUriRequest req, InputStream in) {
        super(in);
        this.req = req;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b == -1) {
            eof = true;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n == -1) {
            eof = true;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (!eof) {
            if (log.isDebugEnabled()) {
                log.debug("Closed before the end: aborting " + req.getMethod() + " " + req.getURI());
            }
            // Aborting before super.close() means the wrapped stream is closed on a request that
            // is already aborted.
            req.abort();
        }
        super.close();
    }
}
