package com.ibm.uclab.csrepl.http;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Provides no context: each request starts from an empty one.
 */
public class NullHttpContextProvider implements HttpContextProvider {
    @Override
    public HttpContext get(HttpUriRequest req) {
        // Null makes the wrapper build each request's context with no parent.
        return null;
    }
}
