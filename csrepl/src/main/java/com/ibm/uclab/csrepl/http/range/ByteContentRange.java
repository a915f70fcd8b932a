package com.ibm.uclab.csrepl.http.range;

/**
 * The byte range of a partial response, as in a Content-Range header.
 */
public class ByteContentRange {
    private final ByteRange range;
    private final long entityLength;

    private ByteContentRange(ByteRange range, long entityLength) {
        this.range = range;
        this.entityLength = entityLength;
    }

    /**
     * @param range a satisfied range (<code>first-last</code>, see {@link ByteRange#asSatisfiedRange(long)})
     * @param entityLength length of the whole entity
     */
    public static ByteContentRange forKnownLengthEntity(ByteRange range, long entityLength) {
        return new ByteContentRange(range, entityLength);
    }

    /**
     * The Content-Range header value, e.g. <code>bytes 0-99/1000</code>.
     */
    @Override
    public String toString() {
        return "bytes " + range + "/" + entityLength;
    }
}
