/*
 * Wraps a pooled HTTP client so that requests run only while a lifecycle is active, each with
 * connect and socket timeouts laid over the context from a context provider. The constructor reads
 * the timeouts from system properties. setTimeout and addCredentials adjust configuration before
 * start, and stop closes the underlying client. When leasing a pooled connection times out,
 * execute rethrows the exception with pool statistics added. At debug level it also logs, at most
 * once a minute, a verbose diagnostic with every thread's stack. setTimeout, addCredentials and
 * the active check in execute synchronize on the instance, while the diagnostic throttle has its
 * own lock.
 */
package com.ibm.uclab.csrepl.http;

import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.torrotix.commons.httpcomponentsutil.HttpClientPackage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 * Simplified interface to wrap {@link CloseableHttpClient}.
 *
 * <ul>
 * <li>Accepts a HttpContextProvider for setting the HttpContext of each
 *     request.</li>
 * <li>Requires {@link #start()} before executing requests</li>
 * </ul>
 */
public class HttpClientWrapper {
    private static final Logger log =
            Logger.getLogger(HttpClientWrapper.class);

    /**
     * Property name is the class name plus a suffix; its value is read as a whole number and
     * handed to RequestConfig, which treats timeouts as milliseconds.
     */
    private static final String CONN_TIMEOUT_KEY = HttpClientWrapper.class.getName()
            + ".connectionTimeout";
    private static final int CONN_TIMEOUT_DEFAULT = 5_000;

    private static final String SO_TIMEOUT_KEY = HttpClientWrapper.class.getName()
            + ".socketTimout";
    private static final int SO_TIMEOUT_DEFAULT = 30_000;

    /**
     * The lifecycle invokes these callbacks when start and stop are called, tying logging and
     * client shutdown to its state changes.
     */
    private final Lifecycle lifecycle = new Lifecycle(this, new LifecycleEventListener() {
        @Override public void onStart() {
            start0();
        }
        @Override public void onStop() {
            stop0();
        }
    });

    private final HttpClientPackage clientPackage;
    private final HttpContextProvider contextProvider;

    /**
     * A separate lock lets concurrent failing requests check the diagnostic throttle without
     * contending for the instance monitor used by execute and the setters.
     */
    private final Object poolExhaustionDiagnosticLock;
    /**
     * Epoch milliseconds of the last diagnostic; it starts at zero, so the first pool exhaustion
     * is always logged.
     */
    private long poolExhaustionDiagnosticLastLogged;

    private int connectionTimeout;
    private int socketTimeout;

    public HttpClientWrapper(HttpClientPackage clientPackage) {
        this(clientPackage, null);
    }

    public HttpClientWrapper(HttpClientPackage clientPackage, HttpContextProvider contextProvider) {
        this.clientPackage = clientPackage;
        // A null provider is replaced so that execute can call contextProvider.get without a null
        // check.
        if (contextProvider == null)
            contextProvider = new NullHttpContextProvider();
        this.contextProvider = contextProvider;
        this.poolExhaustionDiagnosticLock = new Object();

        // Integer.getInteger returns the default when the property is unset or not an integer.
        // Negative values also fall back to the defaults rather than throwing as setTimeout does,
        // so -1 for the connection timeout becomes 5000.
        int connTimeout = Integer.getInteger(CONN_TIMEOUT_KEY, CONN_TIMEOUT_DEFAULT);
        int soTimeout = Integer.getInteger(SO_TIMEOUT_KEY, SO_TIMEOUT_DEFAULT);
        if (connTimeout < 0)
            connTimeout = CONN_TIMEOUT_DEFAULT;
        if (soTimeout < 0)
            soTimeout = SO_TIMEOUT_DEFAULT;
        setTimeout0(connTimeout, soTimeout);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public CloseableHttpClient getClient() {
        return getClientPackage().getClient();
    }

    public HttpClientPackage getClientPackage() {
        return clientPackage;
    }

    public HttpResponse execute(HttpUriRequest req) throws IOException, ClientProtocolException {
        if (req == null)
            throw new NullPointerException("req");
        CloseableHttpClient client;
        // Only the active check and the client lookup hold the lock; the request itself runs
        // outside it, so requests proceed concurrently.
        synchronized (this) {
            if (!lifecycle.isActive())
                throw new IllegalStateException();
            client = getClient();
        }

        try {
            HttpContext context = configureTimeouts(client, contextProvider.get(req));
            return client.execute(req, context);
        }
        catch (ConnectionPoolTimeoutException e) {
            if (log.isDebugEnabled())
                logPoolExhaustionDiagnostic(e);
            throw enhanceMessageWithPoolStats(e);
        }
    }

    /**
     * Apply request config timeouts to the context.
     */
    private HttpContext configureTimeouts(CloseableHttpClient client, HttpContext parentContext) {
        // A child context reads through to the provider's context, but setAttribute writes only to
        // the child, so the provider's context is left unchanged.
        HttpContext context = new BasicHttpContext(parentContext);

        RequestConfig config = (RequestConfig) context.getAttribute(HttpClientContext.REQUEST_CONFIG);
        RequestConfig defaultConfig = null;
        if (client instanceof Configurable)
            defaultConfig = ((Configurable) client).getConfig();

        RequestConfig.Builder builder;
        // Precedence is the request config already in the context, then the client's default
        // config, then a fresh builder. In every case both timeouts are overwritten: a context
        // config with a 60000 socket timeout still runs at this wrapper's 30000.
        if (config == null && defaultConfig == null)
            builder = RequestConfig.custom();
        else if (config == null && defaultConfig != null)
            builder = RequestConfig.copy(defaultConfig);
        else
            builder = RequestConfig.copy(config);

        config = builder
                .setSocketTimeout(socketTimeout)
                .setConnectTimeout(connectionTimeout)
                .build();
        context.setAttribute(HttpClientContext.REQUEST_CONFIG, config);
        return context;
    }

    public synchronized void setTimeout(int connectionTimeout, int socketTimeout) {
        // Timeouts are fixed once the lifecycle has started; values below zero are rejected here
        // rather than defaulted.
        if (lifecycle.isStarted())
            throw new IllegalStateException();
        if (connectionTimeout < 0)
            throw new IllegalArgumentException("Invalid connection timeout: " + connectionTimeout);
        if (socketTimeout < 0)
            throw new IllegalArgumentException("Invalid socket timeout: " + socketTimeout);
        setTimeout0(connectionTimeout, socketTimeout);
    }

    public synchronized void addCredentials(AuthScope scope, Credentials credentials) {
        // Credentials go into the package's shared provider and may only be added while the
        // lifecycle is not active.
        if (lifecycle.isActive())
            throw new IllegalStateException();
        clientPackage.getCredentialsProvider().setCredentials(scope, credentials);
    }

    public void start() {
        lifecycle.start();
    }

    public void stop() {
        lifecycle.stop();
    }

    private void setTimeout0(int connectionTimeout, int socketTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
    }

    private void start0() {
        if (log.isDebugEnabled())
            log.debug(this + ": started");
    }

    private void stop0() {
        // closeQuietly ignores errors from close; the pooled client is unusable afterwards, and
        // execute refuses new requests once the lifecycle is inactive.
        if (clientPackage != null)
            HttpClientUtils.closeQuietly(clientPackage.getClient());
        if (log.isDebugEnabled())
            log.debug(this + ": stopped");
    }

    private ConnectionPoolTimeoutException enhanceMessageWithPoolStats(
            ConnectionPoolTimeoutException e) {
        // The message becomes, for example, "<original>: timeout=5000; totalStats=...;
        // routeStats[host]=...", where each stats part appears only when available.
        String msg = e.getMessage() + ": timeout=" + getConnectionLeaseTimeout();
        HttpHost host = e.getHost();
        PoolStats totalStats = getTotalPoolStats();
        PoolStats routeStats = getRoutePoolStats(host);
        if (totalStats != null)
            msg += "; totalStats=" + totalStats;
        if (routeStats != null)
            msg += "; routeStats[" + host + "]=" + routeStats;
        ConnectionPoolTimeoutException ex = new ConnectionPoolTimeoutException(msg);
        // The original exception is kept as the cause so its stack trace is not lost.
        ex.initCause(e);
        return ex;
    }

    /**
     * Log a diagnostic message with fairly verbose info (eg., timeout, pool
     * stats, all active thread stack traces, and exception trace) when the pool has been
     * exhausted.
     */
    private void logPoolExhaustionDiagnostic(ConnectionPoolTimeoutException cause) {
        final int frequencySecs = 60;
        // Only one thread per 60-second window passes this check. After a log at t=0 a failure at
        // 59999 ms returns, while one at 60000 ms logs. The costly work runs after the lock is
        // released.
        synchronized (poolExhaustionDiagnosticLock) {
            long now = System.currentTimeMillis();
            if (now - poolExhaustionDiagnosticLastLogged < ((long) frequencySecs * 1_000))
                return; // too soon for the next log
            poolExhaustionDiagnosticLastLogged = now;
        }

        Map<Thread,StackTraceElement[]> all = Thread.getAllStackTraces();
        List<Thread> threads = new ArrayList<Thread>(all.keySet());
        // Sorting by name gives a stable, readable thread order in the dump.
        Collections.sort(threads, new Comparator<Thread>() {
            @Override public int compare(Thread o1, Thread o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        HttpHost host = null;
        if (cause != null)
            host = cause.getHost();
        PoolStats totalStats = getTotalPoolStats();
        PoolStats routeStats = getRoutePoolStats(host);

        String NL = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP POOL DIAGNOSTIC: Logging diagnostic info. This is logged at most once every ")
                .append(frequencySecs).append(" seconds.").append(NL);
        sb.append("\tConnection lease timeout: ").append(getConnectionLeaseTimeout()).append(NL);
        if (totalStats != null)
            sb.append("\tTotal pool stats: ").append(totalStats).append(NL);
        if (routeStats != null)
            sb.append("\tRoute pool stats [").append(host).append("]: ").append(routeStats).append(NL);
        if (!threads.isEmpty()) {
            sb.append("\tActive threads:").append(NL);
            for (Thread t : threads) {
                sb.append("\t").append(t.getName()).append(": ").append(t.getState()).append(NL);
                // all.get(t) cannot miss, because the threads come from the same map's key set.
                for (StackTraceElement el : all.get(t))
                    sb.append("\t\tat ").append(el).append(NL);
            }
        }
        if (cause != null) {
            List<String> lines = readExceptionTrace(cause);
            sb.append("\tLog event caused by:").append(NL);
            for (String line : lines)
                sb.append("\t").append(line).append(NL);
        }
        // The header line is always appended and every section ends with NL, so trimming NL's
        // length always removes exactly the final separator.
        sb.setLength(sb.length() - NL.length()); // remove the terminal new-line

        log.debug(sb.toString());
    }

    private PoolStats getTotalPoolStats() {
        return clientPackage.getTotalPoolStats();
    }

    /**
     * A null host, such as an exception that carries none, yields null, so callers leave out the
     * route section.
     */
    private PoolStats getRoutePoolStats(HttpHost host) {
        if (host == null)
            return null;
        return clientPackage.getPoolStats(new HttpRoute(host));
    }

    /**
     * The reported lease timeout is the configured connection timeout.
     */
    private int getConnectionLeaseTimeout() {
        return connectionTimeout;
    }

    /**
     * Prints the stack trace into a string and splits it into lines so that the caller can
     * tab-indent each one; the list is unmodifiable.
     */
    private List<String> readExceptionTrace(Throwable t) {
        try {
            List<String> lines = new ArrayList<String>();
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            t.printStackTrace(printWriter);
            printWriter.flush();

            BufferedReader reader = new BufferedReader(new StringReader(writer.toString()));
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line);
            return Collections.unmodifiableList(lines);
        }
        catch (IOException swallow) {
            return Collections.emptyList(); // should never happen
        }
    }
}
