package com.ibm.uclab.csrepl.http;

import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

/**
 * Wrapper for {@link DefaultHttpClient}.
 * @ThreadSafe
 */
public class HttpClientWrapper {
    
    private static final Logger log = Logger.getLogger(HttpClientWrapper.class);
    
    private static final String CONN_TIMEOUT_KEY = "com.ibm.uclab.csrepl.http.HttpClientWrapper.connectionTimeout";
    
    private static final int CONN_TIMEOUT_DEFAULT = 5000;
    
    private static final String SO_TIMEOUT_KEY = "com.ibm.uclab.csrepl.http.HttpClientWrapper.socketTimout";
    
    private static final int SO_TIMEOUT_DEFAULT = 30000;
    
    private final Lifecycle lifecycle = new Lifecycle(this, new LifecycleEventListener() {
        
        public void onStart() {
            start0();
        }
        
        public void onStop() {
            stop0();
        }
    });
    
    private final DefaultHttpClient client;
    
    /**
     * Constructor.
     * @param client the {@link DefaultHttpClient} to wrap
     */
    public HttpClientWrapper(DefaultHttpClient client) {
        this.client = client;
        
        int connTimeout = Integer.getInteger(CONN_TIMEOUT_KEY, CONN_TIMEOUT_DEFAULT);
        int soTimeout = Integer.getInteger(SO_TIMEOUT_KEY, SO_TIMEOUT_DEFAULT);
        if (connTimeout < 0) {
            connTimeout = CONN_TIMEOUT_DEFAULT;
        }
        
        if (soTimeout < 0) {
            soTimeout = SO_TIMEOUT_DEFAULT;
        }
        
        setTimeout0(connTimeout, soTimeout);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
    
    /**
     * Gets the underlying client instance.
     * @return the client instance
     */
    public DefaultHttpClient getClient() {
        return client;
    }
    
    /**
     * Execute a request.
     * @param req the request to execute
     * @return the response 
     * @throws IOException on I/O error
     * @throws ClientProtocolException
     * @throws NullPointerException if {@code req} is {@code null}
     * @throws IllegalStateException if this instance is not started
     * @see DefaultHttpClient#execute(HttpUriRequest)
     */
    public HttpResponse execute(HttpUriRequest req) throws IOException, ClientProtocolException {
        if (req == null) {
            throw new NullPointerException("req");
        }
        
        DefaultHttpClient client;
        synchronized (this) {
            if (!this.lifecycle.isActive()) {
                throw new IllegalStateException();
            }
            
            client = getClient();
        }
        
        return client.execute(req);
    }
    
    /**
     * Set connection and socket timeout.
     * 
     * <p>Timeout values are described in {@link HttpConnectionParams}.</p>
     * @param connectionTimeout the connection timeout in ms
     * @param socketTimeout the socket timeout in ms
     * @throws IllegalArgumentException if {@code connectionTimeout} or {@code socketTimeout} is
     *     out of range
     * @throws IllegalStateException if this instance is started
     * 
     * @see HttpConnectionParams#setConnectionTimeout(HttpParams, int)
     * @see HttpConnectionParams#setSoTimeout(HttpParams, int)
     */
    public synchronized void setTimeout(int connectionTimeout, int socketTimeout) {
        if (this.lifecycle.isStarted()) {
            throw new IllegalStateException();
        }
        
        if (connectionTimeout < 0) {
            throw new IllegalArgumentException("Invalid connection timeout: " + connectionTimeout);
        }
        
        if (socketTimeout < 0) {
            throw new IllegalArgumentException("Invalid socket timeout: " + socketTimeout);
        }
        
        setTimeout0(connectionTimeout, socketTimeout);
    }
    
    /**
     * Adds credentials to this instance.
     * @param scope the authentication scope
     * @param credentials the credentials
     * @throws IllegalStateException if this instance is active
     * 
     * @see DefaultHttpClient#getCredentialsProvider()
     */
    public synchronized void addCredentials(AuthScope scope, Credentials credentials) {
        if (this.lifecycle.isActive()) {
            throw new IllegalStateException();
        }
        
        this.client.getCredentialsProvider().setCredentials(scope, credentials);
    }
    
    /**
     * Start this instance.
     */
    public void start() {
        this.lifecycle.start();
    }
    
    /**
     * Stop this instance and close the underlying client.
     */
    public void stop() {
        this.lifecycle.stop();
    }
    
    private void setTimeout0(int connectionTimeout, int socketTimeout) {
        HttpParams params = this.client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
    }
    
    private void start0() {
        if (HttpClientWrapper.log.isDebugEnabled()) {
            HttpClientWrapper.log.debug(this + ": started");
        }
    }
    
    private void stop0() {
        if (this.client != null) {
            HttpClientUtils.closeQuietly(this.client);
        }
        
        if (HttpClientWrapper.log.isDebugEnabled()) {
            HttpClientWrapper.log.debug(this + ": stopped");
        }
    }
}
