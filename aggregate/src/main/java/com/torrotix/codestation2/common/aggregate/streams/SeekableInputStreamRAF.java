/*
 * Adapts a RandomAccessFile to SeekableInputStream: reads go straight to the file, and seek moves
 * its pointer.
 */
package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable stream over a random access file.
 */
final class SeekableInputStreamRAF extends SeekableInputStream {

    private final RandomAccessFile file;

    SeekableInputStreamRAF(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    @Override
    public long position() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public long length() throws IOException {
        return file.length();
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        // A zero or negative count skips nothing, as InputStream.skip allows.
        if (n <= 0) {
            return 0;
        }
        long pos = file.getFilePointer();
        // Skipping stops at the end of the file: at pointer 90 of a 100-byte file, skip(50) seeks
        // to 100 and returns 10.
        long newPos = Math.min(pos + n, file.length());
        // Nothing is skipped when the pointer is already at or past the end, for example after a
        // seek beyond the file length.
        if (newPos <= pos) {
            return 0;
        }
        file.seek(newPos);
        return newPos - pos;
    }

    @Override
    public int available() throws IOException {
        // The bytes left to the end of the file, clamped to the int range and to zero when the
        // pointer is past the end.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer()));
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
