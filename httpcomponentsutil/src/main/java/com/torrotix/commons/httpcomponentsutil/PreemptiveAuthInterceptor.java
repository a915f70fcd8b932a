/*
 * Runs as a request interceptor and, when the target auth state has no scheme yet, fills it with
 * basic authentication and the credentials stored for the target's host name and port. The request
 * can then carry credentials without waiting for a challenge from the server.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Sends basic authentication with the target's credentials before any challenge.
 */
class PreemptiveAuthInterceptor implements HttpRequestInterceptor {
    
    @Override
    public void process(HttpRequest request, HttpContext oldContext) throws HttpException, IOException {
        HttpClientContext context = HttpClientContext.adapt(oldContext);
        AuthState authState = context.getTargetAuthState();
        // An auth scheme that is already set is left untouched, and its credentials are not
        // replaced.
        if (authState.getAuthScheme() != null) {
            return;
        }
        
        HttpHost target = context.getTargetHost();
        Credentials creds = context.getCredentialsProvider().getCredentials(
                new AuthScope(target.getHostName(), target.getPort()));
        // With no credentials stored for that host and port, the auth state stays empty and the
        // request is sent without authentication.
        if (creds != null) {
            authState.update(new BasicScheme(), creds);
        }
    }
}
