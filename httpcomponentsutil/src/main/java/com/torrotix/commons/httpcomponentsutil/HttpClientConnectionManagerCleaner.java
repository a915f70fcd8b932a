/*
 * Adapts the generic connection-manager cleaner to HttpClientConnectionManager: its closeIdle hook
 * runs two passes on the manager, first closing expired connections, then closing idle ones.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;

/**
 * Closes the expired and idle connections of an {@link HttpClientConnectionManager}.
 */
class HttpClientConnectionManagerCleaner extends ConnectionManagerCleaner<HttpClientConnectionManager> {
    
    HttpClientConnectionManagerCleaner(HttpClientConnectionManager manager, long idleTimeout, TimeUnit unit) {
        super(manager, idleTimeout, unit);
    }
    
    @Override
    protected void closeIdle(HttpClientConnectionManager manager, long idleTimeoutMillis) {
        manager.closeExpiredConnections();
        // The timeout is read as milliseconds, so a value of 5000 closes connections idle for
        // longer than five seconds.
        manager.closeIdleConnections(idleTimeoutMillis, TimeUnit.MILLISECONDS);
    }
}
