/*
 * Collects HTTP client settings through setters and turns them into an Apache HttpClient builder,
 * a client, or a client package. Every public build method goes through buildClientBuilderPackage,
 * which resolves the timeout, builds the SSL socket factory registry, uses a supplied connection
 * manager or creates a pooling one, then wires the proxy, credentials, cookies, request timeouts,
 * redirects and optional preemptive authentication. The inner HttpClientBuilderPackage carries the
 * builder, connection manager and credentials provider, and its build() starts idle-connection
 * cleaning before building the client. Setting a connection manager and setting pool limits undo
 * each other, so whichever is called last wins.
 */
package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Not synchronized; each build call reads the fields as they are at that moment, so setter calls
 * made afterwards affect only later builds.
 */
public class HttpClientBuilder2 {
    
    // general properties
    /** the socket timeout in milliseconds */
    private int timeoutMillis;
    
    /** the idle connection timeout in milliseconds; zero means no timeout */
    private long idleConnectionTimeout;
    
    // server credentials
    private String username;
    private String password;
    
    // proxy stuff
    private String proxyHost;
    /**
     * Kept at -1 unless set; the value goes unchanged into HttpHost and AuthScope, where -1 means
     * the scheme's default port and any port respectively.
     */
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    
    // SSL stuff
    private boolean trustAllCerts;
    /**
     * Ignored when trustAllCerts is true; a null array lets SSLContext.init fall back to the
     * installed default trust managers.
     */
    private TrustManager[] trustManagers;
    private KeyManager[] keyManagers;
    /**
     * Null stays null unless trustAllCerts is true, in which case a no-op verifier is substituted
     * at build time.
     */
    private HostnameVerifier hostnameVerifier;
    
    // other options
    private boolean preemptiveAuthentication;
    private boolean disableCookies;
    
    // connection management stuff
    private HttpClientConnectionManager connectionManager;
    /**
     * -1 is an unset marker; building resolves it to 50 per route and 100 in total.
     */
    private int maxConnsPerRoute;
    private int maxConns;
    private boolean useSharedIdleConnectionCleaner = true;
    
    public HttpClientBuilder2() {
        // The -1 values are placeholders resolved at build time; the idle timeout defaults to
        // 30000 ms, so idle cleaning is on unless switched off.
        this.idleConnectionTimeout = 30 * 1000;
        this.maxConnsPerRoute = -1;
        this.maxConns = -1;
        this.proxyPort = -1;
        this.timeoutMillis = -1;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * Sets the connection timeout
     * @param timeoutMillis value in milliseconds or -1 for default
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
    
    /**
     * Sets whether to trust all certificates
     * Defaults to false (do verify)
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }
    
    /**
     * Only used if trustAllCerts is false
     * @param trustManagers Array of TrustManager or null
     */
    public void setTrustManagers(TrustManager[] trustManagers) {
        if (trustManagers != null) {
            // The array is shallowly copied, so the caller can later reassign its slots without
            // affecting this builder, although the TrustManager objects themselves stay shared.
            trustManagers = trustManagers.clone();
        }
        this.trustManagers = trustManagers;
    }
    
    /**
     * Being varargs, a call with no arguments stores an empty array rather than null.
     */
    public void setKeyManagers(KeyManager... keyManagers) {
        if (keyManagers != null) {
            keyManagers = keyManagers.clone();
        }
        this.keyManagers = keyManagers;
    }
    
    public void setProxyHost(String host) {
        this.proxyHost = host;
    }
    
    public void setProxyPort(int port) {
        this.proxyPort = port;
    }
    
    public void setProxyUsername(String username) {
        this.proxyUsername = username;
    }
    
    public void setProxyPassword(String password) {
        this.proxyPassword = password;
    }
    
    public void setConnectionManager(HttpClientConnectionManager manager) {
        this.connectionManager = manager;
        
        // Clearing the limits to -1 means a supplied manager is never paired with stale limits;
        // passing null leaves the limits unchanged.
        if (manager != null) {
            this.maxConnsPerRoute = -1;
            this.maxConns = -1;
        }
    }
    
    /**
     * Only effective if you don't call setConnectionManager. If you call
     * this method, then setConnectionManager loses its effect.
     */
    public void setMaxConnsPerRoute(int max) {
        // Dropping the manager makes buildClientBuilderPackage create its own pool, which is the
        // only place these limits are read.
        this.connectionManager = null;
        this.maxConnsPerRoute = max;
    }
    
    /**
     * Only effective if you don't call setConnectionManager. If you call
     * this method, then setConnectionManager loses its effect.
     */
    public void setMaxConns(int max) {
        this.connectionManager = null;
        this.maxConns = max;
    }
    
    public void setPreemptiveAuthentication(boolean value) {
        this.preemptiveAuthentication = value;
    }
    
    /** @param timeout the idle time in milliseconds; <=0 means no timeout */
    public void setIdleConnectionTimeout(long timeout) {
        this.idleConnectionTimeout = timeout;
    }
    
    /**
     * If idle timeout is enabled, then whether to use a global, shared cleaner thread or a thread
     * dedicated to idle connections maintained by a particular connection manager.
     * The default value of this property is <tt>true</tt>.
     */
    public void setUseSharedIdleConnectionCleaner(boolean useSharedIdleConnectionCleaner) {
        this.useSharedIdleConnectionCleaner = useSharedIdleConnectionCleaner;
    }
    
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }
    
