package com.ibm.uclab.csrepl.codestation;

import java.io.InputStream;

/**
 * Factory methods for artifact set readers.
 */
public class ArtifactSetReaders {

    private ArtifactSetReaders() {
    }

    /**
     * Reads the files of a <code>multipart/mixed</code> stream, as
     * {@link com.ibm.uclab.csrepl.streams.ArtifactSetReaderInputStream}
     * writes it.
     */
    public static ArtifactSetReader fromMultipart(InputStream in,
            String boundary) {
        return new ArtifactSetReaderMultipart(in, boundary);
    }

    /**
     * @return a reader without files.
     */
    public static ArtifactSetReader empty() {
        return new ArtifactSetReader() {
            @Override
            public CodestationInputStream read() {
                return null;
            }

            @Override
            public void close() {
            }
        };
    }
}
