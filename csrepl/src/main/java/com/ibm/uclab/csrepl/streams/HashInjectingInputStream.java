package com.ibm.uclab.csrepl.streams;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Passes a stream through and appends the raw digest of its bytes at the
 * end, for {@link HashCheckingInputStream} to check.
 */
public class HashInjectingInputStream extends InputStream {
    private final InputStream in;
    private final MessageDigest digest;
    private byte[] trailer;
    private int trailerPos;
    private volatile boolean aborted;

    public HashInjectingInputStream(InputStream in, MessageDigest digest) {
        this.in = in;
        this.digest = digest;
    }

    /**
     * Makes every later read throw, so the receiver sees a failed transfer
     * instead of a complete one.
     */
    public void abort() {
        aborted = true;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkAborted();
        if (len == 0) {
            return 0;
        }
        if (trailer == null) {
            int n = in.read(b, off, len);
            checkAborted();
            if (n != -1) {
                digest.update(b, off, n);
                return n;
            }
            trailer = digest.digest();
        }
        if (trailerPos == trailer.length) {
            return -1;
        }
        int n = Math.min(len, trailer.length - trailerPos);
        System.arraycopy(trailer, trailerPos, b, off, n);
        trailerPos += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private void checkAborted() throws IOException {
        if (aborted) {
            throw new IOException("Aborted");
        }
    }
}
