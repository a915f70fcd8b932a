/*
 * Stores blobs as files named by UUID under a data tree. Writes are staged in a temp directory,
 * and discarded files are renamed into a trash directory that a background pass deletes. A new
 * blob is written to a temp file and renamed into the data tree. Removal writes a tombstone file
 * beside the data file before trashing it, and reads, lookups and replication all check that
 * tombstone first. Per-ID work synchronizes on one of 16 striped lock objects. In-flight
 * replications are kept in a shared map so readers can stream from them, and a Lifecycle starts a
 * cleaner loop.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.blobstore.pruner.PruneResult;
import com.ibm.uclab.csrepl.blobstore.pruner.Pruner;
import com.ibm.uclab.csrepl.http.range.ByteContentRange;
import com.ibm.uclab.csrepl.http.range.ByteRange;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.lifecycle.LifecycleThreadFactory;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStream;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStreamFactory;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStreamFactoryImpl;
import com.ibm.uclab.csrepl.streams.SubRangeInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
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

/**
 * An implementation of BlobStore backed by the file system.
 * <p>
 * The directory tree is laid out as follows:
 * <pre>
 *      <dir>
 *          /data                   Blob data hierarchy
 *          /temp                   Temporary data directory
 *          /trash                  Trash directory
 * </pre>
 * Blob data is stored in the <i>data</i> directory and is generally indexed by a UUID.
 * The UUID is translated into blob and directory names as follows:
 * <pre>
 *                  83cd2299-ef60-4b9e-b6b7-3d4f0e81ab30
 *                  -------------------------------------------------------------
 *      Blob Name   83cd2299-ef60-4b9e-b6b7-3d4f0e81ab30
 *      Blob Path   data/83/83cd2299-ef60-4b9e-b6b7-3d4f0e81ab30
 * </pre>
 *
 */
public class BlobStoreImpl implements BlobStore {
    /* ********************************************************************** *
     *  Constants
     * ********************************************************************** */

    private static final Logger log = Logger.getLogger( BlobStoreImpl.class );
    /**
     * Size of the copy buffer that addBlob allocates for each stream it stores.
     */
    static final int BUFFER_SIZE = 8192;
    /**
     * Suffix added to the lowercased UUID to name a tombstone in the same data subdirectory; a
     * tombstone name is 36 + 5 = 41 characters long.
     */
    private static final String TOMB_MARKER = ".tomb";

    /**
     * Number of high bits of the UUID's most significant long that pick a lock, giving 1 << 4 = 16
     * locks; IDs that share those bits serialize on the same lock.
     */
    private static final int LOCK_BITS = 4;
    private static final int LOCK_COUNT = 1 << LOCK_BITS;

    /* ********************************************************************** *
     *  Data Members
     * ********************************************************************** */

    private final Lifecycle lifecycle;

    /**
     * Absolute forms of the base directory and its three subdirectories, fixed at construction.
     */
    private final File dir;
    private final File dataDir;
    private final File tempDir;
    private final File trashDir;

    private final DiskUsageEstimator estimator;
    private final BlobReplicatorFactory replFactory;
    private final MoveableFileInputStreamFactory streamFactory;

    /**
     * Striped monitors indexed by getLock; every check-then-act on a blob's data, tombstone or
     * replicator entry runs under the lock for its ID.
     */
    private final Object[] locks;

    private final boolean enableCleanup;
    private final boolean openSetsLastModified;

    /**
     * IDs whose replication is in progress; entries are added under the ID lock in
     * startReplication0 and removed through unregisterReplicator.
     */
    private final Map<UUID,BlobReplicator> replicators;
    /**
     * One waiter per ID whose source fetch is underway; a second replication request for the same
     * ID blocks on it instead of fetching again.
     */
    private final ConcurrentHashMap<UUID,BlobSourceWaiter> activeGets;

    private final ExecutorService executor;

    /**
     * Maximum temp file age, in the same millisecond units as the difference between the current
     * time and lastModified.
     */
    private final long maxTempFileAge;
    /**
     * Pause between cleaner passes, in milliseconds, as passed to Thread.sleep.
     */
    private final long cleanupInterval;

    /**
     * Guarded by this object's monitor; setPruner assigns it at most once, and pruneDataDir reads
     * it.
     */
    private Pruner pruner;

