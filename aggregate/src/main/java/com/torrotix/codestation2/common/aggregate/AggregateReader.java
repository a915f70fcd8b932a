package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads the data of aggregate items, from the data files in the perm
 * directory or, in streaming mode, from the stream factory.
 */
public class AggregateReader {

    private final File permDir;
    private final ItemTable table;
    private final StreamFactory factory;

    /**
     * @param permDir The perm directory, or null to open data files through the factory.
     */
    public AggregateReader(File permDir, ItemTable table, StreamFactory factory) {
        this.permDir = permDir;
        this.table = table;
        this.factory = factory;
    }

    /**
     * @param path The item path.
     * @return The item's data (none for a meta-only item), or null if the
     * table has no item at this path.
     */
    public AggregateInputStream read(String path) throws IOException {
        AggregateItem item = table.get(path);
        if (item == null) {
            return null;
        }
        if (item.isMetaOnly()) {
            return new AggregateInputStream(item, new ByteArrayInputStream(new byte[0]), 0);
        }
        String name = item.getDataFileName();
        if (name.equals(Aggregate.ZERO_FILE_NAME)) {
            return new AggregateInputStream(item, new ZeroInputStream(), item.getLength());
        }
        SeekableInputStream in;
        if (permDir != null) {
            in = SeekableInputStreams.adapt(new RandomAccessFile(new File(permDir, name), "r"));
        }
        else {
            in = factory.openInput(name);
        }
        try {
            in.seek(item.getOffset());
        }
        catch (IOException e) {
            in.close();
            throw e;
        }
        return new AggregateInputStream(item, in, item.getLength());
    }

    /**
     * The reader holds no resources; streams it returned stay open until they are closed.
     */
    public void close() throws IOException {
    }

    /**
     * The contents of {@link Aggregate#ZERO_FILE_NAME}: zero bytes without end.
     */
    private static class ZeroInputStream extends InputStream {
        @Override
        public int read() {
            return 0;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            Arrays.fill(b, off, off + len, (byte) 0);
            return len;
        }
    }
}
