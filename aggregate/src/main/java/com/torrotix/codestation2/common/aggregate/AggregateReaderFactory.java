package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.File;
import java.io.IOException;

/**
 * Creates the readers of an aggregate (see {@link Aggregate#openReader}).
 */
public interface AggregateReaderFactory {

    /**
     * @param permDir The perm directory, or null in streaming mode.
     * @param table The items the reader may read.
     * @param factory The source of data files in streaming mode, else null.
     */
    AggregateReader create(File permDir, ItemTable table, StreamFactory factory) throws IOException;
}
