package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.http.range.ByteContentRange;

import java.io.InputStream;

/**
 * Result of {@link BlobStore#openBlob(java.util.UUID, com.ibm.uclab.csrepl.http.range.ByteRange)}:
 * the content (of the range, if one was asked for), the range and the whole blob's length.
 */
public class OpenBlobResponse {
    private final InputStream content;
    private final ByteContentRange contentRange;
    private final long blobLength;

    OpenBlobResponse( InputStream content, ByteContentRange contentRange, long blobLength ) {
        this.content = content;
        this.contentRange = contentRange;
        this.blobLength = blobLength;
    }

    /**
     * The content; the caller closes it.
     */
    public InputStream getContent() {
        return content;
    }

    /**
     * The range of the content, or null if the whole blob was opened.
     */
    public ByteContentRange getContentRange() {
        return contentRange;
    }

    /**
     * Length of the whole blob, or -1 if unknown (while it is being replicated).
     */
    public long getBlobLength() {
        return blobLength;
    }
}
