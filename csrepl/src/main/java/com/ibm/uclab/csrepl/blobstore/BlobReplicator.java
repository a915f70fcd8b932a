/*
 * Runs a blob copy on its own thread and lets readers follow it. The copy loop writes and flushes
 * each chunk, then raises the written count under this object's monitor and wakes the readers.
 * Each reader blocks in awaitData until bytes exist past its position, the blob is done, or a
 * failure is set. Commit and fail take the store's lock for the blob before this monitor. open
 * runs under that store lock, so no reader can register while commit snapshots and moves the
 * reader files.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.moveable.MoveableFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Copies a blob from its source into the store's temp file, then commits the
 * temp file into the data directory. Readers opened with {@link #open()} while
 * it copies get the bytes that have arrived and wait for the rest; they keep
 * reading across the commit.
 */
class BlobReplicator implements Runnable {
    private static final Logger log = Logger.getLogger( BlobReplicator.class );

    private final BlobStoreImpl store;
    private final UUID id;
    private final InputStream in;
    private final OutputStream out;
    private final long length;

    private final List<MoveableFileInputStream> readers = new ArrayList<MoveableFileInputStream>();
    /**
     * Guarded by this monitor; readers never read past it.
     */
    private long written;
    private boolean done;
    private IOException failure;

    BlobReplicator( BlobStoreImpl store, UUID id, InputStream in, OutputStream out, long length ) {
        this.store = store;
        this.id = id;
        this.in = in;
        this.out = out;
        this.length = length;
    }

    UUID getId() {
        return id;
    }

    @Override
    public void run() {
        try {
            doReplicate();
        }
        catch (IOException e) {
            log.error( "Replication of blob " + id + " failed: " + e.getMessage(), e );
        }
    }

    /**
     * Copies and commits the blob. On failure the temp file is dropped and the readers fail.
     */
    void doReplicate() throws IOException {
        // The flag makes fail run on any throwable, including runtime errors, while the original
        // exception still propagates.
        boolean ok = false;
        try {
            copy();
            commit();
            ok = true;
        }
        finally {
            if (!ok) {
                fail();
            }
        }
    }

    /**
     * Opens a reader of the blob; called with the store's lock for the blob held.
     */
    InputStream open() throws IOException {
        MoveableFileInputStream file = store.openTempForInput( id );
        // The reader is registered so that commit can move its open file along with the temp file.
        synchronized (this) {
            readers.add( file );
        }
        return new Reader( file );
    }

    /**
     * The blob's length if known, else the space its temp file takes so far.
     */
    long estimateDiskUsage( DiskUsageEstimator estimator, File temp ) throws IOException {
        // -1 means the length is unknown, as for the factory's length argument.
        if (length != -1) {
            return length;
        }
        return estimator.estimateFromFile( temp );
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + id + ']';
    }

    private void copy() throws IOException {
        byte[] buf = new byte[ BlobStoreImpl.BUFFER_SIZE ];
        try {
            // Flushing before raising the count ensures a reader of the temp file finds every byte
            // that written promises.
            for (int n; (n = in.read( buf )) != -1; ) {
                out.write( buf, 0, n );
                out.flush();
                synchronized (this) {
                    written += n;
                    notifyAll();
                }
            }
        }
        finally {
            // The nested finally still closes the source when closing the temp output throws.
            try {
                out.close();
            }
            finally {
                in.close();
            }
        }

        // For example, an expected length of 100 with 90 bytes received throws here, and
        // doReplicate then calls fail.
        if (length != -1 && written != length) {
            throw new IOException( String.format( "Blob %s: source gave %d bytes, expected %d", id, written, length ) );
        }
    }

    private void commit() throws IOException {
        synchronized (store.getLock( id )) {
            List<MoveableFileInputStream> moving;
            synchronized (this) {
                moving = new ArrayList<MoveableFileInputStream>( readers );
            }

            List<MoveableFileInputStream> held = new ArrayList<MoveableFileInputStream>();
            File data = null;
            try {
                // Only readers whose preMove succeeded get postMove; if commitTempFile throws,
                // data stays null when it is passed to them.
                for (MoveableFileInputStream r : moving) {
                    r.preMove();
                    held.add( r );
                }
                data = store.commitTempFile( id );
            }
            finally {
                for (MoveableFileInputStream r : held) {
                    r.postMove( data );
                }
            }

            store.unregisterReplicator( this );
        }

        // Readers waiting at the end of the written bytes return end-of-stream only once the data
        // file is committed.
        synchronized (this) {
            done = true;
            notifyAll();
        }

        if (log.isDebugEnabled()) {
            log.debug( "Replicated blob " + id + ": " + written + " bytes" );
        }
    }

    private void fail() {
        synchronized (store.getLock( id )) {
            store.unregisterReplicator( this );
            store.deleteTempFile( id );
        }

        // Waiting readers rethrow this failure, even if unread bytes remain.
        synchronized (this) {
            failure = new IOException( "Replication of blob " + id + " failed" );
            notifyAll();
        }
    }

    private synchronized void remove( MoveableFileInputStream file ) {
        readers.remove( file );
    }

    /**
     * Waits until there are bytes at the given position or the blob is complete.
     *
     * @return the number of bytes there, 0 at the end of the blob
     */
    private synchronized long awaitData( long pos ) throws IOException {
        // The loop re-checks the condition after every wake-up, including spurious ones.
        while (failure == null && !done && written <= pos) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException( "Interrupted while waiting for blob " + id );
            }
        }
        if (failure != null) {
            throw failure;
        }
        // For example, with 8192 bytes written and pos at 4096, this returns 4096; it returns 0
        // only once done is set.
        return written - pos;
    }

    private class Reader extends InputStream {
        private final MoveableFileInputStream file;
        private long pos;

        Reader( MoveableFileInputStream file ) {
            this.file = file;
        }

        @Override
        public int read() throws IOException {
            // Goes through the bulk read and masks the byte into 0..255, so -1 means only end of
            // stream.
            byte[] b = new byte[1];
            return (read( b, 0, 1 ) == -1) ? -1 : (b[0] & 0xff);
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException {
            // A zero-length request returns at once instead of blocking on the copy.
            if (len == 0) {
                return 0;
            }
            long avail = awaitData( pos );
            if (avail == 0) {
                return -1;
            }
            // Reading at most avail bytes keeps the reader inside the flushed data; the int cast
            // holds because len is an int.
            int n = file.read( b, off, (int) Math.min( len, avail ) );
            if (n > 0) {
                pos += n;
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            // Unregistering first keeps a later commit from calling preMove on a closed file.
            remove( file );
            file.close();
        }
    }
}
