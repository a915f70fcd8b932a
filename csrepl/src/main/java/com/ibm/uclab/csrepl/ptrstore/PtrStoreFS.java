/*
 * Keeps a mapping from artifact set UUIDs to IDMapping records in text page files under dir/ptr,
 * one record per line. A page is chosen by the top 16 bits of the UUID's most significant half, so
 * many IDs share one file. Every read or change takes the lock manager's lock for that ID, reads
 * the whole page into a map, and for a change writes the whole map to a same-named file under
 * dir/tmp and renames it over the page. The compare-and-set and compare-and-remove methods return
 * null on success and the current value on conflict.
 */
package com.ibm.uclab.csrepl.ptrstore;

import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.torrotix.commons.util.ObjectUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Naive file system implementation of {@link PtrStore}.
 */
public class PtrStoreFS implements PtrStore {
    
    private static final Logger log = Logger.getLogger(PtrStoreFS.class);
    
    private static final int LOCK_BITS = 4;
    
    private static final int LOCK_COUNT = 1 << LOCK_BITS;
    
    /**
     * Number of high UUID bits that pick a page, giving at most 65536 page files;
     * PtrStoreLockManagerMem uses the same width, so page numbers passed to lockByPage line up
     * with the stripes used by lockById.
     */
    private static final int PAGE_BITS = 16;
    
    private static final String PAGE_PATTERN = "ptrs-%04x";
    
    /**
     * Routes start and stop through Lifecycle, whose listener calls start0 and stop0.
     */
    private final Lifecycle lifecycle = new Lifecycle(this, new LifecycleEventListener() {
        
        public void onStart() {
            start0();
        }
        
        public void onStop() {
            stop0();
        }
    });
    
    private final File dir;
    
    private final PtrStoreLockManager lockMan;
    
    private final File pageDir;
    
    private final File tempDir;
    
    private final Object[] locks;
    
    public PtrStoreFS(File dir, PtrStoreLockManager lockMan) {
        // The directory is made absolute so every page and temp file path is absolute, which write
        // and replace assert. A null lock manager is replaced with the in-memory one.
        dir = dir.getAbsoluteFile();
        if (lockMan == null) {
            lockMan = new PtrStoreLockManagerMem();
        }
        
        this.dir = dir.getAbsoluteFile();
        this.lockMan = lockMan;
        this.pageDir = new File(dir, "ptr");
        this.tempDir = new File(dir, "tmp");
        this.locks = new Object[LOCK_COUNT];
        for (int i = 0; i < this.locks.length; ++i) {
            this.locks[i] = new Object();
        }
    }
    
    public String toString() {
        return getClass().getSimpleName() + "[" + this.dir.getAbsolutePath() + "]";
    }
    
    public UUID getBlobId(UUID artifactSetId) throws IOException {
        IDMapping m = getMapping(artifactSetId);
        if (m == null) {
            return null;
        }
        
        return m.getBlobId();
    }
    
    /**
     * Returns null once update is stored. If the stored blob ID differs from expected, it returns
     * that stored ID and changes nothing.
     */
    public UUID compareAndSetBlobId(UUID artifactSetId, UUID expected, UUID update)
      throws IOException {
        File page = toPageFile(artifactSetId);
        File temp = toTempFile(artifactSetId);
        
        this.lockMan.lockById(artifactSetId);
        try {
            Map<UUID, IDMapping> ids = read(page);
            if (ids == null) {
                ids = new HashMap<UUID, IDMapping>();
            }
            
            IDMapping mapping = ids.get(artifactSetId);
            // With no stored mapping, the new one is created whatever expected holds.
            if (mapping == null || mapping.getBlobId().equals(expected)) {
                if (mapping == null) {
                    mapping = new IDMapping(artifactSetId, update);
                }
                else {
                    mapping = mapping.withBlobId(update);
                }
                
                ids.put(artifactSetId, mapping);
                // The full page goes to the temp file first and is then renamed over the page, so
                // the page is swapped for a complete file rather than rewritten in place. IDs in
                // one page always share a lock stripe, so two writers never use the same temp file
                // at once.
                write(temp, ids);
                replace(page, temp);
                return null;
            }
            else {
                return mapping.getBlobId();
            }
        }
        finally {
            this.lockMan.unlockById(artifactSetId);
        }
    }
    
