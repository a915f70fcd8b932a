package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data of one aggregate item: its length in bytes (none for a meta-only
 * item), read from its data file starting at its offset.
 */
public class AggregateInputStream extends InputStream {

    private final AggregateItem item;
    private final InputStream source;
    private final SectionInputStream in;

    /**
     * @param source Positioned at the item's offset; closed with this stream.
     * @param length The number of bytes to read from the source.
     */
    AggregateInputStream(AggregateItem item, InputStream source, long length) {
        this.item = item;
        this.source = source;
        this.in = new SectionInputStream(item.getType(), source, length);
    }

    public AggregateItem getItem() {
        return item;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
