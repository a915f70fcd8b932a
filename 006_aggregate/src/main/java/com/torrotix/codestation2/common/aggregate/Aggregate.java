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

public class Aggregate {
    public static final String FILE_TABLE_NAME = ".torrotix-file-table";

    public static final String ZERO_FILE_NAME = ".torrotix-zero";

    /** File type constant: file. */
    public static final int FILE = 1;

    /** File type constant: directory. */
    public static final int DIR = 2;

    /** File type constant: symlink. */
    public static final int SYMLINK = 3;

    /** If this flag is set on a type, the item is meta-only. */
    public static final int META_ONLY_FLAG = Integer.MIN_VALUE;

    // permDir == null in streaming mode
    private File permDir;

    // tempDir == null in read-only mode
    private File tempDir;

    // tableFile == null in streaming mode
    private File tableFile;

    private AggregateWriter writer;

    // factory == null in file-based modes
    private StreamFactory factory;

    public static Aggregate createReadOnly(File permDir) {
        if(permDir == null) {
            throw new NullPointerException("permDir");
        }
        File tempDir = null;
        StreamFactory factory = null;
        return new Aggregate(permDir, tempDir, factory);
    }

    public static Aggregate createReadWrite(File permDir, File tempDir) {
        if(permDir == null) {
            throw new NullPointerException("permDir");
        }
        if(tempDir == null) {
            throw new NullPointerException("tempDir");
        }
        StreamFactory factory = null;
        return new Aggregate(permDir, tempDir, factory);
    }

    public static Aggregate createReadOnlyStreaming(StreamFactory factory) {
        File permDir = null;
        File tempDir = null;
        return new Aggregate(permDir, tempDir, factory);
    }

    public static String typeToString(int type) {

        String result;
        switch(type & ~META_ONLY_FLAG) {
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
        }
        if((type & META_ONLY_FLAG) != 0) {
            result += " [meta-only]";
        }
        return result;
    }

    public static boolean isSpecialDataFile(String name) {
        return name.startsWith(".torrotix-");
    }

    //~ METHODS ///////////////////////////////////////////////////////////////////////////////////

    static boolean isWindows() {
        return File.separatorChar == '\\';
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch(InterruptedException ignored) {
        }
    }

    public static String sanitizePath(String path) {

        if(isPathSanitized(path)) return path;

        final int len = path.length();
        StringBuilder sb = new StringBuilder(len);

        int i = 0;
        while(i < len) {
            char c = path.charAt(i);
            if(c == '/' || c == '\\') {
                int j = skipSlashes(path, i);
                if(i > 0 && j < len) {
                    sb.append('/');
                }
                i = j;
            }
            else {
                sb.append(c);
                i++;
            }
        }

        path = sb.toString();

        if(path.length() == 0) {
            throw new IllegalArgumentException("Path empty");
        }

        return path;
    }

    private static int skipSlashes(String path, int i) {
        while(i < path.length()) {
            char c = path.charAt(i);
            if(c != '/' && c != '\\') {
                break;
            }
            i++;
        }
        return i;
    }

    public static boolean isPathSanitized(String path) {

        if(path == null) {
            throw new NullPointerException("path");
        }

        int end = path.length() - 1;

        boolean sawSlash = false;
        for(int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if(c == '\\') {
                return false;
            }
            else if(c == '/') {
                if(sawSlash) {
                    return false;
                }
                sawSlash = true;

                if(i == 0 || i == end) {
                    return false;
                }
            }
            else {
                sawSlash = false;
            }
        }

        if(path.length() == 0) {
            throw new IllegalArgumentException("Path empty");
        }

        return true;
    }

    public static boolean isPathValid(String path) {

        if(path == null) {
            return false;
        }
        if(path.length() == 0) {
            return false;
        }

        // must be a sanitized path
        if(!isPathSanitized(path)) {
            return false;
        }

        // can't contain . or ..
        // note: no need to check \ since isPathSanitized() already catches that
        return !path.startsWith("../") && !path.endsWith("/..") && !path.startsWith("./")
                && !path.endsWith("/.") && !path.contains("/../") && !path.contains("/./")
                && !path.equals("..") && !path.equals(".");
    }

    /**
     * Takes in a path and converts it to a valid aggregate path, guarantees a valid path on the
     * return.
     */
    static String unsafeSanitize(String path) {

        String prev = null;

        while(!isPathValid(path)) {
            if(path == null) {
                return "file-" + UUID.randomUUID();
            }

            if(path.equals(prev)) {
                return "file-" + UUID.randomUUID();
            }

            path = path.replaceAll("^\\.\\./", "");
            path = path.replaceAll("^\\./", "");
            path = path.replaceAll("/\\.\\.$", "");
            path = path.replaceAll("/\\.$", "");
            path = path.replaceAll("/\\./", "/");
            path = path.replaceAll("/\\.\\./", "/");
            path = path.replaceAll("/+", "/");
            path = path.replaceAll("^/", "");
            path = path.replaceAll("/$", "");

            if(path.equals("..")) {
                return "file-" + UUID.randomUUID();
            }
            if(path.equals(".")) {
                return "file-" + UUID.randomUUID();
            }

            if(path.length() == 0) {
                return "file-" + UUID.randomUUID();
            }

            prev = path;

            path = sanitizePath(path);
        }

        return path;
    }

