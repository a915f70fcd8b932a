/*
 * Wraps log4j trace logging so that the message is passed to the logger only when trace is
 * enabled.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * Logging helpers.
 */
public final class LogUtil {
    
    private LogUtil() {
    }
    
    public static void logTrace(Logger log, String message) {
        if (log.isTraceEnabled()) {
            log.trace(message);
        }
    }
}
