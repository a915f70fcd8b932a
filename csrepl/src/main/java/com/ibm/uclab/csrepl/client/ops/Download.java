package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Downloads an artifact set into a destination directory: files, directories
 * and symbolic links, with their modification time and mode.
 *
 * <p>Include and exclude patterns are relative to the destination. With a
 * source path offset, only the artifact set paths below the offset are
 * downloaded, and the offset is stripped from them.
 */
public abstract class Download {
    private static final Logger log = Logger.getLogger(Download.class);

    final CodestationClient client;
    final File destination;
    final UUID artifactSetId;

    /**
     * Metadata of the artifact set, after {@link #downloadMetadata()}.
     */
    List<FileMetadata> meta;

    Collection<String> includes;
    Collection<String> excludes;

    /**
     * Source path offset without leading or trailing '/', or <code>null</code>.
     */
    private String sourcePathOffset;

    Download(final CodestationClient client, final File destination, final UUID artifactSetId) {
        this.client = client;
        this.destination = destination;
        this.artifactSetId = artifactSetId;
    }

    /**
     * @param includes Patterns of the paths to download; <code>null</code> or empty for all.
     */
    public void setIncludes(final Collection<String> includes) {
        this.includes = includes;
    }

    /**
     * @param excludes Patterns of the paths not to download, or <code>null</code>.
     */
    public void setExcludes(final Collection<String> excludes) {
        this.excludes = excludes;
    }

    /**
     * @param sourcePathOffset Directory of the artifact set to download the content of,
     * or <code>null</code> for the whole set.
     */
    public void setSourcePathOffset(String sourcePathOffset) {
        // Leading and trailing slashes are stripped, so "/lib/ext//" becomes "lib/ext". "/" or ""
        // becomes null, which means the whole set.
        while (sourcePathOffset != null && sourcePathOffset.startsWith("/")) {
            sourcePathOffset = sourcePathOffset.substring(1);
        }
        while (sourcePathOffset != null && sourcePathOffset.endsWith("/")) {
            sourcePathOffset = sourcePathOffset.substring(0, sourcePathOffset.length() - 1);
        }
        this.sourcePathOffset = sourcePathOffset == null || sourcePathOffset.isEmpty() ? null : sourcePathOffset;
    }

    /**
     * Fetches the metadata first, then every file the file filter selects.
     */
    public void run()
    throws IOException {
        downloadMetadata();
        downloadFiles();
    }

    /**
     * @return The filter of the files to download; <code>null</code> for all.
     */
    Filter getFileDownloadFilter() {
        // Subclasses narrow this to a subset of the metadata paths.
        return getMetadataDownloadFilter();
    }

    /**
     * @return <code>true</code> if no file needs to be downloaded.
     */
    boolean skipFileDownload(final Filter filter) {
        // Subclasses return true when their filter selects nothing.
        return false;
    }

    void downloadMetadata()
    throws IOException {
        log.info("Downloading metadata for artifact set " + artifactSetId + ".");
        // Paths in meta are artifact set paths that still carry the source path offset; toFile
        // strips it.
        meta = client.getMetadata(artifactSetId, getMetadataDownloadFilter());
        log.info("Download complete: " + meta.size() + " paths.");
    }

