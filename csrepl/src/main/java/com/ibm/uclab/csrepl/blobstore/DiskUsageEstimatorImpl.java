package com.ibm.uclab.csrepl.blobstore;

import java.io.File;

/**
 * Rounds a file's length up to whole 4 KiB blocks.
 */
class DiskUsageEstimatorImpl implements DiskUsageEstimator {
    private static final long BLOCK_SIZE = 4096;

    @Override
    public long estimateFromFile( File f ) {
        return (f.length() + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
    }
}
