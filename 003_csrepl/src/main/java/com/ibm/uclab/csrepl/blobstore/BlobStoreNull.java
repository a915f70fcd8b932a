package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

public class BlobStoreNull implements BlobStore {
    @Override
    public UUID addBlob( InputStream in ) throws IOException {
        throw new UnsupportedOperationException("Replication not enabled");
    }

    @Override
    public InputStream openBlob( UUID id ) throws IOException {
        return null;
    }

    @Override
    public BlobMetadata getBlobMeta( UUID id ) throws IOException  {
        return null;
    }

    @Override
    public Iterable<BlobMetadata> getAllBlobMeta() throws IOException {
        return Collections.emptyList();
    }

    @Override
    public boolean hasBlob( UUID id )  {
        return false;
    }

    @Override
    public boolean startReplication( UUID id, BlobSource source )
            throws IOException {
        return false;
    }


    @Override
    public boolean replicate( UUID id, BlobSource source )
            throws IOException {
        return false;
    }

    @Override
    public void removeBlob( UUID id ) throws IOException {
    }

    @Override
    public boolean pruneBlob( UUID id, long lastAccessed )
    throws IOException  {
        return false;
    }

    @Override
    public long estimateDiskUsage( UUID id ) throws IOException {
        return 0;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
