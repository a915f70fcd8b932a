package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A mutable item table.
 */
public class ItemTableRW implements ItemTable {
    /**
     * Apart from classes of this package, only these may resolve while reading. Number is needed
     * because it is the superclass of Integer, the type of unixMode.
     */
    private static final Set<String> TABLE_JAVA_CLASSES = new HashSet<String>(Arrays.asList(
        "java.lang.String",
        "java.lang.Number",
        "java.lang.Enum",
        "java.lang.Boolean",
        "java.lang.Byte",
        "java.lang.Character",
        "java.lang.Short",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Float",
        "java.lang.Double"));

    private ItemTableHeader header;
    private Map<String, AggregateItem> items;
    private boolean newTable;

    public ItemTableRW() {
        this.header = new ItemTableHeader();
        // The map is keyed by sanitized path, so each path holds at most one item. Insertion order
        // only affects iteration, because write sorts anyway.
        this.items = new LinkedHashMap<String, AggregateItem>();
        this.newTable = true;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public AggregateItem get(String path) {
        // Lookups are normalized first, so "a//b" and "a\\b" both find "a/b". Null, empty and
        // dot-segment paths throw.
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        return items.get(path);
    }

    @Override
    public boolean isMetaOnly() {
        return header.isMetaOnly();
    }

    public void setMetaOnly(boolean metaOnly) {
        header.setMetaOnly(metaOnly);
    }

    public AggregateItem add(AggregateItem item) {
        assert Aggregate.isPathValid(item.getPath());
        // An item with the same path is replaced and returned. The header count must track size
        // because read rejects tables whose count does not match.
        AggregateItem prev = items.put(item.getPath(), item);
        header.setRecordCount(items.size());
        return prev;
    }

    public AggregateItem remove(String path) {
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        AggregateItem item = items.remove(path);
        header.setRecordCount(items.size());
        return item;
    }

    @Override
    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> itr = items.values().iterator();
        return new Iterator<AggregateItem>() {
            @Override
            public boolean hasNext() {
                return itr.hasNext();
            }

            @Override
            public AggregateItem next() {
                return itr.next();
            }

            @Override
            public void remove() {
                itr.remove();
                // Removal through the iterator must also refresh the count.
                header.setRecordCount(items.size());
            }
        };
    }

    /**
     * Clear and fill in items from the given table file.
     *
     * @param file The file.
     * @throws IOException If an IO error occurs. If a non-existent
     * table is specified, this is not an IO error. Clients should check
     * isNewTable if they need to know.
     */
    public void read(File file) throws IOException {
        BufferedInputStream in = null;
        while (true) {
            boolean existsBeforeOpen = file.isFile();
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                break;
            }
            catch (FileNotFoundException e) {
                // If the file existed both before and after the failed open, the failure is real.
                // If it was missing both times, or vanished in between, the table is treated as
                // new.
                if (existsBeforeOpen && file.isFile()) {
                    throw e;
                }
                // The file appeared after the open failed; try again.
                if (file.isFile()) {
                    continue;
                }
            }
            break;
        }

        if (in == null) {
            // need to initialize the table
            this.header = new ItemTableHeader();
            this.items.clear();
            this.newTable = true;
            return;
        }

