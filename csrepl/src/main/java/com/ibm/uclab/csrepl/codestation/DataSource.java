package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of file data for an assembler.
 */
public abstract class DataSource {
    DataSource() {
        // package
    }

    /**
     * Gets the data; the caller closes it.
     */
    abstract InputStream getStream() throws IOException;
}
