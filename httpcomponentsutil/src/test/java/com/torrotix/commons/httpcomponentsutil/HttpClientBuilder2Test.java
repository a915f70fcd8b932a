/*
 * Runs a JDK HttpServer on a free loopback port. It records each request's Authorization header
 * and answers "ok". The tests check that HttpClientBuilder2 sends Basic credentials on the very
 * first request when preemptive authentication is on. They also check that, with both a shared and
 * an own idle-connection cleaner, the pool empties once its connection has sat idle past the
 * timeout.
 */
package com.torrotix.commons.httpcomponentsutil;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpClientBuilder2Test {
    
    private HttpServer server;
    private String url;
    private final List<String> authHeaders = new ArrayList<String>();
    
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on a server thread, not the test thread, so adding to the list is
            // synchronized.
            synchronized (authHeaders) {
                authHeaders.add(exchange.getRequestHeaders().getFirst("Authorization"));
            }
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every request goes to this one path; the context at "/" answers all of them the same.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
    }
    
    @After
    public void stopServer() {
        server.stop(0);
    }
    
    @Test
    public void preemptiveAuthSendsCredentialsOnFirstRequest() throws Exception {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setUsername("user");
        builder.setPassword("secret");
        builder.setPreemptiveAuthentication(true);
        builder.setTimeoutMillis(5000);
        HttpClientPackage pkg = builder.buildClientPackage();
        try {
            HttpResponse res = pkg.getClient().execute(new HttpGet(url));
            assertEquals(200, res.getStatusLine().getStatusCode());
            assertEquals("ok", EntityUtils.toString(res.getEntity()));
        }
        finally {
            pkg.getClient().close();
        }
        // Basic authentication sends "user:secret" in Base64 after "Basic ".
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.US_ASCII));
        // Exactly one recorded header shows that the credentials went out with the first request.
        // Without preemption, a header-less request and a retry would come first.
        assertEquals(1, authHeaders.size());
        assertEquals(expected, authHeaders.get(0));
    }
    
    @Test
    public void idleConnectionsAreClosed() throws Exception {
        List<HttpClientPackage> pkgs = new ArrayList<HttpClientPackage>();
        // true and false test the shared cleaner and a cleaner of the client's own, each with a
        // 200 ms idle timeout.
        for (boolean shared : new boolean[] { true, false }) {
            HttpClientBuilder2 builder = new HttpClientBuilder2();
            builder.setIdleConnectionTimeout(200);
            builder.setUseSharedIdleConnectionCleaner(shared);
            HttpClientPackage pkg = builder.buildClientPackage();
            // Consuming the entity hands the connection back to the pool, so exactly one idle
            // connection is available.
            EntityUtils.consume(pkg.getClient().execute(new HttpGet(url)).getEntity());
            assertEquals(1, pkg.getTotalPoolStats().getAvailable());
            pkgs.add(pkg);
        }
        for (HttpClientPackage pkg : pkgs) {
            // Polls every 50 ms, for at most 100 rounds or about 5 seconds, until the cleaner has
            // closed the idle connection.
            for (int i = 0; i < 100 && pkg.getTotalPoolStats().getAvailable() > 0; i++) {
                Thread.sleep(50);
            }
            // The pool must now have no idle connection left.
            assertEquals(0, pkg.getTotalPoolStats().getAvailable());
            pkg.getClient().close();
        }
    }
}
