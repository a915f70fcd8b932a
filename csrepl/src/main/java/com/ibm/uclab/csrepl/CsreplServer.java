/*
 * Runs an HTTP service over a data directory. It builds a blob store, a blob manager, a pointer
 * store and the codestation service over subdirectories of that directory, and starts them. It
 * then publishes the service through the lookup and serves the artifacts resource with Jersey on
 * the JDK HTTP server. stop undoes all of this in reverse order, and main also runs stop from a
 * shutdown hook.
 */
package com.ibm.uclab.csrepl;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.codestation.CodestationServiceImpl;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreFS;
import com.ibm.uclab.csrepl.rest.ArtifactsResource;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Serves the artifacts of a data directory at
 * <code>http://localhost:PORT/codestation/v1/</code>.
 */
public class CsreplServer {
    private static final Logger log = Logger.getLogger(CsreplServer.class);

    private final BlobStoreImpl store;
    private final BlobManagerImpl bm;
    private final PtrStoreFS ptrs;
    private final CodestationServiceImpl cs;
    private final ExecutorService executor;
    private final HttpServer server;

    /**
     * Usage: <code>CsreplServer PORT DATA_DIR</code>; serves until stopped.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: CsreplServer PORT DATA_DIR");
            // Exit status 2 marks wrong arguments; a port that is not a number makes parseInt
            // throw instead.
            System.exit(2);
        }
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        final CsreplServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        // main returns right after start while serving goes on; the hook stops everything when the
        // JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
    }

    /**
     * Starts the service over <code>dataDir</code> and serves it on <code>port</code>.
     */
    public static CsreplServer start(int port, File dataDir) throws IOException {
        return new CsreplServer(port, dataDir);
    }

    private CsreplServer(int port, File dataDir) throws IOException {
        File tempDir = new File(dataDir, "temp");
        IO.mkdirs(tempDir);
        store = new BlobStoreImpl(new File(dataDir, "blobs"));
        // Each start gives the blob manager a new random UUID.
        bm = new BlobManagerImpl(UUID.randomUUID(), store);
        ptrs = new PtrStoreFS(new File(dataDir, "ptrs"), null);
        cs = new CodestationServiceImpl(new ArtifactSetManager(ptrs), bm, tempDir);
        // The parts are started in this order, and stop stops them in the reverse order.
        store.start();
        ptrs.start();
        bm.start();
        cs.start();
        CodestationServiceLookup.set(cs);

        URI uri = URI.create("http://localhost:" + port + "/codestation/v1/");
        executor = Executors.newCachedThreadPool();
        try {
            // The server is created unstarted so that its executor can be set first, since an
            // HttpServer executor must be set before start.
            server = JdkHttpServerFactory.createHttpServer(uri,
                    new ResourceConfig(ArtifactsResource.class), false);
        }
        catch (RuntimeException e) {
            // e.g. the port is in use: stop what has been started
            stop();
            throw e;
        }
        server.setExecutor(executor);
        server.start();
        log.info("Serving " + uri + " from " + dataDir.getAbsolutePath());
    }

    public void stop() {
        if (server != null) {
            // Zero means no wait for exchanges still in progress.
            server.stop(0);
        }
        // shutdown lets running tasks finish but does not wait for them.
        executor.shutdown();
        // The lookup is cleared before the service it points to is stopped.
        CodestationServiceLookup.set(null);
        cs.stop();
        bm.stop();
        ptrs.stop();
        store.stop();
        log.info("Stopped");
    }
}
