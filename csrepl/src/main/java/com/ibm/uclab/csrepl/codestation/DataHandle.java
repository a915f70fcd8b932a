package com.ibm.uclab.csrepl.codestation;

/**
 * Used to handle data access.
 * 
 * @see DataSource
 */
public abstract class DataHandle {
    DataHandle() {
        // package
    }
}