    /* ********************************************************************** *
     *  Constructors
     * ********************************************************************** */

    /**
     * Constructs a BlobStoreImpl.
     *
     * @param dir the base directory containing blob data
     */
    public BlobStoreImpl( File dir ) {
        // Null options are replaced with defaults further down the chain.
        this( dir, null );
    }

    /**
     * Constructs a BlobStoreImpl with the specified options.
     *
     * @param dir the base directory containing blob data
     * @param options the set of options for this instance
     */
    public BlobStoreImpl( File dir, BlobStoreOptions options ) {
        // Passing null collaborators selects the default implementations, and cleanup is enabled.
        this( dir, null, null, null, true, options );
    }

    /**
     * Package-private so callers can inject the estimator, replicator factory and stream factory,
     * and can turn off the cleaner thread; null arguments get defaults.
     */
    BlobStoreImpl(
        File dir,
        DiskUsageEstimator estimator,
        BlobReplicatorFactory replFactory,
        MoveableFileInputStreamFactory streamFactory,
        boolean enableCleanup,
        BlobStoreOptions options )
    {
        this.dir = dir.getAbsoluteFile();
        this.dataDir = new File( dir, "data" ).getAbsoluteFile();
        this.tempDir = new File( dir, "temp" ).getAbsoluteFile();
        this.trashDir = new File( dir, "trash" ).getAbsoluteFile();

        // The results of mkdirs are ignored, so directories that already exist are fine.
        this.dataDir.mkdirs();
        this.tempDir.mkdirs();
        this.trashDir.mkdirs();

        if (estimator == null) {
            estimator = new DiskUsageEstimatorImpl();
        }

        if (replFactory == null) {
            replFactory = new BlobReplicatorFactoryImpl();
        }

        if (streamFactory == null) {
            // The default stream factory is bound to this store's temp directory.
            streamFactory = new MoveableFileInputStreamFactoryImpl( tempDir );
        }

        this.lifecycle = createLifecycle();
        this.estimator = estimator;
        this.replFactory = replFactory;
        this.streamFactory = streamFactory;
        this.enableCleanup = enableCleanup;

        this.locks = new Object[ LOCK_COUNT ];
        for (int i = 0; i < locks.length; ++i) {
            locks[i] = new Object();
        }

        this.replicators  = Collections.synchronizedMap( new HashMap<UUID,BlobReplicator>() );
        this.activeGets   = new ConcurrentHashMap<UUID,BlobSourceWaiter>();
        // toString reads dir, which is already assigned here, so worker thread names include the
        // store path. The cleaner and asynchronous replicators run on this pool, and stop0
        // interrupts them with shutdownNow.
        this.executor     = Executors.newCachedThreadPool(
            new LifecycleThreadFactory( toString() + "-worker" ) );

        if (options == null) {
            options = new BlobStoreOptions();
        }

        this.maxTempFileAge = options.getMaxTempFileAge();
        this.cleanupInterval = options.getCleanupInterval();
        this.openSetsLastModified = options.isOpenSetsLastModified();
    }
    /* ********************************************************************** *
     *  Public API
     * ********************************************************************** */

    public synchronized void setPruner( final Pruner pruner ) {
        // The pruner can be set only once and not after stop; the method is synchronized so
        // pruneDataDir sees the assignment.
        if (lifecycle.isStopped()) {
            throw new IllegalStateException( "Stopped" );
        }

        if (this.pruner != null) {
            throw new IllegalStateException( "Pruner set" );
        }

        if (log.isDebugEnabled()) {
            log.debug( "Setting pruner: " + pruner );
        }

        this.pruner = pruner;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
               '[' + dir.getAbsolutePath() + ']';
    }

    /* ********************************************************************** *
     *  Lifecycle
     * ********************************************************************** */

    @Override
    public void start() {
        lifecycle.start();
    }

    @Override
    public void stop() {
        lifecycle.stop();
    }


    /* ********************************************************************** *
     *  I/O operations
     * ********************************************************************** */

