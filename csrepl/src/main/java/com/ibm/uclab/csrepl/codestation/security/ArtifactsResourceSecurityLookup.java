package com.ibm.uclab.csrepl.codestation.security;

/**
 * Holds the security of the artifacts resource; <code>null</code> (the
 * default) means no security.
 */
public class ArtifactsResourceSecurityLookup {

    private static volatile ArtifactsResourceSecurity security;

    private ArtifactsResourceSecurityLookup() {
    }

    public static ArtifactsResourceSecurity get() {
        return security;
    }

    public static void set(ArtifactsResourceSecurity security) {
        ArtifactsResourceSecurityLookup.security = security;
    }
}
