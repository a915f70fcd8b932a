package com.ibm.uclab.csrepl.http.range;

/**
 * One HTTP byte range (RFC 7233): <code>first-last</code>, <code>first-</code>
 * or the suffix <code>-length</code>.
 */
public class ByteRange {
    private final long first;
    private final long last;
    private final long suffixLength;

    private ByteRange(long first, long last, long suffixLength) {
        this.first = first;
        this.last = last;
        this.suffixLength = suffixLength;
    }

    /**
     * The range <code>first-last</code>, both inclusive; <code>last</code> -1
     * runs to the end of the entity.
     */
    public static ByteRange range(long first, long last) {
        if (first < 0 || (last != -1 && last < first)) {
            throw new IllegalArgumentException("Invalid range: " + first + "-" + last);
        }
        return new ByteRange(first, last, -1);
    }

    /**
     * The last <code>length</code> bytes of the entity.
     */
    public static ByteRange suffix(long length) {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid suffix length: " + length);
        }
        return new ByteRange(-1, -1, length);
    }

    /**
     * Whether this range selects at least one byte of an entity of the given length.
     */
    public boolean isSatisfiable(long entityLength) {
        if (suffixLength != -1) {
            return suffixLength > 0 && entityLength > 0;
        }
        return first < entityLength;
    }

    /**
     * Offset of the first selected byte; the range must be satisfiable.
     */
    public long getAbsoluteOffset(long entityLength) {
        if (suffixLength != -1) {
            return Math.max(0, entityLength - suffixLength);
        }
        return first;
    }

    /**
     * Number of selected bytes; the range must be satisfiable.
     */
    public long getAbsoluteLength(long entityLength) {
        if (suffixLength != -1) {
            return Math.min(suffixLength, entityLength);
        }
        long end = (last == -1) ? entityLength - 1 : Math.min(last, entityLength - 1);
        return end - first + 1;
    }

    /**
     * This range as <code>first-last</code> within an entity of the given length.
     */
    public ByteRange asSatisfiedRange(long entityLength) {
        long offset = getAbsoluteOffset(entityLength);
        return range(offset, offset + getAbsoluteLength(entityLength) - 1);
    }

    /**
     * The range as in a Range header, without the unit: e.g. <code>0-99</code>, <code>100-</code>, <code>-50</code>.
     */
    @Override
    public String toString() {
        if (suffixLength != -1) {
            return "-" + suffixLength;
        }
        return first + "-" + (last == -1 ? "" : String.valueOf(last));
    }
}