    public void setDisableCookies(boolean disable) {
        this.disableCookies = disable;
    }
    
    
    // BUILD OBJECTS ____________________
    
    public HttpClientBuilder buildClientBuilder() {
        // Returns the bare builder without going through HttpClientBuilderPackage.build(), so no
        // idle-connection cleaner is registered on this path.
        return buildClientBuilderPackage().getBuilder();
    }
    
    public CloseableHttpClient buildClient() {
        // The connection manager and credentials provider from the package are not returned to the
        // caller here.
        return buildClientPackage().getClient();
    }
    
    public HttpClientPackage buildClientPackage() {
        return buildClientBuilderPackage().build();
    }
    
    private HttpClientBuilderPackage buildClientBuilderPackage() {
        // The resolved value, not the raw field, feeds both the socket config and every
        // RequestConfig timeout below.
        int timeout = new TimeoutHelper().getTimeout(timeoutMillis);
        
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        
        // Built once and used in one of two ways: handed to the new pooling manager, or carried by
        // an interceptor when the caller supplied the manager.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = ApplySSLSocketFactory.buildSocketFactoryRegistry(
                buildSocketFactory());
        
        HttpClientConnectionManager connManager = this.connectionManager;
        if (connManager == null) {
            SocketConfig.Builder socketConfigBuilder = SocketConfig.custom()
                    .setSoReuseAddress(true)
                    .setSoKeepAlive(true)
                    .setTcpNoDelay(true);
            // A non-positive timeout leaves SO_TIMEOUT at the socket config default.
            if (timeout > 0) {
                socketConfigBuilder.setSoTimeout(timeout);
            }
            SocketConfig socketConfig = socketConfigBuilder.build();
            
            int maxConnsPerRoute = this.maxConnsPerRoute;
            int maxConns = this.maxConns;
            // Example: maxConnsPerRoute 200 with maxConns unset gives 200 and 100, then the next
            // check raises the total to 200 so a single route can use its full share.
            if (maxConnsPerRoute < 0) { maxConnsPerRoute = 50; }
            if (maxConns < 0) { maxConns = 100; }
            if (maxConns < maxConnsPerRoute) {
                maxConns = maxConnsPerRoute;
            }
            
            PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry,
                    null, null, null, // default connection factory, scheme port resolver and DNS resolver
                    -1, TimeUnit.MILLISECONDS); // infinite connection time to live
            poolingConnManager.setDefaultSocketConfig(socketConfig);
            // A zero total survives only if the per-route limit is also zero, and the library's
            // own pool defaults then apply.
            if (maxConns > 0) {
                poolingConnManager.setMaxTotal(maxConns);
            }
            if (maxConnsPerRoute > 0) {
                poolingConnManager.setDefaultMaxPerRoute(maxConnsPerRoute);
            }
            
