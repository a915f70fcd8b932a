/*
 * Wraps a response body stream so that any IOException from reading or closing it is logged at
 * error level and then rethrown unchanged. read(byte[]) is covered too, because FilterInputStream
 * routes it to the three-argument read. skip and available pass through without logging.
 */
package com.ibm.uclab.csrepl.rest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Logs the IOExceptions of a response stream, which the container would
 * otherwise hide, and throws them on.
 */
class IOExceptionLoggingInputStream extends FilterInputStream {

	private static final Logger log =
			Logger.getLogger(IOExceptionLoggingInputStream.class);

	IOExceptionLoggingInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		try {
			return super.read();
		} catch (IOException e) {
			log.error("An error reading a response has occurred", e);
			// Rethrowing the same exception leaves the caller's failure handling as it was.
			throw e;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return super.read(b, off, len);
		} catch (IOException e) {
			log.error("An error reading a response has occurred", e);
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} catch (IOException e) {
			log.error("An error closing a response has occurred", e);
			throw e;
		}
	}

}
