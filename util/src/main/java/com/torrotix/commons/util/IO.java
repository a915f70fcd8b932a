package com.torrotix.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Common I/O helpers.
 */
public final class IO {
    
    private static final int BUFFER_SIZE = 8192;
    
    private IO() {
    }
    
    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }
    
    public static MessageDigest md5Digester() {
        return digester("MD5");
    }
    
    public static MessageDigest sha256Digester() {
        return digester("SHA-256");
    }
    
    private static MessageDigest digester(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Reads the rest of a stream as text.
     */
    public static String readText(InputStream in, Charset cs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), cs);
    }
    
    /**
     * Reads and drops the rest of a stream.
     */
    public static void discard(InputStream in) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        while (in.read(buf) >= 0) {
            // discard
        }
    }
    
    /**
     * Deletes a file, or a directory with all it holds. Symbolic links are
     * deleted, not followed. A missing file is no error.
     * 
     * @throws IOException if something cannot be deleted.
     */
    public static void delete(File file) throws IOException {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        Files.deleteIfExists(file.toPath());
    }
    
    /**
     * Creates a directory and its parents, diagnosing a failure.
     * 
     * @return  true if the directory is created, false if it already existed.
     * @throws IOException with the cause found if it cannot be created.
     */
    public static boolean mkdirs(File dir) throws IOException {
        return IODiagnosticUtil.mkdirs(dir);
    }
    
    /**
     * Writes the rest of a stream to a file, creating or replacing it.
     */
    public static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        }
        finally {
            out.close();
        }
    }
    
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
    }
}
