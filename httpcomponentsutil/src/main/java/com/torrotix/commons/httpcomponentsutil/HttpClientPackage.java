package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.pool.ConnPoolControl;
import org.apache.http.pool.PoolStats;

/**
 * A built client together with its connection manager and credentials provider.
 */
public class HttpClientPackage {
    
    private final CloseableHttpClient client;
    private final HttpClientConnectionManager connectionManager;
    private final CredentialsProvider credentialsProvider;
    
    HttpClientPackage(CloseableHttpClient client, HttpClientConnectionManager connectionManager,
            CredentialsProvider credentialsProvider) {
        this.client = client;
        this.connectionManager = connectionManager;
        this.credentialsProvider = credentialsProvider;
    }
    
    public CloseableHttpClient getClient() {
        return client;
    }
    
    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }
    
    /** @return the pool's total stats, or null if the connection manager is not a pool */
    public PoolStats getTotalPoolStats() {
        ConnPoolControl<HttpRoute> pool = getPool();
        return pool == null ? null : pool.getTotalStats();
    }
    
    /** @return the stats of one route, or null if the connection manager is not a pool */
    public PoolStats getPoolStats(HttpRoute route) {
        ConnPoolControl<HttpRoute> pool = getPool();
        return pool == null ? null : pool.getStats(route);
    }
    
    @SuppressWarnings("unchecked")
    private ConnPoolControl<HttpRoute> getPool() {
        if (connectionManager instanceof ConnPoolControl) {
            return (ConnPoolControl<HttpRoute>) connectionManager;
        }
        return null;
    }
}
