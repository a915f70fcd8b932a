/*
 * Exposes a window of an underlying stream. The bytes before the window are skipped lazily on the
 * first read, and each read is capped by the bytes left in the range. Source data that runs out
 * before the window starts or ends raises EOFException instead of producing a short stream.
 * available reports 0 until the skip is done.
 */
package com.ibm.uclab.csrepl.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads <code>length</code> bytes of a stream, starting at <code>offset</code>.
 * The bytes before the offset are skipped on the first read.
 */
public class SubRangeInputStream extends InputStream {
    private final InputStream in;
    private long toSkip;
    private long remaining;

    public SubRangeInputStream(InputStream in, long offset, long length) {
        this.in = in;
        this.toSkip = offset;
        this.remaining = length;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        skipToOffset();
        if (remaining == 0) {
            return -1;
        }
        // Capping len by remaining keeps the read inside the range; the cast cannot overflow,
        // because the minimum never exceeds len.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n == -1) {
            throw new EOFException("Stream ended " + remaining + " bytes before the end of the range");
        }
        remaining -= n;
        return n;
    }

    @Override
    public int available() throws IOException {
        // Before the offset is reached, none of the range's bytes are ready, so 0 is reported.
        if (toSkip > 0) {
            return 0;
        }
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private void skipToOffset() throws IOException {
        while (toSkip > 0) {
            long n = in.skip(toSkip);
            // skip may return 0 before the end, so one byte is read to tell end of stream apart
            // from a skip that made no progress. With offset 10 and skip always returning 0, ten
            // single bytes are read.
            if (n <= 0) {
                if (in.read() == -1) {
                    throw new EOFException("Stream ended " + toSkip + " bytes before the start of the range");
                }
                n = 1;
            }
            toSkip -= n;
        }
    }
}
