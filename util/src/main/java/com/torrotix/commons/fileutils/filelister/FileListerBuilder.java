package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.FilePatternFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds a {@link FileLister} over a base directory. By default all files
 * are listed, symbolic links are left out and directories are listed when
 * the patterns accept them.
 */
public class FileListerBuilder {
    
    public enum Symlinks {
        /** List symbolic links as links, without following them. */
        AS_LINK
    }
    
    public enum Directories {
        /** List every directory, whatever the patterns say. */
        INCLUDE_ALL
    }
    
    private final File base;
    private final List<String> includes = new ArrayList<String>();
    private final List<String> excludes = new ArrayList<String>();
    private Symlinks symlinks;
    private Directories directories;
    
    public FileListerBuilder(File base) {
        this.base = base;
    }
    
    public FileListerBuilder symlinks(Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }
    
    public FileListerBuilder directories(Directories directories) {
        this.directories = directories;
        return this;
    }
    
    public Collection<String> includes() {
        return includes;
    }
    
    public Collection<String> excludes() {
        return excludes;
    }
    
    public FileLister build() {
        return new FileLister(
                base,
                new FilePatternFileFilter(base, includes, excludes),
                symlinks == Symlinks.AS_LINK,
                directories == Directories.INCLUDE_ALL);
    }
}
