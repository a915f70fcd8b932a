package com.ibm.uclab.csrepl.codestation;

/**
 * Used to handle metadata access.
 * 
 * @see MetadataSource
 */
public abstract class MetadataHandle {
    MetadataHandle() {
        // package
    }
}
