package com.torrotix.commons.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Formatter;

/**
 * Utility class containing methods to diagnose file I/O operations such as:
 * <ul>
 *   <li>{@link File#createNewFile()}
 *   <li>{@link File#mkdirs()}
 * </ul>
 * <p>
 * {@link #createNewFile(File)} and {@link #mkdirs(File)}
 * may fail to create a file even when the target is actually present on the
 * file system, for example when multiple threads try to create
 * the same file at the same time.  To work around this problem, the methods
 * in this class create files and directories by retrying twice in quick
 * succession and then after short waits (0.01 and 0.1 seconds).
 * <p>
 * If none of these attempts succeed in creating the file, then this class
 * diagnoses each condition in the path to determine the cause of the failure.
 */
class IODiagnosticUtil {
    
    // constants indicating the status of the most recent create operation
    private static final int FAIL = 0; // create returned false and the target does not exist
    private static final int SUCCESS_EXISTED = 1; // create returned false but the target exists
    private static final int SUCCESS_CREATED = 2; // create returned true
    
    // file system information
    private static final String WINDOWS_INVALID_FILENAME_CHARS
        = "\\/:*?\"<>|";

    // File.canExecute is looked up reflectively; it may be missing on older JVMs
    private static final Method canExecuteMethod;
    static {
        Method method = null;
        try {
            // If the lookup fails, the field stays null and the execute-permission checks are
            // skipped through isCanExecuteDefined.
            method = File.class.getMethod("canExecute");
        }
        catch (Throwable t) {
            // leave the method unavailable
        }
        canExecuteMethod = method;
    }

    /**
     * Creates a new empty file on disk along with all necessary parent
     * directories.  The file is NOT opened.  The file path is canonicalized
     * before creating files or directories.
     * <p>
     * This method creates a new file as follows:
     * <ol>
     * <li> It creates the parent dir if needed and attempts to create the file.
     * <li> If that fails, it immediately tries again.
     * <li> If that fails, it waits 0.01 seconds before trying again.
     * <li> If that fails, it waits 0.1 seconds before trying again.
     * <li> If all four attempts fail, it raises a diagnostic exception.
     * </ol>
     *
     * @return true if the file is created, false if it already existed.
     * @throws IOException if a diagnostic error is found
     */
    static boolean createNewFile(File file) throws IOException {
        // fixSlashes turns both '/' and '\' into File.separatorChar before canonicalization.
        File canon = fixSlashes(file);
        canon = canon.getCanonicalFile(); // do this after fixSlashes() so the separator char is platform specific and redundant separators are removed
        // The parent is taken from the absolute path, so a bare relative name still has a parent.
        // Only a file-system root yields null.
        File absolute = file.getAbsoluteFile();
        File parent = absolute.getParentFile();
        File parentCanon = null;
        if (parent != null) {
            parentCanon = parent.getCanonicalFile();
        }
        // file is used only in messages. canon and parentCanon are the paths actually created and
        // checked.
        return createNewFileMany(file, canon, parent, parentCanon);
    }
    
    /**
     * Creates directories on disk.  The path is canonicalized before
     * creating dirs.
     * <p>
     * This method has the same behavior as {@link #createNewFile(File)},
     * but for directories instead of files.  See that method for details.
     *
     * @return true if the directory is created, false if it already existed.
     * @throws IOException if a diagnostic error is found
     */
    static boolean mkdirs(File dir) throws IOException {
        File canon = fixSlashes(dir);
        canon = canon.getCanonicalFile(); // do this after fixSlashes() so the separator char is platform specific and redundant separators are removed
        return mkdirsMany(dir, canon);
    }
    