        try {
            read(in);
        }
        finally {
            in.close();
        }
    }

    /**
     * Clear and fill in items from the given table file. If the stream is
     * bogus, this leaves this object unchanged.
     *
     * @param in The stream to read from. The stream is not closed by this method.
     * @throws IOException If an IO error occurs.
     */
    public void read(InputStream in) throws IOException {
        List<AggregateItem> temp = new ArrayList<AggregateItem>();
        ItemTableHeader header = null;
        int ignored = 0;
        // Only classes of this package (not its subpackages) and the listed java.lang classes
        // resolve. Proxy classes never do.
        ObjectInputStream oin = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isTableClass(desc.getName())) {
                    throw new ClassNotFoundException(desc.getName());
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new ClassNotFoundException(Arrays.toString(interfaces));
            }
        };
        try {
            header = (ItemTableHeader)oin.readObject();
            final int count = header.getRecordCount();
            for (int i = 0; i < count; ++i) {
                // It is possible an exception will be thrown here for a class
                // that doesn't exist.
                AggregateItem item = null;
                // An item whose class is refused is counted and skipped. An object that resolves
                // but is not an AggregateItem is dropped without being counted, so the count check
                // below fails.
                try {
                    Object obj = oin.readObject();
                    if (obj instanceof AggregateItem) {
                        item = (AggregateItem)obj;
                    }
                }
                catch (ClassNotFoundException swallow) {
                    ++ignored;
                }
                if (item != null) {// if class not found, ignore it
                    temp.add(item);
                }
            }
        }
        catch (ClassNotFoundException e) {
            throw (IOException)new IOException("invalid header").initCause(e);
        }
        catch (ClassCastException e) {
            throw (IOException)new IOException("invalid header").initCause(e);
        }

        // For example, a header count of 3 passes with two items plus one ignored record.
        if (header.getRecordCount() != temp.size() + ignored) {
            throw new IOException("invalid table: bad record count");
        }

        this.newTable = false;
        this.header = header;
        items.clear();
        for (AggregateItem i : temp) {
            assert Aggregate.isPathValid(i.getPath());
            // If the stream holds two items with the same path, the later one wins.
            items.put(i.getPath(), i);
        }
    }

    /**
     * Dump the items out to a table file.
     *
     * @param file The file.
     * @throws IOException If an IO error occurs.
     */
    public void write(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
            if (!parent.isDirectory()) {
                throw new IOException("Can't create directory " + parent.getAbsolutePath());
            }
        }
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            List<AggregateItem> temp = new ArrayList<AggregateItem>(items.values());
            // Items are written sorted by data file and offset, after the header, whose count add
            // and remove keep current.
            Collections.sort(temp);
            out.writeObject(header);
            for (AggregateItem i : temp) {
                out.writeObject(i);
            }
        }
        finally {
            out.close();
        }
        this.newTable = false;
    }

    /**
     * Renames the source data files as specified in the renaming map. The renaming map is a mapping
     * from old file name to new file name.
     * @param renaming a map from old file name to new file name. the new file names must be unique
     *        names.
     * @return <code>true</code> if the table was updated, <code>false</code> if no files
     *         match the renaming rules.
     * @throws IOException if an I/O error occurs.
     */
    public boolean renameDataFiles(Map<String, String> renaming) throws IOException {

        // The check means two old names may not map to one new name. Renames apply in a single
        // pass, so with a→b and b→c, items in a end up in b, not c. Only the in-memory table
        // changes.
        renaming = new HashMap<String, String>(renaming);
        if(new HashSet<String>(renaming.values()).size() != renaming.size()) {
            throw new IllegalArgumentException("renaming is not one-to-one");
        }

        boolean tableModified = false;

        for(AggregateItem item : this) {
            String oldName = item.getDataFileName();
            String newName = renaming.get(oldName);
            if(newName != null) {
                item.setDataFileName(newName);
                tableModified = true;
            }
        }

        return tableModified;
    }

    /**
     * The file table did not exist when it was loaded.
     *
     * @return True if the file table did not exist when it was loaded.
     */
    boolean isNewTable() {
        return newTable;
    }

    int getRecordCount() {
        return header.getRecordCount();
    }

    private static boolean isTableClass(String name) {
        String own = ItemTableRW.class.getName();
        // The prefix includes the trailing dot. A name with a further dot after it, such as one in
        // a "streams" subpackage, is refused.
        String ownPkg = own.substring(0, own.lastIndexOf('.') + 1);
        if (name.startsWith(ownPkg) && name.indexOf('.', ownPkg.length()) < 0) {
            return true;
        }
        return TABLE_JAVA_CLASSES.contains(name);
    }
}
