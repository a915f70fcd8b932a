package com.ibm.uclab.csrepl.codestation;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The data of a file of an artifact set, with its metadata.
 */
public class CodestationInputStream extends FilterInputStream {

    private final FileMetadata meta;

    /**
     * @param data the data; <code>null</code> reads as empty (directories).
     */
    public CodestationInputStream(InputStream data, FileMetadata meta) {
        super(data != null ? data : new ByteArrayInputStream(new byte[0]));
        this.meta = meta;
    }

    public FileMetadata getMeta() {
        return meta;
    }
}
