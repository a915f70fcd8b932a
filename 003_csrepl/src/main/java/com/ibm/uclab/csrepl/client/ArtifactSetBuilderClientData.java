package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.FileMetadata.Type;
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
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

class ArtifactSetBuilderClientData implements ArtifactSetBuilder, Runnable {
    private static final Logger log = Logger.getLogger(ArtifactSetBuilderClientData.class);

    private final UUID artifactSetId;
    
    private final HttpClient client;
    
    private final String serviceUrl;
    
    private final ArtifactSetReaderImpl reader;
    
    private final ArtifactSetReaderInputStream in;
    private final HashInjectingInputStream hashIn;
    
    private boolean aborted;
    private boolean committed;
    
    private Thread uploader;
    private volatile Throwable uploaderError;
    
    ArtifactSetBuilderClientData(UUID artifactSetId, HttpClient client, String serviceUrl) {
        this.artifactSetId = artifactSetId;
        this.client = client;
        this.serviceUrl = serviceUrl;
        this.reader = new ArtifactSetReaderImpl(this);
        this.in = new ArtifactSetReaderInputStream(reader);
        this.hashIn = new HashInjectingInputStream(in, IO.md5Digester());
    }

    @Override
    public void addFromLister(FileLister lister) throws IOException {
        if (committed || aborted) {
            throw new IOException("Closed");
        }
        
        initStream();
        
        for (TypedFile f : lister.list()) {
            checkForUploaderError();
            
            final File file = f.translate(lister.base());
            try {
                Type type;
                InputStream data;
                switch (f.type()) {
                case DIRECTORY:
                    type = Type.DIRECTORY;
                    data = null;
                    break;
                
                case REGULAR:
                    type = Type.FILE;
                    data = new FileInputStream(file);
                    break;
                
                case SYMLINK:
                    type = Type.SYMLINK;
                    data = new ByteArrayInputStream(f.linkPath().getBytes(IO.utf8()));
                    break;
                
                default:
                    throw new RuntimeException("Missing case: " + f.type());
                }
                
                try {
                    final FileMetadata meta = new FileMetadata(type, f.path(), 0L);
                    meta.setLastModified(file.lastModified());
                    
                    setPerms(meta, f.permissionView(UnixPermissions.class));
                    
                    reader.add(data, meta);
                } finally {
                    if (data != null) {
                        data.close();
                    }
                }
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
        
        initStream();
        
        meta = meta.copy();
        if (meta.getType() == Type.DIRECTORY && content != null) {
            throw new IllegalArgumentException("Directory type cannot accept content");
        }
        if (meta.getType() == Type.SYMLINK && content == null) {
            throw new NullPointerException("Symlink type must have link target as content");
        }
        
        checkForUploaderError();
        
        reader.add(content, meta);
    }
    
    @Override
    public void commit() throws IOException {
        if (aborted || committed) {
            return;
        }

        committed = true;
        
        initStream();
        
        reader.close();
        
        try {
            uploader.join();
        } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Interrupted", e);
            }
            aborted = true;
            committed = false;
            hashIn.abort();
        }
        
        checkForUploaderError();
    }

    @Override
    public void abort() throws IOException {
        if (aborted || committed) {
            return;
        }
        
        aborted = true;
        hashIn.abort();
        reader.close();
        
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
    
    @Override
    public boolean isMetadataOnly() {
        return false;
    }
    
    @Override
    public void run() {
        try {
            final String reqUrl = String.format("%s/%s/update", serviceUrl, artifactSetId);
            final HttpPost req = new HttpPost(reqUrl);
            final ContentType ct = ContentType.create("multipart/mixed; boundary=\"" + in.getBoundary() + "\"");
            req.setHeader("X-Codestation-Digest-Algorithm", "MD5");
            req.setEntity(new InputStreamEntity(hashIn, -1, ct));
            
            final String name = Thread.currentThread().getName();
            Thread.currentThread().setName(name + ": POST " + reqUrl);
            
            if (log.isDebugEnabled()) {
                log.debug("Executing: POST " + req.getURI());
            }
            final CallResult result = new CallResult("POST", reqUrl, req, client.execute(req));
            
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
                uploaderError = e;
            }
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Uploader terminating");
            }
        }
    }
    
    
    void checkForUploaderError() throws IOException {
        final Throwable ue = uploaderError;
        if (ue != null) {
            throw new IOException(ue.getMessage(), ue);
        }
    }
    
    private void initStream() throws IOException {
        if (uploader == null) {
            uploader = new Thread(this);
            uploader.setDaemon(true);
            uploader.setName("Uploader[" + artifactSetId + "]");
            uploader.start();
        }
        
        checkForUploaderError();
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
}
