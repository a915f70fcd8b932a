/*
 * Walks every page file of a pointer store in name order and hands out their mappings one at a
 * time. The constructor takes one listing of the page directory. read() drains the current page's
 * iterator and loads the next page only when that iterator runs dry. Each load happens under that
 * page's lock through PtrStoreFS; the lock covers reading the map, not the later iteration over
 * it.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the page files of a {@link PtrStoreFS} one by one, each under its page lock.
 */
class IDMappingReaderImpl implements IDMappingReader {
    
    /**
     * Page files are named ptrs- plus four lowercase hex digits giving the page number; other
     * files in the directory are ignored.
     */
    private static final Pattern PAGE_NAME = Pattern.compile("ptrs-([0-9a-f]{4})");
    
    private final PtrStoreFS store;
    
    private final LinkedList<File> pages = new LinkedList<File>();
    
    private Iterator<IDMapping> current = Collections.<IDMapping>emptyList().iterator();
    
    IDMappingReaderImpl(PtrStoreFS store) {
        this.store = store;
        File[] files = store.getPageDir().listFiles();
        if (files != null) {
            // Sorting by path puts the pages in ascending number, because every page name has the
            // same prefix and the same four-digit width.
            Arrays.sort(files);
            for (File f : files) {
                if (PAGE_NAME.matcher(f.getName()).matches()) {
                    this.pages.add(f);
                }
            }
        }
    }
    
    public IDMapping read() throws IOException {
        // The loop passes over pages that yield nothing, and returns null only once every page has
        // been used.
        while (!this.current.hasNext()) {
            if (this.pages.isEmpty()) {
                return null;
            }
            
            this.current = readPage(this.pages.removeFirst());
        }
        
        return this.current.next();
    }
    
    private Iterator<IDMapping> readPage(File f) throws IOException {
        Matcher m = PAGE_NAME.matcher(f.getName());
        // matches() must run before group(1) can be read; the name already matched in the
        // constructor, so this succeeds.
        m.matches();
        int page = Integer.parseInt(m.group(1), 16);
        
        this.store.lockByPage(page);
        try {
            Map<UUID, IDMapping> ids = this.store.read(f);
            // A null from store.read is treated as an empty page.
            if (ids == null) {
                return Collections.<IDMapping>emptyList().iterator();
            }
            
            return ids.values().iterator();
        }
        finally {
            this.store.unlockByPage(page);
        }
    }
}
