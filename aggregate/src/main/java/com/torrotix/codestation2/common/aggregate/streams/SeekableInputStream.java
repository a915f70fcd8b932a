package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {
	
	public abstract void seek(long pos) throws IOException;

}
