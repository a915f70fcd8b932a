package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.util.Check;

/**
 * Metadata source that contains the metadata directly.
 */
class MetadataSourceFileMetadata extends MetadataSource {
    /** The metadata. */
    private final FileMetadata meta;
    

    /**
     * Creates an instance.
     */
    MetadataSourceFileMetadata(FileMetadata meta) {
        Check.nonNull(meta);

        this.meta = meta;
    }


    @Override
    FileMetadata getMeta() {
        return meta;
    }
}
