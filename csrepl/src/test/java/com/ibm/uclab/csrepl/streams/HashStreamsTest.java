package com.ibm.uclab.csrepl.streams;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class HashStreamsTest {

    @Test(expected = IOException.class)
    public void corruptedDigestTrailerThrows() throws Exception {
        byte[] wire = IO.readText(new HashInjectingInputStream(
                new ByteArrayInputStream("payload".getBytes(IO.utf8())), IO.md5Digester()),
                ISO_8859_1).getBytes(ISO_8859_1);
        wire[wire.length - 1] ^= 1;
        IO.discard(new HashCheckingInputStream(new ByteArrayInputStream(wire), IO.md5Digester()));
    }

    @Test(expected = IOException.class)
    public void abortedInjectingStreamThrows() throws Exception {
        HashInjectingInputStream in = new HashInjectingInputStream(
                new ByteArrayInputStream(new byte[100]), IO.md5Digester());
        in.read(new byte[10]);
        in.abort();
        in.read(new byte[10]);
    }
}
