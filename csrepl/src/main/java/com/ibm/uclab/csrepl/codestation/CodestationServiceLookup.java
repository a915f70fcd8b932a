package com.ibm.uclab.csrepl.codestation;

/**
 * Holds the service the REST resources use; <code>null</code> until set.
 */
public class CodestationServiceLookup {

    private static volatile CodestationService service;

    private CodestationServiceLookup() {
    }

    public static CodestationService get() {
        return service;
    }

    public static void set(CodestationService service) {
        CodestationServiceLookup.service = service;
    }
}
