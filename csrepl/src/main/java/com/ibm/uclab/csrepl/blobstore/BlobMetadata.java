package com.ibm.uclab.csrepl.blobstore;

import java.util.UUID;

/**
 * ID, last access time and size of a stored blob.
 */
public class BlobMetadata {
    private final UUID id;
    private final long lastAccessed;
    private final long size;

    BlobMetadata( UUID id, long lastAccessed, long size ) {
        this.id = id;
        this.lastAccessed = lastAccessed;
        this.size = size;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Last access time in milliseconds; {@link BlobStore#pruneBlob(UUID, long)} expects it.
     */
    public long getLastAccessed() {
        return lastAccessed;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "BlobMetadata[" + id + ", lastAccessed=" + lastAccessed + ", size=" + size + ']';
    }
}
