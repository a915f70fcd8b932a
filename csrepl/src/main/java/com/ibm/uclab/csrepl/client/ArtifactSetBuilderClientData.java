package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.exceptions.Errors;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.streams.ArtifactSetReaderInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Artifact set builder that streams file data to the service.
 */
class ArtifactSetBuilderClientData
    implements ArtifactSetBuilder, Runnable
{
    /*--------------------------[ Constants ]-------------------------------------------------------------------------------------------------------------------------------------------*/
    private static final Logger log = Logger.getLogger(ArtifactSetBuilderClientData.class);

    /*--------------------------[ Instance Variables ]----------------------------------------------------------------------------------------------------------------------------------*/
    /**
     * ArtifactSet ID
     */
    private final UUID artifactSetId;

    /**
     * HTTP client wrapper
     */
    private final HttpClientWrapper client;

    /**
     * Service URL
     */
    private final String serviceUrl;

    /**
     * ArtifactSetReader implementation
     */
    private final ArtifactSetReaderImpl reader;

    /**
     * ArtifactSetReaderInputStream
     */
    private final ArtifactSetReaderInputStream in;

    /**
     * Uploader hash injecting stream.
     */
    private final HashInjectingInputStream hashIn;

    /**
     * Flag if the builder has been aborted.
     */
    private boolean aborted;

    /**
     * Flag if the builder has been committed.
     */
    private boolean committed;

    /**
     * Uploader thread.
     */
    private Thread uploader;

    /**
     * Uploader error.
     */
    private volatile Throwable uploaderError;

    /*--------------------------[ Constructors ]----------------------------------------------------------------------------------------------------------------------------------------*/
    /**
     * Constructor.
     */
    ArtifactSetBuilderClientData(final UUID artifactSetId,
                                 final HttpClientWrapper client,
                                 final String serviceUrl)
    {
        this.artifactSetId = artifactSetId;
        this.client = client;
        this.serviceUrl = serviceUrl;

        reader = new ArtifactSetReaderImpl(this);
        in = new ArtifactSetReaderInputStream(reader);
        hashIn = new HashInjectingInputStream(in, IO.md5Digester());
    }

    /*--------------------------[ Public Methods ]--------------------------------------------------------------------------------------------------------------------------------------*/
    /**
     * @see ArtifactSetBuilder#addFromLister(FileLister)
     */
    @Override
    public void addFromLister(FileLister lister)
        throws IOException
    {
        // Once committed or aborted, the builder accepts no more entries.
        if (committed || aborted) {
            throw new IOException("Closed");
        }

        initStream();

        for (TypedFile f : lister.list()) {
            // Checking per file stops the listing as soon as the upload has failed.
            checkForUploaderError();
            File file = f.translate(lister.base());
            try {
                FileMetadata.Type type;
                InputStream data;
                switch (f.type()) {
                    case DIRECTORY:
                        type = FileMetadata.Type.DIRECTORY;
                        data = null;
                        break;
                    case REGULAR:
                        type = FileMetadata.Type.FILE;
                        data = new FileInputStream(file);
                        break;
                    case SYMLINK:
                        type = FileMetadata.Type.SYMLINK;
                        // A symlink's content is its target path as UTF-8 bytes.
                        data = new ByteArrayInputStream(f.linkPath().getBytes(IO.utf8()));
                        break;
                    default:
                        throw new RuntimeException("Missing case: " + f.type());
                }

                try {
                    FileMetadata meta = new FileMetadata(type, f.path(), 0);
                    meta.setLastModified(file.lastModified());
                    setPerms(meta, f.permissionView(UnixPermissions.class));
                    // The data stream is closed right after this call returns.
                    reader.add(data, meta);
                } finally {
                    if (data != null) {
                        data.close();
                    }
                }
            } catch (FileNotFoundException e) {
                // skip files that cannot be found
            }
        }
    }

    /**
     * @see ArtifactSetBuilder#addItem(FileMetadata, InputStream)
     */
    @Override
    public void addItem(FileMetadata meta, InputStream content)
        throws IOException
    {
        if (committed || aborted) {
            throw new IOException("Closed");
        }
        initStream();

        meta = meta.copy();
        // A directory must have no content, and a symlink must carry its target as content.
        if (meta.getType() == FileMetadata.Type.DIRECTORY && content != null) {
            throw new IllegalArgumentException(
                "Directory type cannot accept content");
        } else if (meta.getType() == FileMetadata.Type.SYMLINK && content == null) {
            throw new NullPointerException(
                "Symlink type must have link target as content");
        }

        checkForUploaderError();
        reader.add(content, meta);
    }

    /**
     * @see ArtifactSetBuilder#commit()
     */
    @Override
    public void commit()
        throws IOException
    {
        // Repeated calls, and a commit after abort, do nothing.
        if (aborted || committed) {
            return;
        }
        committed = true;

        // init so uploader thread is already started
        initStream();

        // Closing the reader ends the request body, which lets the POST finish and join return.
        reader.close();

        // wait for uploader to finish
        try {
            uploader.join();
        } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Interrupted", e);
            }
            // The state flips from committed to aborted, so later commit() or abort() calls return
            // at once.
            aborted = true;
            committed = false;
            hashIn.abort();
            // Restores the interrupt flag that join cleared.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the uploader");
        }

        checkForUploaderError();
    }

    /**
     * @see ArtifactSetBuilder#abort()
     */
    @Override
    public void abort()
        throws IOException
    {
        if (aborted || committed) {
            return;
        }
        aborted = true;

        // The stream is aborted before the reader is closed, so the upload stops instead of
        // completing normally.
        hashIn.abort();

        reader.close();

        // The uploader is null when nothing was added or committed, so there is no thread to wait
        // for.
        if (uploader != null) {
            try {
                uploader.join();
            } catch (InterruptedException swallow) {
                if (log.isDebugEnabled()) {
                    log.debug("Interrupted", swallow);
                }
            }
        }
    }

    /**
     * @see ArtifactSetBuilder#isMetadataOnly()
     */
    @Override
    public boolean isMetadataOnly() {
        return false;
    }

    /**
     * Async uploader.
     */
    @Override
    public void run()
    {
        try {
            String reqUrl = String.format("%s/%s/update", serviceUrl, artifactSetId);
            HttpPost req = new HttpPost(reqUrl);
            // The body is multipart/mixed, and the boundary must match the one the reader stream
            // writes between parts.
            final ContentType ct = ContentType.parse("multipart/mixed; boundary=\"" + in.getBoundary() + "\"");
            req.setHeader(CodestationClient.DIGEST_HEADER, "MD5");
            // A length of -1 means unknown, so the body is sent as the reader produces it and ends
            // only when the reader is closed.
            req.setEntity(new InputStreamEntity(hashIn, -1, ct));

            final String name = Thread.currentThread().getName();
            Thread.currentThread().setName(name + ": POST " + reqUrl);
            if (log.isDebugEnabled()) {
                log.debug("Executing: POST " + req.getURI());
            }
            final Errors.CallResult result = new Errors.CallResult("POST", reqUrl, req, client.execute(req));
            try {
                final StatusLine status = result.res.getStatusLine();
                switch (status.getStatusCode()) {
                    case HttpStatus.SC_NO_CONTENT:
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Request succeeded: %s: %03d %s",
                                reqUrl, status.getStatusCode(), status.getReasonPhrase()));
                        }
                        break;
                    default:
                        // Any status other than 204 becomes an exception, which the outer catch
                        // stores as the uploader error.
                        throw CodestationClient.errors.defaultArtifactSetErrorSwitch(artifactSetId, result);
                }
            } finally {
                // Runs on both success and the non-204 path, so the response entity is drained
                // before the thread ends.
                EntityUtils.consumeQuietly(result.res.getEntity());
            }
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception in uploader: " + e.getMessage(), e);
            }
            try {
                hashIn.abort();
            } catch (Throwable swallow) {
                if (log.isDebugEnabled()) {
                    log.debug("Swallowing: " + swallow, swallow);
                }
            } finally {
                // Set in finally so the error is recorded even if abort itself throws.
                uploaderError = e;
            }
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Uploader terminating");
            }
        }
    }

    /*--------------------------[ Methods ]---------------------------------------------------------------------------------------------------------------------------------------------*/
    /**
     * Check if uploader error occurs. If error occurs, it is propagated by a
     * exception.
     */
    void checkForUploaderError()
        throws IOException
    {
        // The volatile field is read once, so the check and the throw see the same value.
        final Throwable ue = uploaderError;
        if (ue != null) {
            throw new IOException(ue.getMessage(), ue);
        }
    }

    /**
     * Init streaming.
     */
    private void initStream()
        throws IOException
    {
        // Only the first call starts the uploader, so each builder sends one POST. It is a daemon
        // so it cannot keep the JVM alive.
        if (uploader == null) {
            uploader = new Thread(this);
            uploader.setDaemon(true);
            uploader.setName("Uploader[" + artifactSetId + "]");
            uploader.start();
        }

        checkForUploaderError();
    }

    /**
     * Set permission info from a UnixPermissions on a FileMetadata.
     */
    private void setPerms(FileMetadata meta, UnixPermissions perms)
    {
        // With no permission view, the metadata keeps its unix fields unset.
        if (perms == null) {
            return;
        }

        String user = perms.getUser();
        String group = perms.getGroup();
        int mode = perms.getMode();

        // Empty user and group names are stored as null.
        if (user != null && user.length() == 0) {
            user = null;
        }

        if (group != null && group.length() == 0) {
            group = null;
        }

        meta.setUnixUser(user);
        meta.setUnixGroup(group);
        meta.setUnixMode(mode);
    }
}
