/*
 * Tries SSL context protocol names from newest to most generic and returns the first one
 * SSLContext.getInstance accepts, throwing only when none of them is available.
 */
package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Finds the newest SSL context protocol this JVM supports.
 */
public final class SSLContextProtocolDetector {
    
    /**
     * The order matters: on a JVM without TLSv1.3, the result is TLSv1.2.
     */
    private static final String[] PROTOCOLS = { "TLSv1.3", "TLSv1.2", "TLS" };
    
    private SSLContextProtocolDetector() {
    }
    
    public static String detectSslContextProtocol() throws NoSuchAlgorithmException {
        for (String p : PROTOCOLS) {
            try {
                SSLContext.getInstance(p);
                return p;
            }
            catch (NoSuchAlgorithmException e) {
                // try the next one
            }
        }
        throw new NoSuchAlgorithmException("No TLS context");
    }
}
