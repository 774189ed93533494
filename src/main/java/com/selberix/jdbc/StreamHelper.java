/*
 * Uploads a Reader or InputStream through RealStream.sendStream, using server cursor 0 and the
 * given oref as the starting handle; the handle that comes back is discarded.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Static helpers for sending binary and character streams over a connection.
 * 
 */
public class StreamHelper {
	public static void sendBinaryStream(CacheConnection connection, String oref, InputStream s,
			int length) throws SQLException {
		int streamType = Stream.BINARY_INPUT_STREAM;
		int sqlType = Types.LONGVARBINARY;
		RealStream.sendStream(connection, s, length, streamType, sqlType, 0, oref);
	}

	public static void sendCharacterStream(CacheConnection connection, String oref, Reader s,
			int length) throws SQLException {
		// Only this form can take a negative length, because sendStream rejects one for anything
		// but a Reader.
		int streamType = Stream.READER;
		int sqlType = Types.LONGVARCHAR;
		RealStream.sendStream(connection, s, length, streamType, sqlType, 0, oref);
	}
}
