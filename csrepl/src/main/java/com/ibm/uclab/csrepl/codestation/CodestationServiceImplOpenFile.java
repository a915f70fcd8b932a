/*
 * Opens one file of an artifact set by path. The constructor sanitizes and validates the path and
 * rejects null managers or IDs. run() builds a read-only streaming aggregate over the artifact
 * set's blobs and looks up the path. If nothing is found, it tries again with a re-decoded copy of
 * the path, and it returns the matching stream together with metadata taken from the aggregate
 * item.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateReaderFactory;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Opens a single file of an artifact set.
 */
public class CodestationServiceImplOpenFile {
    private final ArtifactSetManager artifactSetManager;
    private final BlobManager blobManager;
    private final AggregateReaderFactory readerFactory;
    private final UUID artifactSetId;
    private final String path;

    public CodestationServiceImplOpenFile(ArtifactSetManager artifactSetManager,
            BlobManager blobManager, UUID artifactSetId, String path) {
        // Passes a null reader factory on to the full constructor; that constructor does not check
        // the factory.
        this(artifactSetManager, blobManager, null, artifactSetId, path);
    }

    public CodestationServiceImplOpenFile(ArtifactSetManager artifactSetManager,
            BlobManager blobManager, AggregateReaderFactory readerFactory,
            UUID artifactSetId, String path) {
        // The path is sanitized first, and the sanitized form is both validated and stored for the
        // lookup in run().
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path))
            throw new IllegalArgumentException("invalid path");

        this.artifactSetManager = artifactSetManager;
        if (null == artifactSetManager)
            throw new NullPointerException();
        this.blobManager = blobManager;
        if (null == blobManager)
            throw new NullPointerException();
        this.artifactSetId = artifactSetId;
        if (null == artifactSetId)
            throw new NullPointerException();

        this.readerFactory = readerFactory;

        this.path = path;
    }

    /**
     * Each call creates a new stream factory and aggregate, so nothing is shared between calls.
     */
    public CodestationInputStream run() throws IOException {
        StreamFactory streamFactory = new StreamFactoryArtifactSet(
                artifactSetManager, blobManager, artifactSetId);
        Aggregate aggr =
                Aggregate.createReadOnlyStreaming(streamFactory, readerFactory);

        AggregateInputStream in = aggr.read(path);

        // Special case: Try converting strings encoded with ISO-8859-1 to UTF-8
        if (null == in) {
            try {
                // Re-encodes the path's chars as ISO-8859-1 bytes and decodes them as UTF-8, so
                // the two chars "Ã©" become "é". Any exception during this retry is ignored, and
                // in stays null.
                String p = new String(path.getBytes("ISO-8859-1"), "UTF-8");
                in = aggr.read(p);
            } catch (Exception e) {
                // swallow
            }
        }

        // Both lookups failed, and the message reports the sanitized path, not the retried one.
        if (null == in) {
            throw new FileNotFoundException(String.format(
                    "No file for path: artifactSetId=%s, path=%s",
                    artifactSetId, path));
        }
        return new CodestationInputStream(in, new FileMetadata(in.getItem()));
    }
}
