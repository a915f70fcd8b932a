package com.ibm.uclab.csrepl.blobstore;

import com.torrotix.commons.util.Check;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Blob content held in a file that the blob store takes over: the file is moved
 * into the store (or copied and then deleted where it cannot be moved).
 */
public class BlobInputSourceFileMove implements BlobInputSource {
    private final File file;

    public BlobInputSourceFileMove( File file ) {
        Check.nonNull( file, "file" );
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void writeTo( File target ) throws IOException {
        if (file.renameTo( target )) {
            return;
        }
        Files.copy( file.toPath(), target.toPath() );
        Files.delete( file.toPath() );
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + file.getAbsolutePath() + ']';
    }
}