    @Override
    public UUID addBlob( InputStream in ) throws IOException {
        // The ID is random, so the data file should not exist yet; getDataFileForCreation would
        // throw if it did. The caller's stream is read to the end but not closed here.
        lifecycle.checkActive();

        UUID id = UUID.randomUUID();
        byte[] buf = new byte[ BUFFER_SIZE ];

        try {
            OutputStream out = openTempForOutput( id );

            try {
                // Copies chunk by chunk until read returns -1; an empty stream yields an empty
                // blob.
                for (int n; (n = in.read( buf )) != -1; ) {
                    out.write( buf, 0, n );
                }
            }
            finally {
                // Closed before the commit so the renamed file holds all flushed bytes.
                out.close();
            }

            // After a successful commit the temp file is gone, so the deleteTempFile in the
            // finally block just fails its rename and returns false.
            commitTempFile( id );
        }
        finally {
            //If for some reason we leave a temp file behind, this should clean it up.
            //This should never do anything in practice.
            deleteTempFile( id );
        }

        return id;
    }

    @Override
    public UUID addBlob( BlobInputSource in ) throws IOException {
        lifecycle.checkActive();

        UUID id = UUID.randomUUID();

        //Optimization for file moves.
        if (in.getClass() == BlobInputSourceFileMove.class) {
            // The exact class check excludes subclasses. commitFile returns false if the source is
            // not a regular file or the rename fails, for example across file systems; the code
            // then falls through to the copying path.
            BlobInputSourceFileMove fileIn = (BlobInputSourceFileMove) in;

            if (commitFile( id, fileIn.getFile() )) {
                return id;
            }
        }

        //We couldn't do the optimized file rename. Fall back to input stream.
        try {
            // Throws if a temp file with this ID already exists; otherwise it only ensures the
            // temp directory exists.
            File temp = getTempFileForCreation( id );
            in.writeTo( temp );

            commitTempFile( id );
        }
        finally {
            //If for some reason we leave a temp file behind, this should clean it up.
            //This should never do anything in practice.
            deleteTempFile( id );
        }

        return id;
    }

    @Override
    public InputStream openBlob( UUID id ) throws IOException {
        // Returns null when the ID is tombstoned or has no data. A running replicator takes
        // priority, so a blob can be read while it is still being copied. The lock is held across
        // the check and the open, so removeBlob cannot trash the file in between.
        lifecycle.checkActive();

        InputStream blob = null;
        File tomb = getTombFile( id );

        synchronized (getLock( id )) {
            if (tomb.exists()) {
                //Tombstone present -- blob not found
                return null;
            }

            //Check if the blob is being replicated.
            blob = openFromReplicator( id );

            if (blob == null) {
                //Blob is not being replicated, so try and open the data file.
                blob = openDataForInput( id );
            }
        }

        return blob;
    }

    @Override
    public OpenBlobResponse openBlob( UUID id, ByteRange range ) throws IOException {
        // A null result from the single-argument form passes straight through as null.
        InputStream content = openBlob( id );
        if (content == null) {
            return null;
        }

        // The length is -1 unless the stream is seekable; the data-file path yields a
        // SeekableInputStream.
        long blobLength = getLength( content );
        ByteContentRange contentRange = null;

        if (range != null) {
            // Range specified. We need to figure out if it's satisfiable and, if so,
            // chain a `SubRangeInputStream` onto the content stream.

            boolean satisfiable = (blobLength > 0) && range.isSatisfiable( blobLength );
            // Because blobLength must be positive, any range on an empty blob or a blob of unknown
            // length (-1) is rejected here.
            if (satisfiable == false) {
                // Closed before throwing, since the caller never receives this stream.
                content.close();
                throw new UnsatisfiableRangeException( id, range, blobLength,
                    String.format( "invalid range: blob=%s range={%s} blobLength=%d",
                    id, range, blobLength ) );
            }

            long offset = range.getAbsoluteOffset( blobLength );
            long length = range.getAbsoluteLength( blobLength );

            contentRange = ByteContentRange.forKnownLengthEntity(
                range.asSatisfiedRange( blobLength ), blobLength );
            content = new SubRangeInputStream( content, offset, length );
        }

        // contentRange stays null when no range was asked for, and blobLength may be -1.
        OpenBlobResponse ret = new OpenBlobResponse(
            content,
            contentRange,
            blobLength );

        return ret;
    }

