package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Interface class for blob stores.
 * Blob stores should provide a place to store blobs and ensure proper semantics
 * for blobs in this place.  The interface here extends what a classic
 * get/put metastructure provides to include some semantics not
 * typically associated with plain key/value stores.  This includes
 * replication of blobs from remote sources.
 *<p/>
 * Implementations are expected to sort out the missing bits
 * but the general flow goes like this:
 *<li/>
 *<li/>
 * Content is put into the cache via {@link #addBlob}.
 *<li/>
 * Metadata is attached to disk content via {@link #getBlobMeta} and {@link #getAllBlobMeta}
 *<li/>
 * Content can be shared using the {@link BlobSource} interface.
 * This allows
 * data that is written to a disk (or is still coming from the
 * network) to be read and exported without waiting for it to be
 * be fully available and locally accessible.
 *
 *<li/>
 * Disk space has to be managed as data piles up in the representation.
 * Disk space management and estimation is done using:
 * {@link #estimateDiskUsage}, {@link #removeBlob}
 */

public interface BlobStore {
    /**
     * Add a blob to the blobstore from an InputStream.
     * Returns the blob ID on success.
     *
     * @return blob ID
     */
    public UUID addBlob(InputStream in) throws IOException;

    /**
     * Add a blob to the blobstore from a BlobInputSource.
     * Returns the blob ID on success.
     *
     * @return blob ID
     */
    public UUID addBlob(BlobInputSource in) throws IOException;

    /**
     * Fetch a blob from the blobstore.  Returns null if the blob is
     * not found on the local system or if it was removed (by a call to {@link #removeBlob}).
     *
     * The caller is responsible for closing the returned InputStream.
     *
     * @return input stream blob content or null
     */
    public InputStream openBlob(UUID id) throws IOException;

    /**
     * Fetch a blob, or the given range of it, from the blobstore.
     * Returns null where {@link #openBlob(UUID)} does.
     *
     * @param range the range to read, or null for the whole blob
     * @return the content with its range and the blob length, or null
     * @throws UnsatisfiableRangeException if the range selects no byte of the blob
     */
    public OpenBlobResponse openBlob(UUID id, ByteRange range) throws IOException;

    /**
     * Return metadata for the blob, or null if the blob is
     * not found on the local system.
     */
    public BlobMetadata getBlobMeta(UUID id) throws IOException;

    /**
     * Return an iterable with all available metadata for
     * blobs on the system.  This iterator is lazy and does not
     * calculate metadata until the time that an object is
     * returned from the iterator.
     *
     * The iterator is not synchronized against changes in
     * the underlying blobstore.  Concurrent modification
     * will result in the iterator reflecting changes arbitrarily
     * to stores that have already been iterated.
     */
    public Iterable<BlobMetadata> getAllBlobMeta() throws IOException;

    /**
     * Test if a blob is available on this system.  This includes
     * blobs that are still being replicated.  If this returns true,
     * then the blob must be returned by {@link #openBlob}
     *
     * @return has blob
     */
    public boolean hasBlob(UUID id);

    /**
     * Try to start a replication from the specified source.
     * If this blob is currently being replicated, or otherwise
     * exists locally, no replication will be started.
     *
     * If a replication is started, this method must NOT wait for
     * it to finish; it should start the replication and then return.
     *
     * This API is meant for fire-and-forget kickstart of a replication.
     *
     * @return whether an attempt to start was made
     */
    public boolean startReplication(UUID id, BlobSource source) throws IOException;

    /**
     * Try to complete a replication from the specified source.
     * This method will block until the data has been fetched and
     * is ready on disk.
     *
     *<p>
     * This API should be used if the caller wants to ensure that
     * consumers can successfully remotely read the file without
     * having to hit the origin source.
     * For details about replication, see {@link #startReplication}
     *
     * @return whether a replication was started
     */
    public boolean replicate(UUID id, BlobSource source) throws IOException;

    /**
     * Remove a blob from the ID.
     * This will make the blob appear to "not exist"
     * and unavailable.
     * This does not actually remove the blob data
     * until the trash is cleaned.
     *
     * This removal completely overrides any replication processes in progress.
     *
     */
    public void removeBlob(UUID id) throws IOException;

    /**
     * Try to prune a blob from the store,
     * under the assumption that it hasn't been
     * accessed recently.
     *
     * The blob will only be pruned if it has
     * a last access time that matches the provided
     * last access time exactly.
     *
     * If the last access time matches the actual,
     * then the blob is trashed.  This makes it
     * unavailable for reading.
     *
     * @param id blob ID to prune
     * @param lastAccess stamp of last access time
     * @return TRUE if blob was pruned
     */
    public boolean pruneBlob(UUID id, long lastAccess) throws IOException;

    /**
     * Try to estimate the disk usage of a blob.
     * Can be used to budget trashing quotas.
     *
     * @return disk usage in bytes
     */
    public long estimateDiskUsage(UUID id) throws IOException;

    /**
     * Start execution of this blob store.
     */
    public void start();

    /**
     * Stop execution of this blob store.
     */
    public void stop();

}