    void downloadFiles()
    throws IOException {
        Filter filter = getFileDownloadFilter();
        if (skipFileDownload(filter)) {
            log.info("No files to download.");
            return;
        }

        log.info("Downloading files for artifact set " + artifactSetId + ".");
        // Created here, so the destination exists once the file download has run, even for an
        // empty set.
        IO.mkdirs(destination);
        List<FileMetadata> dirs = new ArrayList<FileMetadata>();
        int count = 0;
        ArtifactSetReader reader = client.openArtifactSet(artifactSetId, filter);
        try {
            CodestationInputStream in;
            while ((in = reader.read()) != null) {
                FileMetadata m = in.getMeta();
                File f = toFile(m);
                // Replaced, not written over: a read-only file or a link would be in the way.
                if (m.getType() != FileMetadata.Type.DIRECTORY || !isSameType(f, m)) {
                    // An existing directory of the right type is kept: delete removes whole trees,
                    // so removing it would drop the content already in place.
                    delete(f);
                }
                // Other entries need their parent directory, whether or not the entry for that
                // directory has been read yet.
                if (m.getType() != FileMetadata.Type.DIRECTORY) {
                    IO.mkdirs(f.getParentFile());
                }

                switch (m.getType()) {
                    case DIRECTORY:
                        IO.mkdirs(f);
                        dirs.add(m); // times and mode once their content is written
                        break;
                    case FILE:
                        IO.copy(in, f);
                        setMode(f, m);
                        setLastModified(f, m);
                        break;
                    case SYMLINK:
                        // The stream holds the link target as UTF-8 text, and verify hashes the
                        // same bytes. No mode is set on links, because setting POSIX permissions
                        // follows the link to its target.
                        Files.createSymbolicLink(f.toPath(), Paths.get(IO.readText(in, IO.utf8())));
                        setLastModified(f, m);
                        break;
                    default:
                        throw new RuntimeException("Missing case: " + m.getType());
                }
                count++;
            }
        }
        finally {
            // Closed even if an entry fails part way.
            reader.close();
        }

        // Deepest first, so that setting a mode does not block the ones below.
        Collections.sort(dirs, new Comparator<FileMetadata>() {
            @Override
            public int compare(final FileMetadata a, final FileMetadata b) {
                // Reverse lexicographic order. A directory's path is a prefix of its children's
                // paths, so "a/b" sorts before "a".
                return b.getPath().compareTo(a.getPath());
            }
        });
        // Times are set only after all content is written, because creating an entry in a
        // directory changes that directory's modification time.
        for (FileMetadata m : dirs) {
            File f = toFile(m);
            setMode(f, m);
            setLastModified(f, m);
        }
        log.info("Download complete: " + count + " paths.");
    }

    /**
     * @return The filter of the metadata to download; <code>null</code> for all.
     */
    Filter getMetadataDownloadFilter() {
        // Returns null, not an empty filter, when nothing narrows the download, so that all paths
        // are fetched. An empty but non-null excludes still yields a filter.
        boolean noIncludes = includes == null || includes.isEmpty();
        if (noIncludes && excludes == null && sourcePathOffset == null) {
            return null;
        }

        String prefix = sourcePathOffset == null ? "" : sourcePathOffset + "/";
        List<String> inc = new ArrayList<String>();
        if (noIncludes) {
            if (sourcePathOffset != null) {
                // With no includes, the offset alone limits the set to the paths below it.
                inc.add(prefix + "**");
            }
        }
        else {
            for (String p : includes) {
                inc.add(prefix + p);
            }
        }

        List<String> exc = new ArrayList<String>();
        if (excludes != null) {
            for (String p : excludes) {
                exc.add(prefix + p);
            }
        }
        return Filter.compile(inc, exc);
    }

    /**
     * @throws IOException If a link on the way leads out of the destination
     * (FileMetadata paths hold no "..").
     */
    File toFile(final FileMetadata m)
    throws IOException {
        // A path equal to the offset strips to "" and maps to the destination itself, which skips
        // the parent check.
        File f = new File(destination, stripSourcePathOffset(m.getPath()));
        if (!f.equals(destination)
            && !f.getParentFile().getCanonicalFile().toPath().startsWith(destination.getCanonicalFile().toPath())) {
            throw new IOException("Path outside target directory: " + m.getPath());
        }
        return f;
    }

