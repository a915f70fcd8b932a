package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;

/**
 * Opens the data files and the file table of an aggregate by name, for
 * aggregates that are read without a perm directory.
 */
public interface StreamFactory {

    /**
     * @param name The name of a data file or of the file table.
     * @return A new stream positioned at the start of the named file.
     * @throws java.io.FileNotFoundException If there is no such file.
     */
    SeekableInputStream openInput(String name) throws IOException;
}
