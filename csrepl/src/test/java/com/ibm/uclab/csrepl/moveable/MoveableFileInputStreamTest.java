/*
 * Checks that a stream opened through the factory keeps its read position when its file is renamed
 * between preMove and postMove.
 */
package com.ibm.uclab.csrepl.moveable;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoveableFileInputStreamTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readerKeepsReadingAcrossMove() throws Exception {
		File a = tmp.newFile("a");
		Files.write(a.toPath(), new byte[] { 0, 1, 2, 3, 4, 5 });
		MoveableFileInputStream in = new MoveableFileInputStreamFactoryImpl(tmp.getRoot()).open(a);
		try {
			assertEquals(0, in.read());
			assertEquals(1, in.read());

			// The rename only happens between preMove and postMove. Afterwards, the remaining
			// bytes 2 to 5 must come from the file's new path.
			in.preMove();
			File b = new File(tmp.getRoot(), "b");
			assertTrue(a.renameTo(b));
			in.postMove(b);

			assertArrayEquals(new byte[] { 2, 3, 4, 5 }, in.readAllBytes());
		} finally {
			in.close();
		}
	}
}
