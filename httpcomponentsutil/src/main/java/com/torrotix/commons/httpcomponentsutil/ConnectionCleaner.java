package com.torrotix.commons.httpcomponentsutil;

import org.apache.log4j.Logger;

/**
 * A daemon thread of its own that cleans one connection manager until the manager is gone.
 */
class ConnectionCleaner extends Thread {
    private static final Logger log = Logger.getLogger(ConnectionCleaner.class);
    
    private final ConnectionManagerCleaner<?> cleaner;
    
    ConnectionCleaner(ConnectionManagerCleaner<?> cleaner) {
        super("ConnectionCleaner");
        this.cleaner = cleaner;
        setDaemon(true);
    }
    
    @Override
    public void run() {
        try {
            do {
                Thread.sleep(cleaner.getIntervalMillis());
            } while (cleaner.clean());
        }
        catch (InterruptedException e) {
            // stop
        }
        if (log.isDebugEnabled()) log.debug("connection manager gone, cleaner stopped");
    }
}