    /**
     * Checks a local path against its metadata: its type, and for files and
     * symbolic links the length and SHA-256 hash of the content or link target.
     */
    VerifyResult verify(final File f, final FileMetadata m)
    throws IOException {
        String path = m.getPath();
        // NOFOLLOW_LINKS: a link whose target is missing still counts as present.
        if (!Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return new VerifyResult(path, "Missing", null);
        }
        if (!isSameType(f, m)) {
            return new VerifyResult(path, "Wrong type", "expected " + m.getType());
        }
        // For directories only the type is checked.
        if (m.getType() == FileMetadata.Type.DIRECTORY) {
            return new VerifyResult(path, null, null);
        }

        MessageDigest dig = IO.sha256Digester();
        long length;
        if (m.getType() == FileMetadata.Type.SYMLINK) {
            // For a link, the length and hash cover the UTF-8 bytes of its target text, as
            // downloadFiles writes it.
            byte[] target = Files.readSymbolicLink(f.toPath()).toString().getBytes(IO.utf8());
            dig.update(target);
            length = target.length;
        }
        else {
            length = f.length();
            // The content is read only when the length matches and a hash is known; otherwise the
            // length check alone decides.
            if (length == m.getLength() && m.getHash() != null) {
                InputStream in = new DigestInputStream(new FileInputStream(f), dig);
                try {
                    IO.discard(in);
                }
                finally {
                    in.close();
                }
            }
        }

        if (length != m.getLength()) {
            return new VerifyResult(path, "Length differs", "expected " + m.getLength() + " bytes, found " + length);
        }
        // Without a recorded hash, a matching length is enough.
        if (m.getHash() != null) {
            String hash = Hex.encodeHexString(dig.digest());
            // Hex.encodeHexString gives lower case; the comparison ignores case.
            if (!hash.equalsIgnoreCase(m.getHash())) {
                return new VerifyResult(path, "Hash differs", "expected " + m.getHash() + ", found " + hash);
            }
        }
        return new VerifyResult(path, null, null);
    }

    /**
     * Any lister type other than these three never matches.
     */
    boolean isSameType(final TypedFile tf, final FileMetadata m) {
        switch (tf.type()) {
            case DIRECTORY:
                return m.getType() == FileMetadata.Type.DIRECTORY;
            case REGULAR:
                return m.getType() == FileMetadata.Type.FILE;
            case SYMLINK:
                return m.getType() == FileMetadata.Type.SYMLINK;
            default:
                return false;
        }
    }

    /**
     * @return <code>true</code> if <code>f</code> exists with the type of <code>m</code>.
     */
    boolean isSameType(final File f, final FileMetadata m) {
        BasicFileAttributes a;
        try {
            // NOFOLLOW_LINKS: a link to a directory counts as a link here, not as a directory.
            a = Files.readAttributes(f.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        catch (IOException e) {
            return false; // missing
        }
        switch (m.getType()) {
            case DIRECTORY:
                return a.isDirectory();
            case FILE:
                return a.isRegularFile();
            case SYMLINK:
                return a.isSymbolicLink();
            default:
                return false;
        }
    }

    /**
     * Deletes a file, symbolic link or directory tree; a missing path is no error.
     */
    void delete(final File f)
    throws IOException {
        IO.delete(f);
    }

    /**
     * @return The path relative to the source path offset.
     */
    String stripSourcePathOffset(final String path) {
        if (sourcePathOffset == null) {
            return path;
        }
        if (path.equals(sourcePathOffset)) {
            return "";
        }
        if (path.startsWith(sourcePathOffset + "/")) {
            return path.substring(sourcePathOffset.length() + 1);
        }
        return path;
    }

    private void setMode(final File f, final FileMetadata m)
    throws IOException {
        Integer mode = m.getUnixMode();
        if (mode == null) {
            return;
        }
        PosixFilePermission[] all = PosixFilePermission.values(); // owner, group, others: read, write, execute
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        // Bit 0400 >> i belongs to the i-th constant, so mode 0755 gives owner rwx, group r-x and
        // others r-x. Bits above 0777 are ignored.
        for (int i = 0; i < all.length; i++) {
            if ((mode & (0400 >> i)) != 0) {
                perms.add(all[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(f.toPath(), perms);
        }
        catch (UnsupportedOperationException e) {
            log.debug("No POSIX permissions: " + f);
        }
    }

    private void setLastModified(final File f, final FileMetadata m)
    throws IOException {
        if (m.getLastModified() == 0) {
            return; // unknown
        }
        // Sets only the modification time; the null arguments leave the other times unchanged.
        // NOFOLLOW_LINKS sets a link's own time, not its target's.
        Files.getFileAttributeView(f.toPath(), BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
            .setTimes(FileTime.fromMillis(m.getLastModified()), null, null);
    }
}
