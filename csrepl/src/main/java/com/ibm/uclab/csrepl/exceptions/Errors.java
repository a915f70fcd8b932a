/*
 * Turns a failed HTTP call into the exception a client throws: defaultArtifactSetErrorSwitch maps
 * 404 to a FileNotFoundException naming the artifact set, and maps any other status to an
 * IOException carrying the status line. Both paths log at debug level. They append the response
 * body only when the entity is text/plain. CallResult carries the method, URL, request and
 * response into these methods.
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Turns unsuccessful HTTP responses of the codestation service into
 * exceptions.
 */
public class Errors {
	public static class CallResult {
		public final String method;
		public final String reqUrl;
		public final HttpUriRequest req;
		public final HttpResponse res;
		
		public CallResult(String method, String reqUrl, HttpUriRequest req, HttpResponse res) {
			this.method = method;
			this.reqUrl = reqUrl;
			this.req = req;
			this.res = res;
		}
	}
	
	private final Logger log;
	
	public Errors(Logger log) {
		this.log = log;
	}
	
	/**
	 * 404 becomes a {@link FileNotFoundException}, anything else an
	 * {@link IOException} with the server's text.
	 */
	public IOException defaultArtifactSetErrorSwitch(UUID artifactSetId, CallResult result) {
		if (result.res.getStatusLine().getStatusCode() == 404) {
			return notFound(artifactSetId, result);
		}
		return unacceptableResponse(result);
	}
	
	FileNotFoundException notFound(UUID artifactSetId, CallResult result) {
		// The server text gets a ": " prefix so it can follow the reason phrase directly, e.g.
		// "404 Not Found: no such set"; with no text nothing is added.
		String error = getErrorMessage(result.res);
		if (error == null) {
			error = "";
		}
		else {
			error = ": " + error;
		}
		
		StatusLine status = result.res.getStatusLine();
		// The debug check skips formatting when debug is off; unacceptableResponse formats
		// unconditionally because its message is also the exception text.
		if (log.isDebugEnabled() ) {
			log.debug(String.format(
				"Request failed with not found: %s %s: %03d %s%s",
				result.method, result.reqUrl, status.getStatusCode(),
				status.getReasonPhrase(), error));
		}
		// The status line and server text appear only in the log; %n puts the method and URL on a
		// second line of the exception text.
		return new FileNotFoundException(
			String.format(
				"Artifact set not found: %s%n%s URL: %s",
				artifactSetId, result.method, result.reqUrl));
	}
	
	IOException unacceptableResponse(CallResult result) {
		String error = getErrorMessage(result.res);
		if (error == null) {
			error = "";
		}
		else {
			error = ": " + error;
		}
		
		StatusLine status = result.res.getStatusLine();
		String message = String.format(
			"Unacceptable response: %s %s: %03d %s%s",
			result.method,
			result.reqUrl, status.getStatusCode(),
			status.getReasonPhrase(), error);
		log.debug(message);
		return new IOException(message);
	}
	
	
	/**
	 * Returns null instead of throwing when there is no entity or content type, the type cannot be
	 * parsed, or reading fails, so building the error never replaces the original failure.
	 */
	private String getErrorMessage(HttpResponse res) {
		try {
			HttpEntity ent = res.getEntity();
			if (ent == null) {
				return null;
			}
			
			Header hd = ent.getContentType();
			if (hd == null) {
				return null;
			}
			
			String val = hd.getValue();
			if (val == null) {
				return null;
			}
			
			ContentType ct = ContentType.parse(val);
			if (ct == null) {
				return null;
			}
			
			// Only plain text is used as server text; an HTML error page, for example, yields
			// none.
			if (!"text/plain".equalsIgnoreCase(ct.getMimeType())) {
				return null;
			}
			
			// Consumes the entity and decodes it with the charset named in the content type, when
			// there is one.
			return EntityUtils.toString(ent);
		}
		catch (ParseException e) {
			return null;
		}
		catch (IOException e) {
			return null;
		}
	}
}
