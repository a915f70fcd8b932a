package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;

/**
 * Reads the files of an artifact set one after the other.
 */
public interface ArtifactSetReader {

    /**
     * Reads the next file. The stream of the previous file is no longer
     * readable.
     *
     * @return the file, or <code>null</code> at the end.
     */
    public CodestationInputStream read() throws IOException;

    public void close() throws IOException;
}
