package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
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
import java.util.UUID;

/**
 * A builder for artifact sets.
 */
class ArtifactSetBuilderImpl
implements ArtifactSetBuilder {
    /**
     * The artifact set manager.
     */
    private final ArtifactSetManager asm;

    /**
     * The blob manager.
     */
    private final BlobManager bm;

    /**
     * The id of the artifact set.
     */
    private final UUID id;

    /**
     * The temporary directory.
     */
    private final File tempDir;

    /**
     * True if builder only accepts metadata (no data files).
     */
    private final boolean metadataOnly;

    /**
     * The aggregate.
     */
    private Aggregate aggr;

    /**
     * The aggregate writer.
     */
    private AggregateWriter writer;

    /**
     * The content digester.
     */
    private MessageDigest digester;

    /**
     * The newly added blobs.
     */
    private UUID[] newBlobIds;

    /**
     * Creates an artifact set builder.
     *
     * @param asm the artifact set manager.
     * @param bm the blob manager.
     * @param id the id of the artifact set being created.
     * @param tempDir the temporary directory for this build; it is
     * 	deleted on commit or abort.
     * @param metadataOnly if true then the builder will only accept
     * 	artifact set metadata.
     */
    ArtifactSetBuilderImpl(final ArtifactSetManager asm, final BlobManager bm, final UUID id,
                           final File tempDir, final boolean metadataOnly) {
        this.asm = asm;
        this.bm = bm;
        this.id = id;
        this.tempDir = tempDir.getAbsoluteFile();
        this.metadataOnly = metadataOnly;

        File aggrPermDir = new File(tempDir, "perm");
        File aggrTempDir = new File(tempDir, "temp");

        this.aggr = new Aggregate(aggrPermDir, aggrTempDir);
    }

    /**
     * @see ArtifactSetBuilder#isMetadataOnly()
     */
    @Override
    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    /**
     * @see ArtifactSetBuilder#addFromLister(com.torrotix.commons.fileutils.filelister.FileLister)
     */
    @Override
    public void addFromLister(final FileLister lister)
    throws IOException {
        if (aggr == null) {
            throw new IllegalStateException("Closed");
        }

        openWriter();
        initDigester();

        ADD: for (TypedFile f : lister.list()) {
            File file = f.translate(lister.base());

            try {
                long mod = file.lastModified();

                AggregateItem item;
                switch (f.type()) {
                    case DIRECTORY:
                        item = writer.write(2, f.path(), null /*content*/, null /*digester*/);
                        break;

                    case REGULAR:
                        InputStream in = new FileInputStream(file);
                        try {
                            int type = 1;
                            if (metadataOnly) {
                                type |= 0x80000000; // metadata-only flag
                            }
                            item = writer.write(type, f.path(), in, digester);
                        }
                        finally {
                            in.close();
                        }
                        break;

                    case SYMLINK:
                        in = new ByteArrayInputStream(f.linkPath().getBytes(IO.utf8()));
                        item = writer.write(3, f.path(), in, digester);
                        break;

                    default:
                        throw new RuntimeException("Missing case: " + f.type());
                }

                item.setLastModified(mod);

                setPerms(item, (UnixPermissions) f.permissionView(UnixPermissions.class));
            }
            catch (FileNotFoundException fnf) {
                // Ignore items that disappear in flight
                continue ADD;
            }
        }
    }

    /**
     * @see ArtifactSetBuilder#addItem(com.ibm.uclab.csrepl.codestation.FileMetadata, java.io.InputStream)
     */
    @Override
    public void addItem(final FileMetadata meta, final InputStream content)
    throws IOException {
        if (aggr == null) {
            throw new IllegalStateException("Closed");
        }

        if (meta.getType() == FileMetadata.Type.DIRECTORY && content != null) {
            throw new IllegalArgumentException("Directory type cannot accept content");
        }

        if (meta.getType() == FileMetadata.Type.SYMLINK && content == null && !metadataOnly) {
            throw new NullPointerException("Symlink type must have link target as content");
        }

        openWriter();
        initDigester();

        AggregateItemMeta m = meta.toAggregateItemMeta(metadataOnly);
        if (content == null && metadataOnly) { // No content: record zero data of the item's length
            long length = meta.getLength();
            if (meta.getType() == FileMetadata.Type.DIRECTORY) {
                length = 0;
            }
            writer.writeZero(m, length, null /*digester*/);
        }
        else {
            writer.write(m, content, digester);
        }
    }

    /**
     * @see ArtifactSetBuilder#commit()
     */
    @Override
    public void commit()
    throws IOException {
        if (aggr != null) {
            openWriter();

            Aggregate ag = aggr;
            AggregateWriter wr = writer;
            aggr = null;
            writer = null;
            digester = null;

            boolean ok = false;
            try {
                wr.close();

                if (wr.isAggregateModified()) {
                    File dataFile = wr.getDataFile();
                    UUID tableId = uploadBlobs(ag, dataFile);
                    asm.setBlobId(id, tableId);
                }

                ok = true;
            }
            finally {
                try {
                    if (!ok) {
                        removeNewBlobs();
                    }
                }
                finally {
                    newBlobIds = null;
                    IO.delete(tempDir);
                }
            }
        }
    }

    /**
     * @see ArtifactSetBuilder#abort()
     */
    @Override
    public void abort()
    throws IOException {
        if (aggr != null) {
            AggregateWriter wr = writer;
            aggr = null;
            writer = null;
            digester = null;
            newBlobIds = null;
            try {
                if (wr != null) {
                    wr.abort();
                }
            }
            finally {
                IO.delete(tempDir);
            }
        }
    }

    /**
     * Opens the writer.
     *
     * @throws IOException on error.
     */
    private void openWriter()
    throws IOException {
        if (writer == null) {
            newBlobIds = new UUID[2];

            initAggregateFromExistingArtifactSet();

            writer = aggr.openWriter();
            writer.setMetaOnly(metadataOnly);
        }
    }

    /**
     * Initializes the digester.
     *
     * @throws IOException on error.
     */
    private void initDigester()
    throws IOException {
        if (digester == null) {
            try {
                digester = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * Initializes the aggregate file if there is an existing artifact
     * set.
     *
     * @throws IOException on error.
     */
    private void initAggregateFromExistingArtifactSet()
    throws IOException {
        UUID tableId = asm.getBlobId(id);
        if (tableId == null) {
            return;
        }

        // Blob stored?
        InputStream in = bm.openBlob(tableId);
        if (in == null) {
            return;
        }

        File f = aggr.getTableFile().getAbsoluteFile();
        f.getParentFile().mkdirs();
        IO.copy(in, f);
    }

    /**
     * Uploads the blobs.
     *
     * @param aggr the aggregate.
     * @param dataFile the data file.
     *
     * @return the table file id.
     *
     * @throws IOException on error.
     */
    private UUID uploadBlobs(final Aggregate aggr, final File dataFile)
    throws IOException {
        int i = 0;

        // Upload data file
        UUID dataId = null;
        if (dataFile != null) {
            InputStream in = new FileInputStream(dataFile);
            try {
                dataId = bm.addBlob(in);
                newBlobIds[i++] = dataId;
            }
            finally {
                in.close();
            }

            // Rename data file to the new blob id
            aggr.renameDataFiles(Collections.singletonMap(dataFile.getName(), dataId.toString()));
        }

        // Upload table file
        InputStream in = new FileInputStream(aggr.getTableFile());
        try {
            UUID tableId = bm.addBlob(in);
            newBlobIds[i++] = tableId;
            return tableId;
        }
        finally {
            in.close();
        }
    }

    /**
     * Removes new blobs.
     *
     * @throws IOException on error.
     */
    private void removeNewBlobs()
    throws IOException {
        if (newBlobIds == null) {
            return;
        }

        for (UUID id : newBlobIds) {
            if (id != null) {
                bm.removeBlobLocal(id);
            }
        }
    }

    /**
     * Sets the permissions.
     *
     * @param item the aggregate item being updated.
     * @param perms the permissions.
     */
    private void setPerms(final AggregateItem item, final UnixPermissions perms) {
        if (perms == null) {
            return;
        }

        String user = perms.getUser();
        String group = perms.getGroup();
        int mode = perms.getMode();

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
