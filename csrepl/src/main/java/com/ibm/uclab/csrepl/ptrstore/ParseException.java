package com.ibm.uclab.csrepl.ptrstore;

/**
 * Thrown when an ID mapping or geographic tag list text is malformed.
 */
class ParseException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    ParseException(String message) {
        super(message);
    }
}
