/*
 * Serves artifact sets over a JAX-RS REST API under the path artifacts. Clients can read a set's
 * file metadata as JSON, stream its files as a multipart/mixed body, and replace a set's metadata
 * or data. Every endpoint parses the set UUID from the path and rejects an unparsable one with a
 * bad request. It then asks the optional security object for read permission, and for updates also
 * update permission, before it calls the codestation service. Reads go through doGetMeta or
 * doGetData, which build a streamed response and wrap it for a digest when the
 * X-Codestation-Digest-Algorithm header names one; writes feed items into an ArtifactSetBuilder
 * and commit it. Exceptions are logged and turned into HTTP errors by the shared Errors helper,
 * and each call gets a sequence number so its trace lines can be matched up.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReaders;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurity;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurityLookup;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.streams.ArtifactSetReaderInputStream;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;

/**
 * Holds no per-request state besides the two final collaborators, so one instance can serve many
 * requests; the logger, error helper and counter are static and shared by all instances.
 */
@Path("artifacts")
public class ArtifactsResource {
    
    private static final Logger log = 
        Logger.getLogger(ArtifactsResource.class);
    /**
     * Builds the WebApplicationExceptions the endpoints throw (bad request, not found, not
     * implemented, mapped exceptions), and is handed the class logger.
     */
    private static final Errors errors = new Errors(log);
    
    /**
     * Source of per-request op numbers for trace logging; getAndIncrement gives each call a
     * distinct number even when requests run concurrently, starting at 0.
     */
    private static final AtomicLong counter = new AtomicLong();
    
    /**
     * Media type that updateData consumes; its boundary parameter is required and is read by
     * getBoundary.
     */
    private static final String MULTIPART_MIXED = "multipart/mixed";
    
    //  JSON responses always state a UTF-8 charset
    private static final MediaType jsonType = 
        new MediaType(MediaType.APPLICATION_JSON_TYPE.getType(), 
                MediaType.APPLICATION_JSON_TYPE.getSubtype(), 
                Collections.singletonMap("charset", IO.utf8().name()));
    
    /**
     * Null when the lookup found no service; getCS turns that into a not-implemented error instead
     * of a NullPointerException.
     */
    private final CodestationService cs;
    /**
     * May be null, in which case both assert methods return without checking anything.
     */
    private final ArtifactsResourceSecurity security;
    
    /**
     * Used when the JAX-RS runtime creates the resource; the collaborators come from the lookup
     * classes, and either of them may be null.
     */
    public ArtifactsResource() {
        this(CodestationServiceLookup.get(), 
                ArtifactsResourceSecurityLookup.get());
    }
    
    /**
     * Lets a caller supply the service and security object directly instead of going through the
     * lookups.
     */
    public ArtifactsResource(CodestationService cs, 
            ArtifactsResourceSecurity security) {
        this.cs = cs;
        this.security = security;
    }

