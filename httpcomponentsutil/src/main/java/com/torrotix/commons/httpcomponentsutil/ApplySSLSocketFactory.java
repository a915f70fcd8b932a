/*
 * Supplies a socket-factory registry to each request's client context, mapping "http" to the plain
 * factory and "https" to a caller-given SSL factory. The registry is fixed at construction, and
 * process runs per request, setting "http.socket-factory-registry" only when that attribute is
 * absent, so a registry already placed by the caller or another interceptor is kept.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;
import java.util.Objects;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * An request interceptor that will search the context for attributes with SSLSocketFactory registries.
 * If no such attribute is found, it adds the registry this interceptor was constructed with.
 */
class ApplySSLSocketFactory implements HttpRequestInterceptor {

    /**
     * Shared by every request this interceptor processes.
     */
    private final Registry<ConnectionSocketFactory> registry;


    /**
     * Only the http and https schemes get a factory in the built registry.
     */
    static Registry<ConnectionSocketFactory> buildSocketFactoryRegistry(
            SSLConnectionSocketFactory sslSocketFactory) {

        return RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http",  PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory)
                .build();
    }
    
    public ApplySSLSocketFactory(SSLConnectionSocketFactory sslSocketFactory) {
        this(buildSocketFactoryRegistry(sslSocketFactory));
    }

    public ApplySSLSocketFactory(Registry<ConnectionSocketFactory> registry) {
        this.registry = registry;
        
        // A null registry throws NullPointerException here, so no instance ever holds null.
        Objects.requireNonNull(registry);
    }

    
    @Override
    public void process(HttpRequest request, HttpContext oldContext) throws HttpException, IOException {
        // adapt wraps the given context, so the attribute set below lands in the same underlying
        // context.
        HttpClientContext context = HttpClientContext.adapt(oldContext);
        
        // An existing registry takes precedence; this only fills the gap.
        if (context.getAttribute("http.socket-factory-registry") == null) {
            context.setAttribute("http.socket-factory-registry", this.registry);
        }
    }

}
