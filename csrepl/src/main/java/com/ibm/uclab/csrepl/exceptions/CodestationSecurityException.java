package com.ibm.uclab.csrepl.exceptions;

/**
 * The caller may not access the artifacts it asked for.
 */
public class CodestationSecurityException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public CodestationSecurityException(String message) {
		super(message);
	}
}
