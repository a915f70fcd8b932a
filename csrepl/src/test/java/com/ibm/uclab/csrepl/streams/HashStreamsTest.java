/*
 * Checks that a HashInjectingInputStream throws IOException on the next read once it has been
 * aborted, after a read that succeeded.
 */
package com.ibm.uclab.csrepl.streams;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class HashStreamsTest {

    @Test(expected = IOException.class)
    public void abortedInjectingStreamThrows() throws Exception {
        HashInjectingInputStream in = new HashInjectingInputStream(
                new ByteArrayInputStream(new byte[100]), IO.md5Digester());
        in.read(new byte[10]);
        in.abort();
        in.read(new byte[10]);
    }
}
