package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An aggregate is a directory that contains data files and a file table.
 * Each data file can contain the data of one or more aggregate items
 * (files). The file table stores the path, data file name, offset
 * and length, mode, and modification timestamp of each item.
 */
public class Aggregate {
    /** Name of the file table inside the perm directory. */
    public static final String FILE_TABLE_NAME = ".torrotix-file-table";

    final static String ZERO_FILE_NAME = ".torrotix-zero";

    /**
     * Item type codes sit in the low bits and META_ONLY_FLAG is OR-ed on top of them, so mask the
     * flag out before comparing a stored type with these constants.
     */
    public final static int FILE = 0x01;
    public final static int DIR = 0x02;
    public final static int SYMLINK = 0x03;

    /**
     * This is the int sign bit. A flagged type is therefore negative, and callers must never treat
     * stored types as small positive numbers.
     */
    public final static int META_ONLY_FLAG = 0x80000000;

    /**
     * With no temp dir and no stream factory, openWriter throws IllegalStateException, and all
     * reads go to the table file in permDir.
     */
    public static Aggregate createReadOnly(File permDir) {
        if (permDir == null) {
            throw new NullPointerException("permDir");
        }

        File tempDir = null;
        StreamFactory factory = null;
        return new Aggregate(permDir, tempDir, factory);
    }

    public static Aggregate createReadWrite(File permDir, File tempDir) {
        if (permDir == null) {
            throw new NullPointerException("permDir");
        }
        if (tempDir == null) {
            throw new NullPointerException("tempDir");
        }

        StreamFactory factory = null;
        return new Aggregate(permDir, tempDir, factory);
    }

    /**
     * With no perm dir, tableFile stays null. readTable and readers then fetch everything through
     * the factory, exists returns false and getDataFiles returns an empty list.
     */
    public static Aggregate createReadOnlyStreaming(StreamFactory factory) {
        File permDir = null;
        File tempDir = null;
        return new Aggregate(permDir, tempDir, factory);
    }

    /**
     * When set, the reader factory replaces the default AggregateReader in openReader.
     */
    public static Aggregate createReadOnlyStreaming(StreamFactory factory, AggregateReaderFactory readerFactory) {
        Aggregate aggregate = createReadOnlyStreaming(factory);
        aggregate.readerFactory = readerFactory;
        return aggregate;
    }

    /**
     * For example, FILE | META_ONLY_FLAG gives "file [meta-only]", and a code such as 0x04 gives
     * "<unknown>".
     */
    public static String typeToString(int type) {
        // Mask out any flags.
        int t = type & ~META_ONLY_FLAG;

        String result;
        switch (t) {
        case FILE:
            result = "file";
            break;
        case DIR:
            result = "dir";
            break;
        case SYMLINK:
            result = "symlink";
            break;
        default:
            result = "<unknown>";
            break;
        }
        int flags = type & META_ONLY_FLAG;
        if (flags != 0) {
            result += " [meta-only]";
        }
        return result;
    }

    /**
     * FILE_TABLE_NAME and ZERO_FILE_NAME both carry this prefix. Data files must not use it.
     */
    public static boolean isSpecialDataFile(String name) {
        return name.startsWith(".torrotix-");
    }

    /**
     * @return True if the current OS is windows, false if its file separator
     * is a slash.
     */
    static boolean isWindows() {
        return File.separatorChar == '\\';
    }

