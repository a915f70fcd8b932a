package com.ibm.uclab.csrepl.blobstore;

import static org.junit.Assert.*;

import com.ibm.uclab.csrepl.blobstore.pruner.PruneResult;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlobStoreImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private BlobStoreImpl store;

    @Before
    public void setUp() throws IOException {
        dir = tmp.newFolder( "store" );
        store = new BlobStoreImpl( dir, null, null, null, false, null );
        store.start();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    @Test
    public void addOpenListRemovePruneAndCleanUp() throws IOException, InterruptedException {
        UUID a = add( "hello world" );
        File f = tmp.newFile();
        Files.write( f.toPath(), "moved".getBytes( StandardCharsets.UTF_8 ) );
        UUID b = store.addBlob( new BlobInputSourceFileMove( f ) );
        assertFalse( f.exists() );

        assertEquals( "hello world", read( store.openBlob( a ) ) );
        OpenBlobResponse r = store.openBlob( a, ByteRange.range( 6, 100 ) );
        assertEquals( "world", read( r.getContent() ) );
        assertEquals( "bytes 6-10/11", r.getContentRange().toString() );
        assertEquals( 11, r.getBlobLength() );
        assertEquals( 5, store.getBlobMeta( b ).getSize() );

        Set<UUID> ids = new HashSet<UUID>();
        for (BlobMetadata m : store.getAllBlobMeta()) {
            ids.add( m.getId() );
        }
        assertEquals( new HashSet<UUID>( Arrays.asList( a, b ) ), ids );

        store.removeBlob( a );
        assertFalse( store.hasBlob( a ) );
        assertNull( store.openBlob( a ) );

        store.setPruner( s -> {
            long n = 0;
            for (BlobMetadata m : s.getAllBlobMeta()) {
                n += s.pruneBlob( m.getId(), m.getLastAccessed() ) ? 1 : 0;
            }
            return new PruneResult( n, 0 );
        } );
        store.cleanup();
        assertNull( store.openBlob( b ) );
        assertFalse( store.getAllBlobMeta().iterator().hasNext() );
        assertEquals( 0, new File( dir, "trash" ).list().length );
    }

    @Test(expected = IOException.class)
    public void sourceThatLeavesNoFileIsNotStored() throws IOException {
        store.addBlob( target -> { } );
    }

    @Test(expected = UnsatisfiableRangeException.class)
    public void rangeFromEndIsUnsatisfiable() throws IOException {
        store.openBlob( add( "abc" ), ByteRange.range( 3, -1 ) );
    }

    @Test
    public void suffixRangeTakesTheLastBytes() throws IOException {
        UUID id = add( "abcdef" );
        OpenBlobResponse r = store.openBlob( id, ByteRange.suffix( 2 ) );
        assertEquals( "ef", read( r.getContent() ) );
        assertEquals( "bytes 4-5/6", r.getContentRange().toString() );
        assertEquals( "abcdef", read( store.openBlob( id, ByteRange.suffix( 10 ) ).getContent() ) );
    }

    private UUID add( String s ) throws IOException {
        return store.addBlob( new ByteArrayInputStream( s.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    private static String read( InputStream in ) throws IOException {
        try {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        finally {
            in.close();
        }
    }
}
