/*
 * Pins down how FileFilterToRegex turns file patterns into regular expressions, matched against
 * whole slash-separated relative paths, and which patterns count as matching everything.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileFilterToRegexTest {
    
    /**
     * The helper calls matches(), so the pattern must cover the entire path, not just part of it.
     */
    private static boolean matches(String pattern, String path) {
        return FileFilterToRegex.convert(pattern).matcher(path).matches();
    }
    
    @Test
    public void starStaysInOneDirectory() {
        assertTrue(matches("*.txt", "a.txt"));
        assertFalse(matches("*.txt", "d/a.txt"));
    }
    
    @Test
    public void doubleStarCrossesDirectories() {
        assertTrue(matches("**/*.txt", "a.txt"));
        assertTrue(matches("**/*.txt", "d/e/a.txt"));
        assertTrue(matches("d/**", "d/e/a.txt"));
        assertTrue(matches("d/", "d/e"));
        // "d" must be a whole directory name, so "dd" fails.
        assertFalse(matches("d/**", "dd/a"));
    }
    
    @Test
    public void questionMarkIsOneCharacter() {
        assertTrue(matches("a?.txt", "ab.txt"));
        assertFalse(matches("a?.txt", "a/.txt"));
        assertFalse(matches("a?.txt", "abc.txt"));
        // The dot is literal, not any character.
        assertFalse(matches("a.txt", "abtxt"));
    }
    
    @Test
    public void matchAll() {
        assertTrue(FileFilterToRegex.isMatchAll("**"));
        assertTrue(FileFilterToRegex.isMatchAll("**/*"));
        // A single star stays within one directory level, so it is not match-all.
        assertFalse(FileFilterToRegex.isMatchAll("*"));
    }
}
