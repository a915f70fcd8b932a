/*
 * Static factories that wrap a RandomAccessFile or an InputStream as a SeekableInputStream.
 */
package com.torrotix.codestation2.common.aggregate.streams;

import java.io.InputStream;
import java.io.RandomAccessFile;

public class SeekableInputStreams {

    public static SeekableInputStream adapt(RandomAccessFile file) {
        return new SeekableInputStreamRAF(file);
    }

    public static SeekableInputStream adapt(InputStream in) {
        // A stream that is already seekable is returned unchanged rather than wrapped again.
        if (in instanceof SeekableInputStream) {
            return (SeekableInputStream) in;
        } else {
            return new SeekableInputStreamIS(in);
        }
    }

    private SeekableInputStreams() {
        // Throwing here blocks instantiation even through reflection.
        throw new UnsupportedOperationException();
    }
}
