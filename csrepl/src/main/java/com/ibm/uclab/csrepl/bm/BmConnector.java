package com.ibm.uclab.csrepl.bm;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Connects a {@link BlobManagerImpl} to the remote source it replicates blobs from.
 * The blob manager starts and stops it with itself.
 */
public interface BmConnector {

    void start();

    void stop();

    /**
     * Opens a blob at the remote source.
     *
     * @param bmId ID of the asking blob manager
     * @param blobId ID of the blob
     * @return the blob's content, or null if the source does not have it
     */
    InputStream openBlob(UUID bmId, UUID blobId) throws IOException;
}
