package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.IOException;
import java.util.UUID;

/**
 * A requested range selects no byte of the blob (HTTP 416).
 */
public class UnsatisfiableRangeException extends IOException {
    private static final long serialVersionUID = 1L;

    UnsatisfiableRangeException( UUID id, ByteRange range, long blobLength, String message ) {
        super( message );
    }
}
