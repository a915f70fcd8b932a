package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.blobstore.BlobInputSourceFileMove;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;
import com.torrotix.codestation2.common.aggregate.AggregateWriter;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Builds one artifact set in its own temp directory. Items go into an aggregate whose table starts
 * as a copy of the set's current table. Commit uploads the result as blobs and points the artifact
 * set at the new table. A builder is single use: after commit or abort, aggr is null and the add
 * methods throw IllegalStateException.
 */
class ArtifactSetBuilderImpl implements ArtifactSetBuilder {

    private static final Logger log =
        Logger.getLogger(ArtifactSetBuilderImpl.class);

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final UUID id;
    private final File tempDir;
    private final boolean metadataOnly;

    /**
     * Set to null by commit or abort; every public method checks it as the closed marker.
     */
    private Aggregate aggr;
    /**
     * Created lazily by openWriter, so the existing table is downloaded only when the builder is
     * first used or committed.
     */
    private AggregateWriter writer;
    /**
     * One SHA-256 instance shared by every content write, created lazily by initDigester.
     */
    private MessageDigest digester;

    // IDs of blobs added during commit; removed again if the commit fails.
    private UUID[] newBlobIds;

    ArtifactSetBuilderImpl(
            ArtifactSetManager asm,
            BlobManager bm,
            UUID id,
            File tempDir,
            boolean metadataOnly) {
        this.asm = asm;
        this.bm = bm;
        this.id = id;
        this.tempDir = tempDir.getAbsoluteFile();
        this.metadataOnly = metadataOnly;

        // Use subdirectories under tempDir for aggregate work.
        File aggrPermDir = new File(tempDir, "perm");
        File aggrTempDir = new File(tempDir, "temp");
        aggr = new Aggregate(aggrPermDir, aggrTempDir);
    }

    /**
     * Identifies whether the build operation is for a metadata-only
     * build.
     */
    @Override
    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    @Override
    public void addFromLister(FileLister lister) throws IOException {
        if (aggr == null) {
            throw new IllegalStateException("Closed");
        }

        openWriter();
        initDigester();

        // Each entry is stored under its listed relative path, while its content and time are read
        // from the file resolved against the lister base.
        for (TypedFile f: lister.list()) {
            File file = f.translate(lister.base());

            try {
                // File.lastModified returns 0 when the file cannot be read, and 0 means an unknown
                // time.
                long mod = file.lastModified();
                AggregateItem item;
                switch (f.type()) {
                    case DIRECTORY:
                        item = writer.write(Aggregate.DIR, f.path(), null, null);
                        break;
                    case REGULAR:
                        // The stream is closed in the finally below even when the write throws.
                        InputStream in = new FileInputStream(file);
                        try {
                            int type = Aggregate.FILE;
                            if (metadataOnly) {
                                // High bit marks a metadata-only item.
                                type |= Aggregate.META_ONLY_FLAG;
                            }
                            item = writer.write(type, f.path(), in, digester);
                        }
                        finally {
                            in.close();
                        }
                        break;
                    case SYMLINK:
                        in = new ByteArrayInputStream(f.linkPath().getBytes(IO.utf8()));
                        item = writer.write(Aggregate.SYMLINK, f.path(), in, digester);
                        break;
                    default:
                        // A new TypedFile type needs its own case here; otherwise the whole
                        // listing stops with this exception.
                        throw new RuntimeException(
                                "Missing case: " + f.type());
                }
                item.setLastModified(mod);
                // setPerms ignores a null permission view, so permissions stay optional.
                setPerms(item, f.permissionView(UnixPermissions.class));
            }
            catch (FileNotFoundException e) {
                // Skip files that cannot be opened.
            }
        }
    }