    //~ CONSTRUCTORS //////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a file-based aggregate without a stream factory.
     */
    public Aggregate(File permDir, File tempDir) {
        this(permDir, tempDir, null);
    }

    /**
     * Creates an aggregate.
     * @param permDir the directory to store aggregate files.
     * @param tempDir the directory in which to place temporary files.
     */
    public Aggregate(File permDir, File tempDir, StreamFactory factory) {
        // use absolute file paths
        if(permDir != null) {
            permDir = permDir.getAbsoluteFile();
        }
        if(tempDir != null) {
            tempDir = tempDir.getAbsoluteFile();
        }

        this.permDir = permDir;
        this.tempDir = tempDir;
        this.factory = factory;

        if(permDir != null) {
            this.tableFile = new File(permDir, FILE_TABLE_NAME);
        }
    }

    //~ METHODS ///////////////////////////////////////////////////////////////////////////////////

    public File getTableFile() {
        return tableFile;
    }

    /**
     * Returns a list of data files for the files in this aggregate. Internal files that are part
     * of the aggregate, but not listed in the filetable are excluded.
     */
    public List<File> getDataFiles() throws IOException {

        if(permDir == null) {
            return new ArrayList<File>();
        }

        final Set<String> names = new HashSet<String>();
        ItemTableRW table = readTable();
        for(AggregateItem item : table) {
            names.add(item.getDataFileName());
        }

        List<File> files = new ArrayList<File>();
        for(String name : names) {
            File f = new File(permDir, name);
            if(f.isFile()) {
                files.add(f);
            }
        }

        return files;
    }

    /**
     * Renames the source data files as specified in the renaming map. The renaming map is a
     * mapping from old file name to new file name.
     * @throws IOException if an I/O error occurs.
     */
    public void renameDataFiles(Map<String, String> renaming) throws IOException {
        AggregateWriter w = openWriter();
        try {
            w.renameDataFiles(renaming);
        }
        finally {
            w.close();
        }
    }

    public boolean exists() {
        if(tableFile == null) {
            return false;
        }
        if(isWindows()) {
            int timeout = 25;
            int tries = 0;
            while(true) {
                tries++;
                boolean isFile = tableFile.isFile();
                if(isFile || tries >= 2) {
                    return isFile;
                }
                sleep(timeout);
                timeout *= 2;
            }
        }
        else {
            return tableFile.isFile();
        }
    }

    /**
     * Gets the directory to use for permanent aggregate files.
     */
    public File getPermDir() {
        return permDir;
    }

    /**
     * Gets the directory to use for temporary files.
     */
    public File getTempDir() {
        return tempDir;
    }

    /**
     * Reads an aggregate item table, filtering items by the specified path filter.
     */
    public ItemTable getTable(PathFilter filter) throws IOException {
        if(filter == null) {
            return new ItemTableRO(readTable());
        }
        else {
            return new ItemTableFiltered(readTable(), filter);
        }
    }

    /**
     * Reads the contents of an aggregate item. The input stream must be closed by the caller after
     * it has been fully read.
     */
    public AggregateInputStream read(String path) throws IOException {
        AggregateReader r = openReader(null);
        try {
            return r.read(path);
        }
        finally {
            r.close();
        }
    }

    /**
     * Constructs an aggregate reader to read the contents of items in this aggregate. Caller must
     * close the reader when finished.
     */
    public AggregateReader openReader(PathFilter filter) throws IOException {
        return new AggregateReader(permDir, getTable(filter), factory);
    }

    public boolean isMetaOnly() throws IOException {
        return readTable().isMetaOnly();
    }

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
     * Opens a writer for writing to this aggregate. Caller is responsible for closing the writer
     * when finished.
     */
    public AggregateWriter openWriter() throws IOException {
        if(writer != null) {
            throw new IllegalStateException("writer already open");
        }
        if(permDir == null) {
            throw new IllegalStateException("cannot write without a perm directory");
        }
        if(tempDir == null) {
            throw new IllegalStateException("cannot write without a temp directory");
        }
        assert tableFile != null;

        ItemTableRW table = readTable();

        writer = new AggregateWriter(this, table, permDir, tempDir, tableFile);
        return writer;
    }

    /**
     * Writes an aggregate item.
     * @param meta the metadata to associate with the data.
     * @param in the input stream from which to read data, or <code>null</code> if no
     *        data should be written.
     * @throws IOException if an I/O error occurs writing the data.
     */
    public AggregateItem write(AggregateItemMeta meta, InputStream in, MessageDigest dig)
            throws IOException {
        AggregateWriter w = openWriter();
        try {
            AggregateItem item = w.write(meta, in, dig);
            w.close();
            return item;
        }
        finally {
            w.abort();
        }
    }

    /**
     * Deletes an aggregate item if it exists.
     */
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

    void writerClosed() {
        this.writer = null;
    }

    /**
     * Reads the item table file, or returns an empty table if the file does not exist.
     */
    ItemTableRW readTable() throws IOException {
        if(tableFile == null && factory == null) {
            throw new IOException("No perm directory or stream factory");
        }

        ItemTableRW table = new ItemTableRW();

        int timeout = 25;
        int tries = 0;
        while(true) {
            try {
                tries++;
                if(tableFile == null) {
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
                break;
            }
            catch(IOException e) {
                if(tableFile == null || !isWindows() || tries >= 5) {
                    throw e;
                }
                sleep(timeout);
                timeout *= 2;
            }
        }
        return table;
    }
}
