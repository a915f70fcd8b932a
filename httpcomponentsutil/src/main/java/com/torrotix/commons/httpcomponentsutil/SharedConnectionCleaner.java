/*
 * Runs every tracked cleaner from one daemon thread. track adds a cleaner under the list's lock,
 * starts the thread if none is running, and wakes it. The thread waits for the shortest interval
 * any cleaner reports, then cleans a copy of the list. Cleaners whose clean returned false are
 * removed at the start of the next loop. The thread clears its field and ends when the list is
 * empty or it is interrupted.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * One shared daemon thread that cleans all tracked connection managers.
 * The thread runs while there is a manager to clean.
 */
class SharedConnectionCleaner implements Runnable {
    private static final Logger log = Logger.getLogger(SharedConnectionCleaner.class);
    
    private static final List<ConnectionManagerCleaner<?>> cleaners = new ArrayList<ConnectionManagerCleaner<?>>();
    private static Thread thread;
    
    static void track(ConnectionManagerCleaner<?> cleaner) {
        synchronized (cleaners) {
            cleaners.add(cleaner);
            if (thread == null) {
                thread = new Thread(new SharedConnectionCleaner(), "SharedConnectionCleaner");
                thread.setDaemon(true);
                thread.start();
            }
            // Waking the thread makes it recompute its wait, so a new cleaner with a shorter
            // interval is not held back by an earlier, longer wait.
            cleaners.notifyAll();
        }
    }
    
    @Override
    public void run() {
        List<ConnectionManagerCleaner<?>> gone = new ArrayList<ConnectionManagerCleaner<?>>();
        while (true) {
            List<ConnectionManagerCleaner<?>> current;
            synchronized (cleaners) {
                cleaners.removeAll(gone);
                if (cleaners.isEmpty()) {
                    thread = null;
                    if (log.isDebugEnabled()) log.debug("no connection managers left, shared cleaner stopped");
                    return;
                }
                long interval = Long.MAX_VALUE;
                for (ConnectionManagerCleaner<?> c : cleaners) {
                    interval = Math.min(interval, c.getIntervalMillis());
                }
                try {
                    cleaners.wait(interval);
                }
                catch (InterruptedException e) {
                    thread = null;
                    return;
                }
                // Taking a copy lets clean run outside the lock, so track is not blocked while
                // managers are being cleaned.
                current = new ArrayList<ConnectionManagerCleaner<?>>(cleaners);
            }
            gone.clear();
            for (ConnectionManagerCleaner<?> c : current) {
                if (!c.clean()) {
                    gone.add(c);
                }
            }
        }
    }
}
