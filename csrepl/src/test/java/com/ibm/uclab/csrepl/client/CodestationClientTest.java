package com.ibm.uclab.csrepl.client;

import static org.junit.Assert.*;

import com.ibm.uclab.csrepl.ServerRule;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class CodestationClientTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    private static File src;
    /** Uploaded through createBuilder. */
    private static final UUID id = UUID.randomUUID();

    @BeforeClass
    public static void setUp() throws Exception {
        src = server.newFolder("src");
        Files.write(new File(src, "a.txt").toPath(), "hello".getBytes(IO.utf8()));
        new File(src, "dir").mkdir();
        Files.createSymbolicLink(new File(src, "link").toPath(), Paths.get("a.txt"));
        upload(server.client.createBuilder(id));
    }

    private static Map<String, FileMetadata> byPath(List<FileMetadata> meta) {
        Map<String, FileMetadata> map = new HashMap<String, FileMetadata>();
        for (FileMetadata m : meta) {
            map.put(m.getPath(), m);
        }
        return map;
    }

    private static void upload(ArtifactSetBuilder b) throws Exception {
        b.addFromLister(new FileListerBuilder(src).symlinks(FileListerBuilder.Symlinks.AS_LINK).build());
        b.addItem(new FileMetadata(FileMetadata.Type.FILE, "extra.txt", 0),
            new ByteArrayInputStream("extra".getBytes(IO.utf8())));
        b.commit();
    }

    private static void assertUploaded(UUID id) throws Exception {
        Map<String, FileMetadata> meta = byPath(server.client.getMetadata(id, null));
        assertEquals(4, meta.size());
        assertEquals(DigestUtils.sha256Hex("hello"), meta.get("a.txt").getHash());
        assertEquals(5, meta.get("extra.txt").getLength());
        assertEquals(FileMetadata.Type.DIRECTORY, meta.get("dir").getType());
        assertEquals(FileMetadata.Type.SYMLINK, meta.get("link").getType());
        assertEquals(DigestUtils.sha256Hex("a.txt"), meta.get("link").getHash());
    }

    @Test
    public void createBuilderUploadsTree() throws Exception {
        assertUploaded(id);
    }

    @Test
    public void createMetadataOnlyBuilderUploadsMetadata() throws Exception {
        UUID metaId = UUID.randomUUID();
        upload(server.client.createMetadataOnlyBuilder(metaId));
        assertUploaded(metaId);
    }

    @Test
    public void getMetadataWithFilter() throws Exception {
        Filter filter = Filter.compile(Arrays.asList("*.txt"), null);
        assertEquals(byPath(server.client.getMetadata(id, filter)).keySet(),
            new HashSet<String>(Arrays.asList("a.txt", "extra.txt")));
    }

    @Test
    public void openArtifactSetReadsContent() throws Exception {
        Map<String, String> content = new HashMap<String, String>();
        ArtifactSetReader r = server.client.openArtifactSet(id, null);
        try {
            CodestationInputStream in;
            while ((in = r.read()) != null) {
                content.put(in.getMeta().getPath(), IO.readText(in, IO.utf8()));
            }
        }
        finally {
            r.close();
        }
        assertEquals("hello", content.get("a.txt"));
        assertEquals("extra", content.get("extra.txt"));
        assertEquals("a.txt", content.get("link"));
        assertEquals("", content.get("dir"));
    }

    @Test
    public void interruptedCommitFails() throws Exception {
        ArtifactSetBuilder b = server.client.createBuilder(UUID.randomUUID());
        Thread.currentThread().interrupt();
        try {
            b.commit();
            fail("committed");
        }
        catch (InterruptedIOException expected) {
            assertTrue(Thread.interrupted());
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void unknownSetIsNotFound() throws Exception {
        server.client.openArtifactSet(UUID.randomUUID(), null);
    }
}
