package com.ibm.uclab.csrepl.moveable;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file input stream that keeps reading when its file is moved. The mover calls
 * {@link #preMove()} before it moves the file and {@link #postMove(File)} after it;
 * reads wait in between.
 */
public abstract class MoveableFileInputStream extends InputStream {

	/**
	 * Releases the file and holds back reads until {@link #postMove(File)}.
	 */
	public abstract void preMove() throws IOException;

	/**
	 * Reopens the file at its new location and lets reads go on.
	 *
	 * @param newFile where the file is now, or null if it is gone (later reads fail)
	 */
	public abstract void postMove(File newFile);

	abstract SeekableInputStream getIn();
}
