/*
 * Serves artifact sets kept as aggregates over the blob manager. Every public operation except
 * start and stop first calls lifecycle.checkActive(); delete and geo-tag calls then go straight to
 * the artifact set manager. Read calls build a StreamFactoryArtifactSet, which resolves the table
 * blob and data blobs for the aggregate library. openArtifactSet walks the filtered item table and
 * closes each file's stream before opening the next, and addToZip is built on that reader. Each
 * builder and assembler gets its own fresh temp subdirectory.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateReader;
import com.torrotix.codestation2.common.aggregate.ItemTable;
import com.torrotix.commons.util.Check;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.UnixStat;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;

/**
 * The codestation service over the local blob manager: an artifact set is
 * an aggregate whose file table and data files are blobs, and the artifact
 * set manager points each artifact set to its table blob.
 */
public class CodestationServiceImpl implements CodestationService {

    private static final Logger log =
            Logger.getLogger(CodestationServiceImpl.class);

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final File tempDir;
    private final Lifecycle lifecycle;

    /**
     * @param tempDir the directory under which builders and assemblers
     *        write their temporary files.
     */
    public CodestationServiceImpl(
            ArtifactSetManager asm,
            BlobManager bm,
            File tempDir) {
        Check.nonNull(asm, "asm");
        Check.nonNull(bm, "bm");
        this.asm = asm;
        this.bm = bm;
        // Made absolute once, so the logged path and every temp directory derived from it are
        // absolute.
        this.tempDir = tempDir.getAbsoluteFile();
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                log.info("Codestation service started: tempDir="
                        + CodestationServiceImpl.this.tempDir);
            }

