package com.selberix.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

/**
 *  A Reader instance can be created for text/char stream objects using methods in a ResultSet or CallableStatement.
 * Use the CacheBlob class to create a Blob instance to fetch stream data as an byte array.
 */
public class CacheReader extends Reader {
	/**
	 * Becomes true only when the stream reports a positive size, so an empty stream reads as
	 * end-of-stream at once.
	 */
	private boolean ready = false;
	Stream stream;

	CacheReader(CacheConnection conn,
		byte[] oref,
		int scn,
		int sqlType,
		int max) throws SQLException {
		init(conn, oref, scn, sqlType, max);
	}
	CacheReader(CacheConnection conn,
		String oid,
		int scn,
		int sqlType,
		int max) throws SQLException {
		// The oid form asks for the size with getSize, while the oref form in init uses
		// getStreamSize.
		stream = new RealStream(conn, oid, null, scn, Stream.READER, sqlType, max);
		((RealStream) stream).getSize();
		if (stream.size > 0)
			ready = true;
	}

	CacheReader(CacheConnection conn, byte[] oref, int scn)
		throws SQLException {
		init(conn, oref, scn, Types.LONGVARCHAR, 0);
	}

	CacheReader(String text) throws SQLException {
		// A Reader over text already in memory, so it is ready even when the text is empty.
		stream = new FakeStream(text.toCharArray(), Stream.READER, Types.LONGVARCHAR, 0);
		ready = true;
	}

	private void init(
		CacheConnection conn,
		byte[] oref,
		int scn,
		int sqlType,
		int max)
		throws SQLException {
		stream = new RealStream(conn, null, oref, scn, Stream.READER, sqlType, max);
		((RealStream) stream).getStreamSize(); // get stream size
		if (stream.size > 0)
			ready = true;
	}

	/**
	 * Check to see if this Reader is ready.
	 *
	 * @return true if the next read() is guaranteed not to block for input, false otherwise.
	 */
	public boolean ready() {
		return ready;
	}

	/**
	 * Reads a single character.
	 *
	 * @return The character read, or -1 if the end of the stream has been reached.
	 * 
	 * @exception java.io.IOException If I/O errors occur.
	 */
	public int read() throws IOException {
		char[] buf = new char[1];
		// Both -1 and a zero-length read are reported as end of stream.
		if (read(buf, 0, 1) <= 0)
			return (-1);
		else
			return ((int) buf[0]);
	}

	/**
	 * Read data from the stream.
	 *
	 * @param c The destination buffer.
	 * @param off The offset at which to start storing characters.
	 * @param len The maximum number of characters to read.
	 * @return The number of characters read, or -1 if the end of the stream has been reached.
	 * 
	 * @exception java.io.IOException If an I/O error occurs.
	 */

	public synchronized int read(char[] c, int off, int len)
		throws IOException {
		// A reader that is closed or was created over an empty stream always reports end of
		// stream.
		if (!ready)
			return (-1);
		if (len == 0)
			return (0);
		try {
			// keep fetching until the buffer is full or the stream ends
			int count, ret = 0;
			// Keeps fetching until len characters arrive or the stream ends, so a short count
			// means the end was reached.
			do {
				if ((count = stream.fetchStream(c, off + ret, len
					- ret)) < 0) {
					// On a partial read the characters already copied are returned, and end of
					// stream is reported on the next call.
					if (ret == 0)
						return (count);
					else
						return (ret);
				}
				ret += count;
			} while (ret < len);
			return (ret);
		} catch (Exception e) {
			// The cause is dropped, and only the generic message reaches the caller.
			throw new IOException("Unable to read stream data.");
		}
	}

	boolean isNull() {
		return stream.isNull();
	}

	final String toUnicodeString() throws SQLException {
		try {
			if (stream.size == 0)
				return "";
			// The buffer is sized from the reported stream size, so a size above Integer.MAX_VALUE
			// does not fit in the cast.
			char[] chars = new char[(int) stream.size];
			// If the stream is shorter than its reported size, the string holds only the n
			// characters that were read.
			int n = read(chars);
			return new String(chars, 0, n);
		} catch (Exception e) {
			throw new SQLException("Error read stream data " + e.getMessage(), "S1000");
		}
	}

	/**
	 * Close the stream
	 */
	public void close() throws IOException {
		stream.close();
		// After close, read returns -1 because ready is false.
		ready = false;
	}
}