    @Override
    public void addItem(
            FileMetadata meta,
            InputStream content) throws IOException {
        if (aggr == null) {
            throw new IllegalStateException("Closed");
        }
        // Directories never carry content. Symlinks must carry their target as content, except in
        // a metadata-only build, where content may be omitted.
        if (meta.getType() ==
            FileMetadata.Type.DIRECTORY && content != null) {
            throw new IllegalArgumentException(
                    "Directory type cannot accept content");
        }
        if (meta.getType() ==
            FileMetadata.Type.SYMLINK && content == null
                && !metadataOnly) {
            throw new NullPointerException(
                    "Symlink type must have link target as content");
        }

        openWriter();

        initDigester();

        // The item type gets the meta-only flag when this builder is metadata-only.
        AggregateItemMeta m = meta.toAggregateItemMeta(metadataOnly);
        if (content == null && metadataOnly) {
            // Only metadata update.
            long length = meta.getLength();

            // Aggregate method wants zero length for directories.
            if (meta.getType() ==
                    FileMetadata.Type.DIRECTORY) {
                length = 0L;
            }
            // Records the item without reading any content, keeping the declared length except for
            // directories.
            writer.writeZero(m, length, null);
        } else {
            // Data-included update (or non-metadata-only).
            writer.write(m, content, digester);
        }
    }

    @Override
    public void commit() throws IOException {
        // A second commit, or a commit after abort, does nothing.
        if (aggr == null) {
            return;
        }

        // Ensure the writer exists so that there is something to close.
        openWriter();

        // Hold on to instances for the clean-up logic.
        Aggregate ag = aggr;
        AggregateWriter wr = writer;

        // Null out attributes to trigger later failure on future use.
        aggr = null;
        writer = null;
        digester = null;

        // Upload the data only if the aggregate was modified.  If
        // anything fails before the last step (associating the new ID
        // with the artifact set ID), then cleanup any uploaded blobs.
        boolean ok = false;
        try {
            // The writer must be closed before isAggregateModified and getDataFile are asked.
            wr.close();
            if (wr.isAggregateModified()) {
                File dataFile = wr.getDataFile();

                // uploadBlobs records each blob as it is added, so a failure between the two
                // uploads still lets removeNewBlobs drop the first one.
                UUID tableId = uploadBlobs(ag, dataFile);
                // This is the last step. Once the artifact set points at the new table, the new
                // blobs are kept. Blobs of the previous table are not touched here.
                asm.setBlobId(id, tableId);
            }

            // ok is set only after setBlobId, so any exception up to and including that call
            // removes the new blobs.
            ok = true;
        } finally {
            try {
                if (!ok) {
                    removeNewBlobs();
                }
            }
            finally {
                // The temp directory is deleted whether the commit succeeded or not.
                newBlobIds = null;
                // On Windows a failed delete is retried and then only logged, so cleanup never
                // makes commit throw. Elsewhere an IOException from IO.delete propagates out of
                // commit.
                if (System.getProperty("os.name").toLowerCase(Locale.US).contains("windows")) {
                    /*
                     * Windows file locking can make this cleanup step fail
                     * with an exception; retry up to 5 times, 50 msec apart.
                     */
                    boolean deleted = false;
                    // Up to 5 attempts with a 50 ms pause after each failed one, about 250 ms at
                    // most.
                    for (int i = 0; i < 5; ++i) {
                        try {
                            IO.delete(tempDir);
                            deleted = true;
                            break;
                        }
                        catch (IOException e) {
                            // try again or give up after loop
                        }
                        try {
                            // 50 msec sleep
                            Thread.sleep(50);
                        }
                        catch (InterruptedException e) {
                            // fall through to try delete again instead of interruption thrown
                        }
                    }
                    if (!deleted) {
                        log.error("failed to delete tempDir: " + tempDir.getPath());
                    }
                }
                else {
                    IO.delete(tempDir);
                }
            }
        }
    }

