package com.ibm.uclab.csrepl.lifecycle;

import com.torrotix.commons.util.Check;

/**
 * Start/stop state of a component: it starts once and stops once; repeated
 * calls do nothing, and a stopped component cannot start again.
 * A component is active between start and stop.
 */
public class Lifecycle {
    private final Object owner;
    private final LifecycleEventListener listener;

    private boolean started;
    private boolean stopped;

    public Lifecycle(Object owner, LifecycleEventListener listener) {
        Check.nonNull(listener, "listener");
        this.owner = owner;
        this.listener = listener;
    }

    /**
     * Starts the owner, calling {@link LifecycleEventListener#onStart()} on the first call only.
     *
     * @throws IllegalStateException if stopped
     */
    public synchronized void start() {
        if (stopped) {
            throw new IllegalStateException(owner + ": stopped");
        }
        if (started) {
            return;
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
