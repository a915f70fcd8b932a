package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Manager for a set of blobs held in a local store, replicating them from a remote source when required.
 * <p>
 * Each BM instance has a unique ID.
 */
public interface BlobManager {
    
    UUID getId();
    
    /**
     * Adds a blob to the local store.
     * @param in stream to read the added blob from.
     * @return ID of the newly added blob
     */
    UUID addBlob(InputStream in) throws IOException;
    
    /**
     * Adds a blob to the local store.
     * @param in source of the added blob.
     * @return ID of the newly added blob
     */
    UUID addBlob(BlobInputSource in) throws IOException;
    
    void removeBlobLocal(UUID id) throws IOException;
    
    /**
     * Opens the blob identified by <code>id</code>. If the blob is not locally available, replication from the
     * remote source is started, and the blob is read from the resulting local replica.
     */
    InputStream openBlob(UUID id) throws IOException;
    
    /**
     * Opens the blob identified by <code>id</code> only if it is locally available; silently returns <code>null</code>
     * if such a local replica could not be found.
     * <p>
     * This method does not query any remote resources.
     */
    InputStream openBlobLocal(UUID id) throws IOException;
    
    /**
     * Starts replication of the given blob. Replication may be asynchronous or synchronous depending on the semantics of
     * this BM.
     * 
     * @param id ID of the blob whose replication is to be started
     */
    void replicateBlob(UUID id) throws IOException;
    
    /**
     * Replicates the given blob if it is not locally available and waits until replication is completed.
     * 
     * @param id ID of the blob to replicate.
     */
    void replicateBlobSync(UUID id) throws IOException;
    
    /**
     * Starts replication if necessary and opens a stream to the local replica of the given blob.
     */
    InputStream replicateAndOpenBlob(UUID id) throws IOException;
    
    long estimateDiskUsage(UUID id) throws IOException;
    
    void start();
    
    void stop();
}
