package com.selberix.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/** Simulates a character output stream on top of a stream data object.
 *
 */
public class CacheWriter extends Writer {

	private RealStream stream;
	private char[] charArray = null;
	private long position;

	CacheWriter(RealStream stream, long pos) {
		this.stream = stream;
		this.position = pos;
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		if (stream.closed)
			throw new IOException("This stream object is closed.");

		// Writes only collect chars in memory, growing the array each time; nothing is sent until
		// flush() or close().
		if (charArray == null) {
			charArray = new char[len];
			System.arraycopy(cbuf, off, charArray, 0, len);
		}
		else {
			char[] newCharArray = new char[len + charArray.length];
			System.arraycopy(charArray, 0, newCharArray, 0, charArray.length);
			System.arraycopy(cbuf, off, newCharArray, charArray.length, len);
			charArray = newCharArray;
		}
	}

	public void flush() throws IOException {
		if (charArray == null)
			return;

		try {
			// must now import char[] as a String, sent as UTF-8, the charset the clob is read in
			byte[] byteArray = new String(charArray).getBytes("UTF-8");

			stream.sendBytes(position, byteArray, 0, byteArray.length);

			// the written data may extend the stream, so refresh the size
			stream.getStreamSize();
		} catch (SQLException se) {
			throw new IOException(se.getMessage());
		}
	}

	public void close() throws IOException {
		// text not yet flushed is sent before the stream is closed
		if (!stream.closed)
			flush();
		stream.close();
	}
}
