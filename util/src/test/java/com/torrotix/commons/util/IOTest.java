/*
 * Checks that IO.mkdirs fails with an IOException naming the cause when a regular file stands
 * where a parent directory must go.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOTest {
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    @Test
    public void mkdirsDiagnosesAFileInTheWay() throws Exception {
        File file = tmp.newFile("plain");
        try {
            // The parent "plain" is a file, so "a" cannot be created; fail() runs only if no
            // exception is thrown.
            IO.mkdirs(new File(file, "a/b"));
            fail();
        }
        catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is a regular file"));
        }
    }
}
