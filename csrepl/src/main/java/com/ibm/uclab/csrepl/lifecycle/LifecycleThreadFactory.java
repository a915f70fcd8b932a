/*
 * Makes threads for a thread pool or similar owner. Each call wraps the runnable in a daemon
 * thread named after the owner plus a counter, so the threads are called name-1, name-2 and so on.
 */
package com.ibm.uclab.csrepl.lifecycle;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates numbered daemon threads named after their owner.
 */
public class LifecycleThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public LifecycleThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet starts numbering at 1 and gives each name a distinct number even when
        // threads are made at the same time.
        Thread t = new Thread(r, name + "-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