            connManager = poolingConnManager;
            clientBuilder.setConnectionManager(poolingConnManager);
            
        }
        else {
            // A supplied manager never receives the registry, so the interceptor is added first to
            // bring this SSL setup to requests.
            clientBuilder.addInterceptorFirst(new ApplySSLSocketFactory(socketFactoryRegistry));
            clientBuilder.setConnectionManager(connManager);
        }
        
        // proxy
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        if (proxyHost != null) {
            // An empty host string is treated the same as no proxy.
            if (proxyHost.length() > 0) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                clientBuilder.setProxy(proxy);
                
                // Proxy credentials are registered only for a non-empty username; the password may
                // still be null.
                if (StringUtils.isNotEmpty(proxyUsername)) {
                    ProxyAuthenticationStrategy strat = new ProxyAuthenticationStrategy();
                    clientBuilder.setProxyAuthenticationStrategy(strat);
                    
                    Credentials proxyCredentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                    credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), proxyCredentials);
                }
            }
        }
        
        // credentials
        if (username != null && password != null) {
            Credentials clientCredentials = new UsernamePasswordCredentials(username, password);
            credsProvider.setCredentials(AuthScope.ANY, clientCredentials);
        }
        clientBuilder.setDefaultCredentialsProvider(credsProvider);
        
        // cookies
        if (disableCookies) {
            clientBuilder.disableCookieManagement();
        }
        
        // other settings
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .build();
        clientBuilder.setDefaultRequestConfig(defaultRequestConfig);
        
        clientBuilder.setRedirectStrategy(new DefaultRedirectStrategy());
        
        if (preemptiveAuthentication) {
            clientBuilder.addInterceptorFirst(new PreemptiveAuthInterceptor());
        }
        
        // connManager is non-null in both branches, which satisfies the package's null checks.
        return new HttpClientBuilderPackage(clientBuilder, connManager, credsProvider);
    }
    
    private SSLConnectionSocketFactory buildSocketFactory() {
        SSLContext sslContext;
        try {
            // The protocol name comes from the detector, so the context is not tied to one fixed
            // TLS version string.
            sslContext = SSLContext.getInstance(
                    SSLContextProtocolDetector.detectSslContextProtocol());
            KeyManager[] km = keyManagers;
            TrustManager[] tm = trustManagers;
            if (trustAllCerts) {
                tm = new TrustManager[] { new OpenX509TrustManager() };
            }
            // A null SecureRandom makes the context use its default source of randomness.
            sslContext.init(km, tm, null);
        }
        catch (KeyManagementException e) {
            // Both checked exceptions are rethrown unchecked so that the public build methods
            // declare none.
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        
        SSLSocketFactory factory = sslContext.getSocketFactory();
        // The protocol list comes from an engine of the same context, so FlexibleSSLSocketFactory
        // receives only protocols this context supports.
        String[] supportedProtocols = sslContext.createSSLEngine().getSupportedProtocols();
        FlexibleSSLSocketFactory flexibleSSLSocketFactory = new FlexibleSSLSocketFactory(
                factory, supportedProtocols);
        
        HostnameVerifier hostnameVerifier = this.hostnameVerifier;
        if (hostnameVerifier == null) {
            // An explicitly set verifier always takes precedence, even when trustAllCerts is true.
            if (trustAllCerts) {
                hostnameVerifier = NoopHostnameVerifier.INSTANCE;
            }
        }
        SSLConnectionSocketFactory connectionSocketFactory = new SSLConnectionSocketFactory(
                flexibleSSLSocketFactory, hostnameVerifier);
        
        return connectionSocketFactory;
    }
    
    /**
     * Non-static, so build() reads the outer builder's idleConnectionTimeout and
     * useSharedIdleConnectionCleaner when it is called, not when the package was created.
     */
    class HttpClientBuilderPackage {
        private final HttpClientConnectionManager connectionManager;
        private final CredentialsProvider credentialsProvider;
        private final HttpClientBuilder builder;
        
        HttpClientBuilderPackage(HttpClientBuilder clientBuilder,
                HttpClientConnectionManager connectionManager,
                CredentialsProvider credentialsProvider) {
            this.builder = clientBuilder;
            // The field is assigned before the check, but a null argument still fails construction
            // with a NullPointerException.
            Objects.requireNonNull(clientBuilder);
            this.connectionManager = connectionManager;
            Objects.requireNonNull(connectionManager);
            this.credentialsProvider = credentialsProvider;
            Objects.requireNonNull(credentialsProvider);
        }

        HttpClientBuilder getBuilder() {
            return builder;
        }
        
        HttpClientPackage build() {
            // A timeout of zero or less skips cleaner creation entirely.
            if (idleConnectionTimeout > 0) {
                ConnectionManagerCleaner<?> cleaner = new HttpClientConnectionManagerCleaner(connectionManager,
                        idleConnectionTimeout, TimeUnit.MILLISECONDS);
                if (useSharedIdleConnectionCleaner) {
                    // Registers the cleaner with the shared mechanism instead of starting a thread
                    // of its own.
                    SharedConnectionCleaner.track(cleaner);
                }
                else {
                    // Starts a dedicated ConnectionCleaner that serves only this connection
                    // manager.
                    new ConnectionCleaner(cleaner).start();
                }
            }
            
            // Calls builder.build() anew on each invocation; the resulting client shares the
            // connection manager and credentials provider held in this package.
            return new HttpClientPackage(builder.build(), connectionManager, credentialsProvider);
        }
    }
}
