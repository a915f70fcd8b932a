/*
 * Walks the tree below a base directory depth first, in name order, and collects TypedFile entries
 * with '/'-joined paths relative to the base. The filter decides for symbolic links and regular
 * files. Directories are always descended into and are listed when allDirectories is set or the
 * filter accepts them.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.FilePatternFileFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files below a base directory that its patterns accept, parents
 * before their children. Made by {@link FileListerBuilder}.
 */
public class FileLister {
    
    private final File base;
    private final FilePatternFileFilter filter;
    private final boolean symlinks;
    private final boolean allDirectories;
    
    FileLister(File base, FilePatternFileFilter filter, boolean symlinks, boolean allDirectories) {
        this.base = base;
        this.filter = filter;
        this.symlinks = symlinks;
        this.allDirectories = allDirectories;
    }
    
    public File base() {
        return base;
    }
    
    public List<TypedFile> list() throws IOException {
        List<TypedFile> files = new ArrayList<TypedFile>();
        // The empty prefix makes top-level paths bare names such as "a.txt", while deeper ones
        // become "sub/a.txt".
        list(base, "", files);
        return files;
    }
    
    private void list(File dir, String prefix, List<TypedFile> files) throws IOException {
        String[] names = dir.list();
        // File.list returns null for an I/O error or a non-directory, and that aborts the whole
        // listing.
        if (names == null) {
            throw new IOException("Can't list directory " + dir);
        }
        // Sorting fixes the order, and each directory is added before its descent, so it precedes
        // its children.
        Arrays.sort(names);
        for (String name : names) {
            File f = new File(dir, name);
            String path = prefix + name;
            // Links are tested first, so a link to a directory is never descended into, whatever
            // the symlinks flag says.
            if (Files.isSymbolicLink(f.toPath())) {
                if (symlinks && filter.accept(f)) {
                    files.add(new TypedFile(f, path, TypedFile.Type.SYMLINK));
                }
            }
            else if (f.isDirectory()) {
                if (allDirectories || filter.accept(f)) {
                    files.add(new TypedFile(f, path, TypedFile.Type.DIRECTORY));
                }
                // The descent happens even when the directory itself was rejected, so accepted
                // files below it still appear.
                list(f, path + "/", files);
            }
            else if (f.isFile() && filter.accept(f)) {
                files.add(new TypedFile(f, path, TypedFile.Type.REGULAR));
            }
        }
    }
}