    /**
     * Calls File.canExecute() using reflection.
     */
    private static boolean canExecute(File f) {
        // This throws rather than returning false, so callers must check isCanExecuteDefined
        // first.
        if (canExecuteMethod == null) {
            throw new IllegalStateException("File.canExecute() is not available on this JVM");
        }
        try {
            return ((Boolean) canExecuteMethod.invoke(f)).booleanValue();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries to create the file up to four times, then diagnoses the failure.
     *
     * @param file  called-supplied argument
     * @param canon resolves "..", "/.", etc, fixes slashes, etc
     * @param parent the parent dir of file
     * @param parentCanon resolves "..", "/.", etc, fixes slashes, etc
     */
    private static boolean createNewFileMany(
        File file, File canon, File parent, File parentCanon
        ) throws IOException {

        IOResult result = createNewFileOnce(file, canon, parent, parentCanon);

        // SUCCESS_EXISTED returns false and SUCCESS_CREATED returns true. Only FAIL leads to
        // another attempt.
        if (result.status != FAIL) {
            return result.status == SUCCESS_CREATED;
        }

        // these next 3 statements are *not* redundant
        result = createNewFileOnce(file, canon, parent, parentCanon);
        if (result.status != FAIL) {
            return result.status == SUCCESS_CREATED;
        }
        // An interrupt only ends this wait early. The next attempt still runs.
        try { Thread.sleep(10); } catch (InterruptedException e) { /* swallow */ }
        result = createNewFileOnce(file, canon, parent, parentCanon);
        if (result.status != FAIL) {
            return result.status == SUCCESS_CREATED;
        }
        try { Thread.sleep(100); } catch (InterruptedException e) { /* swallow */ }
        result = createNewFileOnce(file, canon, parent, parentCanon);
        if (result.status != FAIL) {
            return result.status == SUCCESS_CREATED;
        }
        
        // This always throws, and the last attempt's caught exception becomes the cause.
        diagnoseCreateNewFileError(file, canon, parent, parentCanon, result.exception);

        // impossible
        throw new RuntimeException("unreachable");
    }
    
    /**
     * Makes a single attempt to create the file.
     * This method handles special cases like '/' which has null parentdir.
     *
     * @param file  called-supplied argument
     * @param canon resolves "..", "/.", etc; fixes slashes; etc
     * @param parent the parent dir of file
     * @param parentCanon resolves "..", "/.", etc, fixes slashes, etc
     */
    private static IOResult createNewFileOnce(
        File file, File canon, File parent, File parentCanon
    ) throws IOException
    {
        // parentCanon is null only for a root, which can never be created as a file.
        if (parentCanon == null) {
            throw newExceptionFile(file, null, "it is a file-system root");
        }

        // The return value of mkdirs is ignored. isDirectory decides, so a parent created
        // concurrently by another thread also counts.
        parentCanon.mkdirs();
        if (! parentCanon.isDirectory()) {
            // FAIL lets the caller retry. The cause is worked out only after the last attempt.
            return new IOResult(FAIL, null);
        }

        if (parentCanon.isFile()) {
            throw newExceptionFile(file, null, "parent is a regular file: %s", parent);
        }
        if (parentCanon.exists() && ! parentCanon.isDirectory()) {
            throw newExceptionFile(file, null, "parent is a special file: %s", parent);
        }

        char c;
        if ((c = findInvalidFilenameChar(parentCanon)) != '\0') {
            throw newExceptionFile(file, null, "parent name contains invalid character '%s': %s", c, parentCanon);
        }

        // Kept so that a later diagnostic exception can chain the original error.
        IOException exception = null;
        try {
            if (canon.createNewFile()) {
                return new IOResult(SUCCESS_CREATED, null);
            }
        }
        catch (IOException e) {
            exception = e;
        }
        // An existing regular file counts as success, including one created by another thread in
        // the meantime.
        if (canon.isFile()) {
            return new IOResult(SUCCESS_EXISTED, null);
        }
        if (canon.isDirectory()) {
            throw newExceptionFile(file, exception, "it is a directory");
        }
        // Something that exists but is neither a file nor a directory, such as a device or pipe.
        if (canon.exists() && ! canon.isFile()) {
            throw newExceptionFile(file, exception, "it is a special file");
        }

        if ((c = findInvalidFilenameChar(canon)) != '\0') {
            throw newExceptionFile(file, exception, "name contains invalid character '%s'", c);
        }

        // FAIL carrying the caught exception, if any, so that it can be reported as the cause
        // later.
        return new IOResult(FAIL, exception);
    }

    /**
     * @param file  called-supplied argument
     * @param canon resolves "..", "/.", etc, fixes slashes, etc; canon is absolute
     * @param parent the parent dir of file
     * @param parentCanon resolves "..", "/.", etc, fixes slashes, etc
     * @param cause the exception thrown in IOResult returned by createNewFileOnce(),
     *        to be added as the cause of the thrown exception
     */
    private static void diagnoseCreateNewFileError(
        File file, File canon, File parent, File parentCanon, IOException cause
        ) throws IOException {

        // The first level is reported as "parent" and every level above it as "ancestor".
        String dir = "parent";
        // Walks from the parent up to the root, and the first condition that holds throws. The
        // nearest existing directory always ends the walk through one of the directory checks, so
        // levels above it are never examined.
        for (File f = parentCanon;
             f != null;
             f = f.getParentFile()) {

            if (f.isFile()) {
                throw newExceptionFile(file, cause, "%s directory \"%s\" is a regular file", dir, f);
            }
            if (f.isDirectory() && ! f.canWrite()) {
                throw newExceptionFile(file, cause, "cannot add child to %s directory \"%s\": write permission denied", dir, f);
            }
            // Skipped when canExecute could not be looked up.
            if (f.isDirectory() && isCanExecuteDefined() && ! canExecute(f)) {
                throw newExceptionFile(file, cause, "cannot add child to %s directory \"%s\": execute permission denied", dir, f);
            }
            if (f.isDirectory()) {
                // The directory looks writable and searchable, yet creation still failed.
                throw newExceptionFile(file, cause, "cannot add child to %s directory \"%s\"; check permissions", dir, f);
            }
            if (f.exists()) {
                throw newExceptionFile(file, cause, "%s directory \"%s\" is a special file", dir, f);
            }
            
            char c;
            if ((c = findInvalidFilenameChar(f)) != '\0') {
                throw newExceptionFile(file, cause, "%s directory \"%s\" contains invalid character '%s' in its name", dir, f, c);
            }

            dir = "ancestor";
        }

        // Reached only when no level exists and none has an invalid name character.
        throw newExceptionFile(file, cause, "unknown cause");
    }
    
    /**
     * @param dir caller supplied argument
     * @param canon resolves "..", "/.", etc; fixes slashes; etc; canon is absolute
     */
    private static void diagnoseMkdirsError(File dir, File canon) throws IOException {
        // Starts at the parent, because mkdirsOnce has already classified canon itself.
        for (File f = canon.getParentFile();
             f != null;
             f = f.getParentFile()) {

            if (f.isFile()) {
                throw newExceptionDir(dir, "ancestor \"%s\" is a regular file", f);
            }
            if (f.isDirectory() && ! f.canWrite()) {
                throw newExceptionDir(dir, "cannot add child to ancestor \"%s\": write permission denied", f);
            }
            if (f.isDirectory() && isCanExecuteDefined() && ! canExecute(f)) {
                throw newExceptionDir(dir, "cannot add child to ancestor \"%s\": execute permission denied", f);
            }
            if (f.isDirectory()) {
                throw newExceptionDir(dir, "cannot add child to ancestor \"%s\"; check permissions", f);
            }
            if (f.exists()) {
                throw newExceptionDir(dir, "ancestor \"%s\" is a special file", f);
            }

            char c;
            if ((c = findInvalidFilenameChar(f)) != '\0') {
                throw newExceptionDir(dir, "ancestor \"%s\" contains invalid character '%s' in its name", f, c);
            }
        }

        throw newExceptionDir(dir, "unknown cause");
    }

    /**
     * @param canon resolves "..", "/.", etc, fixes slashes, etc
     * @return char that makes the file invalid
     */
    private static char findInvalidFilenameChar(File canon) {
        // '\0' means no invalid character. On '/' systems every name passes.
        if (File.separatorChar == '/') {
            // only Windows-style file systems are checked
            return '\0';
        }
        
        // Only the last name component is checked. Callers walk the ancestors themselves.
        String name = canon.getName();
        char result = '\0';
        
        // Returns the first character in table order, not in name order. For example, "a|b:c"
        // yields ':' because ':' precedes '|' in the table.
        for (int i = 0; i<WINDOWS_INVALID_FILENAME_CHARS.length(); i++) {
            char c = WINDOWS_INVALID_FILENAME_CHARS.charAt(i);
            if (name.indexOf(c) != -1) {
                result = c;
                break;
            }
        }
        
        return result;
    }
    
    /** @return the file with all slashes fixed to use File.separatorChar. */
    private static File fixSlashes(File file) {
        String path = file.getPath();
        // On Windows "a/b\c" becomes "a\b\c". On '/' systems a backslash inside a name also
        // becomes a separator.
        String canonString = path.replace('/', File.separatorChar);
        canonString = canonString.replace('\\', File.separatorChar);
        if (! path.equals(canonString)) {
            // use new File() just below only if we actually change it
            file = new File(canonString);
        }
        
        return file;
    }
    
    /**
     * status is FAIL, SUCCESS_EXISTED or SUCCESS_CREATED. exception is set only with FAIL, after
     * createNewFile threw.
     */
    private static final class IOResult {
        int status;
        IOException exception;
        IOResult(int status, IOException exception) {
            this.status = status;
            this.exception = exception;
        }
    }
    
    private static boolean isCanExecuteDefined() {
        return canExecuteMethod != null;
    }

    /**
     * Tries to create the directories up to four times, treating an existing
     * directory as success, then diagnoses the failure.
     * 
     * @param dir   called-supplied argument
     * @param canon resolves "..", "/.", etc; fixes slashes; etc; canon is absolute
     */
    private static boolean mkdirsMany(File dir, File canon) throws IOException {
        // Same schedule as createNewFileMany: two quick attempts, then waits of 10 ms and 100 ms.
        int status = mkdirsOnce(dir, canon);
        if (status != FAIL) {
            return status == SUCCESS_CREATED;
        }
        
        // these next 3 statements are *not* redundant
        status = mkdirsOnce(dir, canon);
        if (status != FAIL) {
            return status == SUCCESS_CREATED;
        }
        try { Thread.sleep(10); } catch (InterruptedException e) { /* swallow */ }
        status = mkdirsOnce(dir, canon);
        if (status != FAIL) {
            return status == SUCCESS_CREATED;
        }
        try { Thread.sleep(100); } catch (InterruptedException e) { /* swallow */ }
        status = mkdirsOnce(dir, canon);
        if (status != FAIL) {
            return status == SUCCESS_CREATED;
        }
        
        diagnoseMkdirsError(dir, canon);
        
        // impossible
        throw new RuntimeException("unreachable");
    }
    
    private static int mkdirsOnce(File dir, File canon) throws IOException {
        // mkdirs returns false both when the directory already exists and when creation fails, so
        // the checks below tell these apart.
        if (canon.mkdirs()) {
            return SUCCESS_CREATED;
        }
        // An existing directory counts as success, including one created concurrently.
        if (canon.isDirectory()) {
            return SUCCESS_EXISTED;
        }
        if (canon.isFile()) {
            throw newExceptionDir(dir, "it is a regular file");
        }
        if (canon.exists() && ! canon.isDirectory()) {
            throw newExceptionDir(dir, "it is a special file");
        }

        char c;
        if ((c = findInvalidFilenameChar(canon)) != '\0') {
            throw newExceptionDir(dir, "name contains invalid character '%s'", c);
        }

        return FAIL;
    }

    /**
     * @param dir   caller-passed argument
     * @param msg   can be null
     * @param args  format arguments for msg
     */
    private static IOException newExceptionDir(File dir, String msg, Object ... args) {
        // A Formatter without a destination builds into an internal StringBuilder. It is closed in
        // finally.
        Formatter f = new Formatter();
        try {
            f.format("Cannot create directory \"%s\"", dir.getAbsolutePath());
            if (msg != null) {
                // scan for File objects in args: change them to absolute paths
                for (int i=0; i<args.length; i++) {
                    // File arguments are replaced by absolute paths, so messages show full paths
                    // whatever the working directory is.
                    if (args[i] instanceof File) {
                        args[i] = ((File) args[i]).getAbsolutePath();
                    }
                }
                f.format(": ");
                f.format(msg, args);
            }
            // With a null msg, the message is just the target path followed by ".".
            f.format(".");
            return new IOException(f.toString());
        }
        finally {
            f.close();
        }
    }
    
    /**
     * @param file  caller-passed argument
     * @param cause can be null
     * @param msg   can be null
     * @param args  format arguments for msg
     */
    private static IOException newExceptionFile(File file, Throwable cause, String msg, Object ... args) {
        Formatter f = new Formatter();
        try {
            f.format("Cannot create file \"%s\"", file.getAbsolutePath());
            if (msg != null) {
                // scan for File objects in args: change them to absolute paths
                for (int i=0; i<args.length; i++) {
                    if (args[i] instanceof File) {
                        args[i] = ((File) args[i]).getAbsolutePath();
                    }
                }
                f.format(": ");
                f.format(msg, args);
                // The cause's message is appended only when there is a diagnostic message.
                if (cause != null && cause.getMessage() != null) {
                    f.format(": %s", cause.getMessage());
                }
            }
            msg = f.toString();
            // Adds a final period only when the text doesn't already end with one, which a cause
            // message may do.
            if (! msg.endsWith(".")) {
                msg += ".";
            }
            if (cause != null) {
                // initCause returns Throwable, hence the cast back to IOException.
                return (IOException) new IOException(msg).initCause(cause);
            }
            return new IOException(msg);
        }
        finally {
            f.close();
        }
    }
}
