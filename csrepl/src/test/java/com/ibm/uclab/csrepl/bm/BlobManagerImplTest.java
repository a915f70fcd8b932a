package com.ibm.uclab.csrepl.bm;

import static org.junit.Assert.*;

import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlobManagerImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readerOpenedDuringReplicationGetsAllBytes() throws Exception {
        final byte[] data = new byte[30000];
        new Random(1).nextBytes(data);
        final UUID blobId = UUID.randomUUID();
        final CountDownLatch gate = new CountDownLatch(1);
        final AtomicInteger opens = new AtomicInteger();

        BlobManagerImpl bm = new BlobManagerImpl(UUID.randomUUID(), new BlobStoreImpl(tmp.getRoot()));
        bm.setConnector(new BmConnector() {
            @Override public void start() {
            }

            @Override public void stop() {
            }

            @Override public InputStream openBlob(UUID bmId, UUID id) {
                if (!id.equals(blobId)) {
                    return null;
                }
                opens.incrementAndGet();
                // A slow source: after its first chunk it waits until the reader is open.
                return new ByteArrayInputStream(data) {
                    @Override public synchronized int read(byte[] b, int off, int len) {
                        if (pos > 0) {
                            try {
                                gate.await();
                            } catch (InterruptedException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                        return super.read(b, off, len);
                    }
                };
            }
        });
        bm.start();
        try {
            InputStream in = bm.openBlob(blobId);
            gate.countDown();
            try {
                assertArrayEquals(data, in.readAllBytes());
            } finally {
                in.close();
            }

            InputStream local = bm.openBlobLocal(blobId);
            assertArrayEquals(data, local.readAllBytes());
            local.close();
            assertEquals(1, opens.get());
        } finally {
            bm.stop();
        }
    }
}
