package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.util.Check;

import java.io.InputStream;

/**
 * Data source that reads a stream.
 */
class DataSourceStream extends DataSource {
    /** The data. */
    private final InputStream stream;


    /**
     * Creates an instance.
     */
    DataSourceStream(InputStream stream) {
        Check.nonNull(stream);

        this.stream = stream;
    }


    @Override
    InputStream getStream() {
        return stream;
    }
}
