package com.talreria.core.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BufferedInputStream that tells whether it has been closed, so the loader can wait for a
 * reader to finish with a cached file before overwriting it.
 */
public class ClosableBufferedInputStream extends BufferedInputStream {

	/**
	 * Volatile, because a thread other than the one that closes the stream reads it.
	 */
	private volatile boolean closed;

	public ClosableBufferedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public void close() throws IOException {
		super.close();
		// Set only after super.close() returns. If closing throws, the stream still reports itself
		// open.
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
