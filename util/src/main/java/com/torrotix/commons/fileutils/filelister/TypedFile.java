package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;

/**
 * A listed file: its path relative to the listing's base and its type.
 */
public class TypedFile {
    
    public enum Type {
        DIRECTORY, REGULAR, SYMLINK
    }
    
    private final File file;
    private final String path;
    private final Type type;
    
    TypedFile(File file, String path, Type type) {
        this.file = file;
        this.path = path;
        this.type = type;
    }
    
    /**
     * @return  The file at this path below another base directory.
     */
    public File translate(File base) {
        return new File(base, path);
    }
    
    public Type type() {
        return type;
    }
    
    /**
     * @return  The path relative to the base, separated by '/'.
     */
    public String path() {
        return path;
    }
    
    /**
     * @return  The target of a symbolic link.
     */
    public String linkPath() throws IOException {
        return Files.readSymbolicLink(file.toPath()).toString();
    }
    
    /**
     * @param  view    {@link UnixPermissions}, the one view there is.
     * @return  The file's permissions, or null where the file system has none.
     */
    public <T> T permissionView(Class<T> view) throws IOException {
        PosixFileAttributes attrs;
        try {
            attrs = Files.readAttributes(
                    file.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        catch (UnsupportedOperationException e) {
            return null;
        }
        int mode = 0;
        for (PosixFilePermission p : attrs.permissions()) {
            mode |= 0400 >> p.ordinal();
        }
        return view.cast(new UnixPermissions(
                attrs.owner().getName(), attrs.group().getName(), mode));
    }
    
    @Override
    public String toString() {
        return type + " " + path;
    }
}
