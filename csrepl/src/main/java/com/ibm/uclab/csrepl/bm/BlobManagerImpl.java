/*
 * Manages blobs in a local BlobStore and, when a BmConnector is attached, replicates missing blobs
 * from the remote side through it. Starting and stopping go through a Lifecycle whose listener
 * runs start0 and stop0, which start the store before the connector and stop them in reverse
 * order. Once a connector is set, local additions are refused, so the store then gains blobs only
 * by replication; without one, replication requests return quietly. Reads try the store first and
 * fall back to replication, feeding the store a BlobSource that opens the blob through the
 * connector.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.blobstore.BlobSource;
import com.ibm.uclab.csrepl.blobstore.BlobStore;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

public class BlobManagerImpl implements BlobManager {
    private static final Logger log = Logger.getLogger(BlobManagerImpl.class);
    
    private final Lifecycle lifecycle;
    
    private final UUID id;
    
    private final BlobStore store;
    
    /**
     * Set at most once through setConnector; null means there is no remote side, which allows
     * local additions and turns replication into a no-op.
     */
    private BmConnector connector;
    
    public BlobManagerImpl(UUID id, BlobStore store) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        if (store == null) {
            throw new NullPointerException("store");
        }
        
        // The listener's callbacks forward to start0 and stop0, so start and stop only need to
        // call into the lifecycle.
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }
            
            @Override
            public void onStop() {
                stop0();
            }
        });
        this.id = id;
        this.store = store;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
    
    @Override
    public void start() {
        lifecycle.start();
    }
    
    @Override
    public void stop() {
        lifecycle.stop();
    }
    
    /**
     * Allowed before or after start but not after stop, and only once; a second call throws even
     * with the same connector. If the manager is already started, start0 has already run, so the
     * connector must be started here.
     */
    public synchronized void setConnector(BmConnector connector) {
        if (lifecycle.isStopped()) {
            throw new IllegalStateException("Stopped");
        }
        
        if (this.connector != null) {
            throw new IllegalStateException("Connector set");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Setting connector: " + connector);
        }
        
        this.connector = connector;
        if (lifecycle.isStarted()) {
            connector.start();
        }
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public UUID addBlob(InputStream in) throws IOException {
        // With a connector present, local contents must come from replication, so direct additions
        // are rejected.
        if (getConnector() != null) {
            throw new UnsupportedOperationException("Local modification disabled");
        }
        
        return store.addBlob(in);
    }

    @Override
    public UUID addBlob(BlobInputSource in) throws IOException {
        if (getConnector() != null) {
            throw new UnsupportedOperationException("Local modification disabled");
        }
        
        return store.addBlob(in);
    }
    
    @Override
    public void removeBlobLocal(UUID id) throws IOException {
        store.removeBlob(id);
    }
    
    @Override
    public InputStream openBlob(UUID id) throws IOException {
        // A non-null stream means a local replica exists and no replication is needed.
        final InputStream res = store.openBlob(id);
        if (res != null) {
            return res;
        }
        
        replicateBlob(id);
        
        // Can still return null, for example when no connector is set and replicateBlob returned
        // without acting.
        return store.openBlob(id);
    }

    @Override
    public InputStream openBlobLocal(UUID id) throws IOException {
        return store.openBlob(id);
    }

    @Override
    public void replicateBlob(UUID id) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Replicating " + id);
        }
        
        // A blob already in the store is never replicated again.
        if (store.hasBlob(id)) {
            if (log.isTraceEnabled()) {
                log.trace("Blob present; terminating replication");
            }
            
            return;
        }
        
        // Null when no connector is set; replication is then skipped without an error.
        final BlobSource source = createSource(id);
        if (source == null) {
            return;
        }
        
        store.startReplication(id, source);
    }
    
    @Override
    public void replicateBlobSync(UUID id) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Replicating " + id);
        }
        
        if (store.hasBlob(id)) {
            if (log.isTraceEnabled()) {
                log.trace("Blob present; terminating replication");
            }
            
            return;
        }
        
        final BlobSource source = createSource(id);
        if (source == null) {
            return;
        }
        
        // Unlike replicateBlob, this uses store.replicate rather than startReplication, matching
        // the waiting behaviour the interface describes.
        store.replicate(id, source);
    }

    @Override
    public InputStream replicateAndOpenBlob(UUID id) throws IOException {
        replicateBlob(id);
        
        return store.openBlob(id);
    }
    
    @Override
    public long estimateDiskUsage(UUID id) throws IOException {
        return store.estimateDiskUsage(id);
    }
    
    /**
     * Synchronized on the instance, the same lock setConnector holds, so callers see a connector
     * set from another thread.
     */
    synchronized BmConnector getConnector() {
        return connector;
    }
    
    private void start0() {
        store.start();
        // The connector may be absent here and be attached later; setConnector then starts it
        // itself.
        if (connector != null) {
            connector.start();
        }
        
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }
    
    private void stop0() {
        if (connector != null) {
            connector.stop();
        }
        store.stop();
        
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }
    
    /**
     * Returns null when there is no connector; otherwise the remote blob is opened only when the
     * store calls get.
     */
    private BlobSource createSource(final UUID id) {
        final BmConnector c = getConnector();
        if (c == null) {
            if (log.isTraceEnabled()) {
                log.trace("No remote connector; terminating replication");
            }
        
            return null;
        }
        
        return new BlobSource() {
            @Override
            public InputStream get() throws IOException {
                // Passes this manager's ID together with the blob ID; a null result means the
                // remote has no such blob and is handed to the store as is.
                final InputStream blob = c.openBlob(BlobManagerImpl.this.id, id);
                if (log.isTraceEnabled() && blob == null) {
                    log.trace("No remote blob " + BlobManagerImpl.this.id + "; terminating replication");
                }
                
                return blob;
            }
        };
    }
}
