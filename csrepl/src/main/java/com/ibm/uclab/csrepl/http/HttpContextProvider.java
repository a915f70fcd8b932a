package com.ibm.uclab.csrepl.http;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Supplies the HttpContext for each request of a {@link HttpClientWrapper}.
 */
public interface HttpContextProvider {
    /**
     * @return The context for <code>req</code>, or <code>null</code> for none.
     */
    HttpContext get(HttpUriRequest req);
}
