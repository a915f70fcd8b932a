package com.ibm.uclab.csrepl.http.range;

/**
 * The byte range of a partial response, as in a Content-Range header.
 */
public class ByteContentRange {
    private final long first;
    private final long last;
    private final long entityLength;

    private ByteContentRange(long first, long last, long entityLength) {
        this.first = first;
        this.last = last;
        this.entityLength = entityLength;
    }

    /**
     * @param range a satisfied range (<code>first-last</code>, see {@link ByteRange#asSatisfiedRange(long)})
     * @param entityLength length of the whole entity
     */
    public static ByteContentRange forKnownLengthEntity(ByteRange range, long entityLength) {
        if (range.getLast() == -1 || range.getLast() >= entityLength) {
            throw new IllegalArgumentException("Not a satisfied range: " + range + " of " + entityLength);
        }
        return new ByteContentRange(range.getFirst(), range.getLast(), entityLength);
    }

    /**
     * The Content-Range header value, e.g. <code>bytes 0-99/1000</code>.
     */
    @Override
    public String toString() {
        return "bytes " + first + "-" + last + "/" + entityLength;
    }
}
