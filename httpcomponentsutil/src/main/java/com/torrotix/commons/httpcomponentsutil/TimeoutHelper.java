package com.torrotix.commons.httpcomponentsutil;

/**
 * Resolves the timeout a builder was given: negative (-1) means the default.
 */
class TimeoutHelper {
    
    private static final int DEFAULT_TIMEOUT_MILLIS = 30 * 1000;
    
    /** @return timeoutMillis, or the default timeout if it is negative */
    int getTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            return DEFAULT_TIMEOUT_MILLIS;
        }
        return timeoutMillis;
    }
}
