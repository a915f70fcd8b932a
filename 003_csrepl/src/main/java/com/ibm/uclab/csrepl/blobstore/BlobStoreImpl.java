package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.blobstore.pruner.PruneResult;
import com.ibm.uclab.csrepl.blobstore.pruner.Pruner;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.lifecycle.LifecycleThreadFactory;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStream;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStreamFactory;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStreamFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

@SuppressWarnings("nls")
public class BlobStoreImpl implements BlobStore {
    private final static Logger log = Logger.getLogger( BlobStoreImpl.class );

    private static final String MAX_TEMP_FILE_AGE_KEY = "com.ibm.uclab.csrepl.blobstore.BlobStoreImpl.maxTempFileAge";
    private static final long MAX_TEMP_FILE_AGE_DEFAULT = 1000*60*60*24*3;

    private static final String CLEANUP_INTERVAL_KEY = "com.ibm.uclab.csrepl.blobstore.BlobStoreImpl.cleanupInterval";
    private static final long CLEANUP_INTERVAL_DEFAULT = 1000*60*60;

    static final int BUFFER_SIZE = 8192;

    private static final String TOMB_MARKER = ".tomb";

    // Locks are striped by the top LOCK_BITS bits of the blob ID
    private static final int LOCK_BITS = 4;
    private static final int LOCK_COUNT = 1<<LOCK_BITS;

    private final Lifecycle lifecycle = new Lifecycle(this,
            new LifecycleEventListener() {
        @Override public void onStart() {
            start0();
        }
        @Override public void onStop() {
            stop0();
        }
    });

    private final File dir;
    private final File dataDir;
    private final File tempDir;
    private final File trashDir;

    private final DiskUsageEstimator estimator;
    private final BlobReplicatorFactory replFactory;
    private final MoveableFileInputStreamFactory streamFactory;

    private final Object[] locks;
    private final boolean enableCleanup;

    // Replications in progress, by blob ID
    private final Map<UUID,BlobReplicator> replicators;

    // Source fetches in progress, by blob ID
    private final ConcurrentHashMap<UUID,BlobSourceWaiter> activeGets;

    private final ExecutorService executor;

    private final long maxTempFileAge;
    private final long cleanupInterval;

    private Pruner pruner;

    public BlobStoreImpl(File dir) {
        this(dir, null, null, null, true);
    }

    BlobStoreImpl(File dir, DiskUsageEstimator estimator, BlobReplicatorFactory replFactory,
            MoveableFileInputStreamFactory streamFactory, boolean enableCleanup) {
        this.dir = dir.getAbsoluteFile();
        this.dataDir = new File(dir, "data").getAbsoluteFile();
        this.tempDir = new File(dir, "temp").getAbsoluteFile();
        this.trashDir = new File(dir, "trash").getAbsoluteFile();

        dataDir.mkdirs();
        tempDir.mkdirs();
        trashDir.mkdirs();

        if( estimator == null ) {
            estimator = new DiskUsageEstimatorImpl();
        }
        if( replFactory == null ) {
            replFactory = new BlobReplicatorFactoryImpl();
        }
        if( streamFactory == null ) {
            streamFactory = new MoveableFileInputStreamFactoryImpl(tempDir);
        }

        this.estimator = estimator;
        this.replFactory = replFactory;
        this.streamFactory = streamFactory;
        this.enableCleanup = enableCleanup;

        this.locks = new Object[LOCK_COUNT];
        for( int i=0; i<locks.length; i++ ) {
            locks[i] = new Object();
        }

        this.replicators = Collections.synchronizedMap( new HashMap<UUID,BlobReplicator>() );
        this.activeGets = new ConcurrentHashMap<UUID,BlobSourceWaiter>();

        this.executor = Executors.newCachedThreadPool(
                new LifecycleThreadFactory(toString() + "-worker"));

        this.maxTempFileAge = Long.getLong(MAX_TEMP_FILE_AGE_KEY,
                MAX_TEMP_FILE_AGE_DEFAULT);
        this.cleanupInterval = Long.getLong(CLEANUP_INTERVAL_KEY,
                CLEANUP_INTERVAL_DEFAULT);
    }

