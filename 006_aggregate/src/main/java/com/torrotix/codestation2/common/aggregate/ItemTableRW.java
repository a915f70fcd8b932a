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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A writable aggregate item table.
 */
public class ItemTableRW implements ItemTable {

    private ItemTableHeader header = new ItemTableHeader();
    private Map<String, AggregateItem> items = new LinkedHashMap<String, AggregateItem>();

    // indicates the table was new and has never been read from or written out to a file
    private boolean newTable = true;

    //~ METHODS ///////////////////////////////////////////////////////////////////////////////////

    public int size() {
        return items.size();
    }

    public AggregateItem get(String path) {
        path = Aggregate.sanitizePath(path);
        if(!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        return items.get(path);
    }

    public boolean isMetaOnly() {
        return header.isMetaOnly();
    }

    public void setMetaOnly(boolean metaOnly) {
        header.setMetaOnly(metaOnly);
    }

    /**
     * Adds an item to the table, replacing an existing item with the same path.
     * @return the previous item at the specified path, or <code>null</code> if
     *         the path is not in the aggregate.
     */
    public AggregateItem add(AggregateItem item) {
        assert Aggregate.isPathValid(item.getPath());
        final AggregateItem prev = items.put(item.getPath(), item);
        header.setRecordCount(items.size());
        return prev;
    }

    public AggregateItem remove(String path) {
        path = Aggregate.sanitizePath(path);
        if(!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        final AggregateItem item = items.remove(path);
        header.setRecordCount(items.size());
        return item;
    }

    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> itr = items.values().iterator();
        return new Iterator<AggregateItem>() {
            public boolean hasNext() {
                return itr.hasNext();
            }

            public AggregateItem next() {
                return itr.next();
            }

            public void remove() {
                itr.remove();
                header.setRecordCount(items.size());
            }
        };
    }

    //~ METHODS (serialization) ///////////////////////////////////////////////////////////////////

    /**
     * Reads this table from a file, replacing the contents of this object. If the file does not
     * exist, this table is reset to an empty table.
     * @param file the file to read the item table from.
     */
    public void read(File file) throws IOException {
        BufferedInputStream in = null;
        while(true) {
            boolean existsBeforeOpen = file.isFile();
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                break;
            }
            catch(FileNotFoundException e) {
                if(existsBeforeOpen && file.isFile()) {
                    throw e;
                }
                else if(!file.isFile()) {
                    // table doesn't exist
                    break;
                }
            }
        }
        if(in == null) {
            header = new ItemTableHeader();
            items.clear();
        }
        else {
            try {
                read(in);
            }
            finally {
                in.close();
            }
        }
    }

    /**
     * Reads this table from an input stream, replacing the contents of this object.
     * <p>Operation is atomic: the table is only modified if this operation completes
     * successfully (no exception is thrown).
     */
    public void read(InputStream in) throws IOException {

        List<AggregateItem> temp = new ArrayList<AggregateItem>();
        ItemTableHeader header = null;

        ObjectInputStream oin = new ObjectInputStream(in);

        try {
            header = (ItemTableHeader)oin.readObject();
            int count = header.getRecordCount();
            for(int i = 0; i < count; i++) {
                AggregateItem item = null;
                try {
                    Object obj = oin.readObject();
                    if(obj instanceof AggregateItem) {
                        item = (AggregateItem)obj;
                    }
                }
                catch(ClassNotFoundException e) {
                }
                if(item != null) {
                    temp.add(item);
                }
            }
        }
        catch(ClassNotFoundException e) {
            throw (IOException)new IOException("invalid header").initCause(e);
        }
        catch(ClassCastException e) {
            throw (IOException)new IOException("invalid header").initCause(e);
        }

        if(header.getRecordCount() != temp.size()) {
            throw new IOException("invalid table: bad record count");
        }

        // if we're here, then we have a valid table... replace the current contents
        this.newTable = false;

        this.header = header;

        items.clear();
        for(AggregateItem i : temp) {
            assert Aggregate.isPathValid(i.getPath());
            items.put(i.getPath(), i);
        }
    }

    /**
     * Writes this table to a file.
     * @param file the file to write the item table into.
     */
    public void write(File file) throws IOException {

        File parent = file.getParentFile();
        if(parent != null) {
            parent.mkdirs();
            if(!parent.isDirectory()) {
                throw new IOException("Can't create directory " + parent.getAbsolutePath());
            }
        }

        ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // sort the items by path
            List<AggregateItem> temp = new ArrayList<AggregateItem>(items.values());
            Collections.sort(temp);

            out.writeObject(header);
            for(AggregateItem i : temp) {
                out.writeObject(i);
            }
        }
        finally {
            out.close();
        }

        newTable = false;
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

    boolean isNewTable() {
        return newTable;
    }

    //~ METHODS (package) /////////////////////////////////////////////////////////////////////////

    int getRecordCount() {
        return header.getRecordCount();
    }
}
