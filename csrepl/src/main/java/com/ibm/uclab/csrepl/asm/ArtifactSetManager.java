package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;
import com.torrotix.commons.util.Check;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * Maps artifact set IDs to the blob IDs of their tables, over a {@link PtrStore}.
 */
public class ArtifactSetManager {
    
    private final PtrStore ptrStore;
    
    public ArtifactSetManager(PtrStore ptrStore) {
        Check.nonNull(ptrStore, "ptrStore");
        this.ptrStore = ptrStore;
    }
    
    /**
     * Gets the table blob ID of an artifact set.
     * @return the blob ID, or {@code null} if the artifact set is unknown
     */
    public UUID getBlobId(UUID artifactSetId) throws IOException {
        return this.ptrStore.getBlobId(artifactSetId);
    }
    
    /**
     * Creates or replaces the table blob ID of an artifact set, keeping its tags and properties.
     */
    public void setBlobId(UUID artifactSetId, UUID blobId) throws IOException {
        IDMapping current = this.ptrStore.getMapping(artifactSetId);
        while (true) {
            IDMapping update = (current == null)
              ? new IDMapping(artifactSetId, blobId)
              : current.withBlobId(blobId);
            IDMapping conflict = this.ptrStore.compareAndSetMapping(current, update);
            if (conflict == null) {
                return;
            }
            
            current = conflict;
        }
    }
    
    /**
     * Removes the mapping of an artifact set.
     * @return {@code false} if there was none
     */
    public boolean deleteArtifactSet(UUID artifactSetId) throws IOException {
        IDMapping current = this.ptrStore.getMapping(artifactSetId);
        while (current != null) {
            IDMapping conflict = this.ptrStore.compareAndRemoveMapping(current);
            if (conflict == null) {
                return true;
            }
            
            current = conflict;
        }
        
        return false;
    }
    
    /**
     * Gets the geographic tags of an artifact set.
     * @throws FileNotFoundException if the artifact set is unknown
     */
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        return getExisting(artifactSetId).getGeoTags();
    }
    
    /**
     * Replaces the geographic tags of an artifact set.
     * @throws FileNotFoundException if the artifact set is unknown
     */
    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException {
        IDMapping current = getExisting(artifactSetId);
        while (true) {
            IDMapping conflict = this.ptrStore.compareAndSetMapping(current,
              current.withGeoTags(geoTags));
            if (conflict == null) {
                return;
            }
            
            current = conflict;
        }
    }
    
    private IDMapping getExisting(UUID artifactSetId) throws IOException {
        IDMapping m = this.ptrStore.getMapping(artifactSetId);
        if (m == null) {
            throw new FileNotFoundException("Artifact set not found: " + artifactSetId);
        }
        
        return m;
    }
}
