/*
 * Exposes a fixed-length section of another stream as its own stream, with an integer type tag.
 * Both read methods cap each read at the bytes still remaining, report end of stream once that
 * count reaches zero, and throw if the underlying stream ends first. Closing drains whatever is
 * left of the section so the underlying stream is left just past it; the underlying stream itself
 * is not closed.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.InputStream;

class SectionInputStream
    extends InputStream {
    private final int type;
    private InputStream in;
    private long length;
    private long remaining;

    SectionInputStream(int type, InputStream in, long length) {
        this.type = type;
        this.in = in;
        this.length = length;
        this.remaining = length;
    }

    public int getType() {
        return this.type;
    }

    public synchronized long getLength() {
        return this.length;
    }

    public synchronized long getRemaining() {
        return remaining;
    }

    public synchronized boolean isOpen() {
        return this.in != null;
    }

    public synchronized int read()
        throws IOException {
        if (this.in == null) {
            throw new IOException("stream closed");
        }
        if (this.remaining <= 0) {
            return -1;
        }
        int b = this.in.read();
        if (b != -1) {
            this.remaining -= 1;
        }
        // The underlying stream ended before the declared length was consumed, so the section is
        // reported as truncated rather than as a normal end.
        if ((b == -1) && (this.remaining > 0)) {
            throw new IOException("stream truncated");
        }
        return b;
    }

    @Override
    public int read(byte[] b)
        throws IOException {
        return read(b, 0, b.length);
    }

    public synchronized int read(byte[] b, int off, int len)
        throws IOException {
        if (this.in == null) {
            throw new IOException("stream closed");
        }
        if (this.remaining <= 0) {
            return -1;
        }
        // The int cast is safe because the result never exceeds len; with 10 bytes remaining and a
        // 4096-byte buffer, at most 10 bytes are requested.
        len = (int) Math.min(this.remaining, len);
        int n = this.in.read(b, off, len);
        if (n != -1) {
            this.remaining -= n;
        }
        if ((n == -1) && (this.remaining > 0)) {
            throw new IOException("stream truncated");
        }
        return n;
    }

    @Override
    public synchronized void close()
        throws IOException {
        if (this.in != null) {
            byte[] buf = new byte[4096];
            // Draining goes through read, so a truncated section makes close throw and leaves the
            // stream open.
            while (read(buf) != -1) { }
            this.in = null;
            this.remaining = 0L;
        }
    }
}
