/*
 * Creates a BlobReplicator for each request, passing the store, blob ID, streams and length
 * through unchanged.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BlobReplicatorFactoryImpl implements BlobReplicatorFactory {

    @Override
    public BlobReplicator create( BlobStoreImpl store, UUID id, InputStream in, OutputStream out, long length ) {
        return new BlobReplicator( store, id, in, out, length );
    }
}
