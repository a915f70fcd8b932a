/*
 * Tests an aggregate from start to finish in temporary folders. The tests write items with digests
 * and a meta-only flag, then read them back directly and through a streaming aggregate built from
 * lambdas. They also delete items, rename data files, scan the table file, sanitize paths, refuse
 * a table that holds a foreign class, and check that an abort leaves everything unchanged. Each
 * test gets fresh folders from the TemporaryFolder rule. The helpers at the end build input
 * streams, read streams fully as UTF-8, and format an expected hash.
 */
package com.torrotix.codestation2.common.aggregate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Write, read, delete, rename data files, meta-only, streaming read, scanner. */
    @Test
    public void writeReadDeleteRenameStreamAndScan() throws Exception {
        final File perm = tmp.newFolder("perm");
        Aggregate aggr = Aggregate.createReadWrite(perm, tmp.newFolder("temp"));
        MessageDigest dig = MessageDigest.getInstance("SHA-256");
        AggregateWriter w = aggr.openWriter();
        // A directory with no input gets length zero and is recorded against the zero file, so it
        // adds nothing to the data file.
        w.write(Aggregate.DIR, "d", null, null);
        w.write(Aggregate.FILE, "d/a.txt", in("hello"), dig);
        w.write(Aggregate.SYMLINK, "d/link", in("a.txt"), dig);
        // With the meta-only flag the seven bytes of "no data" are counted and digested but not
        // written to the data file.
        w.write(Aggregate.FILE | Aggregate.META_ONLY_FLAG, "d/meta", in("no data"), dig);
        w.close();
        assertTrue(w.isAggregateModified());
        File data = w.getDataFile();
        assertEquals(perm, data.getParentFile());
        // Ten bytes: five from "hello" plus five from "a.txt"; the directory and the meta-only
        // item store nothing.
        assertEquals(10, data.length());

        AggregateInputStream a = aggr.read("d/a.txt");
        // The writer formats the digest as the algorithm name followed by upper-case hex in
        // braces, which the hash helper rebuilds for comparison.
        assertEquals(hash("hello"), a.getItem().getHash());
        assertEquals("hello", text(a));
        assertEquals("a.txt", text(aggr.read("d/link")));
        assertEquals("", text(aggr.read("d")));
        AggregateInputStream m = aggr.read("d/meta");
        assertTrue(m.getItem().isMetaOnly());
        assertEquals(7, m.getItem().getLength());
        assertEquals(hash("no data"), m.getItem().getHash());
        // Reading a meta-only item gives an empty stream even though its recorded length is seven.
        assertEquals("", text(m));

        assertEquals("d/link", aggr.delete("d/link").getPath());
        aggr.renameDataFiles(Collections.singletonMap(data.getName(), "blob1"));
        // The rename is expected to move the data file in the perm directory at once, so the old
        // name no longer exists.
        assertFalse(data.exists());

        final int[] readers = {0};
        Aggregate streaming = Aggregate.createReadOnlyStreaming(
                name -> SeekableInputStreams.adapt(new RandomAccessFile(new File(perm, name), "r")),
                (p, table, f) -> {
                    readers[0]++;
                    return new AggregateReader(p, table, f);
                });
        a = streaming.read("d/a.txt");
        assertEquals("blob1", a.getItem().getDataFileName());
        assertEquals("hello", text(a));
        assertNull(streaming.read("d/link"));
        // Both streaming reads, including the one for the deleted path, are expected to go through
        // the reader factory.
        assertEquals(2, readers[0]);

        Set<String> paths = new TreeSet<String>();
        try (InputStream t = new FileInputStream(aggr.getTableFile())) {
            // The scanner yields the table's items one at a time until it returns null.
            ItemTableScanner s = new ItemTableScanner(t);
            for (AggregateItem i; (i = s.read()) != null;) {
                paths.add(i.getPath());
            }
        }
        assertEquals(new TreeSet<String>(Arrays.asList("d", "d/a.txt", "d/meta")), paths);
    }

    @Test
    public void pathsAreSanitizedAndValidated() throws Exception {
        // Backslashes count as separators, repeated separators collapse into one, and leading and
        // trailing separators are dropped.
        assertEquals("a/b/c", Aggregate.sanitizePath("//a\\\\b/c/"));
        assertFalse(Aggregate.isPathValid("a/../b"));
        Aggregate aggr = Aggregate.createReadWrite(tmp.newFolder("p"), tmp.newFolder("t"));
        // A written path is sanitized the same way, so an unsanitized spelling finds the item
        // again.
        assertEquals("x/y", aggr.write(new AggregateItemMeta(Aggregate.FILE, "/x\\y/"), in("1"), null).getPath());
        assertEquals("1", text(aggr.read("x//y")));
        try {
            new AggregateItemMeta(Aggregate.FILE, "x/../../etc");
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tableWithForeignClassIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Date is neither in the aggregate package nor among the allowed java.lang classes, so
            // reading fails with an IOException and the table stays unchanged and still new.
            out.writeObject(new Date());
        }
        ItemTableRW table = new ItemTableRW();
        try {
            table.read(new ByteArrayInputStream(bytes.toByteArray()));
            fail();
        }
        catch (IOException expected) {
        }
        assertTrue(table.isNewTable());
    }

    @Test
    public void abortLeavesAggregateUnchanged() throws Exception {
        File perm = tmp.newFolder("p");
        File temp = tmp.newFolder("t");
        Aggregate aggr = Aggregate.createReadWrite(perm, temp);
        aggr.write(new AggregateItemMeta(Aggregate.FILE, "a"), in("old"), null);
        // The table bytes and the perm file names are kept so they can be compared after the
        // abort.
        byte[] table = Files.readAllBytes(aggr.getTableFile().toPath());
        String[] files = perm.list();

        AggregateWriter w = aggr.openWriter();
        w.write(Aggregate.FILE, "b", in("new"), null);
        w.delete("a");
        w.setMetaOnly(true);
        // Abort closes and deletes the temp data file and never writes the table, so the add, the
        // delete and the meta-only change all vanish.
        w.abort();

        assertArrayEquals(table, Files.readAllBytes(aggr.getTableFile().toPath()));
        assertEquals(new TreeSet<String>(Arrays.asList(files)), new TreeSet<String>(Arrays.asList(perm.list())));
        assertEquals(0, temp.list().length);
        assertEquals("old", text(aggr.read("a")));
        aggr.openWriter().abort();
    }

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally {
            in.close();
        }
    }

    /**
     * Mirrors the writer's hash format so the test can compare strings: the algorithm name, then
     * two upper-case hex digits per byte, inside braces.
     */
    private static String hash(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder("SHA-256{");
        for (byte b : d) {
            sb.append(String.format("%02X", b));
        }
        return sb.append('}').toString();
    }
}
