package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {
	
	public abstract void seek(long pos) throws IOException;

	public abstract long position() throws IOException;

	/** @return The length of the whole stream, or -1 if unknown. */
	public abstract long length() throws IOException;

}
