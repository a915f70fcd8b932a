package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;

/**
 * Source of metadata for output.
 */
public abstract class MetadataSource {
    MetadataSource() {
        // package
    }

    /**
     * Gets the metadata.
     */
    abstract FileMetadata getMeta() throws IOException;
}