    /**
     * Returns null both when nothing is registered and when the removal succeeds. It returns the
     * stored blob ID when that ID differs from expected.
     */
    public UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expected) throws IOException {
        File page = toPageFile(artifactSetId);
        File temp = toTempFile(artifactSetId);
        
        this.lockMan.lockById(artifactSetId);
        try {
            Map<UUID, IDMapping> ids = read(page);
            if (ids == null) {
                /* not registered */
                return null;
            }
            
            IDMapping mapping = ids.get(artifactSetId);
            if (mapping == null) {
                /* not registered */
                return null;
            }
            
            UUID blobId = mapping.getBlobId();
            if (!blobId.equals(expected)) {
                return blobId;
            }
            
            ids.remove(artifactSetId);
            write(temp, ids);
            replace(page, temp);
            return null;
        }
        finally {
            this.lockMan.unlockById(artifactSetId);
        }
    }
    
    public IDMapping getMapping(UUID artifactSetId) throws IOException {
        File page = toPageFile(artifactSetId);
        
        this.lockMan.lockById(artifactSetId);
        try {
            Map<UUID, IDMapping> ids = read(page);
            if (ids == null) {
                return null;
            }
            
            return ids.get(artifactSetId);
        }
        finally {
            this.lockMan.unlockById(artifactSetId);
        }
    }
    
    /**
     * Expected may be null only to mean no mapping. When it is given, it must have the same
     * artifact set ID as update.
     */
    public IDMapping compareAndSetMapping(IDMapping expected, IDMapping update)
      throws IOException {
        if (update == null) {
            throw new NullPointerException("update");
        }
        
        UUID asid = update.getArtifactSetId();
        if ((expected != null) && !expected.getArtifactSetId().equals(asid)) {
            throw new IllegalArgumentException("Inconsistent artifact set IDs");
        }
        
        File page = toPageFile(asid);
        File temp = toTempFile(asid);
        
        this.lockMan.lockById(asid);
        try {
            Map<UUID, IDMapping> ids = read(page);
            if (ids == null) {
                ids = new HashMap<UUID, IDMapping>();
            }
            
            IDMapping mapping = ids.get(asid);
            // With no stored mapping the update is written even if expected is non-null. Otherwise
            // the stored mapping must equal expected by ObjectUtil.isEqual.
            if ((mapping != null) && !ObjectUtil.isEqual(mapping, expected)) {
                /* conflict */
                return mapping;
            }
            
            ids.put(asid, update);
            write(temp, ids);
            replace(page, temp);
            return null;
        }
        finally {
            this.lockMan.unlockById(asid);
        }
    }
    
    /**
     * The artifact set ID is taken from expected. Null is returned both when no mapping is stored
     * and after a successful removal.
     */
    public IDMapping compareAndRemoveMapping(IDMapping expected) throws IOException {
        UUID asid = expected.getArtifactSetId();
        
        File page = toPageFile(asid);
        File temp = toTempFile(asid);
        
        this.lockMan.lockById(asid);
        try {
            Map<UUID, IDMapping> ids = read(page);
            if (ids == null) {
                /* not registered */
                return null;
            }
            
            IDMapping mapping = ids.get(asid);
            if (mapping == null) {
                /* not registered */
                return null;
            }
            
            if (!ObjectUtil.isEqual(mapping, expected)) {
                /* conflict */
                return mapping;
            }
            
            ids.remove(asid);
            write(temp, ids);
            replace(page, temp);
            return null;
        }
        finally {
            this.lockMan.unlockById(asid);
        }
    }
    
    public IDMappingReader getMappingReader() throws IOException {
        return new IDMappingReaderImpl(this);
    }
    
    public void start() {
        this.lifecycle.start();
    }
    
    public void stop() {
        this.lifecycle.stop();
    }
    
    /* visible for IDMappingReaderImpl */
    File getPageDir() {
        return this.pageDir;
    }
    
    /* visible for IDMappingReaderImpl */
    Map<UUID, IDMapping> read(File f) throws IOException {
        // Parses each non-blank line into an IDMapping keyed by its artifact set ID. Other I/O
        // errors are rethrown with the file path added.
        try {
            BufferedReader in = new BufferedReader(
              new InputStreamReader(new FileInputStream(f), "UTF-8"));
            
            try {
                String line;
                Map<UUID, IDMapping> result = new HashMap<UUID, IDMapping>();
                while ((line = in.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        IDMapping m = new IDMapping(line);
                        // If the same ID appears on two lines, the later line wins.
                        result.put(m.getArtifactSetId(), m);
                    }
                }
                
                return result;
            }
            finally {
                in.close();
            }
        }
        catch (FileNotFoundException e) {
            // A missing page means no mappings. Callers check for null and either treat the ID as
            // unregistered or start from an empty map.
            return null;
        }
        catch (IOException e) {
            throw new IOException(String.format(
              "Error reading file: %s: %s", f.getAbsolutePath(), e.getMessage()), e);
        }
    }
    
    /* visible for IDMappingReaderImpl */
    void lockByPage(int page) {
        this.lockMan.lockByPage(page);
    }
    
    /* visible for IDMappingReaderImpl */
    void unlockByPage(int page) {
        this.lockMan.unlockByPage(page);
    }
    
    /**
     * Creates the parent directory if needed, then writes each mapping's toString and the platform
     * line separator in UTF-8. The original cause is kept in the wrapping IOException.
     */
    private void write(File f, Map<UUID, IDMapping> ids) throws IOException {
        assert f.isAbsolute();
        
        try {
            String nl = System.getProperty("line.separator");
            File parent = f.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            
            FileOutputStream os = new FileOutputStream(f);
            try {
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Line order follows HashMap iteration and is not sorted; read does not depend on
                // order.
                for (IDMapping m : ids.values()) {
                    out.write(m.toString());
                    out.write(nl);
                }
                out.flush();
            }
            finally {
                os.close();
            }
        }
        catch (IOException e) {
            throw new IOException(String.format("Error writing file: %s: %s",
              f.getAbsolutePath(), e.getMessage()), e);
        }
    }
    
    /**
     * Moves rep onto old. A plain rename is tried first, because renameTo can fail when the target
     * already exists.
     */
    private void replace(File old, File rep) throws IOException {
        assert old.isAbsolute();
        
        File parent = old.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        
        if (!rep.renameTo(old)) {
            // Fallback: delete the old page, recreate the directory, and rename again. Between the
            // delete and the rename the page file does not exist.
            old.delete();
            
            if (parent != null) {
                parent.mkdirs();
            }
            
            if (!rep.renameTo(old)) {
                throw new IOException(String.format("Unable to replace file: old=%s, new=%s",
                  old.getAbsolutePath(), rep.getAbsolutePath()));
            }
        }
    }
    
    private File toPageFile(UUID id) {
        String n = toFileName(id);
        return new File(this.pageDir, n);
    }
    
    private File toTempFile(UUID id) {
        String n = toFileName(id);
        return new File(this.tempDir, n);
    }
    
    private String toFileName(UUID id) {
        long msb = id.getMostSignificantBits();
        // The unsigned shift by 48 keeps the top 16 bits as 0 to 65535. For example, msb
        // 0x1a2b000000000000 gives "ptrs-1a2b".
        return String.format(PAGE_PATTERN, (int)(msb >>> (64 - PAGE_BITS)));
    }
    
    /**
     * Only the lock manager has start and stop work; the store itself just logs.
     */
    private void start0() {
        this.lockMan.start();
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }
    
    private void stop0() {
        this.lockMan.stop();
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }
}
