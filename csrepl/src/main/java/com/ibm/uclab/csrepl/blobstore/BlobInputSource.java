package com.ibm.uclab.csrepl.blobstore;

import java.io.File;
import java.io.IOException;

/**
 * Content of a blob to add to a {@link BlobStore}.
 */
public interface BlobInputSource {

    /**
     * Writes the content to <code>target</code>, which does not exist yet.
     */
    void writeTo( File target ) throws IOException;
}
