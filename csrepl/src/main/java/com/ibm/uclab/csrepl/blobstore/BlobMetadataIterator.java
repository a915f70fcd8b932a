/*
 * Walks the store's data directory two levels deep, listing one subdirectory at a time. It yields
 * metadata for each entry name that the store accepts as a blob name. hasNext does the work: it
 * moves through names and subdirectories until it has metadata buffered in next or runs out. next
 * hands out that buffer and clears it. A failed directory listing yields no entries, and an
 * IOException from the store is rethrown unchecked.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Lists the blobs of a {@link BlobStoreImpl} lazily, one data subdirectory at a time.
 * Removed blobs are left out.
 */
class BlobMetadataIterator implements Iterator<BlobMetadata> {
    private final BlobStoreImpl store;
    private final Iterator<File> dirs;
    private Iterator<String> names = Collections.<String>emptyList().iterator();
    private BlobMetadata next;

    BlobMetadataIterator( BlobStoreImpl store ) {
        this.store = store;
        File[] d = store.getDataDir().listFiles();
        this.dirs = (d == null) ? Collections.<File>emptyList().iterator() : Arrays.asList( d ).iterator();
    }

    @Override
    public boolean hasNext() {
        while (next == null) {
            if (names.hasNext()) {
                String n = names.next();
                if (store.isBlobName( n )) {
                    try {
                        // A null result leaves next empty, so the loop goes on and this name is
                        // skipped.
                        next = store.getBlobMeta( UUID.fromString( n ) );
                    }
                    catch (IOException e) {
                        throw new UncheckedIOException( e );
                    }
                }
            }
            else if (dirs.hasNext()) {
                String[] list = dirs.next().list();
                names = (list == null) ? Collections.<String>emptyList().iterator() : Arrays.asList( list ).iterator();
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public BlobMetadata next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        BlobMetadata ret = next;
        next = null;
        return ret;
    }
}
