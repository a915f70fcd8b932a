/*
 * Implements BlobStore as a store that holds nothing, for use when replication is off. Both
 * addBlob overloads throw UnsupportedOperationException, which is unchecked rather than
 * IOException. Lookups answer null, an empty list, false or zero. Removal and the lifecycle calls
 * do nothing, so callers must check for null from openBlob and getBlobMeta.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

public class BlobStoreNull implements BlobStore {
    /* ********************************************************************** *
     *  I/O Operations
     * ********************************************************************** */

    @Override
    public UUID addBlob( InputStream in ) throws IOException {
        throw new UnsupportedOperationException( "Replication not enabled" );
    }

    @Override
    public UUID addBlob( BlobInputSource in ) throws IOException {
        throw new UnsupportedOperationException( "Replication not enabled" );
    }

    @Override
    public InputStream openBlob( UUID id ) throws IOException {
        // Returns null rather than an empty stream, so any caller reading the result without a
        // check gets a NullPointerException.
        return null;
    }

    @Override
    public OpenBlobResponse openBlob( UUID id, ByteRange range ) throws IOException {
        return null;
    }

    @Override
    public BlobMetadata getBlobMeta( UUID id ) throws IOException {
        return null;
    }

    @Override
    public Iterable<BlobMetadata> getAllBlobMeta() throws IOException {
        //We can use the parameterized method because this implementation is thread-safe.
        return Collections.emptyList();
    }

    @Override
    public boolean hasBlob( UUID id ) {
        // Always false, in line with openBlob and getBlobMeta returning null for every id.
        return false;
    }

    @Override
    public boolean startReplication( UUID id, BlobSource source ) throws IOException {
        // False tells the caller that no replication was started, since this store can never hold
        // the copied blob.
        return false;
    }

    @Override
    public boolean replicate( UUID id, BlobSource source ) throws IOException {
        return false;
    }

    @Override
    public void removeBlob( UUID id ) throws IOException {
        // Removing any id, known or not, succeeds silently.
        return;
    }

    @Override
    public boolean pruneBlob( UUID id, long lastAccessed ) throws IOException {
        return false;
    }

    @Override
    public long estimateDiskUsage( UUID id ) throws IOException {
        // Zero because no blob ever occupies disk here.
        return 0;
    }

    /* ********************************************************************** *
     *  Lifecycle
     * ********************************************************************** */

    @Override
    public void start() {
        //Do nothing.
    }

    @Override
    public void stop() {
        //Do nothing.
    }
}
