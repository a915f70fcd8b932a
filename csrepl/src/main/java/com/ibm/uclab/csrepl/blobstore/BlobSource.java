package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Remote source of a blob to replicate.
 */
public interface BlobSource {

    /**
     * Opens the blob's content.
     *
     * @return the content, or null if the source does not have the blob
     */
    InputStream get() throws IOException;
}
