/*
 * Interface for opening a file as a stream that can keep reading while its file is moved.
 */
package com.ibm.uclab.csrepl.moveable;

import java.io.File;
import java.io.IOException;

/**
 * Opens {@link MoveableFileInputStream}s.
 */
public interface MoveableFileInputStreamFactory {

	MoveableFileInputStream open(File file) throws IOException;
}
