/*
 * Reads artifacts from a multipart stream in which each artifact is a pair of parts: a JSON
 * metadata part followed by a data part. Each read() call advances past the next boundary, parses
 * the metadata, and returns the data part wrapped with that metadata. The started, ended and
 * hasNext flags track where the reader is in the stream. Once no parts remain, the rest of the
 * input is discarded and every later call returns null.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class ArtifactSetReaderMultipart implements ArtifactSetReader {
    private static final Logger log =
            Logger.getLogger(ArtifactSetReaderMultipart.class);

    private final MultipartStream stream;
    private final InputStream in;
    private boolean started;
    private boolean ended;

    private boolean hasNext;

    ArtifactSetReaderMultipart(InputStream in, String boundary) {
        // The boundary is converted before the null check on the input stream, so a null boundary
        // fails here, inside toASCII.
        byte bnd[] = toASCII(boundary);
        this.in = in;
        if (null == in)
            throw new NullPointerException();
        stream = new MultipartStream(in, bnd, 4096);
    }

    @Override
    public CodestationInputStream read() throws IOException {
        if (ended)
            return null;

        // Only the first call skips the preamble; later calls step over the boundary that ends the
        // previous artifact's data part.
        if (!started) {
            started = true;
            hasNext = stream.skipPreamble();
        } else {
            hasNext = stream.readBoundary();
        }

        // Setting ended makes every later read() return null without touching the stream again.
        if (!hasNext) {
            ended = true;
            skipPostamble();
            return null;
        }

        FileMetadata meta = readMeta();
        InputStream data = readData();
        return new CodestationInputStream(data, meta);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    private FileMetadata readMeta() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stream.readHeaders();
        stream.readBodyData(out, 65536);
        // The metadata part must be followed by another boundary, otherwise there is no data part
        // and the read fails with "Missing data section".
        hasNext = stream.readBoundary();
        String json = new String(out.toByteArray(), IO.utf8());
        if (log.isDebugEnabled())
            log.debug("Metadata JSON: " + json);
        if (!hasNext)
                throw new IOException("Missing data section");
        try {
            return FileMetadata.fromJSON(new JSONObject(json));
        } catch (JSONException e) {
            throw new IOException("Invalid metadata JSON", e); 
        }
    }

    private InputStream readData() throws IOException {
        stream.readHeaders();
        return stream.getBodyData();
    }

    /**
     * Copies each char to one byte and rejects any char above 127, so "abc" becomes three bytes.
     */
    private byte[] toASCII(String s) {
        byte bytes[] = new byte[s.length()];
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c > 127)    
                throw new IllegalArgumentException("Non-ASCII character: " + c);
            bytes[i] = (byte) c;
        }
        return bytes;
    }

    private void skipPostamble() throws IOException {
        IO.discard(in);
    }

}