    @Override
    public BlobMetadata getBlobMeta( UUID id ) throws IOException {
        // The data file's lastModified serves as the last-access time, which openDataForInput and
        // setLastAccessed update. A blob still replicating has no data file yet, so it reports
        // null here.
        lifecycle.checkActive();

        BlobMetadata ret = null;

        File tomb = getTombFile( id );
        File data = getDataFile( id );

        synchronized (getLock( id )) {
            if (tomb.exists()) {
                return null;
            }

            long lastAccessed = data.lastModified();
            long size = data.length();
            // lastModified returns 0 for a missing file, so the exists check separates "absent"
            // from a real zero timestamp.
            if (lastAccessed == 0 && !data.exists()) {
                //Not found
                return null;
            }

            ret = new BlobMetadata( id, lastAccessed, size );
        }

        return ret;
    }

    @Override
    public Iterable<BlobMetadata> getAllBlobMeta() throws IOException {
        // Nothing is listed up front; each iterator() call builds a new BlobMetadataIterator over
        // this store.
        return new Iterable<BlobMetadata>() {
            @Override
            public Iterator<BlobMetadata> iterator() {
                return new BlobMetadataIterator( BlobStoreImpl.this );
            }
        };
    }


    @Override
    public boolean hasBlob( UUID id ) {
        // Checks in this order: a tombstone means absent, an in-flight replication means present,
        // and otherwise the data file decides.
        lifecycle.checkActive();

        File tomb = getTombFile( id );
        File data = getDataFile( id );

        boolean ret = false;

        synchronized (getLock( id )) {
            if (tomb.exists()) {
                ret = false;
            }
            else if (replicators.containsKey( id )) {
                ret = true;
            }
            else {
                ret = data.exists();
            }
        }

        return ret;
    }

    @Override
    public boolean startReplication( UUID id, BlobSource source ) throws IOException {
        // The replicator is handed to the shared executor, so copying continues after this
        // returns.
        return startReplication0( id, source, executor );
    }

    @Override
    public boolean replicate( UUID id, BlobSource source ) throws IOException {
        // The capturing executor records the replicator instead of running it, and the copy then
        // runs on the caller's thread. If no replication started, nothing is captured and the
        // instanceof test is false.
        final Runnable[] replicator = new Runnable[1];

        Executor capture = new Executor() {
            @Override public void execute( Runnable command ) {
                replicator[0] = command;
            }
        };

        boolean started = startReplication0( id, source, capture );

        if (replicator[0] instanceof BlobReplicator) {
            ((BlobReplicator) replicator[0]).doReplicate();
        }

        return started;
    }

    @Override
    public void removeBlob( UUID id ) throws IOException {
        // The tombstone is written first under the lock, so readers see the blob as gone even if
        // trashing the data fails; a cleaner pass retries the data and then removes the tombstone.
        lifecycle.checkActive();

        synchronized (getLock( id )) {
            setTombstone( id );

            File data = getDataFile( id );
            trashFile( data );
        }
    }

    @Override
    public long estimateDiskUsage( UUID id ) throws IOException {
        // A result of -1 means absent or tombstoned. During replication the replicator estimates
        // from the temp file; if it returns -1, the estimate falls back to the data file.
        lifecycle.checkActive();

        File tomb = getTombFile( id );
        File data = getDataFile( id );
        File temp = getTempFile( id );

        synchronized (getLock( id )) {
            if (tomb.exists()) {
                return -1;
            }

            BlobReplicator repl = replicators.get( id );

            if (repl != null) {
                long length = repl.estimateDiskUsage( estimator, temp );
                if (length != -1) {
                    return length;
                }
            }

            long length = estimator.estimateFromFile( data );
            // An empty existing file returns 0, but 0 from a missing file means absent.
            if (length == 0 && !data.exists()) {
                return -1;
            }

            return length;
        }
    }

    @Override
    public boolean pruneBlob( UUID id, long expectLastAccessed ) {
        // Compare-and-trash: the data is trashed only if lastModified still equals the value the
        // caller saw, so a blob touched since then survives. No tombstone is written. A missing
        // file reads as 0 and its rename fails.
        lifecycle.checkActive();

        boolean ret = false;
        File data = getDataFile( id );

        synchronized (getLock( id )) {
            if (expectLastAccessed == data.lastModified()) {
                ret = trashFile( data );
            }
        }

        return ret;
    }

    /* ********************************************************************** *
     *  Package Private
     * ********************************************************************** */

    File getDataDir() {
        return this.dataDir;
    }

