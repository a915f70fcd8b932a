package com.ibm.uclab.csrepl.lifecycle;

import org.apache.log4j.Logger;

/**
 * Start/stop state of a component: it starts once and stops once.
 * A component is active between start and stop.
 */
public class Lifecycle {
    private static final Logger log = Logger.getLogger(Lifecycle.class);

    private final Object owner;
    private final LifecycleEventListener listener;

    private boolean started;
    private boolean stopped;

    public Lifecycle(Object owner, LifecycleEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        this.owner = owner;
        this.listener = listener;
    }

    /**
     * Starts the owner, calling {@link LifecycleEventListener#onStart()}.
     *
     * @throws IllegalStateException if already started or stopped
     */
    public synchronized void start() {
        if (stopped) {
            throw new IllegalStateException(owner + ": stopped");
        }
        if (started) {
            throw new IllegalStateException(owner + ": already started");
        }
        if (log.isDebugEnabled()) {
            log.debug(owner + ": starting");
        }
        listener.onStart();
        started = true;
    }

    /**
     * Stops the owner, calling {@link LifecycleEventListener#onStop()} if it was started.
     * Later calls do nothing.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (started) {
            if (log.isDebugEnabled()) {
                log.debug(owner + ": stopping");
            }
            listener.onStop();
        }
    }

    /** Whether {@link #start()} has completed (also true after stop). */
    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /** Whether started and not stopped. */
    public synchronized boolean isActive() {
        return started && !stopped;
    }

    /**
     * @throws IllegalStateException if not started or already stopped
     */
    public synchronized void checkActive() {
        if (!started) {
            throw new IllegalStateException(owner + ": not started");
        }
        if (stopped) {
            throw new IllegalStateException(owner + ": stopped");
        }
    }
}