            @Override
            public void onStop() {
                log.info("Codestation service stopped");
            }
        });
    }

    @Override
    public void start() {
        lifecycle.start();
    }

    @Override
    public void stop() {
        lifecycle.stop();
    }

    @Override
    public CodestationInputStream openFile(
            UUID artifactSetId,
            String path) throws IOException {
        lifecycle.checkActive();
        return new CodestationServiceImplOpenFile(
                asm, bm, artifactSetId, path).run();
    }

    @Override
    public ArtifactSetReader openArtifactSet(
            UUID artifactSetId,
            Filter filter) throws IOException {
        lifecycle.checkActive();
        // One factory serves both the item table and the data reads, and it looks up the table
        // blob only once, so every file this reader returns comes from the same table version.
        StreamFactoryArtifactSet factory =
                new StreamFactoryArtifactSet(asm, bm, artifactSetId);
        ItemTable table =
                Aggregate.createReadOnlyStreaming(factory).getTable(filter);
        final Iterator<AggregateItem> items = table.iterator();
        final AggregateReader reader = new AggregateReader(null, table, factory);
        return new ArtifactSetReader() {
            private CodestationInputStream current;

            @Override
            public CodestationInputStream read() throws IOException {
                // Closing the previous stream before advancing keeps the interface rule that an
                // earlier file's stream is no longer readable. At the end of the items, it also
                // closes the last one.
                closeCurrent();
                if (!items.hasNext()) {
                    return null;
                }
                AggregateInputStream in = reader.read(items.next().getPath());
                current = new CodestationInputStream(
                        in, new FileMetadata(in.getItem()));
                return current;
            }

            @Override
            public void close() throws IOException {
                // The finally block closes the aggregate reader even when closing the current file
                // stream throws.
                try {
                    closeCurrent();
                }
                finally {
                    reader.close();
                }
            }

            private void closeCurrent() throws IOException {
                if (current != null) {
                    current.close();
                    current = null;
                }
            }
        };
    }

    @Override
    public void addToZip(
            UUID artifactSetId,
            ZipArchiveOutputStream zip,
            String root) throws IOException {
        lifecycle.checkActive();
        String prefix = "";
        // A null or empty root puts entries at the top of the zip. A root of "a/b" is sanitized
        // and becomes the prefix "a/b/", so the file "x.txt" is stored as "a/b/x.txt".
        if (root != null && root.length() > 0) {
            prefix = FileMetadata.sanitizePath(root) + "/";
        }

        // A null filter reads every file of the set.
        ArtifactSetReader reader = openArtifactSet(artifactSetId, null);
        try {
            CodestationInputStream in;
            while ((in = reader.read()) != null) {
                // Each file's stream is closed even when writing its entry fails.
                try {
                    addToZip(zip, prefix, in);
                }
                finally {
                    in.close();
                }
            }
        }
        finally {
            reader.close();
        }
    }

    @Override
    public List<FileMetadata> getMetadata(
            UUID artifactSetId,
            Filter filter) throws IOException {
        lifecycle.checkActive();
        List<FileMetadata> meta = new ArrayList<FileMetadata>();
        // openAggregate builds a fresh factory, so each call looks up the current table blob
        // again.
        for (AggregateItem item : openAggregate(artifactSetId).getTable(filter)) {
            meta.add(new FileMetadata(item));
        }
        return meta;
    }

    @Override
    public void deleteArtifactSet(UUID artifactSetId) throws IOException {
        lifecycle.checkActive();
        // A false result from the manager is reported as FileNotFoundException, the same exception
        // the factory throws for an unknown set.
        if (!asm.deleteArtifactSet(artifactSetId)) {
            throw new FileNotFoundException(
                    "Artifact set not found: " + artifactSetId);
        }
    }

    @Override
    public ArtifactSetBuilder createBuilder(UUID artifactSetId)
            throws IOException {
        lifecycle.checkActive();
        // This differs from createMetadataOnlyBuilder only in the final boolean argument, false
        // here and true there.
        return new ArtifactSetBuilderImpl(
                asm, bm, artifactSetId, newTempDir(), false);
    }

    @Override
    public ArtifactSetAssembler createAssembler(
            ArtifactSetAssemblerOptions options) throws IOException {
        lifecycle.checkActive();
        return new ArtifactSetAssemblerImpl(asm, bm, newTempDir(), options);
    }

    @Override
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId)
            throws IOException {
        lifecycle.checkActive();
        return new ArtifactSetBuilderImpl(
                asm, bm, artifactSetId, newTempDir(), true);
    }

    @Override
    public boolean isMetadataOnly(UUID artifactSetId) throws IOException {
        lifecycle.checkActive();
        return openAggregate(artifactSetId).isMetaOnly();
    }

    /**
     * Adds the disk usage of the table blob and of the data blobs.
     */
    @Override
    public long estimateDiskUsage(UUID artifactSetId) throws IOException {
        lifecycle.checkActive();
        StreamFactoryArtifactSet factory =
                new StreamFactoryArtifactSet(asm, bm, artifactSetId);
        // The set removes duplicate blob IDs, so a data blob named by several items is counted
        // only once.
        Set<UUID> blobIds = new HashSet<UUID>();
        blobIds.add(factory.getTableId());
        Aggregate aggr = Aggregate.createReadOnlyStreaming(factory);
        for (AggregateItem item : aggr.getTable(null)) {
            String name = item.getDataFileName();
            // Special data file names are not blob IDs, and UUID.fromString would throw on them,
            // so they are skipped.
            if (!Aggregate.isSpecialDataFile(name)) {
                blobIds.add(UUID.fromString(name));
            }
        }

        long total = 0;
        for (UUID id : blobIds) {
            long usage = bm.estimateDiskUsage(id);
            // Non-positive estimates are skipped rather than subtracted. For example, estimates of
            // 100, -1 and 50 give a total of 150.
            if (usage > 0) {
                total += usage;
            }
        }
        return total;
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        lifecycle.checkActive();
        return asm.getGeoTags(artifactSetId);
    }

    @Override
    public void setGeoTags(
            UUID artifactSetId,
            Collection<String> geoTags) throws IOException {
        lifecycle.checkActive();
        asm.setGeoTags(artifactSetId, geoTags);
    }

    /**
     * @return the aggregate of the artifact set, read from its blobs.
     */
    private Aggregate openAggregate(UUID artifactSetId) {
        return Aggregate.createReadOnlyStreaming(
                new StreamFactoryArtifactSet(asm, bm, artifactSetId));
    }

    /**
     * @return a new directory name under the temp directory, for one
     *         builder or assembler, which deletes it when done.
     */
    private File newTempDir() {
        // The random name keeps each builder's or assembler's directory distinct. The directory is
        // only named here, not created.
        return new File(tempDir, UUID.randomUUID().toString());
    }

    private void addToZip(
            ZipArchiveOutputStream zip,
            String prefix,
            CodestationInputStream in) throws IOException {
        FileMetadata meta = in.getMeta();
        // Directory entries get a trailing "/", which is how zip marks directories. For example,
        // prefix "root/" and directory path "src" give the entry "root/src/".
        boolean dir = meta.getType() == FileMetadata.Type.DIRECTORY;
        ZipArchiveEntry entry = new ZipArchiveEntry(
                prefix + meta.getPath() + (dir ? "/" : ""));
        // A last-modified time of 0 is treated as unknown, and the entry keeps its default time.
        if (meta.getLastModified() != 0) {
            entry.setTime(meta.getLastModified());
        }
        // Symlink entries always get a Unix mode, falling back to 0777 when none is stored, and it
        // is combined with LINK_FLAG. Files and directories get a mode only when the metadata has
        // one, combined with DIR_FLAG or FILE_FLAG.
        if (meta.getType() == FileMetadata.Type.SYMLINK) {
            int mode = (meta.getUnixMode() != null) ? meta.getUnixMode() : 0777;
            entry.setUnixMode(UnixStat.LINK_FLAG | mode);
        }
        else if (meta.getUnixMode() != null) {
            entry.setUnixMode(
                    (dir ? UnixStat.DIR_FLAG : UnixStat.FILE_FLAG)
                    | meta.getUnixMode());
        }

        zip.putArchiveEntry(entry);
        // No data is written for directories. Other entries are copied in 8192-byte chunks until
        // the stream returns -1.
        if (!dir) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                zip.write(buf, 0, n);
            }
        }
        zip.closeArchiveEntry();
    }
}