    void setLastAccessed( UUID id, long lastAccessed ) {
        // The boolean result of setLastModified is ignored, so a missing file gives no error.
        lifecycle.checkActive();

        File data = getDataFile( id );

        synchronized (getLock( id )) {
            data.setLastModified( lastAccessed );
        }
    }

    void unregisterReplicator( BlobReplicator r ) {
        // Runs without the ID lock and depends on the synchronized map for its own safety.
        UUID id = r.getId();
        replicators.remove( id );
    }

    File commitTempFile( UUID id ) throws IOException {
        // Moves the temp file into the data tree and returns the data file. On failure it throws
        // with both paths and whether each exists.
        File temp = getTempFile( id );
        File data = getDataFile( id );
        if (!commitFile( id, temp )){
            throw new IOException( String.format( "Commit failed: data=%s (exists=%s), temp=%s (exists=%s)",
                data.getAbsolutePath(), data.exists(),
                temp.getAbsolutePath(), temp.exists()
            ));
        }
        return data;
    }

    boolean commitFile( UUID id, File source ) throws IOException {
        // getDataFileForCreation throws if the blob exists, so a commit never overwrites. A
        // renamed file keeps its old mtime, so it is reset to now to give the new blob a fresh
        // access time.
        boolean ret = false;

        File data = getDataFileForCreation( id );
        if (source.isFile() && source.renameTo( data )) {
            data.setLastModified( System.currentTimeMillis() );
            ret = true;
        }
        return ret;
    }

    void deleteTempFile( UUID id ) {
        // A missing temp file makes the rename fail quietly; the return value is dropped.
        File temp = getTempFile( id );
        trashFile( temp );
    }

    MoveableFileInputStream openTempForInput( UUID id ) throws IOException {
        return streamFactory.open( getTempFile( id ) );
    }

    OutputStream openTempForOutput( UUID id ) throws IOException {
        // The stream is created on a path checked to be free; the caller owns the stream and must
        // close it.
        File temp = getTempFileForCreation( id );
        return new FileOutputStream( temp );
    }

    File getTempFileForCreation( UUID id ) throws IOException {
        // Temp files sit directly in the temp directory with no two-character subdirectory;
        // createParentDir recreates the directory if it was removed.
        File temp = getTempFile( id );
        if (temp.exists()) {
            throw new IOException( "temp file already exists: " + temp.getAbsolutePath() );
        }

        createParentDir( temp );
        return temp;
    }

    File getDataFileForCreation( UUID id ) throws IOException {
        File data = getDataFile( id );
        if (data.exists()) {
            throw new IOException( "Commit failed: blob already exists: " + id );
        }

        createParentDir( data );
        return data;
    }

    InputStream openDataForInput( UUID id ) throws IOException {
        File data = getDataFile( id );
        File tomb = getTombFile( id );

        // Java monitors are reentrant, so calling this from openBlob, which already holds the
        // lock, does not deadlock.
        synchronized (getLock( id )) {
            if (tomb.exists()) {
                return null;
            }

            SeekableInputStream in = null;
            try {
                in = SeekableInputStreams.adapt( new RandomAccessFile( data, "r" ) );
                // Touching mtime records the access, and both pruneBlob and getBlobMeta read that
                // value.
                if (openSetsLastModified) {
                    data.setLastModified( System.currentTimeMillis() );
                }
            }
            catch (FileNotFoundException e) {
                if (!data.exists()) {
                    return null;
                }
                throw e;
            }

            return in;
        }
    }

    Object getLock( UUID id ) {
        // The unsigned shift keeps the top 4 bits, giving an index from 0 to 15. For
        // 83cd2299-ef60-4b9e-..., the long starts with hex 8, so locks[8] is chosen.
        long msb = id.getMostSignificantBits();
        return locks[ (int) ( msb >>> (64 - LOCK_BITS) ) ];
    }

    void setTombstone( UUID id ) throws IOException {
        // The caller must hold the ID's lock or an Error is thrown. Only the file's existence
        // matters to readers; its content is the current time as decimal text, and it replaces any
        // earlier tombstone.
        assertLocked( id );

        File tomb = getTombFile( id );

        createParentDir( tomb );

        FileOutputStream out = new FileOutputStream( tomb );
        try {
            byte[] stamp = String.valueOf( System.currentTimeMillis() ).getBytes( "UTF-8" );
            out.write( stamp );
        }
        finally {
            out.close();
        }
    }

