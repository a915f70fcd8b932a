package com.ibm.uclab.csrepl.blobstore;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Creates the {@link BlobReplicator} that copies a blob into a store.
 */
interface BlobReplicatorFactory {

    /**
     * @param in the source; the replicator closes it
     * @param out the store's temp file; the replicator closes it
     * @param length the blob's length, or -1 if unknown
     */
    BlobReplicator create( BlobStoreImpl store, UUID id, InputStream in, OutputStream out, long length );
}
