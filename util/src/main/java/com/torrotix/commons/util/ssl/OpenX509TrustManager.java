/*
 * Accepts every certificate chain: both check methods return without throwing, so no client or
 * server chain is rejected.
 */
package com.torrotix.commons.util.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts every certificate.
 */
public class OpenX509TrustManager implements X509TrustManager {
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // trust all
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // trust all
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array, not null, so no accepted issuers are listed.
        return new X509Certificate[0];
    }
}
