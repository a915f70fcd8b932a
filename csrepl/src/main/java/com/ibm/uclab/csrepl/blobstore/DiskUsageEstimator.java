package com.ibm.uclab.csrepl.blobstore;

import java.io.File;
import java.io.IOException;

/**
 * Estimates the disk space a file takes.
 */
interface DiskUsageEstimator {

    /**
     * @return bytes used, 0 if the file does not exist
     */
    long estimateFromFile( File f ) throws IOException;
}
