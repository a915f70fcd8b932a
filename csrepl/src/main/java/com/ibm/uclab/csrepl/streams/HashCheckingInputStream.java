/*
 * Checks a stream whose last digestLength bytes are the digest of everything before them. The end
 * is known only when the source returns -1, so read keeps more than digestLength bytes buffered.
 * It hands out, and feeds to the digest, only bytes that cannot belong to the trailer. At the end,
 * check compares the computed digest with the bytes still held back.
 */
package com.ibm.uclab.csrepl.streams;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Reads a stream written by {@link HashInjectingInputStream}: passes all but
 * the trailing digest and, at the end, throws if the digest differs.
 */
public class HashCheckingInputStream extends InputStream {
    private final InputStream in;
    private final MessageDigest digest;
    private final int digestLength;
    /** Bytes read but not passed on; the last digestLength may be the digest. */
    private final byte[] buf;
    private int count;
    private boolean checked;

    public HashCheckingInputStream(InputStream in, MessageDigest digest) {
        this.in = in;
        this.digest = digest;
        this.digestLength = digest.getDigestLength();
        this.buf = new byte[digestLength + 8192];
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (checked) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        // This fills until at least one byte beyond a possible digest is held: with a 32-byte
        // digest, count must reach 33 before one byte can be released.
        while (count <= digestLength) {
            int n = in.read(buf, count, buf.length - count);
            if (n == -1) {
                check();
                return -1;
            }
            count += n;
        }
        // n never exceeds count minus digestLength, so the last digestLength bytes always stay
        // buffered.
        int n = Math.min(len, count - digestLength);
        System.arraycopy(buf, 0, b, off, n);
        digest.update(buf, 0, n);
        // Moving the kept bytes to the front keeps the free space at the end of buf for the next
        // fill.
        System.arraycopy(buf, n, buf, 0, count - n);
        count -= n;
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private void check() throws IOException {
        // Fewer bytes than a digest means the trailer itself was cut short.
        if (count < digestLength) {
            throw new IOException("Stream ended before its " + digest.getAlgorithm() + " digest");
        }
        // count equals digestLength here, because end of stream is seen only while count is at
        // most digestLength, and smaller counts were rejected above.
        if (!MessageDigest.isEqual(digest.digest(), Arrays.copyOf(buf, count))) {
            throw new IOException(digest.getAlgorithm() + " digest mismatch");
        }
        // After a successful check, every later read returns -1 at once.
        checked = true;
    }
}
