package com.ibm.uclab.csrepl.client.ops;

import static org.junit.Assert.*;

import com.ibm.uclab.csrepl.ServerRule;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class DownloadSyncTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    private static File src;
    private static UUID v1;
    private static UUID v2;

    @BeforeClass
    public static void setUp() throws Exception {
        // v1: a (kept), b (removed in v2), c (changed in v2), a directory and a link
        src = server.newFolder("src");
        write(new File(src, "a"), "one");
        Files.setPosixFilePermissions(new File(src, "a").toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        new File(src, "a").setLastModified(1500000000000L);
        write(new File(src, "b"), "two");
        write(new File(src, "c"), "three");
        new File(src, "d").mkdir();
        Files.createSymbolicLink(new File(src, "l").toPath(), Paths.get("a"));
        v1 = upload();
        new File(src, "b").delete();
        write(new File(src, "c"), "three, changed");
        v2 = upload();
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(IO.utf8()));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), IO.utf8());
    }

    private static UUID upload() throws Exception {
        UUID id = UUID.randomUUID();
        ArtifactSetBuilder b = server.client.createBuilder(id);
        b.addFromLister(new FileListerBuilder(src).symlinks(FileListerBuilder.Symlinks.AS_LINK).build());
        b.commit();
        return id;
    }

    @Test
    public void syncsAndUpdatesDirectory() throws Exception {
        File dest = server.newFolder();
        new DownloadSync(server.client, dest, v1, null).run();
        File a = new File(dest, "a");
        assertEquals("one", read(a));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(a.toPath())));
        assertEquals(1500000000000L, a.lastModified());
        assertEquals("two", read(new File(dest, "b")));
        assertTrue(new File(dest, "d").isDirectory());
        assertEquals(Paths.get("a"), Files.readSymbolicLink(new File(dest, "l").toPath()));

        a.setLastModified(1600000000000L); // a fetched again would get back its time
        new DownloadSync(server.client, dest, v2, v1).run();
        assertFalse(new File(dest, "b").exists());
        assertEquals("three, changed", read(new File(dest, "c")));
        assertEquals(1600000000000L, a.lastModified());
    }

    @Test
    public void fullCleanDeletesWhatTheSetLacks() throws Exception {
        File dest = server.newFolder();
        write(new File(dest, "stray"), "x");
        write(new File(dest, "c"), "old");
        DownloadSync sync = new DownloadSync(server.client, dest, v2, null);
        sync.setFullClean(true);
        sync.run();
        assertFalse(new File(dest, "stray").exists());
        assertEquals("three, changed", read(new File(dest, "c")));
        assertEquals("one", read(new File(dest, "a")));
    }

    @Test
    public void missingPreviousSetSkipsCleanup() throws Exception {
        File dest = server.newFolder();
        write(new File(dest, "stray"), "x");
        new DownloadSync(server.client, dest, v2, UUID.randomUUID()).run();
        assertTrue(new File(dest, "stray").exists());
        assertEquals("three, changed", read(new File(dest, "c")));
    }
}