    /**
     * Swallow interrupts and try to keep going.
     *
     * @param timeout
     *            The timeout in milliseconds. Note that this may wake up
     *            more quickly if an interrupt breaks the sleep.
     */
    static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        }
        catch (InterruptedException swallow) {
        }
    }

    /**
     * Replace any sequence of one or more forward or back slashes with a single forward slash.
     * Leading and trailing slashes are removed.
     */
    public static String sanitizePath(String path) {
        // isPathSanitized throws NullPointerException on null and IllegalArgumentException on an
        // empty path before any rewriting. An already sanitized path is returned as the same
        // instance.
        if (isPathSanitized(path)) {
            return path;
        }

        int len = path.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len;) {
            char c = path.charAt(i);
            if ((c != '/' && c != '\\')) {
                // This char is good.
                sb.append(c);
                ++i;
                continue;
            }
            // The current char is a slash; skip the whole run of slashes.
            int j = skipSlashes(path, i);
            // Dropping the slash at i == 0 removes a leading run, and dropping it when j == len
            // removes a trailing run. For example, "\\a//b\\" becomes "a/b".
            if (i > 0 && j < len) {// ok to append slash
                sb.append('/');
            }
            i = j;
        }
        path = sb.toString();
        // Input made only of slashes, such as "//", collapses to nothing and is rejected here.
        if (path.length() == 0) {
            throw new IllegalArgumentException("Path empty");
        }
        return path;
    }

    /**
     * @param i The index of a slash in the path.
     * @return The new index starting at the first char past the last slash
     * in the input sequence of slashes.
     */
    private static int skipSlashes(String path, int i) {
        for (; i < path.length(); ++i) {
            char c = path.charAt(i);
            if (c != '/' && c != '\\') {
                // This char is good.
                break;
            }
        }
        return i;
    }

    /**
     * Sanitized means no backslash, no leading or trailing slash, and no adjacent slashes. A lone
     * "/" returns false. The empty check comes after the loop, so "" reaches it and throws.
     */
    public static boolean isPathSanitized(String path) {
        if (path == null) {
            throw new NullPointerException("path");
        }
        int end = path.length() - 1;
        boolean sawSlash = false;
        for (int i = 0; i < path.length(); ++i) {
            char c = path.charAt(i);
            if (c == '\\') {// not a forward slash
                return false;
            }
            if (c != '/') {
                sawSlash = false;
            }
            else {
                if (sawSlash) {// adjacent slashes in the middle
                    return false;
                }
                if (i == 0 || i == end) {// leading or trailing slash
                    return false;
                }
                sawSlash = true;
            }
        }
        if (path.length() == 0) {
            throw new IllegalArgumentException("Path empty");
        }
        return true;
    }

    /**
     * Determine if a path is a valid relative path. The path must be sanitized
     * and must not contain "." or ".." segments.
     *
     * @param path The path. If null, this returns false.
     * @return True if the path is valid, false if not.
     */
    public static boolean isPathValid(String path) {
        if (path == null) {
            return false;
        }
        if (path.length() == 0) {
            return false;
        }
        if (!isPathSanitized(path)) {
            return false;
        }
        // Only whole segments count: "a/..b" and "..a" are valid, while "a/../b" and "./a" are
        // not.
        return
            !(path.startsWith("../") ||
              path.endsWith("/..") ||
              path.startsWith("./") ||
              path.endsWith("/.") ||
              path.contains("/../") ||
              path.contains("/./") ||
              path.equals("..") ||
              path.equals("."));
    }

    /**
     * Try to make an unsanitary path safe. If a path cannot be sanitized,
     * return a made up path for the given input path. This method is not
     * guaranteed to produce a path that is formed as a result of aggregate
     * operations.
     *
     * @param path May be unsanitary. May be null.
     * @return A sanitized path that closely matches the input path.
     */
    static String unsafeSanitize(String path) {
        // The regexes only see forward slashes, so backslashes are converted by sanitizePath at
        // the end of a pass and the next pass handles them. For example, "..\\a" becomes "../a"
        // after the first pass and "a" after the second. "/a//./b/" becomes "a/b" in one pass.
        // Each fallback name is new, so the same bad input gives a different name on every call.
        String prev = null;
        while (true) {
            if (isPathValid(path)) {
                return path;
            }
            if (path == null) {
                return "file-" + UUID.randomUUID();
            }
            // Avoid an infinite loop if one of the regexes matches but does not make a change.
            if (path.equals(prev)) {
                return "file-" + UUID.randomUUID();
            }
            // Strip leading ../
            path = path.replaceAll("^\\.\\./", "");
            // Strip leading ./
            path = path.replaceAll("^\\./", "");
            // Strip trailing /..
            path = path.replaceAll("/\\.\\.$", "");
            // Strip trailing /.
            path = path.replaceAll("/\\.$", "");
            // Collapse /./ to /
            path = path.replaceAll("/\\./", "/");
            // Collapse /../ to /
            path = path.replaceAll("/\\.\\./", "/");
            // Collapse sequences of slashes to a single slash.
            path = path.replaceAll("/+", "/");
            // Strip leading slashes.
            path = path.replaceAll("^/", "");
            // Strip trailing slashes.
            path = path.replaceAll("/$", "");
            if (path.equals("..")) {
                return "file-" + UUID.randomUUID();
            }
            if (path.equals(".")) {
                return "file-" + UUID.randomUUID();
            }
            // Finally, if we happen to make it to the end with an empty string,
            // return a random-ish name.
            if (path.length() == 0) {
                return "file-" + UUID.randomUUID();
            }
            prev = path;
            // Collapse sequences of forward or back slashes to a single slash.
            path = sanitizePath(path);
        }
    }


    private File permDir;
    private File tempDir;
    private File tableFile;

    private AggregateWriter writer;
    private StreamFactory factory;
    private AggregateReaderFactory readerFactory;

    public Aggregate(File permDir, File tempDir) {
        this(permDir, tempDir, null);
    }

    /**
     * Both dirs are stored absolute, so getPermDir, getTempDir and the table file keep the
     * directory resolved at construction.
     */
    public Aggregate(File permDir, File tempDir, StreamFactory factory) {
        if (permDir != null) {
            permDir = permDir.getAbsoluteFile();
        }
        if (tempDir != null) {
            tempDir = tempDir.getAbsoluteFile();
        }

        this.permDir = permDir;
        this.tempDir = tempDir;
        this.factory = factory;
        if (permDir != null) {
            this.tableFile = new File(permDir, Aggregate.FILE_TABLE_NAME);
        }
    }

    public File getTableFile() {
        return this.tableFile;
    }

    /**
     * The result lists each data file named by at least one item, once, and only if it exists as a
     * regular file. It reads the table, so table errors surface here.
     */
    public List<File> getDataFiles() throws IOException {
        if (this.permDir == null) {
            return new ArrayList<File>();
        }
        Set<String> names = new HashSet<String>();
        ItemTableRW table = readTable();
        for (AggregateItem item : table) {
            names.add(item.getDataFileName());
        }
        List<File> files = new ArrayList<File>();
        for (String name : names) {
            File f = new File(this.permDir, name);
            if (f.isFile()) {
                files.add(f);
            }
        }
        return files;
    }


    /**
     * Change the names of the data files in this aggregate. Each value in
     * the map is how the corresponding old key data file is renamed.
     *
     * @param renaming The map containing the renamings.
     * @throws IOException If an IO error occurs.
     */
    public void renameDataFiles(Map<String, String> renaming) throws IOException {
        AggregateWriter writer = openWriter();
        try {
            writer.renameDataFiles(renaming);
        }
        finally {
            writer.close();
        }
    }

    /**
     * Does this aggregate exist?
     *
     * @return True if the aggregate exists.
     */
    public boolean exists() {
        if (tableFile == null) {
            return false;
        }
        // Only on Windows does a miss wait 25 ms and check once more. On other systems the first
        // miss is final.
        int timeout = 25;
        int tries = 0;
        while (true) {
            ++tries;
            boolean isFile = tableFile.isFile();
            if (isFile) {
                return true;
            }
            if (!isWindows() || tries >= 2) {
                return false;
            }
            sleep(timeout);
            timeout *= 2;// progressive back-off
        }
    }

    public File getPermDir() {
        return permDir;
    }

    public File getTempDir() {
        return tempDir;
    }

    /**
     * Get the item table of this aggregate.
     *
     * @param filter The filter used to select specific table entries. May be null
     * to select all entries.
     * @return The table, restricted to the entries accepted by the filter.
     */
    public ItemTable getTable(PathFilter filter) throws IOException {
        if (filter == null) {
            return new ItemTableRO(readTable());
        }
        else {
            return new ItemTableFiltered(readTable(), filter);
        }
    }

    public AggregateInputStream read(String path) throws IOException {
        AggregateReader r = openReader(null);
        try {
            return r.read(path);
        }
        finally {
            r.close();
        }
    }

    public AggregateReader openReader(PathFilter filter) throws IOException {
        if (this.readerFactory != null) {
            return this.readerFactory.create(this.permDir, getTable(filter), this.factory);
        }
        return new AggregateReader(this.permDir, getTable(filter), this.factory);
    }

    public boolean isMetaOnly() throws IOException {
        return readTable().isMetaOnly();
    }

    /**
     * If setMetaOnly or close throws, the finally abort is the only cleanup. It also runs after a
     * successful close.
     */
    public void setMetaOnly(boolean metaOnly) throws IOException {
        AggregateWriter w = openWriter();
        try {
            w.setMetaOnly(metaOnly);
            w.close();
        }
        finally {
            w.abort();
        }
    }

    /**
     * Only one writer per Aggregate instance may be open at a time. writerClosed must clear the
     * field, or every later openWriter throws. Read-only and streaming instances always fail here.
     */
    public AggregateWriter openWriter() throws IOException {
        if (writer != null) {
            throw new IllegalStateException("writer already open");
        }
        if (permDir == null) {
            throw new IllegalStateException("cannot write without a perm directory");
        }
        if (tempDir == null) {
            throw new IllegalStateException("cannot write without a temp directory");
        }
        assert tableFile != null;
        ItemTableRW table = readTable();
        this.writer = new AggregateWriter(this, table, permDir, tempDir, tableFile);
        return this.writer;
    }

    public AggregateItem write(AggregateItemMeta meta, InputStream in, MessageDigest dig) throws IOException {
        AggregateWriter w = openWriter();
        AggregateItem item;
        try {
            item = w.write(meta, in, dig);
            w.close();
        }
        finally {
            w.abort();
        }
        return item;
    }

    public AggregateItem delete(String path) throws IOException {
        AggregateItem item = null;
        AggregateWriter w = openWriter();
        try {
            item = w.delete(path);
            w.close();
        }
        finally {
            w.abort();
        }
        return item;
    }

    /**
     * This method must be called when a writer closes.
     */
    void writerClosed() {
        writer = null;
    }

    /**
     * Each call returns a freshly read table. A missing table file yields an empty new table, not
     * an error.
     */
    ItemTableRW readTable() throws IOException {
        if (tableFile == null && factory == null) {
            throw new IOException("No perm directory or stream factory");
        }

        ItemTableRW table = new ItemTableRW();
        int timeout = 25;
        int tries = 0;
        while (true) {
            try {
                ++tries;
                if (tableFile == null) {
                    SeekableInputStream in = factory.openInput(FILE_TABLE_NAME);
                    try {
                        table.read(in);
                    }
                    finally {
                        in.close();
                    }
                }
                else {
                    table.read(tableFile);
                }
                return table;
            }
            catch (IOException e) {
                // Retries happen only for a table file on Windows, with five tries at most and
                // waits of 25, 50, 100 and 200 ms (375 ms in all). Factory reads fail at once.
                if (tableFile == null || !isWindows() || tries >= 5) {
                    throw e;
                }
                sleep(timeout);
                timeout *= 2;
            }
        }
    }
}
