/*
 * Checks that an IDMapping written with toString parses back equal, even when tags and properties
 * hold awkward characters. Also checks that malformed text is refused with
 * IllegalArgumentException.
 */
package com.ibm.uclab.csrepl.ptrstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

public class IDMappingTest {
    
    @Test
    public void escapesRoundTrip() {
        // The mapping mixes commas, semicolons, backslashes, edge spaces, a newline and an empty
        // value. Its text must stay on one line and still parse back to an equal mapping.
        IDMapping m = new IDMapping(UUID.randomUUID(), UUID.randomUUID())
          .withGeoTags(Arrays.asList("a,b", " edge ", "semi;back\\", "line\nbreak"))
          .withExtraProperty("k.1", "v;w\\x,y")
          .withExtraProperty("empty", "");
        String text = m.toString();
        assertFalse(text, text.contains("\n"));
        assertEquals(m, new IDMapping(text));
    }
    
    @Test
    public void badTextRefused() {
        String ids = UUID.randomUUID() + "=" + UUID.randomUUID();
        String[] bad = {
            "no-equals",
            UUID.randomUUID() + "=not-a-uuid",
            ids + ";1name:x",
            ids + ";nocolon",
            ids + ";geo:a,,b",
            ids + ";k:\\q",
            ids + ";k:\\u12",
            ids + ";k:x\\",
        };
        for (String s : bad) {
            try {
                new IDMapping(s);
                // fail throws an AssertionError, which the catch below does not take, so text that
                // parses makes the test fail.
                fail(s);
            }
            catch (IllegalArgumentException e) {
                /* expected */
            }
        }
    }
}
