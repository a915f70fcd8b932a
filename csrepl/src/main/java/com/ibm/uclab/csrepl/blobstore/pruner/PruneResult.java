/*
 * Immutable pair of counts a Pruner returns from one prune call: how many blobs it removed and how
 * many bytes those blobs held.
 */
package com.ibm.uclab.csrepl.blobstore.pruner;

/**
 * What a {@link Pruner} removed.
 */
public class PruneResult {
    private final long blobsPruned;
    private final long bytesPruned;

    public PruneResult( long blobsPruned, long bytesPruned ) {
        this.blobsPruned = blobsPruned;
        this.bytesPruned = bytesPruned;
    }

    public long getBlobsPruned() {
        return blobsPruned;
    }

    public long getBytesPruned() {
        return bytesPruned;
    }
}