    void removeTombstone( UUID id ) throws IOException {
        // Trashing a missing tombstone fails quietly; an IOException is thrown only when a
        // tombstone is still present afterwards.
        assertLocked( id );

        File tomb = getTombFile( id );
        trashFile( tomb );

        if (tomb.exists()) {
            throw new IOException( "cannot remove tombstone: " + tomb.getAbsolutePath() );
        }
    }

    /* ********************************************************************** *
     *  Cleaner
     * ********************************************************************** */


    void cleanup() throws InterruptedException {
        // Trash is emptied last, so files trashed earlier in the same pass are deleted before it
        // ends.
        pruneDataDir();
        cleanDataDir();
        cleanTempDir();
        cleanTrashDir();
    }

    void pruneDataDir() {
        Pruner p;

        // The pruner is read under the monitor, but prune runs outside it, so setPruner is not
        // blocked during a long prune.
        synchronized (this) {
            p = this.pruner;
        }

        if (p != null) {
            try {
                PruneResult r = p.prune( this );
                if (log.isDebugEnabled()) {
                    log.debug( String.format( "Prune complete: remove %,d blobs, %,d bytes",
                        r.getBlobsPruned(), r.getBytesPruned() ) );
                }
            }
            catch (IOException e) {
                // Only IOException is logged here; other exceptions reach the cleaner loop.
                log.error( "Pruning failed: " + e.getMessage(), e );
            }
        }
    }

    void cleanDataDir() throws InterruptedException {
        // listFiles returns null if the data directory is missing, and list returns null for
        // non-directories, so stray plain files directly under data are skipped.
        File[] blobDirs = dataDir.listFiles();
        if (blobDirs != null) {
            for (File d : blobDirs) {
                String[] names = d.list();
                if (names != null) {
                    cleanBlobDir( d, names );
                }
            }
        }
    }

