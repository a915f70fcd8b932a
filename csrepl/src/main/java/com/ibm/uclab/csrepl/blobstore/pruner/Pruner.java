package com.ibm.uclab.csrepl.blobstore.pruner;

import com.ibm.uclab.csrepl.blobstore.BlobStore;

import java.io.IOException;

/**
 * Chooses blobs to prune from a store; the store's cleaner runs it on each pass.
 */
public interface Pruner {

    PruneResult prune( BlobStore store ) throws IOException;
}
