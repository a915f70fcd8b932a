/*
 * Client for an HTTP artifact service. It derives one service URL from the base URL it is given,
 * fetches file metadata as a JSON array, opens artifact-set content as a multipart stream, and
 * returns builders that share the same HTTP wrapper. The lifecycle must be started first, because
 * every data method begins with checkActive. A request is a GET when no filter is given and a JSON
 * POST when one is; either way it names a digest algorithm in a header. Responses are
 * digest-wrapped when the server names an algorithm, and each entity is drained in a finally block
 * unless its stream is handed to a reader.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReaders;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.ibm.uclab.csrepl.exceptions.Errors;
import com.ibm.uclab.csrepl.exceptions.Errors.CallResult;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.streams.AbortingInputStream;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * Closeable so it can be used in try-with-resources; close only delegates to stop and the
 * lifecycle.
 */
public class CodestationClient
    implements Closeable
{
    /**
     * Shared root of the digest header and of the relay and server header prefixes used for
     * logging.
     */
    static final String CS_HEADER_PREFIX = "X-Codestation-";

    /**
     * Used in both directions: requests name the digest algorithm of their body here, and
     * responses name the algorithm used to wrap their content.
     */
    static final String DIGEST_HEADER = "X-Codestation-Digest-Algorithm";

    /**
     * Response headers with this prefix, and with the server prefix below, are logged once per
     * client by logCodestationHeaders.
     */
    static final String CS_RELAY_HEADER_PREFIX = CS_HEADER_PREFIX + "Relay-";

    static final String CS_SERVER_HEADER_PREFIX = CS_HEADER_PREFIX + "Server-";

    /**
     * Appended with the artifacts suffix to the sanitized base URL; sanitizeUrl strips both first,
     * so a base given with or without them yields the same service URL.
     */
    static final String CS_URL_SUFFIX = "/codestation/v1";

    static final String ARTIFACTS_URL_SUFFIX = "/artifacts";

    private final static Logger log = Logger.getLogger(CodestationClient.class);

    /**
     * Turns every non-200 response into the exception thrown by the data methods.
     */
    final static Errors errors = new Errors(log);

    /**
     * Kept exactly as passed in, so getUrl can return a different string from the one requests
     * use.
     */
    private final String url;

    /**
     * Base of every request URL and passed to the builders; fixed at construction.
     */
    private final String serviceUrl;

    private final HttpClientWrapper wrapper;

    private final Lifecycle lifecycle;

    /**
     * Set once, by the first response that is logged; it is never reset, even after stop and
     * start.
     */
    private final AtomicBoolean loggedHeaders;

    /**
     * Stays null until getClient first runs, and is then only tested for null; callers use the
     * wrapper instead.
     */
    private CloseableHttpClient client;

    public CodestationClient(String url, HttpClientWrapper wrapper)
    {
        this.url = url;
        this.serviceUrl = sanitizeUrl(url) + CS_URL_SUFFIX + ARTIFACTS_URL_SUFFIX;
        this.wrapper = wrapper;
        // Lifecycle calls back into start0 and stop0, so starting and stopping the wrapper goes
        // through it.
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener()
        {
            @Override
            public void onStart()
            {
                start0();
            }


            @Override
            public void onStop()
            {
                stop0();
            }
        });
        loggedHeaders = new AtomicBoolean();
    }

    /**
     * @return The Codestation service URL.
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Starts the client. The client <em>must</em> be started before usage.
     */
    public void start()
    {
        lifecycle.start();
    }

    /**
     * Stops the client.
     */
    public void stop()
    {
        lifecycle.stop();
    }

    /*
     * @see java.io.Closeable#close()
     */
    @Override
    public void close()
    {
        stop();
    }

    /**
     * Fetches the file list of one artifact set. A null filter sends a GET; otherwise the filter
     * goes out as a POST body. Returns an empty mutable list when a 200 response has no body.
     */
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter)
        throws IOException
    {
        lifecycle.checkActive();

        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId");
        }

        // Example: "<serviceUrl>/<uuid>/meta", where the uuid is rendered by UUID.toString.
        String reqUrl = String.format("%s/%s/meta", serviceUrl, artifactSetId);
        CallResult result = callHttp(reqUrl, filter);
        try {
            logCodestationHeaders(result.res);

            StatusLine status = result.res.getStatusLine();
            switch (status.getStatusCode()) {
                // Only 200 is treated as success; other 2xx codes fall through to the default
                // branch.
                case 200: { // 200: OK - Success!
                    HttpEntity ent = result.res.getEntity();
                    InputStream in = null;
                    Charset cs = null;
                    if (ent != null) {
                        in = ent.getContent();
                        // The charset comes from the content type and falls back to UTF-8 at each
                        // missing step.
                        cs = getCharset(ent);
                    }

                    if (ent == null || in == null) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Request succeeded without content: %s: %03d %s", reqUrl,
                                status.getStatusCode(), status.getReasonPhrase()));
                        }

                        return new ArrayList<FileMetadata>();
                    }
                    else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Request succeeded with content: %s: %03d %s", reqUrl,
                                status.getStatusCode(), status.getReasonPhrase()));
                        }

                        // When the server names no digest, the content is read unwrapped; an
                        // unknown algorithm name throws IOException before anything is read.
                        MessageDigest dig = getResponseDigest(result.res);
                        if (dig != null) {
                            in = new HashCheckingInputStream(in, dig);
                        }

                        // The whole body is read into a string before parsing, so any digest
                        // wrapper sees every byte before getMeta runs.
                        String json = IO.readText(in, cs);
                        try {
                            return getMeta(json);
                        }
                        catch (JSONException e) {
                            if (log.isDebugEnabled()) {
                                log.debug(String.format("Request succeeded but with invalid JSON: %s: %03d %s", reqUrl,
                                    status.getStatusCode(), status.getReasonPhrase()));
                                log.debug("Received content: " + json);
                            }
                            throw new IOException("Invalid JSON: " + e.getMessage(), e);
                        }
                    }
                }

                default:
                    // Any other status, including other 2xx codes, becomes an exception built from
                    // the artifact set id and the call result.
                    throw errors.defaultArtifactSetErrorSwitch(artifactSetId, result);
            }
        }
        finally {
            // Runs on every exit, including returns and exceptions, so the connection is released;
            // consumeQuietly ignores a null entity and swallows IOException.
            EntityUtils.consumeQuietly(result.res.getEntity());
        }
    }

    /**
     * Opens the content of an artifact set as a reader over the multipart body. Unlike
     * getMetadata, it returns while the response stream is still open.
     */
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter)
        throws IOException
    {
        lifecycle.checkActive();

        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId");
        }

        String reqUrl = String.format("%s/%s", serviceUrl, artifactSetId);
        // Tells the finally block whether this method still owns the entity; it is cleared only
        // when the stream is handed to the reader.
        boolean consumeEntity = true;
        CallResult result = callHttp(reqUrl, filter);
        try {
            logCodestationHeaders(result.res);

            StatusLine status = result.res.getStatusLine();
            switch (status.getStatusCode()) {
                case 200: { // 200: OK - Success!
                    HttpEntity ent = result.res.getEntity();
                    InputStream in = null;
                    String boundary = null;
                    if (ent != null) {
                        in = ent.getContent();
                        boundary = getBoundary(ent);
                    }

                    // A missing boundary covers any non-multipart content type; the empty reader
                    // is returned and the body is drained in finally.
                    if (ent == null || in == null || boundary == null) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Request succeeded without content: %s: %03d %s", reqUrl,
                                status.getStatusCode(), status.getReasonPhrase()));
                        }

                        return ArtifactSetReaders.empty();
                    }
                    else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Request succeeded with content: %s: %03d %s", reqUrl,
                                status.getStatusCode(), status.getReasonPhrase()));
                        }

                        in = new AbortingInputStream(result.req, in);

                        // The digest wrapper goes outside the aborting wrapper, so reads pass
                        // through the digest first and then reach the request-bound stream.
                        MessageDigest dig = getResponseDigest(result.res);
                        if (dig != null) {
                            in = new HashCheckingInputStream(in, dig);
                        }

                        // Consumption is now deferred to the ArtifactSetReader.
                        consumeEntity = false;
                        // From here the entity is not drained, so releasing the connection depends
                        // on whoever reads or closes the returned reader.
                        return ArtifactSetReaders.fromMultipart(in, boundary);
                    }
                }

                default:
                    throw errors.defaultArtifactSetErrorSwitch(artifactSetId, result);
            }
        }
        finally {
            // Cleared only in the multipart branch; empty returns and errors still drain the body.
            if (consumeEntity) {
                EntityUtils.consumeQuietly(result.res.getEntity());
            }
        }
    }

    /**
     * No request is made here; getClient only makes sure the wrapper has started before the
     * builder gets it.
     */
    public ArtifactSetBuilder createBuilder(UUID artifactSetId)
    {
        lifecycle.checkActive();

        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId");
        }

        return new ArtifactSetBuilderClientData(artifactSetId, getClient(), serviceUrl);
    }

    /**
     * Same checks as createBuilder, but returns the metadata-only builder type.
     */
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId)
    {
        lifecycle.checkActive();

        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId");
        }

        return new ArtifactSetBuilderClientMeta(artifactSetId, getClient(), serviceUrl);
    }

    /**
     * Synchronized so that when threads race on the first use, the wrapper is started once and the
     * field is set once.
     */
    private synchronized HttpClientWrapper getClient()
    {
        // Wait until the client is used to start the actual client.
        if (client == null) {
            wrapper.start();
            client = wrapper.getClient();
        }
        return wrapper;
    }

    private String sanitizeUrl(String url)
    {
        // Check and strip any repeated trailing slashes ("/").
        url = removeTrailingSlashes(url);

        // If the URL ends with "/artifacts" then strip it to preserve compatability.
        if (url.endsWith(ARTIFACTS_URL_SUFFIX)) {
            // Only one trailing artifacts suffix is removed; repeated suffixes are not stripped.
            url = url.substring(0, url.length() - ARTIFACTS_URL_SUFFIX.length());
        }

        // If the URL ends with the Codestation URL then strip it to preserve compatability.
        if (url.endsWith(CS_URL_SUFFIX)) {
            url = url.substring(0, url.length() - CS_URL_SUFFIX.length());
        }

        // Check and strip any repeated trailing slashes ("/") that may be introduced above.
        url = removeTrailingSlashes(url);
        return url;
    }

    /**
     * Scans from the end for the last non-slash character. Example: "a//" checks index 2 and 1
     * (slashes), then index 0, giving "a". An empty or all-slash string matches nothing and comes
     * back unchanged.
     */
    private String removeTrailingSlashes(String url)
    {
        for (int i = url.length() - 1; i >= 0; --i) {
            if (url.charAt(i) != '/') {
                url = url.substring(0, i + 1);
                break;
            }
        }
        return url;
    }

    /**
     * Builds and runs the request for a URL. Without a filter it sends a GET carrying only the
     * digest header. With one it POSTs the filter as UTF-8 JSON through a hash-injecting stream,
     * so the algorithm named in the header is MD5.
     */
    private CallResult callHttp(String url, Filter filter)
        throws IOException
    {
        HttpClientWrapper client = getClient();
        MessageDigest dig = IO.md5Digester();
        if (filter == null) {
            HttpGet req = new HttpGet(url);
            req.setHeader(DIGEST_HEADER, dig.getAlgorithm());
            if (log.isDebugEnabled()) {
                log.debug("Executing: GET " + req.getURI());
            }

            return new CallResult("GET", url, req, client.execute(req));
        }
        else {
            HttpPost req = new HttpPost(url);
            // The filter's JSON is serialized to bytes up front, so the body is fully formed
            // before the request runs.
            byte[] content = filter.toJSON().toString().getBytes(IO.utf8());
            ContentType ct = ContentType.create("application/json", IO.utf8());
            InputStream in = new HashInjectingInputStream(new ByteArrayInputStream(content), dig);
            req.setHeader(DIGEST_HEADER, dig.getAlgorithm());
            // A length of -1 tells HttpClient the length is unknown instead of declaring the byte
            // count.
            req.setEntity(new InputStreamEntity(in, -1, ct));
            if (log.isDebugEnabled()) {
                log.debug("Executing: POST " + req.getURI());
                log.debug("Includes: " + filter.getIncludes());
                log.debug("Excludes: " + filter.getExcludes());
            }

            return new CallResult("POST", url, req, client.execute(req));
        }
    }

    /**
     * Returns null when the header or its value is absent. An algorithm name the JVM lacks becomes
     * IOException, and the original exception is not attached.
     */
    private MessageDigest getResponseDigest(HttpResponse res)
        throws IOException
    {
        Header h = res.getFirstHeader(DIGEST_HEADER);
        if (h == null) {
            return null;
        }

        String v = h.getValue();
        if (v == null) {
            return null;
        }

        try {
            return MessageDigest.getInstance(v);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException("Unsupported digest: " + v);
        }
    }

    /**
     * Never returns null, because every gap falls back to UTF-8. A charset name Charset.forName
     * rejects throws an unchecked exception instead.
     */
    private Charset getCharset(HttpEntity ent)
    {
        Header ct = ent.getContentType();
        if (ct == null) {
            return IO.utf8();
        }

        // Hope for a charset parameter with no special parsing needed.
        HeaderElement[] els = ct.getElements();
        if (els == null || els.length == 0) {
            return IO.utf8();
        }

        // Only the first element of the header is checked for a charset parameter.
        NameValuePair nv = els[0].getParameterByName("charset");
        if (nv == null) {
            return IO.utf8();
        }

        String v = nv.getValue();
        if (v == null) {
            return IO.utf8();
        }

        return Charset.forName(v);
    }

    /**
     * Returns null for anything that cannot be read as multipart, which openArtifactSet treats as
     * an empty set.
     */
    private String getBoundary(HttpEntity ent)
    {
        Header ct = ent.getContentType();
        if (ct == null) {
            return null;
        }

        String val = ct.getValue();
        if (val == null) {
            return null;
        }

        // Locale.US keeps the lowercasing independent of the default locale, so the media-type
        // check is case-insensitive everywhere.
        if (!val.toLowerCase(Locale.US).startsWith("multipart/")) {
            return null;
        }

        // Hope for a boundary parameter with no special parsing needed.
        HeaderElement[] els = ct.getElements();
        if (els == null || els.length == 0) {
            return null;
        }

        NameValuePair nv = els[0].getParameterByName("boundary");
        if (nv == null) {
            return null;
        }

        return nv.getValue();
    }

    /**
     * Expects a top-level JSON array of objects; a non-array body, or any element that is not an
     * object, raises JSONException.
     */
    private List<FileMetadata> getMeta(String json)
        throws JSONException
    {
        List<FileMetadata> meta = new ArrayList<FileMetadata>();

        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            meta.add(FileMetadata.fromJSON(array.getJSONObject(i)));
        }

        return meta;
    }

    /**
     * Called through the lifecycle on start; getClient may call wrapper.start again later on first
     * use.
     */
    private void start0()
    {
        wrapper.start();
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }

    private void stop0()
    {
        wrapper.stop();
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }

    /**
     * The compareAndSet means only the first response across all threads is logged. Later calls
     * return at once, even if that first response carried no such headers.
     */
    private void logCodestationHeaders(HttpResponse response)
    {
        if (!loggedHeaders.compareAndSet(false, true)) {
            return;
        }

        List<String> csRelayHeaders = formatHeaders(response.getAllHeaders(), CS_RELAY_HEADER_PREFIX);
        List<String> csServerHeaders = formatHeaders(response.getAllHeaders(), CS_SERVER_HEADER_PREFIX);

        if (csRelayHeaders.isEmpty()) {
            log.info("Response did not contain any Codestation Relay headers.");
        }
        else {
            log.info("Response Codestation Relay headers:");
            for (String header : csRelayHeaders) {
                log.info(header);
            }
        }

        if (csServerHeaders.isEmpty()) {
            log.info("Response did not contain any Codestation Server headers.");
        }
        else {
            log.info("Response Codestation Server headers:");
            for (String header : csServerHeaders) {
                log.info(header);
            }
        }
    }

    /**
     * Keeps headers whose names start with the prefix, ignoring case, and turns the rest of the
     * name into words. Example: "X-Codestation-Server-Build-Id: 7" becomes "\tBuild Id: 7". The
     * lines are sorted, so output order does not depend on header order.
     */
    private List<String> formatHeaders(Header[] headers, String prefix)
    {
        List<String> result = new ArrayList<String>();

        for (Header header : headers) {
            String name = header.getName();
            if (startsWithIgnoreCase(name, prefix)) {
                String printableName = header.getName().substring(prefix.length()).replace('-', ' ');
                result.add(String.format("\t%s: %s", printableName, header.getValue()));
            }
        }

        Collections.sort(result);
        return result;
    }

    /**
     * regionMatches returns false when the value is shorter than the prefix, so short names are
     * skipped without an exception.
     */
    private boolean startsWithIgnoreCase(String value, String prefix)
    {
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
