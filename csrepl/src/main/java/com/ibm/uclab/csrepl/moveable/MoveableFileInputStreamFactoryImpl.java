package com.ibm.uclab.csrepl.moveable;

import java.io.File;
import java.io.IOException;

/**
 * Opens streams that close their file before a move and reopen it after
 * ({@link MoveableFileInputStreamNonPosix}), which works on every platform.
 */
public class MoveableFileInputStreamFactoryImpl implements MoveableFileInputStreamFactory {

	/**
	 * @param tempDir not used: the streams reopen a moved file where it went
	 */
	public MoveableFileInputStreamFactoryImpl(File tempDir) {
	}

	@Override
	public MoveableFileInputStream open(File file) throws IOException {
		return new MoveableFileInputStreamNonPosix(file);
	}
}
