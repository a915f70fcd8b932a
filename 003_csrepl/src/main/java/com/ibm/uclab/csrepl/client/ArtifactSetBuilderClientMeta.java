package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.FileMetadata.Type;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;

class ArtifactSetBuilderClientMeta implements ArtifactSetBuilder {
    private static final Logger log = Logger.getLogger(ArtifactSetBuilderClientMeta.class);

    private final UUID artifactSetId;
    
    private final HttpClient client;
    
    private final String serviceUrl;
    
    private MessageDigest dig;
    private byte[] buf;
    
    private List<FileMetadata> metas;
    
    private boolean aborted;
    private boolean committed;
    
    ArtifactSetBuilderClientMeta(UUID artifactSetId, HttpClient client, String serviceUrl) {
        this.artifactSetId = artifactSetId;
        this.client = client;
        this.serviceUrl = serviceUrl;
        
        this.metas = new ArrayList<FileMetadata>();
    }

    @Override
    public void addFromLister(FileLister lister) throws IOException {
        if (committed || aborted) {
            throw new IOException("Closed");
        }
        
        for (TypedFile f : lister.list()) {
            final File file = f.translate(lister.base());
            HashResult hr;
            try {
                Type type;
                switch (f.type()) {
                case DIRECTORY:
                    type = Type.DIRECTORY;
                    hr = getHash(null, true);
                    
                    break;
                
                case REGULAR:
                    type = Type.FILE;
                    hr = getHash(new FileInputStream(file), true);
                    break;
                
                case SYMLINK:
                    type = Type.SYMLINK;
                    hr = getHash(new ByteArrayInputStream(f.linkPath().getBytes(IO.utf8())), true);
                    break;
                    
                default:
                    throw new RuntimeException("Missing case: " + f.type());
                }
                
                final FileMetadata m = new FileMetadata(type, f.path(), hr.length);
                m.setHash(hr.hash);
                m.setLastModified(file.lastModified());
                
                setPerms(m, f.permissionView(UnixPermissions.class));
                
                metas.add(m);
            } catch (FileNotFoundException swallow) {
                // Entries that can no longer be opened are skipped
            }
        }
    }
    
    @Override
    public void addItem(FileMetadata meta, InputStream content) throws IOException {
        if (committed || aborted) {
            throw new IOException("Closed");
        }
        
        if (meta.getType() == Type.DIRECTORY && content != null) {
            throw new IllegalArgumentException("Directory type cannot accept content");
        }
        
        if (meta.getType() == Type.SYMLINK && content == null) {
            throw new NullPointerException("Symlink type must have link target as content");
        }
        
        if (content == null) {
            meta = meta.copy();
        } else {
            HashResult hr = getHash(content, false);
            meta = meta.withLength(hr.length);
            meta.setHash(hr.hash);
        }
            
        metas.add(meta);
    }
    
    @Override
    public void commit() throws IOException {
        if (aborted || committed) {
            return;
        }

        committed = true;
        
        // Upload
        
        final List<FileMetadata> metas = this.metas;
        this.metas = null;
        
        final String reqUrl = String.format("%s/%s/meta/update", serviceUrl, artifactSetId);
        final HttpPost req = new HttpPost(reqUrl);
        {
            final JSONArray jarray = new JSONArray();
            for (FileMetadata m : metas) {
                jarray.put(m.toJSON());
            }
            
            final byte[] content = jarray.toString().getBytes(IO.utf8());
                
            final MessageDigest dig = IO.md5Digester();
            final ContentType ct = ContentType.create("application/json", IO.utf8());
            final InputStream in = new HashInjectingInputStream(new ByteArrayInputStream(content), dig);
            req.setHeader("X-Codestation-Digest-Algorithm", dig.getAlgorithm());
            req.setEntity(new InputStreamEntity(in, -1, ct));
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Executing: POST " + req.getURI());
        }
        final CallResult result = new CallResult("POST", reqUrl, req, client.execute(req));
        {
            try {
                final StatusLine status = result.res.getStatusLine();
                switch (status.getStatusCode()) {
                case HttpStatus.SC_NO_CONTENT:
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Request succeeded: %s: %03d %s",
                                reqUrl, status.getStatusCode(), status.getReasonPhrase()));
                    }
                    
                    break;
                
                case HttpStatus.SC_NOT_FOUND:
                    throw CodestationClient.notFound(artifactSetId, result);
                
                default:
                    throw CodestationClient.unacceptableResponse(result);
                }
            } finally {
                EntityUtils.consumeQuietly(result.res.getEntity());
            }
        }
    }

    @Override
    public void abort() throws IOException {
        if (aborted || committed) {
            return;
        }
        
        aborted = true;
        metas = null;
    }
    
    @Override
    public boolean isMetadataOnly() {
        return false;
    }
    
    private void setPerms(FileMetadata meta, final UnixPermissions perms) {
        if (perms == null) {
            return;
        }
        
        String user = perms.getUser();
        String group = perms.getGroup();
        final int mode = perms.getMode();
        
        if (user != null) {
            if (user.length() == 0) {
                user = null;
            }
        }

        if (group != null) {
            if (group.length() == 0) {
                group = null;
            }
        }

        meta.setUnixUser(user);
        meta.setUnixGroup(group);
        meta.setUnixMode(mode);
    }
    
    private HashResult getHash(InputStream in, boolean close) throws IOException {
        if (in == null) {
            return new HashResult(null, 0);
        }
        
        try {
            if (dig == null) {
                dig = IO.sha256Digester();
            }
            if (buf == null) {
                buf = new byte[4096];
            }
            
            dig.reset();
            int n;
            long len = 0;
            while ((n = in.read(buf)) != -1) {
                dig.update(buf, 0, n);
                len += n;
            }
            
            byte[] h = dig.digest();
            
            return new HashResult(Hex.encodeHexString(h), len);
        } finally {
            if (close) {
                in.close();
            }
        }
    }
    
    static class HashResult {
        String hash;
        long length;
        HashResult(String hash, long length) {
            this.hash = hash;
            this.length = length;
        }
    }
}
