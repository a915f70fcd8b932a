/*
 * Builds JAX-RS WebApplicationExceptions that carry an HTTP status and a text/plain body holding
 * the message. Each helper fixes one status. mapException chooses the status from the exception
 * type, returns existing WebApplicationExceptions unchanged, and logs at debug level. The static
 * badRequest needs no logger, so the parsers call it without an Errors instance.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;

import java.io.FileNotFoundException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

/**
 * Turns errors into exceptions whose response sends the message to the
 * client as text/plain.
 */
class Errors {

	private final Logger log;

	Errors(Logger log) {
		this.log = log;
	}

	WebApplicationException badRequest(String message) {
		return error(Status.BAD_REQUEST, message, null);
	}

	static WebApplicationException badRequest(String message, Throwable cause) {
		return error(Status.BAD_REQUEST, message, cause);
	}

	WebApplicationException notFound(String message, FileNotFoundException cause) {
		return error(Status.NOT_FOUND, message, cause);
	}

	WebApplicationException notImplemented(String message) {
		return error(Status.NOT_IMPLEMENTED, message, null);
	}

	/**
	 * Security errors give 403, missing files 404, bad input 400 and
	 * everything else 500.
	 */
	WebApplicationException mapException(Exception e) {
		// An exception that is already mapped keeps its own response and status.
		if (e instanceof WebApplicationException) {
			return (WebApplicationException) e;
		}
		Status status = Status.INTERNAL_SERVER_ERROR;
		// The checks run in order, so an exception matching several types gets the first matching
		// status.
		if (e instanceof CodestationSecurityException) {
			status = Status.FORBIDDEN;
		} else if (e instanceof FileNotFoundException) {
			status = Status.NOT_FOUND;
		} else if (e instanceof IllegalArgumentException) {
			status = Status.BAD_REQUEST;
		}
		// When there is no message, toString supplies at least the class name, so the body is
		// never null.
		String message = e.getMessage();
		if (message == null) {
			message = e.toString();
		}
		if (log.isDebugEnabled()) {
			log.debug("Sending " + status.getStatusCode() + " to client: " + message);
		}
		return error(status, message, e);
	}

	private static WebApplicationException error(Status status, String message,
			Throwable cause) {
		Response res = Response.status(status).type(MediaType.TEXT_PLAIN_TYPE)
				.entity(message).build();
		// The original exception is kept as the cause; the client receives only the message text.
		return new WebApplicationException(cause, res);
	}

}
