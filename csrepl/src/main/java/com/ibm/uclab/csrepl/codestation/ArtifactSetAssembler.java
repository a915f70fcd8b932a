package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;

/**
 * Facility for writing the contents an artifact set to the
 * blob store.  The factory method which created this
 * assembler will determine the artifact set via
 * {@link ArtifactSetAssemblerOptions.ArtifactSetIdSource#getArtifactSetId()}.
 * This artifact set will be created on demand if does not already exist.
 * The contents of the artifact set will be the current contents
 * merged with the additional items written through this assembler.
 * 
 * It's important to call {@link #commit()} or {@link #abort()}
 * when finished with this assembler.  Failing to do so may
 * result in retaining references to temporary data.
 * 
 * This instance is NOT thread-safe.
 */
public interface ArtifactSetAssembler {

    /**
     * Adds file data and digests the bytes.  This operation
     * is a no-op if {@link #isMetadataOnly()} is true except
     * that the data source is read so that the digest can
     * be generated.
     */
    public DataHandle addData(
            DataSource dataSource) throws IOException;

    /**
     * Adds file metadata.
     */
    public MetadataHandle addMetadata(
            MetadataSource metadataSource) throws IOException;

    /**
     * Associates metadata with data.  This registers the
     * association of the metadata with the data described by
     * the handles.  This (new) association will hold if
     * {@link #commit()} succeeds.
     * 
     * When the handles are used as arguments this assembler,
     * the object must be returned by {@link #addMetadata(MetadataSource)}
     * and {@link #addData(DataSource)},
     * respectively.  After associating the objects, the metadata
     * handle cannot be associated again.
     */
    public void associate(
            MetadataHandle metadata,
            DataHandle data) throws IOException;

    /**
     * Merges the stuff from this build action with the originating
     * artifact set to get the new contents.
     * 
     * Adds the new artifact set to the blob store and then associates
     * the artifact set id with the new blob.  All locally
     * stored temporary data is removed.
     */
    public void commit() throws IOException;

    /**
     * Deletes the temporary data written by this object.
     */
    public void abort() throws IOException;

    /**
     * When true, ignores all data; only processes metadata.
     */
    public boolean isMetadataOnly();

    /**
     * Provides builders of different types of sources.
     */
    public ArtifactSetAssemblerSourceFactory getSourceFactory();

}
