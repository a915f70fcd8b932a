/*
 * Accepts a file when its path, made relative to a base directory and written with forward
 * slashes, fully matches at least one include pattern (or the include list is empty) and matches
 * no exclude pattern. The constructor converts each pattern string to a regex once through
 * FileFilterToRegex, and accept then tests the relative path against the include list followed by
 * the exclude list.
 */
package com.torrotix.commons.util;

import com.torrotix.commons.util.logging.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * File filter based on specified include/exclude patterns.
 */
public class FilePatternFileFilter
implements FileFilter {
    
    private static final Logger log = Logger.getLogger(FilePatternFileFilter.class);
    
    
    private final File base;
    private final List<Pattern> includePatterns = new ArrayList<Pattern>();
    private final List<Pattern> excludePatterns = new ArrayList<Pattern>();
    
    
    /**
     * Constructor.
     * 
     * @param  base        Base directory.
     * @param  includes    Include file patterns.
     * @param  excludes    Exclude file patterns.
     */
    public FilePatternFileFilter(File base, Collection<String> includes, Collection<String> excludes) {
        this.base = base;
        
        for (String p : includes) {
            if (FileFilterToRegex.isMatchAll(p)) {
                // A match-all include drops the patterns already added and skips the rest, so the
                // empty list later accepts any path.
                includePatterns.clear(); // an empty include list accepts everything
                break;
            }
            else {
                Pattern fPtn = FileFilterToRegex.convert(p);
                includePatterns.add(fPtn);
                
                LogUtil.logTrace(log, String.format("Translated include %s to %s", p, fPtn));
            }
        }
        for (String p : excludes) {
            Pattern fPtn = FileFilterToRegex.convert(p);
            excludePatterns.add(fPtn);
            
            LogUtil.logTrace(log, String.format("Translated exclude %s to %s", p, fPtn));
        }
    }
    
    /**
     * @return  Base directory.
     */
    public File getBase() {
        return base;
    }
    
    @Override
    public boolean accept(File file) {
        String path = relativize(file);
        if (log.isDebugEnabled()) log.debug("Matching path " + path);
        boolean accept = false;
        
        boolean stop = false;
        
        if (!includePatterns.isEmpty()) {
            for (Iterator<Pattern> i = includePatterns.iterator(); !stop && i.hasNext(); ) {
                Pattern p = i.next();
                // matches() must cover the whole relative path, such as "a/b.txt", not just a part
                // of it.
                if (p.matcher(path).matches()) {
                    accept = true;
                    stop = true;
                    if (log.isDebugEnabled()) log.debug("Tentatively accepting " + path);
                }
            }
        }
        else {
            accept = true;
            stop = true;
            if (log.isDebugEnabled()) log.debug("Tentatively accepting " + path);
        }
        
        // Reset so the exclude loop runs, because the include branch may have left stop true.
        stop = false;
        
        // Excludes are checked only for tentatively accepted paths, and any single match rejects
        // the path.
        if (accept) {
            for (Iterator<Pattern> i = excludePatterns.iterator(); !stop && i.hasNext(); ) {
                Pattern p = i.next();
                if (p.matcher(path).matches()) {
                    accept = false;
                    stop = true;
                    
                    if (log.isDebugEnabled()) log.debug("Discarding path " + path);
                }
            }
        }
        
        if (accept) {
            if (log.isDebugEnabled()) log.debug("Accepted path " + path);
        }
        
        return accept;
    }
    
    private String relativize(File file) {
        // Skips the base path plus one separator: base "/data" (length 5) and file "/data/a/b.txt"
        // give start 6 and "a/b.txt".
        int start = this.base.getPath().length() + 1;
        
        // root paths ("/" or "C:\") already end with a separator
        if (this.base.getPath().equals("/") || (this.base.getPath().endsWith(":\\"))
        && (this.base.getPath().length() == 3)) {
            // With base "C:\" start drops from 4 to 3, so "C:\x\y" yields "x/y".
            start--;
        }
        
        // The file path must begin with the base path, since a path shorter than start makes
        // substring throw StringIndexOutOfBoundsException; backslashes become '/' so Windows paths
        // meet the same patterns.
        return file.getPath().substring(start).replace('\\', '/');
    }
}
