package com.ibm.uclab.csrepl.ptrstore;

import java.io.IOException;
import java.util.UUID;

/**
 * Store of artifact set ID to blob ID mappings, updated by compare-and-set.
 * 
 * <p>The compare-and-set methods return {@code null} on success, and the current value
 * on conflict.</p>
 */
public interface PtrStore {
    
    UUID getBlobId(UUID artifactSetId) throws IOException;
    
    IDMapping getMapping(UUID artifactSetId) throws IOException;
    
    IDMapping compareAndSetMapping(IDMapping expected, IDMapping update) throws IOException;
    
    IDMapping compareAndRemoveMapping(IDMapping expected) throws IOException;
}
