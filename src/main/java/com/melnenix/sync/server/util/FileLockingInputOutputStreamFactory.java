/*
 * Opens a file as an InputStream or OutputStream that holds an exclusive whole-file lock from
 * creation until close. Both factory methods open the file with RandomAccessFile in read-write
 * mode and pass it to acquireLock, which polls for the lock until the wait limit runs out. If no
 * lock is obtained, the constructor closes the file and the exception reaches the caller. Each
 * stream then forwards reads or writes to the RandomAccessFile, and its close() closes the file
 * and releases the lock, so callers must close the stream to free the lock.
 */
package com.melnenix.sync.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Only static factory methods and nested types; the private constructor keeps it from being
 * instantiated.
 */
public class FileLockingInputOutputStreamFactory {

	private FileLockingInputOutputStreamFactory() { };
	
	/**
	 * The file is opened in "rw" mode even for reading, so it must be writable and is created
	 * empty if it does not exist.
	 */
	public static InputStream getInputStream(File f, long maxLockWaitTime) 
		throws FileLockTimeoutException, IOException {
		return new RandomAccessLockingFileInputStream(f,
			maxLockWaitTime);
	}
	
	/**
	 * Writing starts at offset 0 and overwrites bytes in place; nothing here truncates the file,
	 * so bytes past the last one written stay as they were.
	 */
	public static OutputStream getOutputStream(File f, long maxLockWaitTime) 
		throws FileLockTimeoutException, IOException {
		return new RandomAccessFileOutputStream(f,
			maxLockWaitTime);
	}
	
	/**
	 * Thrown by acquireLock when the wait expires; as an IOException subclass it is also caught by
	 * plain IOException handlers.
	 */
	public static class FileLockTimeoutException extends IOException {
		private static final long serialVersionUID = 1L;

		public FileLockTimeoutException(File f, long timeout) {
			super(new StringBuilder("Timed out after [").append(timeout).
				append("] milliseconds while waiting to acquire exclusive " +
						"lock on file [").append(f.getAbsolutePath()).
				append("]").toString());
		}
		
	}
	
	private static class RandomAccessFileOutputStream extends OutputStream {
		private final RandomAccessFile toWrite;
		/**
		 * Set once by the constructor; close() releases it.
		 */
		private FileLock lock = null;
		
		public RandomAccessFileOutputStream(File f, long maxLockWaitTime) 
			throws IOException {
			toWrite = new RandomAccessFile(f, "rw");
			try {
				lock = acquireLock(toWrite, f, maxLockWaitTime);
			} finally {
				// No lock means the constructor throws, so the file is closed here.
				if(lock == null) { toWrite.close(); }
			}
		}

		@Override
		public void write(int b) throws IOException {
			toWrite.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			toWrite.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			toWrite.write(b, off, len);
		}

		/**
		 * Writes go straight to the RandomAccessFile with no buffer in this class, so there is
		 * nothing to flush.
		 */
		@Override
		public void flush() throws IOException {
			//N/A
		}

		@Override
		public void close() throws IOException {
			try {
				toWrite.close();
			} finally {
				// Releasing in the finally block frees the lock even when closing the file throws.
				if(lock != null && lock.isValid()) { lock.release(); }
			}
		}
	}
	
	private static class RandomAccessLockingFileInputStream extends InputStream {
		private final RandomAccessFile toRead;
		private FileLock lock = null;
		
		public RandomAccessLockingFileInputStream(File f, long maxLockWaitTime) 
			throws IOException {
			toRead = new RandomAccessFile(f, "rw");
			try {
				lock = acquireLock(toRead, f, maxLockWaitTime);
			} finally {
				// A failed lock attempt leaves lock null, so the file is closed before the
				// exception leaves the constructor.
				if(lock == null) { toRead.close(); }
			}
		}

		@Override
		public int read() throws IOException {
			return toRead.read();
		}

		@Override
		public int read(byte[] b) throws IOException {
			return toRead.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return toRead.read(b, off, len);
		}

		/**
		 * Throwing instead of ignoring the call makes any caller that relies on mark/reset fail at
		 * once.
		 */
		@Override
		public synchronized void mark(int readlimit) {
			throw new UnsupportedOperationException("mark() unsupported");
		}

		@Override
		public synchronized void reset() throws IOException {
			throw new UnsupportedOperationException("reset() unsupported");
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public void close() throws IOException {
			try {
				toRead.close();
			} finally {
				if(lock != null && lock.isValid()) { lock.release(); }
			}
		}
	}
	
	/**
	 * Polls tryLock() every 100 ms until it succeeds or maxLockWaitTime ms have passed. With 1000
	 * ms that is about eleven attempts. Zero or a negative wait means a single attempt. An
	 * interrupt ends the wait with InterruptedIOException and the interrupt flag kept. A lock
	 * already held in this JVM makes tryLock() throw OverlappingFileLockException instead of
	 * waiting.
	 */
	private static FileLock acquireLock(RandomAccessFile raf, 
		File f, long maxLockWaitTime) throws IOException, 
		FileLockTimeoutException {
		FileLock lock = null;
		FileChannel fileChannel =  raf.getChannel();
		long startTime = System.currentTimeMillis();
		// tryLock() runs before the elapsed time is checked, so the call makes at least one lock
		// attempt.
		while((lock = fileChannel.tryLock()) == null && 
			(System.currentTimeMillis() - startTime) < maxLockWaitTime) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting to acquire exclusive lock on file [" + f.getAbsolutePath() + "]");
			}
		}
		// A null lock here means the time limit ran out; the calling constructor's finally block
		// then closes the file.
		if(lock == null) {
			throw new FileLockTimeoutException(f, maxLockWaitTime);
		}
		return lock;
	}
	
}
