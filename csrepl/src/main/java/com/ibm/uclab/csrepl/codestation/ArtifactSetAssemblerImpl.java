/*
 * Streams every added data source into one temporary data file while hashing it with SHA-256, and
 * holds metadata handles in a list until commit. Each data handle records its byte offset and
 * length within that file plus its raw digest, and associate links a metadata handle to a data
 * handle and stamps the hash text onto the metadata. Commit loads the table already stored for the
 * artifact set id, adds one item per metadata handle, uploads the data file and the table as
 * blobs, and then points the artifact set id at the new table blob. The table field doubles as the
 * open flag: once commit or abort nulls it, the other public methods throw IllegalStateException.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.blobstore.BlobInputSourceFileMove;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;
import com.torrotix.codestation2.common.aggregate.ItemTableRW;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

class ArtifactSetAssemblerImpl implements ArtifactSetAssembler {

    /**
     * createHash prefixes the hex digest with the digester's own algorithm name, so stored hashes
     * read like "SHA-256{...}".
     */
    private static final String HASH_ALGORITHM = "SHA-256";

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final File tempDir;
    /**
     * Both temp files get random names directly under tempDir, which commit and abort delete as a
     * whole.
     */
    private final File tempMetaFile;
    private final File tempDataFile;
    
    // Options.
    private boolean metadataOnly;
    private ArtifactSetAssemblerOptions.ArtifactSetIdSource artifactSetIdSource;

    /**
     * Kept in the order added; commit turns each handle into one table item in that order.
     */
    private List<MetadataHandleImpl> metaHandles;
    private ItemTableRW table;
    private OutputStream dataOut;
    private MessageDigest digester;
    /**
     * Slot 0 holds the data blob when one is uploaded, followed by the table blob; these are
     * removed again if commit fails.
     */
    private UUID[] newBlobIds;

    // Inner data.
    private long dataOutPosition;
    private byte[] buffer;
    private String zeroBytesHash;
    private ArtifactSetAssemblerSourceFactory sourceFactory;

    /**
     * Creates a new instance.
     */
    ArtifactSetAssemblerImpl(
            ArtifactSetManager asm,
            BlobManager bm,
            File tempDir,
            ArtifactSetAssemblerOptions options) {
        this.asm = asm;
        this.bm = bm;
        this.tempDir = tempDir.getAbsoluteFile();
        tempMetaFile =
            new File(tempDir, UUID.randomUUID().toString());
        tempDataFile =
            new File(tempDir, UUID.randomUUID().toString());

        // Null options leave artifactSetIdSource null, so the check below rejects them.
        if (options != null) {
            metadataOnly = options.isMetadataOnly();
            artifactSetIdSource = options.getArtifactSetIdSource();
        }
        
        if (artifactSetIdSource == null) {
            throw new IllegalArgumentException(
                    "artifactSetIdSource is required");
        }

        // A non-null table marks the assembler as open for validateIsOpen.
        metaHandles = new ArrayList<MetadataHandleImpl>();
        table = new ItemTableRW();
        table.setMetaOnly(metadataOnly);
    }

    @Override
    public DataHandle addData(
            DataSource dataSource) throws IOException {
        validateIsOpen();
        Check.nonNull(dataSource);

        InputStream stream = dataSource.getStream();
        try {
            // Captured before writing, so consecutive sources of 10 and 5 bytes get offsets 0 and
            // 10.
            long offset = dataOutPosition;
            long length = writeAndDigest(stream);
            // digest() also resets the shared digester, so the next addData starts from a clean
            // state.
            byte[] hash = getDigester().digest();

            return new DataHandleImpl(this, offset, length, hash);
        }
        finally {
            stream.close();
        }
    }

    @Override
    public MetadataHandle addMetadata(
            MetadataSource metadataSource) throws IOException {
        validateIsOpen();
        Check.nonNull(metadataSource);

        FileMetadata meta = metadataSource.getMeta();
        AggregateItemMeta m = meta.toAggregateItemMeta(metadataOnly);
        // This length is used only when the handle ends up with no associated data.
        MetadataHandleImpl handle =
            new MetadataHandleImpl(this, m, meta.getLength());
        metaHandles.add(handle);
        return handle;
    }

    @Override
    public void associate(
            MetadataHandle meta,
            DataHandle data) throws IOException {
        validateIsOpen();
        // A metadata handle may be associated only once, but one data handle may back several
        // metadata handles.
        validateMetaAndData(meta, data);

        MetadataHandleImpl metaImpl = (MetadataHandleImpl) meta;
        DataHandleImpl dataImpl = (DataHandleImpl) data;
        metaImpl.association = dataImpl;
        // The hash text is fixed on the metadata at association time, not at commit.
        metaImpl.meta.setHash(createHash(dataImpl.hash));
    }

    @Override
    public void commit() throws IOException {
        // A second commit, or a commit after abort, does nothing.
        if (table == null) {
            return;
        }

        // Null the builder fields to prevent future use.
        sourceFactory = null;
        // Fields are nulled before any work, so the assembler counts as closed even if commit
        // throws.
        ItemTableRW localTable = table;
        table = null;
        List<MetadataHandleImpl> localMetaHandles = metaHandles;
        metaHandles = null;
        OutputStream localDataOut = dataOut;
        dataOut = null;

        // Close out resources.
        UUID artifactSetId;
        boolean tableExists;
        try {
            if (localDataOut != null) {
                // Closing flushes the buffered stream, so the temp file is complete before it is
                // uploaded.
                localDataOut.close();
            }

            // Read in the existing table if there is one.
            artifactSetId = artifactSetIdSource.getArtifactSetId();
            tableExists =
                initTableFromExistingArtifactSet(localTable, artifactSetId);
        }
        catch (IOException | RuntimeException e) {
            // No blobs have been added yet at this point, so deleting the temp directory is the
            // only cleanup needed.
            IO.delete(tempDir);
            throw e;
        }

        // Add the new entries to the table.  Track whether anything
        // was actually added.
        boolean tableChanged = false;
        for (MetadataHandleImpl metaHandle: localMetaHandles) {
            DataHandleImpl dataHandle = metaHandle.association;

            AggregateItem item;
            if (dataHandle != null) {
                String fileName = tempDataFile.getName();
                // A zero-length source never creates the data file, so such items name
                // ".torrotix-zero" instead of the temp data file.
                if (dataHandle.length == 0L) {
                    fileName = ".torrotix-zero";
                }
                item =
                    new AggregateItem(
                            metaHandle.meta,
                            fileName,
                            dataHandle.offset,
                            dataHandle.length);
            }
            else {
                // No data associated.  Directories get the zero-bytes hash.
                String fileName = ".torrotix-zero";
                // With no data, the offset is 0 and the length comes from the metadata itself.
                item =
                    new AggregateItem(
                            metaHandle.meta,
                            fileName,
                            0L,
                            metaHandle.length);

                // Only directories receive the empty-input hash, and only when data is being kept.
                if (!metadataOnly
                        && metaHandle.meta.getType() == Aggregate.DIR) {
                    item.setHash(getZeroBytesHash());
                }
            }

            localTable.add(item);
            tableChanged = true;
        }

        // Upload the data only if there is new data or no previous
        // data.  If anything fails before the last step (associating
        // the new ID with the artifact set ID), then cleanup any
        // uploaded blobs.
        boolean ok = false;
        try {
            // Uploads when any item was added or no table existed yet, so an empty commit on a new
            // id still stores an empty table; otherwise the id keeps its old blob.
            if (tableChanged || !tableExists) {
                UUID tableBlobId = uploadBlobs(localTable);
                // Runs last so that a failure in any earlier step leaves the artifact set id
                // unchanged.
                asm.setBlobId(artifactSetId, tableBlobId);
            }

            ok = true;
        }
        finally {
            try {
                if (!ok) {
                    // removeBlobLocal is used to discard the blobs added during this commit.
                    removeNewBlobs();
                }
            }
            finally {
                newBlobIds = null;
                IO.delete(tempDir);
            }
        }
    }

    @Override
    public void abort() throws IOException {
        // Nothing has been uploaded before commit, so abort only closes the stream and deletes the
        // temp directory.
        if (table == null) {
            return;
        }

        table = null;
        metaHandles = null;
        sourceFactory = null;
        OutputStream localDataOut = dataOut;
        dataOut = null;

        try {
            if (localDataOut != null) {
                localDataOut.close();
            }
        }
        finally {
            IO.delete(tempDir);
        }
    }

    @Override
    public boolean isMetadataOnly() {
        validateIsOpen();
        return metadataOnly;
    }

    @Override
    public ArtifactSetAssemblerSourceFactory getSourceFactory() {
        validateIsOpen();

        // Created lazily and reused until the assembler is closed.
        if (sourceFactory == null) {
            sourceFactory = new ArtifactSetAssemblerSourceFactoryImpl();
        }

        return sourceFactory;
    }

    private void validateMetaAndData(
            MetadataHandle meta, DataHandle data) {
        Check.nonNull(meta);
        Check.nonNull(data);
        // Handles must be this class's own implementations, created by this same assembler.
        if (!(meta instanceof MetadataHandleImpl)) {
            throw new IllegalArgumentException();
        }
        if (!(data instanceof DataHandleImpl)) {
            throw new IllegalArgumentException();
        }

        MetadataHandleImpl metaImpl = (MetadataHandleImpl) meta;
        DataHandleImpl dataImpl = (DataHandleImpl) data;
        if (metaImpl.assembler != this) {
            throw new IllegalArgumentException();
        }
        if (dataImpl.assembler != this) {
            throw new IllegalArgumentException();
        }
        
        if (metaImpl.association != null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Creates the data output stream if it does not yet exist.
     */
    private OutputStream getDataOut() throws IOException {
        // Created on the first non-empty write only, so uploadBlobs can use isFile to tell whether
        // any data exists.
        if (dataOut == null) {
            IO.mkdirs(tempDataFile.getParentFile());
            dataOut =
                new BufferedOutputStream(
                        new FileOutputStream(tempDataFile));
        }

        return dataOut;
    }

    /**
     * Populates a read-write table from an existing artifact set.
     * If the ID is not associated with any blobs, this returns
     * and leaves the table un-populated.
     *
     * @return true when the existing table was read.
     */
    private boolean initTableFromExistingArtifactSet(
            ItemTableRW table,
            UUID id) throws IOException {
        // A missing blob id or an unreadable blob both return false, leaving the table empty so
        // that commit will upload.
        UUID tableId = asm.getBlobId(id);
        if (tableId == null) {
            return false;
        }

        InputStream in = bm.openBlob(tableId);
        if (in == null) {
            return false;
        }

        try {
            // Fills the caller's table with the stored contents before new items are added.
            table.read(in);
        }
        finally {
            in.close();
        }
        return true;
    }

    /**
     * Writes the data from the input stream to a temporary location
     * if {@link #metadataOnly} is false.  The data is digested.
     *
     * @return the number of bytes read.
     */
    private long writeAndDigest(InputStream in) throws IOException {
        long length = 0L;
        byte[] buffer = getBuffer();

        int read;
        // Reads in chunks of up to 64 KiB through the shared buffer; the length counts every byte
        // read, even in metadata-only mode.
        while ((read = in.read(buffer)) != -1) {
            getDigester().update(buffer, 0, read);
            if (!metadataOnly) {
                getDataOut().write(buffer, 0, read);
                dataOutPosition += read;
            }
            length += read;
        }

        return length;
    }

    /**
     * Removes the new blobs from the local blob store, especially when abandoning
     * a commit operation.
     */
    private void removeNewBlobs() throws IOException {
        if (newBlobIds == null) {
            return;
        }

        // Null slots are skipped, for example when the data blob was stored but the table upload
        // failed.
        for (UUID id: newBlobIds) {
            if (id != null) {
                bm.removeBlobLocal(id);
            }
        }
    }

    private UUID uploadBlobs(ItemTableRW table) throws IOException {
        // Two slots suffice: at most one data blob and one table blob.
        if (newBlobIds == null) {
            newBlobIds = new UUID[2];
        }

        int i = 0;
        // The data blob is added first so that renameDataFiles can replace the temp file name in
        // items with the blob id before the table is written.
        if (!metadataOnly && tempDataFile.isFile()) {
            UUID dataBlobId =
                bm.addBlob(new BlobInputSourceFileMove(tempDataFile));
            newBlobIds[i++] = dataBlobId;
            table.renameDataFiles(
                    Collections.singletonMap(
                            tempDataFile.getName(),
                            dataBlobId.toString()));
        }

        // The table is serialized only after the rename, so the stored items point at the data
        // blob.
        IO.mkdirs(tempMetaFile.getParentFile());
        table.write(tempMetaFile);
        UUID tableBlobId =
            bm.addBlob(new BlobInputSourceFileMove(tempMetaFile));
        newBlobIds[i++] = tableBlobId;
        return tableBlobId;
    }

    /**
     * Creates the hash text for a file with digest bytes.
     */
    private String createHash(
            byte[] bytes) throws IOException {
        // Flatten the digest bytes to hexadecimal.
        String alg = getDigester().getAlgorithm();
        // The digest is written as uppercase hex, because encodeHex is called with toLowerCase
        // false; a 32-byte digest yields 64 characters inside the braces.
        StringBuilder sb = new StringBuilder();
        sb.append(alg);
        sb.append('{');
        sb.append(Hex.encodeHex(bytes, false));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Gets the hash of zero bytes of data.  The text digest is
     * cached in a field after the first call.
     */
    private String getZeroBytesHash() throws IOException {
        if (zeroBytesHash == null) {
            // Hashes empty input once and caches the text; the call also resets the digester,
            // which is harmless because it runs during commit after all data has been added.
            zeroBytesHash = createHash(getDigester().digest(new byte[0]));
        }

        return zeroBytesHash;
    }

    /**
     * Gets the current byte digester.  Initialize as needed.
     */
    private MessageDigest getDigester() throws IOException {
        if (digester == null) {
            try {
                // A missing algorithm surfaces as an IOException so that callers handle a single
                // exception type.
                digester = MessageDigest.getInstance(HASH_ALGORITHM);
            }
            catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        return digester;
    }

    /**
     * Gets the buffer for read/write operations.  Creates as needed.
     */
    private byte[] getBuffer() {
        if (buffer == null) {
            buffer = new byte[64 * 1024];
        }

        return buffer;
    }

    private void validateIsOpen() {
        // table is null once commit or abort has run.
        if (table == null) {
            throw new IllegalStateException("closed");
        }
    }

    /**
     * Records where a source's bytes sit in the temp data file, plus their raw digest; assembler
     * is kept so that associate can reject handles from other assemblers.
     */
    static class DataHandleImpl extends DataHandle {

        ArtifactSetAssemblerImpl assembler;
        long offset;
        long length;
        byte[] hash;

        DataHandleImpl(
                ArtifactSetAssemblerImpl assembler,
                long offset,
                long length,
                byte[] hash) {
            this.assembler = assembler;
            this.offset = offset;
            this.length = length;
            this.hash = hash;
        }

    }

    /**
     * association stays null until associate sets it; commit then uses either the data handle's
     * range or the metadata length.
     */
    static class MetadataHandleImpl extends MetadataHandle {

        ArtifactSetAssemblerImpl assembler;
        AggregateItemMeta meta;
        long length;
        DataHandleImpl association;

        MetadataHandleImpl(
                ArtifactSetAssemblerImpl assembler,
                AggregateItemMeta meta,
                long length) {
            this.assembler = assembler;
            this.meta = meta;
            this.length = length;
        }

    }

}
