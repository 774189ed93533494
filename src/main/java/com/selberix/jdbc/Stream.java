/*
 * Holds the type, size and read-budget state shared by stream implementations, along with constant
 * codes for stream kinds.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.sql.SQLException;

abstract class Stream {
	public static final int ASCII_INPUT_STREAM = 0;
	public static final int BINARY_INPUT_STREAM = 1;
	public static final int BLOB = 2;
	public static final int CLOB = 3;
	public static final int READER = 4;

	int sqlType;
	int streamType;
	int maxStreamSize;
	int size;
	/**
	 * Starts at 0, so nothing can be fetched until a subclass sets it from a stream size.
	 */
	int available = 0;
	boolean closed;

	Stream(int streamType, int sqlType, int maxStreamSize) {
		this.streamType = streamType;
		this.sqlType = sqlType;
		this.maxStreamSize = maxStreamSize;
		// 0 means no limit
		if (this.maxStreamSize == 0)
			this.maxStreamSize = -1;
		closed = false;
	}

	abstract int fetchStream(Object buf, int streamType, int off, int len) throws SQLException;

	int available() {
		return available;
	}

	abstract boolean isNull();

	abstract void close() throws IOException;

}