    void cleanTempDir() throws InterruptedException {
        File[] files = tempDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                // For example, with a 60000 ms limit, a file last modified 61000 ms ago is
                // trashed. The interrupt check above lets shutdown stop a long scan.
                long age = System.currentTimeMillis() - f.lastModified();
                if (age > maxTempFileAge) {
                    trashFile( f );
                }
            }
        }
    }

    /**
     * Purges all files in the temporary file directory, regardless of age.
     * This is only used at startup.
     */
    void purgeTempDir() {
        // Unlike cleanTempDir, this ignores age; start0 calls it before the cleaner starts.
        File[] files = tempDir.listFiles();
        if (files != null) {
            for (File f : files) {
                trashFile( f );
            }
        }
    }

    void cleanTrashDir() throws InterruptedException {
        // Each entry is deleted recursively and checked for interrupts along the way.
        File[] files = trashDir.listFiles();
        if (files != null) {
            for (File f : files) {
                delete( f );
            }
        }
    }

    /* ********************************************************************** *
     *  Utility
     * ********************************************************************** */

    boolean isBlobName( String s ) {
        // A name counts as a blob if UUID.fromString parses it.
        try {
            UUID.fromString( s );
        }
        catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    boolean isTombName( String s ) {
        // Only the length and the first 36 characters are checked; the suffix itself is not
        // compared with TOMB_MARKER.
        if (s.length() != 36 + TOMB_MARKER.length()) {
            return false;
        }

        boolean ret = isBlobName( getDataName( s ) );

        return ret;
    }

    /* ********************************************************************** *
     *  Internal Methods
     * ********************************************************************** */

    private void cleanBlobDir( File dir, String[] names ) throws InterruptedException {
        // Sorting places each data name just before its own tombstone name, since the tombstone
        // name extends it.
        Arrays.sort( names );

        for (String n : names) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            boolean isTomb = isTombName( n );
            boolean isBlob = isBlobName( n );

            // A name that is neither a blob nor a tombstone is moved to trash.
            if (!isTomb && !isBlob) {
                File f = new File( dir, n ).getAbsoluteFile();
                log.warn( "Removing foreign file: " + f.getAbsolutePath() );
                trashFile( f );
            }
            else if (isTomb) {
                // Under the lock, the data is trashed first and the tombstone only once the data
                // is gone, so the blob never becomes visible again while its bytes remain. If the
                // data was already gone, the rename fails, exists is false, and the tombstone
                // goes.
                String dn = getDataName( n );
                File tomb = new File( dir, n ).getAbsoluteFile();
                File data = new File( dir, dn ).getAbsoluteFile();
                UUID id = UUID.fromString( dn );

                synchronized (getLock( id )) {
                    trashFile( data );
                    if (!data.exists()) {
                        trashFile( tomb );
                    }
                }
            }
            else {
                //It's a regular blob, ignore it.
            }
        }
    }

    private boolean trashFile( File f ) {
        // A random target name keeps trash entries from colliding, and mkdirs recreates the trash
        // directory if needed. The method returns false when the rename fails, for example when
        // the file is missing.
        File trash = new File( trashDir, UUID.randomUUID().toString().toLowerCase( Locale.US ) );
        if (log.isDebugEnabled()) {
            log.debug( String.format( "Trashing file: file=%s, trash=%s",
                f.getAbsolutePath(), trash.getAbsoluteFile() ) );
        }

        trashDir.mkdirs();
        boolean trashed = f.renameTo( trash );

        if (log.isDebugEnabled() && !trashed) {
            log.debug( String.format( "Trashing file: rename failed: file.exists=%s, trash.exists=%s, trashDir.exists=%s",
                f.exists(), trash.exists(), trashDir.exists() ) );
        }

        return trashed;
    }

    private InputStream openFromReplicator( UUID id ) throws IOException {
        // The caller must hold the lock. This returns null when no replicator is registered or
        // when open yields null, and openBlob then falls back to the data file.
        assertLocked( id );

        InputStream ret = null;

        BlobReplicator repl = replicators.get( id );

        if (repl != null) {
            ret = repl.open();
        }

        return ret;
    }

    File getDataFile( UUID id ) {
        // The first two characters of the lowercased UUID pick the subdirectory; for example,
        // 83cd2299-... maps to data/83/83cd2299-....
        String n = getFileName( id );
        String dir1 = n.substring( 0, 2 );
        return createFile( dataDir, dir1, n );
    }

    private File getTempFile( UUID id ) {
        String n = getFileName( id );
        return new File( tempDir, n );
    }

    private File getTombFile( UUID id ) {
        // The suffix comes after the first two characters, so the tombstone lands in the same
        // subdirectory as its data file.
        String n = getFileName( id ) + TOMB_MARKER;
        String dir1 = n.substring( 0, 2 );
        return createFile( dataDir, dir1, n );
    }

    private String getFileName( UUID id ) {
        return id.toString().toLowerCase( Locale.US );
    }

    private void createParentDir( File f ) {
        // The result of mkdirs is ignored; a later file operation will report the failure.
        f.getParentFile().mkdirs();
    }

    private File createFile( File base, String...names ) {
        File f = base;

        for (String n : names) {
            f = new File( f, n );
        }

        return f;
    }

    private void assertLocked( UUID id ) {
        // Throws Error, which the catch blocks for IOException in this class do not catch.
        if (!Thread.holdsLock( getLock( id ) )) {
            throw new Error( "Not holding lock for ID " + id );
        }
    }

    private void delete( File file ) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        // A regular file or empty directory goes on the first delete. For a non-empty directory
        // the delete fails, its children are removed, and it is deleted again. A deleted file
        // lists as null, so the recursion stops.
        file.delete();

        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete( f );
            }

            file.delete();
        }
    }

    private String getDataName( String tombName ) {
        // 36 is the length of a canonical UUID string.
        return tombName.substring( 0, 36 );
    }

    private void startCleanupThread() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Thread t = Thread.currentThread();
                // The cleaner thread is given a distinct name so it stands out from replication
                // workers on the same pool.
                t.setName( t.getName() + ": cleaner" );

                while (true) {
                    try {
                        // If cleanup throws something other than an interrupt, the sleep is
                        // skipped and the next pass starts at once.
                        cleanup();
                        Thread.sleep( cleanupInterval );
                    }
                    catch (InterruptedException e) {
                        if (log.isDebugEnabled()) {
                            log.debug( "Terminating due to interrupt", e );
                        }
                        break;
                    }
                    catch (Throwable e) {
                        //Swallow and try again.
                        log.error( "Error during cleanup", e );
                    }
                }
            }
        };

        executor.execute( r );
    }

    private void start0() {
        // Leftover temp files are purged before the cleaner starts.
        purgeTempDir();
        if (enableCleanup) {
            startCleanupThread();
        }

        if (log.isDebugEnabled()) {
            log.debug( this + ": started" );
        }
    }

    private void stop0() {
        // Interrupts the cleaner and any asynchronous replicators without waiting for them to
        // finish.
        executor.shutdownNow();

        if (log.isDebugEnabled()) {
            log.debug( this + ": stopped" );
        }
    }

    private boolean startReplication0( final UUID id, final BlobSource source, final Executor exec ) throws IOException {
        // The loop either claims the fetch for this ID or returns false because the blob exists,
        // is replicating, or was fetched by a concurrent caller. A failed concurrent fetch sends
        // the loop round again.
        if (source == null) {
            throw new NullPointerException( "BlobSource is null" );
        }

        lifecycle.checkActive();

        if (log.isDebugEnabled()) {
            log.debug( "Replicating blob " + id );
        }

        final File data = getDataFile( id );
        final BlobSourceWaiter newSource = new BlobSourceWaiter( source );
        BlobSourceWaiter oldSource;

        for (;;) {
            synchronized (getLock( id )) {
                // Replicating revives a removed ID by clearing its tombstone; this throws
                // IOException if the tombstone cannot be removed.
                removeTombstone( id );

                if (replicators.containsKey( id ) || data.exists()) {
                    if (log.isTraceEnabled()) {
                        log.trace( "Blob " + id + " present (or replicating); cancelling new replication request" );
                    }
                    return false;
                }

                // putIfAbsent returns null only to the caller that claims the slot, so at most one
                // fetch per ID runs at a time.
                oldSource = activeGets.putIfAbsent( id, newSource );
            }

            //No other GET/replications in progress. Do ours.
            if (oldSource == null) {
                break;
            }

            //Another GET/replication is in progress. Wait until it completes.
            //If it succeeded, we're done. If not, we need to start over.
            boolean success = oldSource.await();
            if (success) {
                return false;
            }
        }

        //Open a streaming source for replication.
        boolean getSuccess = false;
        try {
            // The remote fetch runs without the lock. A null stream means the source has no such
            // blob; that counts as success so waiters stop retrying.
            final InputStream in = newSource.get();
            if (in == null) {
                if (log.isTraceEnabled()) {
                    log.trace( "No remote blob " + id + "; cancelling new replication request" );
                }

                getSuccess = true; //not an error condition
                return false;
            }

            //If this is a seekable data stream, then we know the total length.
            //Otherwise, we don't (so we pass -1).
            long length = -1;
            if (in instanceof SeekableInputStream) {
                length = ((SeekableInputStream) in).length();
            }

            //Do the replication.
            synchronized (getLock( id )) {
                // A stale temp file would make openTempForOutput throw, so it is cleared first.
                deleteTempFile( id );

                //Passing ownership of the destination stream to the BlobReplicator.
                final OutputStream out = openTempForOutput( id );
                BlobReplicator replicator = replFactory.create( this, id, in, out, length );

                if (log.isTraceEnabled()) {
                    log.trace( "Doing blob replication: " + id );
                }

                // Registered before execute, so hasBlob and openBlob see the replication as soon
                // as it can run.
                replicators.put( id, replicator );
                exec.execute( replicator );

                getSuccess = true;
                return true;
            }
        }
        finally {
            // Records the outcome for callers blocked in await; an exception leaves it false so
            // they retry. The two-argument remove only deletes this call's own waiter.
            newSource.setGetSuccess( getSuccess );
            activeGets.remove( id, newSource );
        }
    }

    private Lifecycle createLifecycle() {
        // Lifecycle start and stop events are routed to start0 and stop0.
        return new Lifecycle( this, new LifecycleEventListener() {
            @Override public void onStart() {
                start0();
            }

            @Override public void onStop() {
                stop0();
            }
        } );
    }

    private long getLength( InputStream blob ) throws IOException {
        // Non-seekable streams report -1, the value openBlob treats as unknown length.
        long length = -1;
        if (blob instanceof SeekableInputStream) {
            length = ((SeekableInputStream) blob).length();
        }
        return length;
    }
}