    @GET
    @Path("status")
    @Produces(MediaType.TEXT_PLAIN)
    public String getStatus() throws Exception {
        // The op number tags this call's start line and its Complete line; the finally block logs
        // Complete even when the call throws.
        final long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] GET .../artifacts/status", op));
        }
        try {
            //  returns status OK or NOT IMPLEMENTED
            getCS();
            return "OK";
        }
        catch (Exception e) {
            // Logs and rethrows the same exception, so the client receives whatever error getCS
            // produced.
            log.error("An error getting status has occurred", e);
            throw e;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace(String.format("[op=%d] Complete", op));
            }
        }
    }
    
    /**
     * Returns the file metadata of one set as a JSON array, with the fields chosen by the keys
     * query parameter and an optional digest named in the header.
     */
    @GET
    @Path("{artifactSetId}/meta")
    @Produces("application/octet-stream")
    public Response getMeta(
            @PathParam("artifactSetId") UUIDParam artifactSetId, 
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest, 
            @QueryParam("keys") KeysParam keys) throws Exception {
        final long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] GET .../artifacts/%s/meta", op, 
                    artifactSetId));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "X-Codestation-Digest-Algorithm", digest));
            log.trace(String.format("[op=%d] Param: %s=%s", op, 
                    "keys", keys));
        }
        try {
            UUID asid = artifactSetId.getUUID();
            // getUUID yields null when the path segment is not a valid UUID; the raw text is put
            // into the 400 message.
            if (asid == null) {
                throw errors.badRequest("Invalid UUID: " + 
                        artifactSetId.getText());
            }
            // Permission is checked before the service is touched, so a denied caller gets the
            // security error rather than a not-found for a missing set.
            assertCanReadArtifacts(asid);
            
            // The digest from toDigest may be null, and doGetMeta then adds neither the digest
            // wrapper nor the algorithm header.
            return doGetMeta(asid, DigestParam.toDigest(digest), 
                MetaFilter.fromKeysParam(keys));
        }
        catch(Exception e) {
            log.error("an error getting metadata has occurred", e);
            throw e;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace(String.format("[op=%d] Complete", op));
            }
        }
    }
    
    /**
     * Same as the GET variant, except that the filter is parsed from a JSON request body instead
     * of the keys parameter.
     */
    @POST
    @Path("{artifactSetId}/meta")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces("application/octet-stream")
    public Response getMeta(
            @PathParam("artifactSetId") UUIDParam artifactSetId,
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest, 
            @HeaderParam("Content-Type") MediaTypeParam type,
            InputStream filterJson) throws Exception {

        final long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] POST .../artifacts/%s/meta", op, 
                    artifactSetId));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "X-Codestation-Digest-Algorithm", digest));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "Content-Type", type));
        }
        try {
            UUID asid = artifactSetId.getUUID();
            if (asid == null) {
                throw errors.badRequest("Invalid UUID: " + 
                        artifactSetId.getText());
            }
            assertCanReadArtifacts(asid);
            
            MessageDigest dig = DigestParam.toDigest(digest);
            // The default filter stays in effect when no body stream was supplied.
            MetaFilter filter = MetaFilter.getDefaultFilter();
            if (filterJson != null) {
                // The body is wrapped before parsing, so every byte the parser reads passes
                // through the hash check for the requested algorithm.
                if (dig != null) {
                    filterJson = new HashCheckingInputStream(filterJson, dig);
                }
                filter = new MetaFilterParser(filterJson, 
                        MediaTypeParam.toType(type)).getFilter();
            }
            return doGetMeta(asid, dig, filter);
        }
        catch (Exception e) {
            log.error("an error getting metadata has occurred", e);
            throw e;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace(String.format("[op=%d] Complete", op));
            }
        }
    }

    /**
     * Streams the set's files as multipart/mixed without a request body; doGetData gets a fresh
     * MediaTypeParam and a null stream to build its filter from.
     */
    @GET
    @Path("{artifactSetId}")
    @Produces("application/octet-stream")
    public Response getData(
            @PathParam("artifactSetId") UUIDParam artifactSetId, 
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest) 
            throws Exception {

        final long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] GET .../artifacts/%s", op, 
                    artifactSetId));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "X-Codestation-Digest-Algorithm", digest));
        }
        try {
            UUID asid = artifactSetId.getUUID();
            if (asid == null) {
                throw errors.badRequest("Invalid UUID: " + 
                        artifactSetId.getText());
            }
            assertCanReadArtifacts(asid);
            return doGetData(asid, digest, new MediaTypeParam(), null);
        }
        catch(Exception e) {
            log.error("an error getting data has occurred", e);
            throw e;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace(String.format("[op=%d] Complete", op));
            }
        }
    }
    
    /**
     * Like the GET variant, but a JSON body selects the files to stream, and its Content-Type is
     * handed to the filter parser.
     */
    @POST
    @Path("{artifactSetId}")
    @Produces({"application/octet-stream"})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response getData(
            @PathParam("artifactSetId") UUIDParam artifactSetId,
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest,
            @HeaderParam("Content-Type") MediaTypeParam type,
            InputStream filterJson)
            throws Exception {

        final long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] POST .../artifacts/%s", op, 
                    artifactSetId));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "X-Codestation-Digest-Algorithm", digest));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "Content-Type", type));
        }
        try {
            UUID asid = artifactSetId.getUUID();
            if (asid == null) {
                throw errors.badRequest("Invalid UUID: " + 
                        artifactSetId.getText());
            }
            assertCanReadArtifacts(asid);
            return doGetData(asid, digest, type, filterJson);
        }
        catch (Exception e) {
            log.error("an error getting data has occurred", e);
            throw e;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace(String.format("[op=%d] Complete", op));
            }
        }
    }

    /**
     * Replaces the metadata of the set's items from a JSON list without sending any file contents,
     * and answers 204 No Content with the set id in a header.
     */
    @POST
    @Path("{artifactSetId}/meta/update")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public Response updateMeta(
            @PathParam("artifactSetId") UUIDParam artifactSetId,
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest, 
            @HeaderParam("Content-Type") MediaTypeParam type,
            InputStream metaJson) throws Exception {

        final long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] POST .../artifacts/%s/meta/update", op, 
                    artifactSetId));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "X-Codestation-Digest-Algorithm", digest));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "Content-Type", type));
        }
        try {
            //  note that this only returns "NOT IMPLEMENTED" if there is no CS
            CodestationService cs = getCS();
            
            UUID asid = artifactSetId.getUUID();
            if (asid == null) {
                throw errors.badRequest("Invalid UUID: " + 
                        artifactSetId.getText());
            }
            // Updating needs both read and update permission; read is checked first, so a caller
            // lacking both gets the read error.
            assertCanReadArtifacts(asid);
            assertCanUpdateArtifacts(asid);
            
            // The digest is optional: with no header, or a header that yields no digest, the body
            // is parsed unwrapped.
            MessageDigest dig = null;
            if (digest != null) {
                dig = digest.getDigest();
                if ((dig != null) && (metaJson != null)) {
                    metaJson = 
                        new HashCheckingInputStream(metaJson, dig);
                }
            }
            
            try {
                // The whole list is parsed before the builder exists, so a malformed body fails
                // before anything is handed to the service.
                List<FileMetadata> meta = 
                    new MetaParser(metaJson, type.getType()).getMeta();
                
                ArtifactSetBuilder builder = 
                    cs.createMetadataOnlyBuilder(asid);
                try {
                    for (FileMetadata m : meta) {
                        // No content stream is passed, because this builder takes only metadata.
                        builder.addItem(m, null);
                    }
                    builder.commit();
                }
                finally {
                    // abort runs on every exit from the try, so a failing addItem or commit still
                    // reaches it.
                    builder.abort();
                }
                Response.ResponseBuilder resb = Response.noContent();
                resb.header("X-Codestation-Artifact-Set-ID", asid.toString());
                return resb.build();
            }
            catch (Exception e) {
                // Any failure here, in parsing or in the builder, is mapped to an HTTP error
                // before the outer catch logs and rethrows it.
                throw errors.mapException(e);
            }
        }
        catch (Exception e) {
            log.error("an error updating metadata has occurred", e);
            throw e;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace(String.format("[op=%d] Complete", op));
            }
        }
    }
    
    /**
     * Writes the set's files from a multipart/mixed body, one part per file or directory with its
     * metadata, and answers 204 with the set id in a header.
     */
    @POST
    @Path("{artifactSetId}/update")
    @Consumes(MULTIPART_MIXED)
    @Produces(MediaType.TEXT_PLAIN)
    public Response updateData(
            @PathParam("artifactSetId") UUIDParam artifactSetId,
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest, 
            @HeaderParam("Content-Type") MediaTypeParam type,
            InputStream dataMultipart) throws Exception {
        final long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] POST .../artifacts/%s/update", op, 
                    artifactSetId));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "X-Codestation-Digest-Algorithm", digest));
            log.trace(String.format("[op=%d] Header: %s=%s", op, 
                    "Content-Type", type));
        }
        try {
            CodestationService cs = getCS();
            
            UUID asid = artifactSetId.getUUID();
            if (asid == null) {
                throw errors.badRequest("Invalid UUID: " + 
                        artifactSetId.getText());
            }
            assertCanReadArtifacts(asid);
            assertCanUpdateArtifacts(asid);
            
            // For Content-Type multipart/mixed; boundary=b1 the boundary is b1; a missing header
            // or missing parameter gives 400 before any of the body is read.
            String boundary = null;
            if (type != null) {
                boundary = getBoundary(type.getType());
            }
            if (boundary == null) {
                throw errors.badRequest("No boundary in Content-Type");
            }
            
            MessageDigest dig = null;
            if (digest != null) {
                dig = digest.getDigest();
                if ((dig != null) && (dataMultipart != null)) {
                    dataMultipart = new HashCheckingInputStream(dataMultipart, dig);
                }
            }
            
            try {
                ArtifactSetBuilder builder = cs.createBuilder(asid);
                try {
                    ArtifactSetReader reader = 
                        ArtifactSetReaders.fromMultipart(dataMultipart, 
                                boundary);
                    try {
                        CodestationInputStream in;
                        while ((in = reader.read()) != null) {
                            try {
                                // Directories carry no content, so only their metadata goes to the
                                // builder; for files the part stream itself is passed.
                                if (in.getMeta().getType() == FileMetadata.Type.DIRECTORY) {
                                    builder.addItem(in.getMeta(), null);
                                }
                                else {
                                    builder.addItem(in.getMeta(), in);
                                }
                            }
                            finally {
                                // Each part stream is closed after it is added, even when adding
                                // fails, before the reader moves to the next part.
                                in.close();
                            }
                        }
                    }
                    finally {
                        reader.close();
                    }
                    
                    // Commit happens only after the reader has been drained and closed, so a read
                    // error midway skips commit and goes straight to abort.
                    builder.commit();
                }
                finally {
                    builder.abort();
                }
                Response.ResponseBuilder resb = Response.noContent();
                resb.header("X-Codestation-Artifact-Set-ID", asid.toString());
                return resb.build();
            }
            catch (Exception e) {
                throw errors.mapException(e);
            }
        }
        catch (Exception e) {
            log.error("an error updating data has occurred", e);
            throw e;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace(String.format("[op=%d] Complete", op));
            }
        }
    }

    /**
     * Single place that turns an absent service into a not-implemented error; every endpoint that
     * needs the service goes through it.
     */
    private CodestationService getCS() {
        if (cs == null) {
            throw errors.notImplemented("Artifacts service unavailable");
        }
        return cs;
    }
    
    /**
     * Builds a streaming multipart response: it parses the filter from the optional body, asks the
     * service for a reader over the matching files, and lets ArtifactSetReaderInputStream turn
     * that reader into a multipart byte stream whose boundary goes into the Content-Type.
     */
    private Response doGetData(
            final UUID asid, 
            DigestParam digest, 
            MediaTypeParam type, 
            InputStream filterJson ) throws Exception {

        CodestationService cs = getCS();
        
        MessageDigest dig = null;
        if (digest != null) {
            dig = digest.getDigest();
            // Only a supplied body is wrapped; with a null stream there is nothing to hash on the
            // way in.
            if ((dig != null) && (filterJson != null)) {
                filterJson =
                    new HashCheckingInputStream(filterJson, dig);
            }
        }
        
        try {
            MetaFilter filter = 
                new MetaFilterParser(filterJson, type.getType()).getFilter();
            ArtifactSetReader reader = 
                cs.openArtifactSet(asid, filter.getFileFilter());
            ArtifactSetReaderInputStream in = 
                new ArtifactSetReaderInputStream(reader);
            InputStream resIn = in;
            
            if (dig != null) {
                resIn = new HashInjectingInputStream(resIn, dig);
            }
            // Wrapped last, as the outermost stream, because the runtime reads the body after this
            // method returns, and IO errors raised while streaming never reach the catch blocks
            // here.
            resIn = new IOExceptionLoggingInputStream(resIn);
            
            // The boundary must be the one the stream writes, so it is taken from the stream
            // rather than chosen here.
            MediaType resType = getMultipartType(in.getBoundary());
            
            Response.ResponseBuilder resb = Response.ok(resIn, resType);
            resb.header("X-Codestation-Artifact-Set-ID", asid.toString());
            if (dig != null) {
                // The algorithm is echoed only when a digest is in use, matching the
                // HashInjectingInputStream wrapping above.
                resb.header("X-Codestation-Digest-Algorithm", dig.getAlgorithm());
            }
            return resb.build();
        }
        catch (FileNotFoundException e) {
            throw handleFileNotFoundException(asid, e);
        }
        catch (Exception e) {
            throw errors.mapException(e);
        }
    }
    
    /**
     * For boundary abc this gives multipart/mixed;boundary=abc.
     */
    private MediaType getMultipartType(String boundary) {
        return new MediaType("multipart", "mixed", 
                Collections.singletonMap("boundary", boundary));
    }

    /**
     * Returns null both for a missing type and for a type with no boundary parameter; updateData
     * turns either case into a 400.
     */
    private String getBoundary(MediaType type) {
        if (type == null) return null;
        return type.getParameters().get("boundary");
    }
    
    /**
     * Builds the whole JSON array in memory, one element per FileMetadata holding only the
     * filter's keys, then serves it as a byte stream with the UTF-8 JSON type.
     */
    private Response doGetMeta(
            final UUID asid, 
            MessageDigest digest, 
            MetaFilter filter) throws Exception {
        CodestationService cs = getCS();
        
        try {
            List<FileMetadata> meta = 
                cs.getMetadata(asid, filter.getFileFilter());
            JSONArray jarray = new JSONArray();
            for (FileMetadata m : meta) {
                jarray.put(m.toJSON(filter.getKeys()));
            }
            
            // An empty metadata list produces the body [].
            InputStream resIn = newStringInputStream(jarray.toString());
            
            if (digest != null) {
                resIn = new HashInjectingInputStream(resIn, digest);
            }
            resIn = new IOExceptionLoggingInputStream(resIn);
            
            Response.ResponseBuilder resb = Response.ok(resIn, jsonType);
            resb.header("X-Codestation-Artifact-Set-ID", asid.toString());
            if (digest != null) {
                resb.header("X-Codestation-Digest-Algorithm", digest.getAlgorithm());
            }
            return resb.build();
        }
        catch (FileNotFoundException e) {
            throw handleFileNotFoundException(asid, e);
        }
        catch (Exception e) {
            throw errors.mapException(e);
        }
    }
    
    /**
     * Encodes with the same charset that jsonType declares, so the bytes match the stated
     * Content-Type.
     */
    private InputStream newStringInputStream(String s) {
        return new ByteArrayInputStream(s.getBytes(IO.utf8()));
    }
    
    /**
     * Returns the 404 exception rather than throwing it, so callers can write throw in front of
     * the call; the warning records the set id and the cause message.
     */
    private WebApplicationException handleFileNotFoundException(
            final UUID asid, final FileNotFoundException e) {
        log.warn("Sending 404 to client: no artifact files for " + asid + 
                ": " + e.getMessage());
        return errors.notFound(
                "Artifact set not found: " + asid, e);
    }
    
    // Security
    public synchronized ArtifactsResourceSecurity getSecurity() {
        return security;
    }
    
    /**
     * Maps a CodestationSecurityException from the security object to an HTTP error; any other
     * exception passes through unchanged, and with no security object every read is allowed.
     */
    private void assertCanReadArtifacts(UUID artifactSetId) {
        try {
            ArtifactsResourceSecurity security = getSecurity();
            if (security != null) {
                security.assertCanReadArtifacts(artifactSetId);
            }
        }
        catch (CodestationSecurityException e) {
            throw errors.mapException(e);
        }
    }
    
    /**
     * Same pattern as the read check, for update permission; only updateMeta and updateData call
     * it, after the read check.
     */
    private void assertCanUpdateArtifacts(UUID artifactSetId) {
        try {
            ArtifactsResourceSecurity security = getSecurity();
            if (security != null) {
                security.assertCanUpdateArtifacts(artifactSetId);
            }
        }
        catch (CodestationSecurityException e) {
            throw errors.mapException(e);
        }
    }
}
