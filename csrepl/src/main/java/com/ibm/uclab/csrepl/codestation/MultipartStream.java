package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the parts of a multipart (RFC 2046) stream. A part's body ends at
 * CRLF, "--" and the boundary.
 */
class MultipartStream {

    private final InputStream in;
    /** CRLF "--" boundary. */
    private final byte[] delimiter;
    private final byte[] buf;
    private int head;
    private int tail;
    /** Where the delimiter starts: 2 (no CRLF) before the first boundary. */
    private int delimiterStart;
    /** The body stream handed out last; only it may read. */
    private InputStream body;

    MultipartStream(InputStream in, byte[] boundary, int bufSize) {
        this.in = in;
        delimiter = new byte[boundary.length + 4];
        delimiter[0] = '\r';
        delimiter[1] = '\n';
        delimiter[2] = '-';
        delimiter[3] = '-';
        System.arraycopy(boundary, 0, delimiter, 4, boundary.length);
        buf = new byte[Math.max(bufSize, 2 * delimiter.length)];
    }

    /**
     * Skips what precedes the first boundary, and that boundary.
     *
     * @return true if a part follows.
     */
    boolean skipPreamble() throws IOException {
        delimiterStart = 2;
        try {
            discardBody();
        }
        finally {
            delimiterStart = 0;
        }
        head += delimiter.length - 2;
        return readBoundaryEnd();
    }

    /**
     * Skips the rest of the current body and the boundary after it.
     *
     * @return true if another part follows; false at the closing boundary.
     */
    boolean readBoundary() throws IOException {
        discardBody();
        head += delimiter.length;
        return readBoundaryEnd();
    }

    /**
     * Skips the headers of a part, up to the empty line.
     */
    void readHeaders() throws IOException {
        int lineLength = 0;
        int prev = -1;
        while (true) {
            int b = readByte();
            if (b == '\n' && prev == '\r' && lineLength == 1) {
                return;
            }
            lineLength = (b == '\n') ? 0 : lineLength + 1;
            prev = b;
        }
    }

    /**
     * Copies the body of a part.
     *
     * @throws IOException if it holds more than maxBytes.
     */
    void readBodyData(OutputStream out, int maxBytes) throws IOException {
        long total = 0;
        int n;
        while ((n = bodyBytes()) > 0) {
            total += n;
            if (total > maxBytes) {
                throw new IOException("Part longer than " + maxBytes + " bytes");
            }
            out.write(buf, head, n);
            head += n;
        }
    }

    /**
     * @return the body of the current part, readable until the next call of
     *         this object.
     */
    InputStream getBodyData() {
        body = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (body != this) {
                    return -1;
                }
                int n = Math.min(len, bodyBytes());
                if (n <= 0) {
                    return (len == 0) ? 0 : -1;
                }
                System.arraycopy(buf, head, b, off, n);
                head += n;
                return n;
            }
        };
        return body;
    }

    void close() throws IOException {
        in.close();
    }

    private void discardBody() throws IOException {
        body = null;
        int n;
        while ((n = bodyBytes()) > 0) {
            head += n;
        }
    }

    /**
     * Reads what follows a boundary: "--" ends the stream, CRLF starts a part.
     */
    private boolean readBoundaryEnd() throws IOException {
        int b1 = readByte();
        int b2 = readByte();
        if (b1 == '-' && b2 == '-') {
            return false;
        }
        if (b1 == '\r' && b2 == '\n') {
            return true;
        }
        throw new IOException("Malformed multipart boundary");
    }

    private int readByte() throws IOException {
        if (head == tail && !fill()) {
            throw new IOException("Unexpected end of multipart stream");
        }
        return buf[head++] & 0xff;
    }

    /**
     * @return the number of body bytes at the head of the buffer (more may
     *         follow); 0 if the delimiter is at the head.
     */
    private int bodyBytes() throws IOException {
        int length = delimiter.length - delimiterStart;
        while (true) {
            int i = findDelimiter();
            if (i > head) {
                return i - head;
            }
            if (tail - head >= length) {
                return 0;
            }
            if (!fill()) {
                throw new IOException("Unexpected end of multipart stream");
            }
        }
    }

    /**
     * @return where the delimiter, or a part of it cut off by the end of the
     *         buffer, starts; tail if nowhere.
     */
    private int findDelimiter() {
        for (int i = head; i < tail; i++) {
            int j = delimiterStart;
            int k = i;
            while (j < delimiter.length && k < tail && buf[k] == delimiter[j]) {
                j++;
                k++;
            }
            if (j == delimiter.length || k == tail) {
                return i;
            }
        }
        return tail;
    }

    /**
     * Moves the unread bytes to the start of the buffer and reads more.
     *
     * @return false at the end of the input.
     */
    private boolean fill() throws IOException {
        System.arraycopy(buf, head, buf, 0, tail - head);
        tail -= head;
        head = 0;
        int n = in.read(buf, tail, buf.length - tail);
        if (n == -1) {
            return false;
        }
        tail += n;
        return true;
    }
}
