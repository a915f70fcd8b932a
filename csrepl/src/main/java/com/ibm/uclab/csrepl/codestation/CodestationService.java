package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Storage of artifact sets as aggregates of blobs. In CodestationServiceImpl every operation
 * except start and stop throws unless the service has been started.
 */
public interface CodestationService {
    
    /**
     * Must run before any other operation.
     */
    public void start();

    /**
     * After this, the other operations are rejected again by the lifecycle check.
     */
    public void stop();

    /**
     * File contents
     */
    public CodestationInputStream openFile(
            UUID artifactSetId, 
            String path) throws IOException;

    /**
     * Opens an artifact set for reading.
     */
    public ArtifactSetReader openArtifactSet(
            UUID artifactSetId,
            Filter filter) throws IOException;

    /**
     * Adds file contents of an artifact set to the zip
     */
    public void addToZip(
            UUID artifactSetId,
            ZipArchiveOutputStream zip,
            String root) throws IOException;

    /**
     * Provides a list of files in an artifact set.
     */
    public List<FileMetadata> getMetadata(
            final UUID artifactSetId,
            final Filter filter) throws IOException;
    
    /**
     * CodestationServiceImpl throws FileNotFoundException when no artifact set has this ID.
     */
    public void deleteArtifactSet(UUID artifactSetId) throws IOException;
    
    /**
     * It is the caller's responsibility to call
     * {@link ArtifactSetBuilder#abort()} for all creations where
     * {@link ArtifactSetBuilder#commit()} is not called.
     */
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) 
            throws IOException;

    /**
     * Creates an assembler for on-demand population of an artifact set.
     */
    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options)
            throws IOException;

    /**
     * Creates a builder which ignores all data and only writes metadata.
     */
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) 
            throws IOException;

    /**
     * Gets the metadata-only status of the artifact set.
     * 
     * @return true for metadata-only; otherwise false.
     */
    public boolean isMetadataOnly(UUID artifactSetId) throws IOException;

    /**
     * Returns an estimate of the disk space used to store the artifacts
     * represented by the given artifactSetId
     *
     * @param artifactSetId the id of the artifact set to check
     */
    public long estimateDiskUsage(
            final UUID artifactSetId) throws IOException;

    /**
     * Gets the geo tags for an artifact set.
     */
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException;

    /**
     * Sets the geo tags for an artifact set.
     */
    public void setGeoTags(
            UUID artifactSetId,
            Collection<String> geoTags) throws IOException;
    
}
