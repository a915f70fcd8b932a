/*
 * Drives the artifacts REST endpoints of a server started once for the class by ServerRule,
 * through one shared HTTP client. setUp uploads SET as a multipart body with a digest. The tests
 * then read SET back through the service lookup and over HTTP, and check metadata-only upload, key
 * selection and include filters. They also check that a bad UUID, an unknown set, a wrong digest
 * and a security refusal answer 400, 404, 500 and 403.
 */
package com.ibm.uclab.csrepl.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.uclab.csrepl.ServerRule;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class ArtifactsResourceTest {

    /**
     * Requests set this header to MD5 when their body carries a digest. download also requires the
     * server to answer with it.
     */
    private static final String DIGEST = "X-Codestation-Digest-Algorithm";

    @ClassRule
    public static final ServerRule server = new ServerRule();

    /** Uploaded in setUp: directory "d" and file "d/a.txt" holding "hello". */
    private static final UUID SET = UUID.randomUUID();

    /**
     * Set once in setUp and used by every test and helper; closed in tearDown.
     */
    private static CloseableHttpClient http;
    private static String url;

    @BeforeClass
    public static void setUp() throws IOException {
        http = HttpClients.createDefault();
        // Ends with '/', so set ids and "status" are appended directly.
        url = server.url + "/codestation/v1/artifacts/";

        // Multipart upload, digest on
        final Iterator<CodestationInputStream> files = Arrays.asList(
                new CodestationInputStream(null,
                        new FileMetadata(FileMetadata.Type.DIRECTORY, "d", 0)),
                new CodestationInputStream(new ByteArrayInputStream(bytes("hello")),
                        new FileMetadata(FileMetadata.Type.FILE, "d/a.txt", 5))).iterator();
        // The anonymous reader hands out a directory entry with no content and length 0, then the
        // five-byte file, then null to end. The stream turns them into a multipart body whose
        // boundary must go into the content type.
        ArtifactSetReaderInputStream body = new ArtifactSetReaderInputStream(new ArtifactSetReader() {
            @Override
            public CodestationInputStream read() {
                return files.hasNext() ? files.next() : null;
            }

            @Override
            public void close() {
            }
        });
        HttpPost req = new HttpPost(url + SET + "/update");
        req.setHeader(DIGEST, "MD5");
        // A length of -1 tells InputStreamEntity the length is unknown. The digest stream wraps
        // the multipart body and computes MD5 as it is read.
        req.setEntity(new InputStreamEntity(new HashInjectingInputStream(body, IO.md5Digester()), -1,
                ContentType.parse("multipart/mixed; boundary=" + body.getBoundary())));
        // 204: the upload succeeds with no body in the answer.
        call(req, 204);
    }

    @AfterClass
    public static void tearDown() throws IOException {
        http.close();
    }

    @Test
    public void status() throws IOException {
        assertEquals("OK", call(new HttpGet(url + "status"), 200));
    }

    @Test
    public void uploadStoresFiles() throws IOException {
        CodestationService cs = CodestationServiceLookup.get();
        // Two entries: the directory "d" and the file "d/a.txt".
        assertEquals(2, cs.getMetadata(SET, null).size());
        // Reads the content straight from the service, not over HTTP.
        assertEquals("hello", IO.readText(cs.openFile(SET, "d/a.txt"), IO.utf8()));
    }

    @Test
    public void uploadMetadataOnly() throws Exception {
        UUID id = UUID.randomUUID();
        String json = new JSONArray().put(
                new FileMetadata(FileMetadata.Type.FILE, "m.txt", 7).toJSON()).toString();
        // Only JSON metadata is posted, for a seven-byte file whose content is never sent. The
        // service must record the set as metadata-only.
        call(postJson(url + id + "/meta/update", json, true), 204);

        CodestationService cs = CodestationServiceLookup.get();
        assertTrue(cs.isMetadataOnly(id));
        assertEquals(7, cs.getMetadata(id, null).get(0).getLength());
    }

    @Test
    public void getMetadataWithKeysAndFilter() throws Exception {
        // keys=path keeps only the path in each object. The directory "d" is expected first.
        JSONArray all = new JSONArray(call(new HttpGet(url + SET + "/meta?keys=path"), 200));
        assertEquals(2, all.length());
        assertEquals("{\"path\":\"d\"}", all.getJSONObject(0).toString());

        // The POSTed filter limits the answer to "*.txt" paths at any depth, so only "d/a.txt" is
        // left, with its path and length.
        JSONArray some = new JSONArray(call(postJson(url + SET + "/meta",
                "{\"includes\":[\"**/*.txt\"],\"excludes\":[],\"keys\":[\"path\",\"length\"]}", false), 200));
        assertEquals(1, some.length());
        assertEquals("d/a.txt", some.getJSONObject(0).getString("path"));
        assertEquals(5, some.getJSONObject(0).getLong("length"));
    }

    @Test
    public void getDataWithDigestAndFilter() throws IOException {
        HttpGet get = new HttpGet(url + SET);
        get.setHeader(DIGEST, "MD5");
        // The TreeMap from download sorts by path, so the text is fixed: "d" has empty content,
        // "d/a.txt" holds "hello".
        assertEquals("{d=, d/a.txt=hello}", download(get).toString());

        // The filter is sent as a JSON body with a digest of its own.
        HttpPost post = postJson(url + SET, "{\"includes\":[\"d/a.txt\"],\"excludes\":[]}", true);
        assertEquals("{d/a.txt=hello}", download(post).toString());
    }

    @Test
    public void badUuidIs400() throws IOException {
        call(new HttpGet(url + "not-a-uuid/meta"), 400);
    }

    @Test
    public void unknownSetIs404() throws IOException {
        // A fresh random id names a set that was never uploaded.
        call(new HttpGet(url + UUID.randomUUID()), 404);
    }

    @Test
    public void wrongDigestIsRefused() throws IOException {
        UUID id = UUID.randomUUID();
        HttpPost req = new HttpPost(url + id + "/meta/update");
        req.setHeader(DIGEST, "MD5");
        // The body is "[]" followed by 16 zero bytes, as many bytes as an MD5 digest has, under a
        // header that announces MD5.
        req.setEntity(new InputStreamEntity(new SequenceInputStream(
                new ByteArrayInputStream(bytes("[]")), new ByteArrayInputStream(new byte[16])),
                -1, ContentType.APPLICATION_JSON));
        call(req, 500);
        // The refused upload must leave nothing behind for id.
        call(new HttpGet(url + id + "/meta"), 404);
    }

    @Test
    public void refusedBySecurityIs403() throws IOException {
        // Every read and update is refused. The test expects the exception message as the 403
        // body.
        ArtifactsResourceSecurityLookup.set(new ArtifactsResourceSecurity() {
            @Override
            public void assertCanReadArtifacts(UUID artifactSetId) throws CodestationSecurityException {
                throw new CodestationSecurityException("No access: " + artifactSetId);
            }

            @Override
            public void assertCanUpdateArtifacts(UUID artifactSetId) throws CodestationSecurityException {
                throw new CodestationSecurityException("No access: " + artifactSetId);
            }
        });
        try {
            assertEquals("No access: " + SET, call(new HttpGet(url + SET + "/meta"), 403));
        }
        finally {
            // Runs in finally so the refusing security does not stay installed for later tests on
            // the shared server.
            ArtifactsResourceSecurityLookup.set(null);
        }
    }

    /** Reads a multipart answer, checking its digest; gives path to content. */
    private static Map<String, String> download(HttpUriRequest req) throws IOException {
        try (CloseableHttpResponse res = http.execute(req)) {
            assertEquals(200, res.getStatusLine().getStatusCode());
            assertEquals("MD5", res.getFirstHeader(DIGEST).getValue());
            HttpEntity ent = res.getEntity();
            // The content is wrapped before parsing, so the parts are read through the digest
            // check.
            InputStream in = new HashCheckingInputStream(ent.getContent(), IO.md5Digester());
            // The multipart parser needs the boundary the server put in the response content type.
            ArtifactSetReader reader = ArtifactSetReaders.fromMultipart(in,
                    ContentType.get(ent).getParameter("boundary"));
            Map<String, String> files = new TreeMap<>();
            CodestationInputStream f;
            while ((f = reader.read()) != null) {
                // Each part is read to its end before the next read.
                files.put(f.getMeta().getPath(), IO.readText(f, IO.utf8()));
            }
            reader.close();
            return files;
        }
    }

    /**
     * With digest set, the header and the injecting stream are added together, so the server is
     * told about the digest exactly when one is sent.
     */
    private static HttpPost postJson(String url, String json, boolean digest) {
        HttpPost req = new HttpPost(url);
        InputStream in = new ByteArrayInputStream(bytes(json));
        if (digest) {
            req.setHeader(DIGEST, "MD5");
            in = new HashInjectingInputStream(in, IO.md5Digester());
        }
        req.setEntity(new InputStreamEntity(in, -1, ContentType.APPLICATION_JSON));
        return req;
    }

    /** Executes the request, checks the status and gives the text answered. */
    private static String call(HttpUriRequest req, int status) throws IOException {
        try (CloseableHttpResponse res = http.execute(req)) {
            // A 204 answer has no entity and gives null. The text is the assertion message, so a
            // wrong status shows what the server said.
            String text = (res.getEntity() == null) ? null : EntityUtils.toString(res.getEntity());
            assertEquals(text, status, res.getStatusLine().getStatusCode());
            return text;
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(IO.utf8());
    }
}
