package com.selberix.jdbc;

import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Types;

public class CacheInputStream extends java.io.InputStream {
	Stream stream = null;
	private boolean closed = false;

	CacheInputStream(CacheConnection con, byte[] oref, int scn, int streamType, int sqlType, int maxSize) throws SQLException {
		stream = new RealStream(con, null, oref, scn, streamType, sqlType, maxSize);
		((RealStream) stream).getStreamSize();
	}

	/**
	 * create a stream object that reads from a Cache stream container
	 *
	 * @param    conn                a  Cacheconnection
	 * @param    h                   a  byte[]
	 * @param    scn                 an int
	 * @exception  SQLException
	 */
	CacheInputStream(CacheConnection conn, byte[] h, int scn, int type) throws SQLException {
		init(conn, h, scn, type);
	}

	CacheInputStream(RealStream s) throws SQLException {
		stream = s;
		if ((stream instanceof CacheBlob)) {
			// Type 1 marks binary data read as longvarbinary (-4); type 0 marks character data
			// read as longvarchar (-1).
			stream.streamType = Stream.BINARY_INPUT_STREAM;
			stream.sqlType = Types.LONGVARBINARY;
		} else {
			stream.streamType = Stream.ASCII_INPUT_STREAM;
			stream.sqlType = Types.LONGVARCHAR;
		}
		// The size is fetched again only when a positive size disagrees with what is available.
		if ((stream.size > 0) && (stream.size != stream.available)) {
			((RealStream) stream).getStreamSize();
		}
	}

	/**
	 * create a stream object that reads from a Cache stream container
	 *
	 * @param    conn                a  Cacheconnection
	 * @param    h                   a  byte[]
	 */
	public CacheInputStream(CacheConnection conn, byte[] h, int type) throws SQLException {
		init(conn, h, 0, type);
	}

	CacheInputStream(byte[] b, int streamType, int sqlType, int maxSize) throws SQLException {
		stream = new FakeStream(b, streamType, sqlType, maxSize);
	}

	// Common constructor
	private void init(CacheConnection conn, byte[] oref, int scn, int type) throws SQLException {
		if (type == Stream.BINARY_INPUT_STREAM) {
			stream = new RealStream(conn, null, oref, scn, Stream.BINARY_INPUT_STREAM, Types.LONGVARBINARY, 0);
		} else {
			stream = new RealStream(conn, null, oref, scn, Stream.ASCII_INPUT_STREAM, Types.LONGVARCHAR, 0);
		}
		((RealStream) stream).getStreamSize();
	}

	/**
	 * create a stream object that reads from a Cache stream container
	 *
	 * @param    con                 a  Cacheconnection
	 * @param    oid                 a  String
	 * @param    scn                 an int
	 * @exception  SQLException
	 */
	CacheInputStream(CacheConnection con, String oid, int scn, int streamType, int sqlType, int maxSize) throws SQLException {
		stream = new RealStream(con, oid, null, scn, streamType, sqlType, maxSize);
		((RealStream) stream).getSize();
	}

	/**
	 * get the number of bytes available from this stream
	 *
	 * @return     the number of available bytes
	 * @exception  IOException
	 */
	public int available() throws java.io.IOException {
		if (closed) {
			throw new java.io.IOException("This input stream object has been closed.");
		}
		return (stream.available());
	}

	/**
	 * read the next byte from stream
	 * @return     the next byte from stream
	 * @exception  IOException
	 */
	public int read() throws java.io.IOException {
		byte b[] = new byte[1];
		// Both 0 and -1 from the bulk read are treated as end of stream here.
		if (read(b, 0, 1) <= 0) {
			return (-1);
		} else {
			// Masking gives 0..255, so a byte of 0xFF is not mistaken for the -1 end marker.
			return (b[0] & 0xff);
		}
	}

	/**
	 * stream reading method
	 * @param b
	 *  original caller's buffer
	 * @param off
	 * @param len
	 * @return     int, number of bytes read
	 * @exception  IOException
	 */
	public synchronized int read(byte b[], int off, int len) throws java.io.IOException {

		if (closed) {
			throw new java.io.IOException("This input stream object has been closed.");
		}
		if (len == 0) {
			return (0);
		}
		int ret = 0;
		try {
			// Keeps fetching until len bytes are filled or the source reports end; a single fetch
			// may return fewer bytes than asked, and callers such as toByte rely on a full buffer.
			for (;;) {
				int l = stream.fetchStream(b, stream.streamType, off + ret,
						len - ret);
				// A negative count means end of data: it is passed on only when nothing was read
				// in this call, otherwise the partial count is returned and the next call reports
				// the end.
				if (l < 0) {
					if (ret == 0) {
						return (l);
					} else {
						return (ret);
					}
				}
				ret += l;
				if (ret >= len) {
					return (ret);
				}
			}
		} catch (Exception e) {
			// Any failure in the fetch, including SQLException, is rethrown as IOException so the
			// InputStream contract holds, keeping only the message.
			throw new java.io.IOException("Unable to read stream data: " + e.getMessage());
		}
	}

	/**
	 * close the stream
	 * @exception  IOException
	 */
	public void close() throws java.io.IOException {
		// Repeated close calls do nothing.
		if (closed) return;
		closed = true;
		// Blob and clob streams only give up their read lock here; other streams are closed
		// outright.
		if (stream instanceof CacheBlob || stream instanceof CacheClob)
			((RealStream) stream).releaseReadLock();
		else
			stream.close();
	}

	boolean isNull() {
		return stream.isNull();
	}

	final String toUnicodeString() throws SQLException {
		try {
			// An empty stream gives an empty string without creating a reader.
			if (stream.size == 0) {
				return ("");
			}
			InputStreamReader isr = new InputStreamReader(this, "UTF-8");
			// The buffer is sized in bytes; UTF-8 never yields more chars than bytes, so it is
			// large enough.
			char[] cb = new char[stream.size];
			// One read may return fewer chars than the stream holds, so reads go on until the end.
			int i = 0, n;
			while (i < cb.length && (n = isr.read(cb, i, cb.length - i)) > 0)
				i += n;
			return new String(cb, 0, i);
		} catch (Exception e) {
			throw new SQLException("Error read stream data " + e.getMessage(), "S1000");
		}
	}

	final byte[] toByte() throws SQLException {
		try {
			byte b[] = new byte[stream.size];
			this.read(b, 0, stream.size);
			return (b);
		} catch (Exception e) {
			throw new SQLException("Error reading stream data.", "S1000");
		}
	}

}
