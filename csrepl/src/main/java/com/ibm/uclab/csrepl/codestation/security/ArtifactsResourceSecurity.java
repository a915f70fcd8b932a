package com.ibm.uclab.csrepl.codestation.security;

import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;

import java.util.UUID;

/**
 * Decides whether the current caller may read or update an artifact set.
 */
public interface ArtifactsResourceSecurity {

    public void assertCanReadArtifacts(UUID artifactSetId)
            throws CodestationSecurityException;

    public void assertCanUpdateArtifacts(UUID artifactSetId)
            throws CodestationSecurityException;
}
