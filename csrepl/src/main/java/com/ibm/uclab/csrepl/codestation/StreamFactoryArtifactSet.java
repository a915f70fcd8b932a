package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Opens the files of an artifact set's aggregate from blobs: the file table
 * is the blob the artifact set points to, and each data file is named by
 * the ID of its blob.
 */
class StreamFactoryArtifactSet implements StreamFactory {

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final UUID artifactSetId;
    /** The table blob, looked up once so that all reads see one version. */
    private UUID tableId;

    StreamFactoryArtifactSet(
            ArtifactSetManager asm,
            BlobManager bm,
            UUID artifactSetId) {
        this.asm = asm;
        this.bm = bm;
        this.artifactSetId = artifactSetId;
    }

    @Override
    public SeekableInputStream openInput(String name) throws IOException {
        UUID blobId;
        if (Aggregate.FILE_TABLE_NAME.equals(name)) {
            blobId = getTableId();
        }
        else {
            try {
                blobId = UUID.fromString(name);
            }
            catch (IllegalArgumentException e) {
                throw new FileNotFoundException(String.format(
                        "No blob for data file: artifactSetId=%s, name=%s",
                        artifactSetId, name));
            }
        }

        InputStream in = bm.openBlob(blobId);
        if (in == null) {
            throw new FileNotFoundException(String.format(
                    "Blob not found: artifactSetId=%s, name=%s, blobId=%s",
                    artifactSetId, name, blobId));
        }
        return SeekableInputStreams.adapt(in);
    }

    /**
     * @return the table blob ID of the artifact set.
     * @throws FileNotFoundException if the artifact set is unknown.
     */
    synchronized UUID getTableId() throws IOException {
        if (tableId == null) {
            tableId = asm.getBlobId(artifactSetId);
            if (tableId == null) {
                throw new FileNotFoundException(
                        "Artifact set not found: " + artifactSetId);
            }
        }
        return tableId;
    }
}
