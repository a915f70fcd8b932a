/*
 * Wraps a read-only random-access file as a seekable stream whose file can be closed and reopened
 * at a new path mid-use. Each stream operation holds the read lock, so it cannot overlap a move.
 * preMove takes the write lock, saves the position and closes the file; postMove reopens the new
 * file at that position and releases the lock. A failed move marks the stream broken, and later
 * operations throw IOException.
 */
package com.ibm.uclab.csrepl.moveable;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

class MoveableFileInputStreamNonPosix extends MoveableFileInputStream {

	private static final Logger log = Logger.getLogger(MoveableFileInputStreamNonPosix.class);
	
	private final ReentrantReadWriteLock lock;
	private SeekableInputStream in;
	private boolean broken;
	private boolean closed;
	private long pos;
	
	MoveableFileInputStreamNonPosix(File file) throws FileNotFoundException {
		in = SeekableInputStreams.adapt(new RandomAccessFile(file, "r"));
		// Fair mode hands the lock out roughly in arrival order, so a waiting move is not starved
		// by a stream of reads.
		lock = new ReentrantReadWriteLock(true);
	}

	public int read() throws IOException {
		preRead();
		try {
			return in.read();
		} finally {
			postRead();
		}
	}

	public int read(byte b[], int off, int len) throws IOException {
		preRead();
		try {
			return in.read(b, off, len);
		} finally {
			postRead();
		}
	}
	
	/**
	 * Runs under the read lock, so it cannot interleave with a move; the closed flag makes the
	 * move skip closing and reopening.
	 */
	public void close() throws IOException {
		preRead();
		try {
			closed = true;
			in.close();
		} finally {
			postRead();
		}
	}

	public long skip(long n) throws IOException {
		preRead();
		try {
			return in.skip(n);
		} finally {
			postRead();
		}
	}
	
	// seekable input stream

	public void seek(long position) throws IOException {
		preRead();
		try {
			in.seek(position);
		} finally {
			postRead();
		}
	}

	public long position() throws IOException {
		preRead();
		try {
			return in.position();
		} finally {
			postRead();
		}
	}
	
	public int available() throws IOException {
		preRead();
		try {
			return in.available();
		} finally {
			postRead();
		}
	}

	// move file

	@Override
	public void preMove() throws IOException {
		lock.writeLock().lock();
		boolean ok = false;
		try {
			if (!closed) {
				pos = in.position();
				// close the original file
				in.close();
			}
			ok = true;
		} finally {
			// On failure the write lock is released here, so postMove must not follow a preMove
			// that threw.
			if (!ok) {
				broken = true;
				lock.writeLock().unlock();
			}
		}
	}

	@Override
	public void postMove(File newFile) {
		boolean ok = false;
		try {
			// A null new file leaves ok false, so the stream ends up broken.
			if (newFile != null) {
				if (!closed) {
					// reopen at the new location and restore the position
					in = SeekableInputStreams.adapt(new RandomAccessFile(newFile, "r"));
					in.seek(pos);
				} 
				ok = true;
			}
		} catch (IOException e) {
			log.error("File broken", e);
		} finally {
			// Set on every postMove, so a successful move also clears an earlier broken state.
			broken = !ok;
			lock.writeLock().unlock();
		}
	}

	@Override
	SeekableInputStream getIn() {
		return in;
	}

	boolean awaitLockQueueLength(int len, long millis)
			throws InterruptedException {
		long waitStart = System.currentTimeMillis();
		int qlen;
		// Polls in steps of at most 20 ms; with millis 50 it sleeps about 20, 20 and 10 ms before
		// giving up.
		while ((qlen = lock.getQueueLength()) < len && millis > 0) {
			long t = Math.min(millis, 20);
			Thread.sleep(t);
			long now = System.currentTimeMillis();
			millis -= now - waitStart;
			waitStart = now;
		}
		return qlen >= len;
	}

	private void preRead() throws IOException {
		lock.readLock().lock();
		// Checked after the lock is acquired, so readers queued behind a failed move fail instead
		// of using the closed file.
		if (broken) {
			lock.readLock().unlock();
			throw new IOException("file broken during move");
		}
	}

	private void postRead() {
		lock.readLock().unlock();
	}

}
