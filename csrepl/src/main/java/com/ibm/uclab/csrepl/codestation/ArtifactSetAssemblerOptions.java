package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.util.UUID;

/**
 * Options which guide the creation of an artifact
 * set assembler.
 */
public class ArtifactSetAssemblerOptions {

    /**
     * When true, only stores metadata.
     * Default false.
     */
    private boolean metadataOnly;

    /**
     * Determines the ID of the artifact set.
     * Required property.
     */
    private ArtifactSetIdSource artifactSetIdSource;

    /**
     * Creates an instance with default settings.
     * Caller must set {@link #setArtifactSetIdSource(ArtifactSetIdSource)}.
     */
    public ArtifactSetAssemblerOptions() {
    }

    /**
     * Creates an instance with a fixed artifact set ID.
     */
    public ArtifactSetAssemblerOptions(final UUID artifactSetId) {
        setArtifactSetIdSource(new ArtifactSetIdSource() {
            @Override
            public UUID getArtifactSetId() {
                return artifactSetId;
            }
        });
    }

    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    public void setMetadataOnly(boolean metadataOnly) {
        this.metadataOnly = metadataOnly;
    }

    public ArtifactSetIdSource getArtifactSetIdSource() {
        return artifactSetIdSource;
    }

    public void setArtifactSetIdSource(ArtifactSetIdSource artifactSetIdSource) {
        this.artifactSetIdSource = artifactSetIdSource;
    }

    public ArtifactSetAssemblerOptions copy() {
        ArtifactSetAssemblerOptions copy = new ArtifactSetAssemblerOptions();
        copy.metadataOnly = metadataOnly;
        copy.artifactSetIdSource = artifactSetIdSource;
        return copy;
    }

    /**
     * Gets the ID of the artifact set to build.  This value is
     * required for the creation of an assembler and is read when
     * {@link ArtifactSetAssembler#commit()} is called.
     */
    public static interface ArtifactSetIdSource {
        public UUID getArtifactSetId() throws IOException;
    }

}
