package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.fileutils.filelister.FileLister;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes files into an artifact set. The new contents replace the set's
 * contents on {@link #commit()}; {@link #abort()} drops them.
 */
public interface ArtifactSetBuilder {

    /**
     * Adds every file the lister lists.
     */
    public void addFromLister(FileLister lister) throws IOException;

    /**
     * Adds one file.
     *
     * @param content the data; <code>null</code> for a directory.
     */
    public void addItem(FileMetadata meta, InputStream content)
            throws IOException;

    public void commit() throws IOException;

    public void abort() throws IOException;

    /**
     * @return true if only metadata is stored.
     */
    public boolean isMetadataOnly();
}
