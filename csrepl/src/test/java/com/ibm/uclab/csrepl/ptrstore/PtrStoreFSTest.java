/*
 * Exercises PtrStoreFS in a temporary directory. It covers compare-and-set of mappings and blob
 * ids, reading every stored mapping back, and keeping geo tags, blob id and extra properties
 * across a stop and a fresh start on the same directory.
 */
package com.ibm.uclab.csrepl.ptrstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PtrStoreFSTest {
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    @Test
    public void compareAndSetReadAllAndRestart() throws Exception {
        File dir = this.tmp.getRoot();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID blob1 = UUID.randomUUID();
        UUID blob2 = UUID.randomUUID();
        
        PtrStoreFS store = new PtrStoreFS(dir, null);
        store.start();
        IDMapping ma = new IDMapping(a, blob1).withExtraProperty("owner", "x;y");
        // The call answers the previous mapping, so null here means nothing was stored for a and
        // the set took place.
        assertNull(store.compareAndSetMapping(null, ma));
        // The expected mapping names blob2 while the store holds blob1. The call therefore answers
        // the current ma and changes nothing, and the read-back below still sees blob1.
        assertEquals(ma, store.compareAndSetMapping(new IDMapping(a, blob2), ma.withBlobId(blob2)));
        assertNull(store.compareAndSetBlobId(b, null, blob1));
        // The same for blob ids: b holds blob1, the expected blob2 does not match, so blob1 is
        // answered and kept.
        assertEquals(blob1, store.compareAndSetBlobId(b, blob2, blob2));
        
        Set<IDMapping> seen = new HashSet<IDMapping>();
        IDMappingReader reader = store.getMappingReader();
        // The reader answers null once every mapping has been given.
        for (IDMapping m; (m = reader.read()) != null;) {
            seen.add(m);
        }
        assertEquals(new HashSet<IDMapping>(Arrays.asList(ma, new IDMapping(b, blob1))), seen);
        
        ArtifactSetManager asm = new ArtifactSetManager(store);
        Set<String> tags = new HashSet<String>(Arrays.asList("eu", "us,west"));
        asm.setGeoTags(a, tags);
        asm.setBlobId(a, blob2);
        store.stop();
        
        // A new store on the same directory must find what was written before stop. The "x;y"
        // check shows a semicolon in an extra property survives storage.
        PtrStoreFS restarted = new PtrStoreFS(dir, null);
        restarted.start();
        asm = new ArtifactSetManager(restarted);
        assertEquals(tags, asm.getGeoTags(a));
        assertEquals(blob2, asm.getBlobId(a));
        assertEquals("x;y", restarted.getMapping(a).getExtraProperties().get("owner"));
        restarted.stop();
    }
}
