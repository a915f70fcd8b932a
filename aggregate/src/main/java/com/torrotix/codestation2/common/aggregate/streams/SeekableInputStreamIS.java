/*
 * Adapts a plain InputStream to the seekable interface, supporting forward seeks only. Reads and
 * skips add to a byte counter that serves as the current position, and the total length is always
 * reported as unknown.
 */
package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.InputStream;

final class SeekableInputStreamIS extends SeekableInputStream {

    private final InputStream in;
    private long pos;

    SeekableInputStreamIS(InputStream in) {
        this.in = in;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public synchronized void seek(long position) throws IOException {
        // An InputStream cannot rewind, so a seek to an earlier position fails.
        if (position < pos) {
            throw new IOException("Reverse seek not supported");
        } else if (position > pos) {
            long len = position - pos;
            long n, prevN = -1;
            while (len > 0) {
                n = in.skip(len);
                pos += n;
                len -= n;
                // Stops after two zero-byte skips in a row so a stream that will not advance
                // cannot loop forever. For example, skip returning 0 and then 0 leaves len above
                // zero, and the seek fails.
                if (n == 0 && prevN == 0) {
                    break;
                } else {
                    prevN = n;
                }
            }
            if (len > 0) {
                throw new IOException("Cannot reposition to " + position);
            }
        }
    }

    @Override
    public synchronized long position() {
        return pos;
    }

    @Override
    public long length() {
        return -1;
    }

    @Override
    public synchronized int read() throws IOException {
        int n = in.read();
        if (n != -1) {
            pos += 1;
        }
        return n;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // A return of 0 or -1 leaves the position unchanged.
        if (n > 0) {
            pos += n;
        }
        return n;
    }
}
