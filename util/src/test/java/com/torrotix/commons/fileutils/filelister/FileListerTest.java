/*
 * Checks that a FileLister built from FileListerBuilder walks a temporary tree and returns typed
 * entries filtered by include and exclude patterns. It then inspects the link target, path
 * translation and Unix permissions of those entries. The test creates files and a relative
 * symbolic link first, configures the builder, builds once, and calls list() repeatedly on the
 * same lister, indexing it by the asserted order.
 */
package com.torrotix.commons.fileutils.filelister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileListerTest {
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    @Test
    public void listsFilesDirectoriesAndLinksThroughPatterns() throws Exception {
        File base = tmp.getRoot();
        new File(base, "dir/sub").mkdirs();
        Files.write(new File(base, "dir/a.txt").toPath(), "a".getBytes());
        Files.write(new File(base, "dir/sub/b.log").toPath(), "b".getBytes());
        Files.write(new File(base, "dir/skip.txt").toPath(), "s".getBytes());
        // The target is relative to the link's own directory, the temp root, so it reaches
        // dir/a.txt, and linkPath() later returns this stored text.
        Files.createSymbolicLink(new File(base, "link.txt").toPath(), new File("dir/a.txt").toPath());
        
        FileListerBuilder flb = new FileListerBuilder(base);
        flb.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        flb.includes().add("**/*.txt");
        flb.excludes().add("dir/skip*");
        FileLister lister = flb.build();
        
        List<String> listed = new ArrayList<String>();
        for (TypedFile f : lister.list()) {
            listed.add(f.toString());
        }
        // Both directories appear though neither matches "*.txt", because of INCLUDE_ALL; b.log
        // fails the include, skip.txt matches it but the exclude wins, and link.txt shows as
        // SYMLINK under AS_LINK.
        assertEquals("[DIRECTORY dir, REGULAR dir/a.txt, DIRECTORY dir/sub, SYMLINK link.txt]",
                listed.toString());
        
        TypedFile link = lister.list().get(3);
        assertEquals("dir/a.txt", link.linkPath());
        assertEquals(new File(base, "link.txt"), link.translate(lister.base()));
        UnixPermissions perms = lister.list().get(1).permissionView(UnixPermissions.class);
        assertEquals(System.getProperty("user.name"), perms.getUser());
        // Octal 0600 is owner read plus write, which the test user has on a file it just wrote.
        assertTrue((perms.getMode() & 0600) == 0600);
    }
}