    @Override
    public void abort() throws IOException {
        // An abort after commit, or a second abort, does nothing.
        if (aggr == null) {
            return;
        }

        // Hold on to the instances.
        AggregateWriter wr = writer;

        // Null out attributes to trigger later failure on future use.
        aggr = null;
        writer = null;
        digester = null;
        newBlobIds = null;

        try {
            // wr is null when nothing was added, because the writer is only opened on first use.
            if (wr != null) {
                wr.abort();
            }
        }
        finally {
            // The temp directory is deleted even if the writer abort throws.
            IO.delete(tempDir);
        }
    }

    /**
     * Opens the aggregate writer (and initializes the aggregate).
     */
    private void openWriter() throws IOException {
        // Runs once per builder. The aggregate table is seeded from the artifact set's stored
        // table before the writer opens, so the writer starts from the existing items.
        if (writer == null) {
            // Two slots: one for the data blob and one for the table blob, in the order
            // uploadBlobs fills them.
            newBlobIds = new UUID[2];
            initAggregateFromExistingArtifactSet();
            writer = aggr.openWriter();
            writer.setMetaOnly(metadataOnly);
        }
    }

    /**
     * Initializes the digester before passing into the aggregate API.
     */
    private void initDigester() throws IOException {
        if (digester == null) {
            try {
                // Every Java platform must provide SHA-256. The checked exception is still
                // rethrown as IOException to match the callers.
                digester = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    private void initAggregateFromExistingArtifactSet() throws IOException {
        UUID tableId = asm.getBlobId(id);
        // No table ID means the artifact set has no stored content yet, so the aggregate starts
        // empty.
        if (tableId == null) {
            return;
        }

        InputStream in = bm.openBlob(tableId);
        // A table ID whose blob cannot be opened is treated like no table: the aggregate starts
        // empty.
        if (in == null) {
            return;
        }

        File f = aggr.getTableFile().getAbsoluteFile();

        // Create the parent directory of the table file.
        f.getParentFile().mkdirs();
        // The stored table is copied to where the aggregate expects its table file, so openWriter
        // sees it.
        IO.copy(in, f);
    }

    /**
     * Uploads the data blob, if any, and the table blob to the blob
     * store.  Records each new blob ID in {@link #newBlobIds}, which
     * must be initialized by the caller.
     *
     * @return the blob ID of the uploaded table.
     */
    private UUID uploadBlobs(
            Aggregate aggr,
            File dataFile) throws IOException {
        int i = 0;
        UUID dataId = null;
        // Without a data file only the table is uploaded, and it takes slot 0.
        if (dataFile != null) {
            dataId =
                bm.addBlob(new BlobInputSourceFileMove(dataFile));
            newBlobIds[i++] = dataId;
            // Table entries name their data file. Renaming it to the data blob ID lets readers and
            // estimateDiskUsage parse the name as a UUID. This must happen before the table is
            // uploaded, which is why the data blob goes first.
            aggr.renameDataFiles(
                    Collections.singletonMap(
                            dataFile.getName(),
                            dataId.toString()));
        }

        UUID tableId =
            bm.addBlob(new BlobInputSourceFileMove(aggr.getTableFile()));
        newBlobIds[i++] = tableId;
        return tableId;
    }

    /**
     * Removes the new blobs from the local blob store, especially when abandoning
     * a commit operation.
     */
    private void removeNewBlobs() throws IOException {
        if (newBlobIds == null) {
            return;
        }

        // Slots that uploadBlobs did not reach stay null and are skipped.
        for (UUID id: newBlobIds) {
            if (id != null) {
                bm.removeBlobLocal(id);
            }
        }
    }

    private void setPerms(AggregateItem item, UnixPermissions perms) {
        // A null view means no permissions are known, and the item keeps its defaults.
        if (perms == null) {
            return;
        }

        String user = perms.getUser();
        String group = perms.getGroup();
        int mode = perms.getMode();
        // Empty user or group names are stored as null, meaning not set.
        if (user != null && user.length() == 0) {
            user = null;
        }
        if (group != null && group.length() == 0) {
            group = null;
        }
        item.setUnixUser(user);
        item.setUnixGroup(group);
        item.setUnixMode(mode);
    }

}
