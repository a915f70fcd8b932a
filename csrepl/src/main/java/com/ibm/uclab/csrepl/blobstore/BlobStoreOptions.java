/*
 * Reads two durations in milliseconds from system properties once, at construction. A default is
 * used when a property is missing or is not a number.
 */
package com.ibm.uclab.csrepl.blobstore;

/**
 * Options for a {@link BlobStoreImpl}. The defaults may be set with system
 * properties.
 */
public class BlobStoreOptions {
    private static final String MAX_TEMP_FILE_AGE_KEY = "com.ibm.uclab.csrepl.blobstore.BlobStoreImpl.maxTempFileAge";
    /**
     * Three days in milliseconds: 1000 * 60 * 60 * 24 * 3 = 259,200,000.
     */
    private static final long MAX_TEMP_FILE_AGE_DEFAULT = 1000*60*60*24*3;

    private static final String CLEANUP_INTERVAL_KEY = "com.ibm.uclab.csrepl.blobstore.BlobStoreImpl.cleanupInterval";
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long CLEANUP_INTERVAL_DEFAULT = 1000*60*60;

    private final long maxTempFileAge;
    private final long cleanupInterval;

    public BlobStoreOptions() {
        this.maxTempFileAge = Long.getLong(MAX_TEMP_FILE_AGE_KEY,
                MAX_TEMP_FILE_AGE_DEFAULT);
        this.cleanupInterval = Long.getLong(CLEANUP_INTERVAL_KEY,
                CLEANUP_INTERVAL_DEFAULT);
    }

    public long getMaxTempFileAge() {
        return maxTempFileAge;
    }

    public long getCleanupInterval() {
        return cleanupInterval;
    }

    /**
     * Fixed; no property changes it.
     */
    public boolean isOpenSetsLastModified() {
        return true;
    }
}
