package com.ibm.uclab.csrepl.ptrstore;

import java.io.IOException;

/**
 * Reads all mappings of a pointer store.
 */
public interface IDMappingReader {
    
    /**
     * Reads the next mapping.
     * @return the next mapping, or {@code null} when there is none left
     */
    IDMapping read() throws IOException;
}