    public synchronized void setPruner( Pruner pruner ) {
        if( lifecycle.isStopped() ) {
            throw new IllegalStateException("Stopped");
        }
        if( this.pruner != null ) {
            throw new IllegalStateException("Pruner set");
        }
        if( log.isDebugEnabled() ) {
            log.debug("Setting pruner: " + pruner);
        }
        this.pruner = pruner;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
            + '[' + dir.getAbsolutePath() + ']';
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
    public UUID addBlob( InputStream in ) throws IOException {
        lifecycle.checkActive();

        UUID id = UUID.randomUUID();
        byte buf[] = new byte[BUFFER_SIZE];

        try {
            OutputStream out = openTempForOutput(id);
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            finally {
                out.close();
            }

            commitTempFile(id);
            return id;
        }
        finally {
            deleteTempFile(id);
        }
    }

    @Override
    public InputStream openBlob( UUID id ) throws IOException {
        lifecycle.checkActive();

        final File tomb = getTombFile(id);

        synchronized( getLock(id) ) {
            if( tomb.exists() ) {
                return null;
            }

            InputStream blob = openFromReplicator(id);
            if( blob == null ) {
                blob = openDataForInput(id);
            }
            return blob;
        }
    }

    @Override
    public BlobMetadata getBlobMeta( UUID id ) throws IOException  {
        lifecycle.checkActive();

        final File tomb = getTombFile(id);
        final File data = getDataFile(id);

        synchronized( getLock(id) ) {
            if( tomb.exists() ) {
                return null;
            }
            final long lastAccessed = data.lastModified();
            final long size = data.length();
            if( lastAccessed == 0  && !data.exists() ) {
                return null;
            }
            return new BlobMetadata(id, lastAccessed, size);
        }
    }

    @Override
    public Iterable<BlobMetadata> getAllBlobMeta() throws IOException {
        return new Iterable<BlobMetadata>() {
            @Override public Iterator<BlobMetadata> iterator() {
                return new BlobMetadataIterator(BlobStoreImpl.this);
            }
        };
    }

    @Override
    public boolean hasBlob( UUID id )  {
        lifecycle.checkActive();

        final File tomb = getTombFile(id);
        final File data = getDataFile(id);

        synchronized( getLock(id) ) {
            if( tomb.exists() ) {
                return false;
            }
            if( replicators.containsKey(id) ) {
                return true;
            }
            return data.exists();
        }
    }

    @Override
    public boolean startReplication( UUID id,
            BlobSource source )
    throws IOException {
        return startReplication0(id, source, executor);
    }

    @Override
    public boolean replicate( UUID id,
            BlobSource source )
    throws IOException {
        final Runnable[] replicator = new Runnable[1];
        final Executor capture = new Executor() {
            @Override
            public void execute(Runnable command) {
                replicator[0] = command;
            }
        };

        boolean started = startReplication0(id, source, capture);
        if( replicator[0] instanceof BlobReplicator ) {
            ((BlobReplicator)replicator[0]).doReplicate();
        }

        return started;
    }

    @Override
    public void removeBlob( UUID id ) throws IOException {
        lifecycle.checkActive();

        synchronized( getLock(id) ) {
            setTombstone(id);
            final File data = getDataFile(id);
            trashFile(data);
        }
    }

    @Override
    public long estimateDiskUsage( UUID id ) throws IOException {
        lifecycle.checkActive();

        final File tomb = getTombFile(id);
        final File data = getDataFile(id);
        final File temp = getTempFile(id);

        synchronized( getLock(id) ) {
            if( tomb.exists() ) {
                return -1;
            }
            final BlobReplicator repl = replicators.get(id);
            if( repl != null ) {
                long gross = repl.estimateDiskUsage(estimator, temp);
                if( gross != -1 ) {
                    return gross;
                }
            }
            long length = estimator.estimateFromFile(data);
            if( length == 0 && !data.exists() ) {
                return -1;
            }
            return length;
        }
    }

    /**
     * @param expectLastAccessed expected last modified time for the blob.
     *      If the current last modified time of the blob does not match
     *      the supplied expected last modified time, then the prune fails
     *      so that blobs which were accessed recently are kept.
     *
     * @return true if the blob was trashed
     */
    @Override
    public boolean pruneBlob( UUID id, long expectLastAccessed )   {
        lifecycle.checkActive();

        final File data = getDataFile(id);

        synchronized( getLock(id) ) {
            if( expectLastAccessed == data.lastModified() ) {
                return trashFile(data);
            }
            else {
                return false;
            }
        }
    }

    File getDataDir() {
        return dataDir;
    }

    void setLastAccessed(UUID id, long lastAccessed) {
        lifecycle.checkActive();

        final File data = getDataFile(id);

        synchronized( getLock(id) ) {
            data.setLastModified(lastAccessed);
        }
    }

    void unregisterReplicator( BlobReplicator r ) {
        final UUID id = r.getId();
        replicators.remove(id);
    }

    File commitTempFile( UUID id ) throws IOException {
        final File temp = getTempFile(id);
        final File data = getDataFile(id);
        if( data.exists() ) {
            throw new IOException("Commit failed: blob already exists: " + id);
        }
        createParentDir(data);
        if( temp.exists() ) {
            if( !temp.renameTo(data) ) {
                throw new IOException(String.format(
                        "Commit failed: data=%s (exists=%s), temp=%s (exists=%s)",
                        data.getAbsolutePath(), data.exists(),
                        temp.getAbsolutePath(), temp.exists() ));
            }
        }
        data.setLastModified(System.currentTimeMillis());
        return data;
    }

    void deleteTempFile( UUID id ) {
        final File temp = getTempFile(id);
        trashFile(temp);
    }

    MoveableFileInputStream openTempForInput( UUID id ) throws IOException {
        return streamFactory.open(getTempFile(id));
    }

    OutputStream openTempForOutput( UUID id ) throws IOException {
        File temp = getTempFile(id);
        if( temp.exists() ) {
            throw new IOException("temp file already exists: " + temp.getAbsolutePath());
        }
        createParentDir(temp);
        return new FileOutputStream(temp);
    }

    InputStream openDataForInput( UUID id ) throws IOException {
        File data = getDataFile(id);
        File tomb = getTombFile(id);

        synchronized( getLock(id) ) {
            if( tomb.exists() ) {
                return null;
            }
            try {
                @SuppressWarnings("resource")
                final FileInputStream in = new FileInputStream(data);
                data.setLastModified(System.currentTimeMillis());
                return in;
            }
            catch( FileNotFoundException e ) {
                if( data.exists() ) {
                    throw e;
                }
                else {
                    return null;
                }
            }
        }
    }

    Object getLock( UUID id ) {
        long msb = id.getMostSignificantBits();
        return locks[((int)(msb>>>(64-LOCK_BITS)))];
    }

    void setTombstone( UUID id ) throws IOException {
        assertLocked(id);
        final File tomb = getTombFile(id);
        createParentDir(tomb);
        final FileOutputStream out = new FileOutputStream(tomb);
        try {
            final byte[] stamp = String.valueOf(System.currentTimeMillis()).getBytes("UTF-8");
            out.write(stamp);
        }
        finally {
            out.close();
        }
    }

    void removeTombstone( UUID id ) throws IOException {
        assertLocked(id);
        final File tomb = getTombFile(id);
        trashFile(tomb);
        // If the tomb file couldn't be removed, then abort the
        // replication.
        if( tomb.exists() ) {
            throw new IOException(
                    "cannot remove tombstone: " + tomb.getAbsolutePath());
        }
    }

    void cleanup() throws InterruptedException {
        pruneDataDir();
        cleanDataDir();
        cleanTempDir();
        cleanTrashDir();
    }

    void pruneDataDir() {
        Pruner p;
        synchronized( this ) {
            p = pruner;
        }
        if( p != null ) {
            try {
                PruneResult r = p.prune(this);
                if( log.isDebugEnabled() ) {
                    log.debug(String.format(
                            "Prune complete: remove %,d blobs, %,d bytes",
                            r.getBlobsPruned(), r.getBytesPruned()));
                }
            }
            catch( IOException e ) {
                log.error("Pruning failed: " + e.getMessage(), e);
            }
        }
    }

    void cleanDataDir() throws InterruptedException {
        final File[] blobDirs = dataDir.listFiles();
        if( blobDirs != null ) {
            for( File d : blobDirs ) {
                final String[] names = d.list();
                if( names != null ) {
                    cleanBlobDir(d, names);
                }
            }
        }
    }

    void cleanTempDir() throws InterruptedException {
        final File[] files = tempDir.listFiles();
        if( files != null ) {
            for( File f : files ) {
                if( Thread.interrupted() ) {
                    throw new InterruptedException();
                }
                if( System.currentTimeMillis() - f.lastModified() > maxTempFileAge ) {
                    trashFile(f);
                }
            }
        }
    }

    void cleanTrashDir() throws InterruptedException {
        final File[] files = trashDir.listFiles();
        if( files != null ) {
            for( File f : files ) {
                delete(f);
            }
        }
    }

    boolean isBlobName( String s ) {
        try {
            UUID.fromString(s);
            return true;
        }
        catch( IllegalArgumentException e ) {
            return false;
        }
    }

    boolean isTombName( String s ) {
        if( s.length() != 36 + TOMB_MARKER.length() ) {
            return false;
        }
        return isBlobName( getDataName(s) );
    }

    private void cleanBlobDir( File dir, String[] names ) throws InterruptedException {
        Arrays.sort(names);

        for( String n : names ) {
            if( Thread.interrupted() ) {
                throw new InterruptedException();
            }

            final boolean isTomb = isTombName(n);
            final boolean isBlob = isBlobName(n);

            if( !isTomb && !isBlob ) {
                File f = new File(dir, n).getAbsoluteFile();
                log.warn("Removing foreign file: " + f.getAbsolutePath());
                trashFile(f);
            }
            else if( isTomb ) {
                final String dn = getDataName(n);
                final File tomb = new File(dir, n).getAbsoluteFile();
                final File data = new File(dir, dn).getAbsoluteFile();
                final UUID id = UUID.fromString(dn);
                synchronized( getLock(id) ) {
                    trashFile(data);
                    if( !data.exists() ) {
                        trashFile(tomb);
                    }
                }
            }
        }
    }

    private boolean trashFile( File f ) {
        File trash = new File(trashDir, UUID.randomUUID().toString().toLowerCase(Locale.US));
        if( log.isDebugEnabled() ) {
            log.debug(String.format(
                    "Trashing file: file=%s, trash=%s",
                    f.getAbsolutePath(), trash.getAbsoluteFile()));
        }
        // Sometimes the trash dir isn't there...
        trashDir.mkdirs();
        boolean trashed = f.renameTo(trash);
        if( log.isDebugEnabled() && !trashed ) {
            log.debug(String.format(
                    "Trashing file: rename failed: " +
                    "file.exists=%s, trash.exists=%s, trashDir.exists=%s",
                    f.exists(), trash.exists(), trashDir.exists()));
        }
        return trashed;
    }

    private InputStream openFromReplicator(UUID id) throws IOException {
        assertLocked(id);
        BlobReplicator repl = replicators.get(id);
        if( repl == null ) {
            return null;
        }
        return repl.open();
    }

    private File getDataFile( UUID id ) {
        String n = getFileName(id);
        String dir1 = n.substring(0, 2);
        return createFile(dataDir, dir1, n);
    }

    private File getTempFile( UUID id ) {
        String n = getFileName(id);
        return new File(tempDir, n);
    }

    private File getTombFile( UUID id ) {
        String n = getFileName(id) + TOMB_MARKER;
        String dir1 = n.substring(0, 2);
        return createFile(dataDir, dir1, n);
    }

    private String getFileName( UUID id ) {
        return id.toString().toLowerCase(Locale.US);
    }

    private void createParentDir( File f ) {
        f.getParentFile().mkdirs();
    }

    private File createFile( File base, String...names ) {
        File f = base;
        for( String n : names ) {
            f = new File(f, n);
        }
        return f;
    }

    private void assertLocked( UUID id ) {
        if( !Thread.holdsLock( getLock(id) ) ) {
            // This is an error and not an exception because ideally
            // the code is set up so that it just can't fail.
            throw new Error("Not holding lock for ID " + id);
        }
    }

    private void delete( File file ) throws InterruptedException {
        if( Thread.interrupted() ) {
            throw new InterruptedException();
        }

        file.delete();

        final File[] files = file.listFiles();
        if( files != null ) {
            for( File f : files ) {
                delete(f);
            }
            file.delete();
        }
    }

    private String getDataName(String tombName) {
        return tombName.substring(0, 36);
    }

    private void startCleanupThread() {
        Runnable r = new Runnable() {
            @Override public void run() {
                Thread t = Thread.currentThread();
                t.setName(t.getName() + ": cleaner");

                while( true ) {
                    try {
                        cleanup();
                        Thread.sleep(cleanupInterval);
                    }
                    catch( InterruptedException e ) {
                        if( log.isDebugEnabled() ) {
                            log.debug("Terminating due to interrupt", e);
                        }
                        break;
                    }
                    catch( Throwable e ) {
                        log.error("Error during cleanup", e);
                    }
                }
            }
        };
        executor.execute(r);
    }

    private void start0() {
        if( enableCleanup ) {
            startCleanupThread();
        }
        if( log.isDebugEnabled() ) {
            log.debug(this + ": started");
        }
    }

    private void stop0() {
        executor.shutdownNow();
        if( log.isDebugEnabled() ) {
            log.debug(this + ": stopped");
        }
    }

    private boolean startReplication0( UUID id,
            BlobSource source,
            Executor exec )
    throws IOException {
        // Pre-condition
        if( source == null ) {
            throw new NullPointerException();
        }
        lifecycle.checkActive();

        if( log.isDebugEnabled() ) {
            log.debug("Replicating blob " + id);
        }
        File data = getDataFile(id);

        BlobSourceWaiter newSource = new BlobSourceWaiter(source);

        // Try to become the active GET task for this blob; if another
        // task holds it, wait for it and retry only if it failed
        while(true) {
            BlobSourceWaiter oldSource;

            synchronized( getLock(id) ) {
                removeTombstone(id);

                if( replicators.containsKey(id) || data.exists() ) {
                    if( log.isTraceEnabled() ) {
                        log.trace("Blob " + id + " present (or replicating); "
                                + "cancelling new replication request");
                    }
                    // Can't become active replication
                    return false;
                }

                // Claim the GET unless another task already holds it
                oldSource = activeGets.putIfAbsent(id, newSource);
            }

            if( oldSource == null ) {
                // We have become the GET task
                break;
            }
            else if( oldSource.await() ) {
                // The other GET task succeeded, so it owns this replication
                return false;
            }
            // The other GET task failed; try again to become the active one
        }

        // We are now the active replication

        boolean getSuccess = false;
        try {

            // source fetch does not require the lock
            InputStream in = newSource.get();
            if( in == null ) {
                if( log.isTraceEnabled() ) {
                    log.trace("No remote blob " + id + "; cancelling new replication request");
                }
                // We still succeeded at the data get!
                getSuccess = true;
                return false;
            }

            // Get the lock to change state
            synchronized( getLock(id) ) {
                OutputStream out = openTempForOutput(id);
                BlobReplicator replicator = replFactory.create(this, id, in, out);
                if( log.isTraceEnabled() ) {
                    log.trace("Doing blob replication: " + id);
                }
                // must be synced inside mutex
                replicators.put(id, replicator);
                exec.execute(replicator);
                // We succeeded in starting replication and the active GET task
                getSuccess = true;
            }
            return true;
        }
        finally {
            newSource.setGetSuccess(getSuccess);
            // Release the GET claim
            activeGets.remove(id, newSource);
        }
    }
}
