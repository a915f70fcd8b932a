package com.ibm.uclab.csrepl.codestation;

import java.io.InputStream;

/**
 * Factory methods to create sources used to populate an
 * artifact set.
 */
public abstract class ArtifactSetAssemblerSourceFactory {

    ArtifactSetAssemblerSourceFactory() {
    }

    /**
     * Creates an instance that will read metadata from in memory.
     */
    public MetadataSource createMetadataSourceFromFileMetadata(FileMetadata meta) {
        return new MetadataSourceFileMetadata(meta);
    }

    /**
     * Creates an instance which will read the input stream.
     */
    public DataSource createDataSourceFromInputStream(InputStream stream) {
        return new DataSourceStream(stream);
    }

}
