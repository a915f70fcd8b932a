package com.torrotix.commons.httpcomponentsutil;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Closes the idle connections of a connection manager. It holds the manager weakly:
 * once the manager is collected, {@link #clean()} answers false and the cleaner is done.
 * @param <T> the connection manager type
 */
abstract class ConnectionManagerCleaner<T> {
    
    private final WeakReference<T> manager;
    private final long idleTimeoutMillis;
    
    ConnectionManagerCleaner(T manager, long idleTimeout, TimeUnit unit) {
        this.manager = new WeakReference<T>(manager);
        this.idleTimeoutMillis = unit.toMillis(idleTimeout);
    }
    
    /** @return how often to clean, in milliseconds */
    long getIntervalMillis() {
        return Math.max(1, idleTimeoutMillis / 2);
    }
    
    /** @return false if the manager is gone */
    boolean clean() {
        T m = manager.get();
        if (m == null) {
            return false;
        }
        closeIdle(m, idleTimeoutMillis);
        return true;
    }
    
    protected abstract void closeIdle(T manager, long idleTimeoutMillis);
}
