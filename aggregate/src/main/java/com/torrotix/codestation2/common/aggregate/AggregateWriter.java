package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Changes an aggregate. New data goes to one new data file in the temp
 * directory; {@link #close()} moves it into the perm directory and writes
 * the file table, {@link #abort()} drops all changes.
 */
public class AggregateWriter {
    private static final Logger log = Logger.getLogger(AggregateWriter.class);

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private final Aggregate aggregate;
    private final ItemTableRW table;
    private final File permDir;
    private final File tempDir;
    private final File tableFile;

    /** Data file renamings to apply in the perm directory on close. */
    private final Map<String, String> renaming = new LinkedHashMap<String, String>();

    private File dataFile;
    private OutputStream out;
    private long position;
    private boolean modified;
    private boolean closed;

    AggregateWriter(Aggregate aggregate, ItemTableRW table, File permDir, File tempDir, File tableFile) {
        this.aggregate = aggregate;
        this.table = table;
        this.permDir = permDir;
        this.tempDir = tempDir;
        this.tableFile = tableFile;
        // A new aggregate gets its (possibly empty) table on close.
        this.modified = table.isNewTable();
    }

    public AggregateItem write(int typeWithFlags, String path, InputStream in, MessageDigest dig) throws IOException {
        return write(new AggregateItemMeta(typeWithFlags, path), in, dig);
    }

    /**
     * Add an item, replacing any item at its path. Its data is appended to
     * the data file, unless the item is meta-only (the data is then only
     * counted and digested) or empty (it is then recorded against
     * {@link Aggregate#ZERO_FILE_NAME}).
     *
     * @param in The data, or null for none. It is not closed.
     * @param dig If not null, the item hash is set to the digest of the data
     * as "ALGORITHM{HEX}"; else the hash of the meta is kept.
     */
    public AggregateItem write(AggregateItemMeta meta, InputStream in, MessageDigest dig) throws IOException {
        checkOpen();
        if (dig != null) {
            dig.reset();
        }
        boolean store = (meta.getTypeWithFlags() & Aggregate.META_ONLY_FLAG) == 0;
        long offset = position;
        long length = 0;
        if (in != null) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (dig != null) {
                    dig.update(buf, 0, n);
                }
                if (store) {
                    getOut().write(buf, 0, n);
                    position += n;
                }
                length += n;
            }
        }
        if (store && length > 0) {
            return add(meta, dataFile.getName(), offset, length, dig);
        }
        return add(meta, Aggregate.ZERO_FILE_NAME, 0, length, dig);
    }

    /**
     * Add an item whose data is {@code length} zero bytes, recorded against
     * {@link Aggregate#ZERO_FILE_NAME}; nothing is stored.
     *
     * @param dig If not null, the item hash is set to the digest of the zero bytes.
     */
    public AggregateItem writeZero(AggregateItemMeta meta, long length, MessageDigest dig) throws IOException {
        checkOpen();
        if (dig != null) {
            dig.reset();
            byte[] zeros = new byte[(int) Math.min(length, 64 * 1024)];
            for (long left = length; left > 0;) {
                int n = (int) Math.min(left, zeros.length);
                dig.update(zeros, 0, n);
                left -= n;
            }
        }
        return add(meta, Aggregate.ZERO_FILE_NAME, 0, length, dig);
    }

    /**
     * @return The removed item, or null if there was none at this path.
     */
    public AggregateItem delete(String path) {
        checkOpen();
        AggregateItem item = table.remove(path);
        if (item != null) {
            modified = true;
        }
        return item;
    }

    /**
     * Rename data files: each key is an old data file name, its value the
     * new one. The table changes now, files in the perm directory on close.
     *
     * @return True if an item refers to one of the old names.
     */
    public boolean renameDataFiles(Map<String, String> renaming) throws IOException {
        checkOpen();
        boolean changed = table.renameDataFiles(renaming);
        if (changed) {
            modified = true;
        }
        this.renaming.putAll(renaming);
        return changed;
    }

    public void setMetaOnly(boolean metaOnly) {
        checkOpen();
        if (table.isMetaOnly() != metaOnly) {
            table.setMetaOnly(metaOnly);
            modified = true;
        }
    }

    /**
     * @return True if the aggregate is new or this writer changed it.
     */
    public boolean isAggregateModified() {
        return modified;
    }

    /**
     * @return The data file of this writer, in the temp directory until
     * close and in the perm directory after; null if no data was stored.
     */
    public File getDataFile() {
        return dataFile;
    }

    /**
     * Store the changes, if any: move the data file into the perm
     * directory, rename data files there, and write the file table.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        if (out != null) {
            out.close();
            out = null;
        }
        if (modified) {
            mkdirs(permDir);
            if (dataFile != null) {
                File f = new File(permDir, dataFile.getName());
                Files.move(dataFile.toPath(), f.toPath());
                dataFile = f;
            }
            for (Map.Entry<String, String> e : renaming.entrySet()) {
                File from = new File(permDir, e.getKey());
                if (from.isFile()) {
                    File to = new File(permDir, e.getValue());
                    Files.move(from.toPath(), to.toPath());
                    if (from.equals(dataFile)) {
                        dataFile = to;
                    }
                }
            }
            table.write(tableFile);
        }
        closed = true;
        aggregate.writerClosed();
    }

    /**
     * Drop all changes: the aggregate stays as it was. Does nothing after close.
     */
    public void abort() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (out != null) {
                out.close();
            }
        }
        catch (IOException e) {
            log.warn("Cannot close " + dataFile, e);
        }
        if (dataFile != null && dataFile.exists() && !dataFile.delete()) {
            log.warn("Cannot delete " + dataFile);
        }
        dataFile = null;
        aggregate.writerClosed();
    }

    private AggregateItem add(AggregateItemMeta meta, String dataFileName, long offset, long length,
                              MessageDigest dig) {
        AggregateItem item = new AggregateItem(meta, dataFileName, offset, length);
        if (dig != null) {
            byte[] digest = dig.digest();
            StringBuilder sb = new StringBuilder(dig.getAlgorithm()).append('{');
            for (byte b : digest) {
                sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
            }
            item.setHash(sb.append('}').toString());
        }
        table.add(item);
        modified = true;
        return item;
    }

    private OutputStream getOut() throws IOException {
        if (out == null) {
            mkdirs(tempDir);
            dataFile = new File(tempDir, UUID.randomUUID().toString());
            out = new BufferedOutputStream(new FileOutputStream(dataFile));
        }
        return out;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("writer closed");
        }
    }

    private static void mkdirs(File dir) throws IOException {
        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new IOException("Can't create directory " + dir.getAbsolutePath());
        }
    }
}
