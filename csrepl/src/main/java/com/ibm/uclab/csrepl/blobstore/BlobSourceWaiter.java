package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a {@link BlobSource} so that other replications of the same blob can
 * wait until this one has got (or failed to get) its source stream.
 */
class BlobSourceWaiter {
    private final BlobSource source;
    private boolean done;
    private boolean success;

    BlobSourceWaiter( BlobSource source ) {
        this.source = source;
    }

    InputStream get() throws IOException {
        return source.get();
    }

    /**
     * Records the outcome of {@link #get()} and wakes the waiters.
     */
    synchronized void setGetSuccess( boolean success ) {
        this.success = success;
        this.done = true;
        notifyAll();
    }

    /**
     * Waits for {@link #setGetSuccess(boolean)}; an interrupt is kept for the caller.
     *
     * @return whether the get succeeded
     */
    synchronized boolean await() {
        boolean interrupted = false;
        while (!done) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return success;
    }
}
