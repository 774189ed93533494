/*
 * Adapts a Stream to java.io.InputStream: a RealStream is bound to a connection and built from an
 * oref or an oid, and a FakeStream is built from an in-memory byte array. Constructors that build
 * a RealStream call getStreamSize or getSize on it at once. Every read goes through
 * stream.fetchStream. toUnicodeString and toByte use stream.size to turn the whole content into a
 * String decoded as UTF-8 or into a byte array.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Types;

public class CacheInputStream extends InputStream {

	Stream stream = null;

	CacheInputStream(CacheConnection con, byte [] oref, int scn, int streamType, int sqlType, int maxSize) throws SQLException {
		stream = new RealStream(con, null, oref, scn, streamType, sqlType, maxSize);
		((RealStream)stream).getStreamSize();
	}

	CacheInputStream(CacheConnection conn, byte [] h, int scn, int type) throws SQLException {
		init(conn, h, scn, type);
	}
	
	public CacheInputStream(CacheConnection conn, byte[] h, int type) throws SQLException {
		init(conn, h, 0, type);
	}

	CacheInputStream(byte[] b, int streamType, int sqlType, int maxSize) throws SQLException {
		stream = new FakeStream(b,streamType,sqlType,maxSize);
	}
	
	/**
	 * Any type other than BINARY_INPUT_STREAM falls back to an ASCII stream typed LONGVARCHAR, and
	 * both choices pass a maxSize of 0.
	 */
	private void init(CacheConnection conn, byte [] oref, int scn, int type) throws SQLException {
		if (type == Stream.BINARY_INPUT_STREAM) {
			stream = new RealStream(conn, null, oref, scn, Stream.BINARY_INPUT_STREAM, Types.LONGVARBINARY, 0);
		} else {
			stream = new RealStream(conn, null, oref, scn, Stream.ASCII_INPUT_STREAM, Types.LONGVARCHAR, 0);
		}
		((RealStream)stream).getStreamSize();
	}
	
	CacheInputStream(CacheConnection con, String oid, int scn, int streamType, int sqlType, int maxSize) throws SQLException {
		stream = new RealStream(con, oid, null, scn, streamType, sqlType, maxSize);
		((RealStream)stream).getSize();
	}

	@Override
	public int available() throws IOException {
		return stream.available();
	}

	@Override
	public int read() throws IOException {
		// Reads through the array overload, so the single-byte and bulk paths share one loop.
		byte[] b = new byte[1];
	    if (read(b, 0, 1) <= 0) {
	    	return -1;
	    }
	    // Masking maps the signed byte into 0..255, so byte 0xFF returns 255 instead of -1, which
	    // would look like end of stream.
	    return (b[0] & 0xff);
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		try {
			int ret = 0;
			do {
				int l = stream.fetchStream(b,off+ret,len-ret);
				if (l < 0) {
					if (ret == 0) return l;
					else return ret;	
				}
				ret += l;
			} while (ret < len);
			return ret;
		} catch (Exception e) {
			throw new IOException ("Unable to read stream data: " + e.getMessage());
		}
	}
	
	@Override
	public void close() throws IOException {
		stream.close();
	}
	
	boolean isNull() {
		return stream.isNull();
	}
	
	final String toUnicodeString() throws SQLException {
		try {
			// An empty stream returns "" without creating a reader.
			if (stream.size == 0) return "";
			InputStreamReader isr = new InputStreamReader(this, "UTF-8");
			// Sized in chars from the byte count, which suffices because UTF-8 never decodes to
			// more chars than bytes.
			char[] cb= new char[stream.size];
			// One read may return fewer chars than the stream holds, so reads go on until the end.
			int i = 0, n;
			while (i < cb.length && (n = isr.read(cb,i,cb.length-i)) > 0)
				i += n;
			return new String(cb,0,i);
		} catch (Exception e) {
			throw new SQLException("Error read stream data " + e.getMessage(),"S1000");
		}
	}
	
	final byte[] toByte() throws SQLException {
		try {
			// The array length comes from stream.size, so the result holds exactly that many
			// bytes.
			byte[] b = new byte[stream.size];
			read(b,0,stream.size);
			return b;
		} catch (Exception e) {
			throw new SQLException("Error reading stream data.", "S1000");
		}
	}
	
}
