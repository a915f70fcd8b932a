package com.ibm.uclab.csrepl.streams;

import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Writes the files of an artifact set reader as <code>multipart/mixed</code>
 * with a random boundary: each file is two parts, its metadata JSON and
 * then its data.
 */
public class ArtifactSetReaderInputStream extends InputStream {
    private static final String META_HEADERS =
            "Content-Type: application/json; charset=UTF-8\r\n\r\n";
    private static final String DATA_HEADERS =
            "Content-Type: application/octet-stream\r\n\r\n";

    private final ArtifactSetReader reader;
    private final String boundary;
    /** The part of the output being read. */
    private InputStream cur;
    /** The current file. */
    private CodestationInputStream file;
    /** Whether the data of the current file comes next. */
    private boolean dataPending;
    private boolean ended;

    public ArtifactSetReaderInputStream(ArtifactSetReader reader) {
        this.reader = reader;
        this.boundary = "cs-" + UUID.randomUUID().toString().replace("-", "");
    }

    public String getBoundary() {
        return boundary;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (true) {
            if (cur == null && !next()) {
                return -1;
            }
            int n = cur.read(b, off, len);
            if (n != -1) {
                return n;
            }
            cur = null;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (file != null) {
                file.close();
            }
        }
        finally {
            reader.close();
        }
    }

    /**
     * Moves on to the next piece of output.
     *
     * @return false at the end.
     */
    private boolean next() throws IOException {
        if (ended) {
            return false;
        }
        if (dataPending) {
            dataPending = false;
            cur = file;
            return true;
        }
        String sep = (file == null) ? "--" + boundary : "\r\n--" + boundary;
        if (file != null) {
            file.close();
        }
        file = reader.read();
        if (file == null) {
            ended = true;
            cur = utf8(sep + "--\r\n");
            return true;
        }
        String json = file.getMeta().toJSON().toString();
        cur = utf8(sep + "\r\n" + META_HEADERS + json
                + "\r\n--" + boundary + "\r\n" + DATA_HEADERS);
        dataPending = true;
        return true;
    }

    private static InputStream utf8(String s) {
        return new ByteArrayInputStream(s.getBytes(IO.utf8()));
    }
}
