package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.exceptions.Errors;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;

/**
 * Artifact set builder that uploads file metadata to the service.
 */
class ArtifactSetBuilderClientMeta
    implements ArtifactSetBuilder
{
    /*--------------------------[ Constants ]-------------------------------------------------------------------------------------------------------------------------------------------*/
    private static final Logger log = Logger.getLogger(ArtifactSetBuilderClientMeta.class);

    /**
     * Hex hash and byte count of one read stream; hash is null and length 0 when there was no
     * stream.
     */
    static class HashResult
    {
        String hash;
        long length;

        HashResult(String hash, long length) {
            this.hash = hash;
            this.length = length;
        }
    }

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
     * MessageDigest.
     */
    private MessageDigest dig;

    /**
     * Buffer for getting hash of data.
     */
    private byte[] buf;

    /**
     * Working Meta list.
     */
    private List<FileMetadata> metas;

    /**
     * Stream is aborted.
     */
    private boolean aborted;

    /**
     * Stream is committed.
     */
    private boolean committed;

    /*--------------------------[ Constructors ]----------------------------------------------------------------------------------------------------------------------------------------*/
    /**
     * Constructor.
     */
    ArtifactSetBuilderClientMeta(final UUID artifactSetId,
                                 final HttpClientWrapper client,
                                 final String serviceUrl)
    {
        this.artifactSetId = artifactSetId;
        this.client = client;
        this.serviceUrl = serviceUrl;
        this.metas = new ArrayList<>();
    }

    /*--------------------------[ Public Methods ]--------------------------------------------------------------------------------------------------------------------------------------*/
    /**
     * @see ArtifactSetBuilder#addFromLister(FileLister)
     */
    @Override
    public void addFromLister(FileLister lister)
        throws IOException
    {
        if (committed || aborted) {
            throw new IOException("Closed");
        }

        for (TypedFile f : lister.list()) {
            File file = f.translate(lister.base());
            try {
                FileMetadata.Type type;
                HashResult hr;
                switch (f.type()) {
                    case DIRECTORY:
                        type = FileMetadata.Type.DIRECTORY;
                        // Directories have no content: null hash and length 0.
                        hr = getHash(null, true);
                        break;
                    case REGULAR:
                        type = FileMetadata.Type.FILE;
                        // getHash closes this stream. If the file vanished after listing, this
                        // constructor throws FileNotFoundException and the entry is skipped by the
                        // catch below.
                        hr = getHash(new FileInputStream(file), true);
                        break;
                    case SYMLINK:
                        type = FileMetadata.Type.SYMLINK;
                        // A symlink's content is the UTF-8 bytes of its target path, so hash and
                        // length describe the target path.
                        hr = getHash(new ByteArrayInputStream(f.linkPath().getBytes(IO.utf8())), true);
                        break;
                    default:
                        throw new RuntimeException("Missing case: " + f.type());
                }

                FileMetadata m = new FileMetadata(type, f.path(), hr.length);
                m.setHash(hr.hash);
                m.setLastModified(file.lastModified());
                setPerms(m, f.permissionView(UnixPermissions.class));
                metas.add(m);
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

        // Directories must come without content and symlinks with it (their link target).
        if (meta.getType() == FileMetadata.Type.DIRECTORY && content != null) {
            throw new IllegalArgumentException(
                "Directory type cannot accept content");
        } else if (meta.getType() == FileMetadata.Type.SYMLINK && content == null) {
            throw new NullPointerException(
                "Symlink type must have link target as content");
        }

        if (content == null) {
            meta = meta.copy();
        } else {
            // close is false: the caller's stream is read to its end but left open for the caller
            // to close.
            HashResult hr = getHash(content, false);
            meta = meta.withLength(hr.length);
            meta.setHash(hr.hash);
        }

        metas.add(meta);
    }

    /**
     * @see ArtifactSetBuilder#commit()
     */
    @Override
    public void commit()
        throws IOException
    {
        if (aborted || committed) {
            return;
        }
        // The flag is set before the request is sent, so a failed POST still leaves the builder
        // closed and a retried commit returns without sending anything.
        committed = true;

        List<FileMetadata> metas = this.metas;
        // The list is detached so nothing can be added after commit; later add calls already fail
        // on the committed flag.
        this.metas = null;

        String reqUrl = String.format("%s/%s/meta/update", serviceUrl, artifactSetId);
        HttpPost req = new HttpPost(reqUrl);

        JSONArray jarray = new JSONArray();

        for (FileMetadata m : metas)
        {
            jarray.put(m.toJSON());
        }
        byte[] content = jarray.toString().getBytes(IO.utf8());

        MessageDigest dig = IO.md5Digester();
        ContentType ct = ContentType.create("application/json", IO.utf8());
        // The same digest object is handed to the injecting stream, and its algorithm name goes
        // into the header.
        InputStream in = new HashInjectingInputStream(new ByteArrayInputStream(content), dig);
        req.setHeader(CodestationClient.DIGEST_HEADER, dig.getAlgorithm());
        // A length of -1 marks the body length as unknown to HttpClient.
        req.setEntity(new InputStreamEntity(in, -1, ct));
        if (log.isDebugEnabled()) {
            log.debug("Executing: POST " + req.getURI());
        }
        Errors.CallResult result = new Errors.CallResult("POST", reqUrl, req, client.execute(req));
        try {
            StatusLine status = result.res.getStatusLine();
            switch (status.getStatusCode()) {
                // Only 204 counts as success; any other status, 200 included, is turned into an
                // exception.
                case HttpStatus.SC_NO_CONTENT:
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Request succeeded: %s: %03d %s",
                            reqUrl, status.getStatusCode(), status.getReasonPhrase()));
                    }
                    break;
                default:
                    throw CodestationClient.errors.defaultArtifactSetErrorSwitch(artifactSetId, result);
            }
        } finally {
            // Runs on success and on error, so the response body is always drained.
            EntityUtils.consumeQuietly(result.res.getEntity());
        }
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

        // Everything collected is discarded and nothing is sent.
        metas = null;
    }

    /**
     * @see ArtifactSetBuilder#isMetadataOnly()
     */
    @Override
    public boolean isMetadataOnly() {
        return false;
    }

    /*--------------------------[ Methods ]---------------------------------------------------------------------------------------------------------------------------------------------*/
    /**
     * Set permission info from a UnixPermissions on a FileMetadata.
     */
    private void setPerms(FileMetadata meta, UnixPermissions perms)
    {
        // Without a permission view the Unix fields are left unset.
        if (perms == null) {
            return;
        }

        String user = perms.getUser();
        String group = perms.getGroup();
        int mode = perms.getMode();

        // Empty user or group names are stored as null, the same as absent.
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

    /**
     * Get hash (and length) for a read stream by fully consuming it. Can
     * specify whether to close the stream afterwards.
     */
    private HashResult getHash(InputStream in, boolean close)
        throws IOException
    {
        if (in == null) {
            return new HashResult(null, 0);
        }
        try {
            // The digest and the 4 KiB buffer are created once and reused by every getHash call,
            // so one builder must not hash from two threads at once.
            if (dig == null) {
                dig = IO.sha256Digester();
            }
            if (buf == null) {
                buf = new byte[1024*4];
            }
            // Reset before each use, so state left by a read that threw earlier cannot leak into
            // this hash.
            dig.reset();
            long len = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                dig.update(buf, 0, n);
                len += n;
            }
            byte[] h = dig.digest();
            // A SHA-256 digest is 32 bytes, giving 64 hex characters.
            return new HashResult(Hex.encodeHexString(h), len);
        } finally {
            // Closes even when reading throws, but only when asked to.
            if (close) {
                in.close();
            }
        }
    }
}
