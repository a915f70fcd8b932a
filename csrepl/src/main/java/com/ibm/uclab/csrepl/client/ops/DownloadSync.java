/*
 * Brings a local destination directory in line with an artifact set: it loads the set's metadata,
 * removes paths that are no longer needed or have the wrong type, then downloads only the files
 * whose local copy fails verification. run fixes the order: cleanup and the scan both read meta,
 * and the download filter is compiled from the list the scan builds. Cleanup is full when
 * fullClean is set, delta when previous metadata was loaded, and skipped otherwise.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DownloadSync
extends Download {
    static final Logger log = Logger.getLogger(DownloadSync.class);

    /**
     * May be null, in which case no previous metadata is fetched and delta cleanup cannot run.
     */
    private UUID prevArtifactSetId;
    private boolean fullClean;

    protected List<String> downloadList;
    /**
     * Stays null when fullClean is set, when there is no previous id, or when the previous set is
     * not found; cleanup uses null to choose its mode.
     */
    protected List<FileMetadata> prevMeta;

    public DownloadSync(final CodestationClient client, final File destination, final UUID artifactSetId,
                        final UUID prevArtifactSetId) {
        super(client, destination, artifactSetId);
        this.prevArtifactSetId = prevArtifactSetId;
        this.downloadList = new ArrayList<String>();
    }

    public void setFullClean(final boolean fullClean) {
        this.fullClean = fullClean;
    }

    @Override
    public void run()
    throws IOException {
        downloadMetadata();
        cleanup();
        buildDownloadList(); //NOTE: must occur before downloading file contents
        downloadFiles();
    }

    @Override
    protected Filter getFileDownloadFilter() {
        // Only paths added by buildDownloadList are included; there are no excludes.
        return Filter.compile(downloadList, null);
    }

    @Override
    protected boolean skipFileDownload(final Filter filter) {
        // An empty download list means every file verified, so the content download is skipped.
        return filter.getIncludes().isEmpty();
    }

    @Override
    protected void downloadMetadata()
    throws IOException {
        super.downloadMetadata();

        // Get metadata of previous artifact set
        if (fullClean || prevArtifactSetId == null) {
            return; // Previous metadata not needed or not available
        }
        log.info("Downloading metadata for artifact set " + prevArtifactSetId + ".");
        // A missing previous set is tolerated: the exception leaves prevMeta null and metadata
        // loading still completes.
        try {
            Filter filter = getMetadataDownloadFilter();
            prevMeta = client.getMetadata(prevArtifactSetId, filter);
        }
        catch (FileNotFoundException ioe) {
            // The previous artifact set was not found; continue without it
            log.warn("Doing full clean: artifact set not found: " + prevArtifactSetId);
        }
        log.info("Download complete.");
    }

    private void cleanup()
    throws IOException {
        if (fullClean) {
            log.info("Running full cleanup of target directory.");
            cleanupFull();
            log.info("Cleanup complete.");
        } else if (prevMeta != null) {
            log.info("Running delta cleanup of target directory.");
            cleanupDelta();
            log.info("Cleanup complete.");
        } else {
            log.info("Skipping cleanup of target directory: no previous version found for delta cleanup and full cleanup not enabled");
        }
    }

    private void buildDownloadList()
    throws IOException {
        // Verify local content and populate download list
        log.info("Scanning for out-of-date files.");
        long startValidation = System.currentTimeMillis();
        // Each entry that fails verification is queued by its unstripped metadata path, the same
        // form getFileDownloadFilter compiles.
        for (FileMetadata m : meta) {
            File f = toFile(m);
            VerifyResult r = verify(f, m);
            if (r.isOK()) {
                log.info("Up-to-date: " + r.getPath());
                continue;
            }

            // File needs to be downloaded
            log.info("Out-of-date: " + r.getMessage() + ": " + r.getPath());

            String detail = r.getDetail();
            if (detail != null) {
                log.info("             " + detail);
            }

            downloadList.add(m.getPath());
        }
        long validationDuration = System.currentTimeMillis() - startValidation;
        // Integer division truncates to whole seconds, so a 1999 ms scan logs 1.
        log.info("Scan for " + meta.size() + " files complete in " + (validationDuration / 1000) + " seconds.");
    }

    private void cleanupFull()
    throws IOException {
        // Holds because downloadMetadata returns before setting prevMeta whenever fullClean is
        // true.
        assert prevMeta == null;

        FileListerBuilder flb = new FileListerBuilder(destination);
        flb.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);

        if (includes != null) {
            flb.includes().addAll(includes);
        }

        if (excludes != null) {
            flb.excludes().addAll(excludes);
        }

        FileLister lister = flb.build();

        // Keys are source-offset-stripped paths, compared against each listed tf.path().
        Map<String, FileMetadata> newPaths = mapByPath(meta);

        // Every listed path that is absent from the new set, or present with a different type, is
        // deleted.
        for (TypedFile tf : lister.list()) {
            File f = tf.translate(destination);

            if (!newPaths.keySet().contains(tf.path())) {
                // Clean up unneeded file
                log.info("Unneeded path: " + tf.path());
                delete(f);
                continue;
            }

            FileMetadata m = newPaths.get(tf.path());
            if (!isSameType(tf, m)) {
                log.info("Incorrect path type: " + tf.path());
                delete(f);
            }
        }
    }

    private void cleanupDelta()
    throws IOException {
        assert prevMeta != null;

        // Unlike a full cleanup, include/exclude filters are NOT applied here.

        Map<String, FileMetadata> deletedPaths = mapByPath(prevMeta);
        Map<String, FileMetadata> newPaths = mapByPath(meta);

        // Trim deletedPaths to contain only paths unique to prevArtifactSetId
        deletedPaths.keySet().removeAll(newPaths.keySet());

        // Log unneeded paths being deleted
        for (String p : deletedPaths.keySet()) {
            log.info("Unneeded path: " + p);
        }

        // Check for missing paths and paths with wrong type
        for (Map.Entry<String, FileMetadata> e : newPaths.entrySet()) {
            FileMetadata m = e.getValue();
            File f = toFile(m);

            // Missing paths are only logged; there is nothing to delete.
            if (!f.exists()) {
                log.info("Path missing: " + e.getKey());
                continue;
            }

            if (!isSameType(f, m)) {
                // Path exists, but is wrong type
                log.info("Incorrect path type: " + e.getKey());
                // Wrong-typed paths join the deletion map, resolved through the new metadata.
                deletedPaths.put(e.getKey(), m);
                continue;
            }
        }

        // Delete unneeded and incorrect paths
        for (String p : deletedPaths.keySet()) {
            File f = toFile(deletedPaths.get(p));
            // Checked per path in HashMap order; the first path outside the destination throws and
            // stops the loop, leaving earlier deletions in place.
            if (!isInsideDestination(f)) {
                throw new IOException("Path outside target directory: " + p);
            }
            delete(f);
        }
    }

    private boolean isInsideDestination(final File f) {
        // Normalizing both sides removes "..", so /d/../x becomes /x and is rejected for
        // destination /d. Path.startsWith compares whole components, so /dd is not inside /d.
        java.nio.file.Path base = destination.getAbsoluteFile().toPath().normalize();
        java.nio.file.Path target = f.getAbsoluteFile().toPath().normalize();
        return target.startsWith(base);
    }

    private Map<String, FileMetadata> mapByPath(final List<FileMetadata> meta) {
        Map<String, FileMetadata> map = new HashMap<String, FileMetadata>();
        for (FileMetadata m : meta) {
            // Entries whose stripped paths collide keep only the last one in list order.
            map.put(stripSourcePathOffset(m.getPath()), m);
        }
        return map;
    }
}
