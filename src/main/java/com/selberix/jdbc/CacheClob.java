package com.selberix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

public class CacheClob extends RealStream implements Clob {

	/**
	 * As in CacheBlob, length() returns a cached size, so each constructor fetches it before
	 * returning.
	 */
	CacheClob(CacheConnection conn, byte[] oref, int scn, int streamType,
			int sqlType) throws SQLException {

		super(conn, null, oref, scn, streamType, sqlType,
				0);

		getStreamSize();

	}

	CacheClob(CacheConnection conn, String oid, int scn, int streamType,
			int sqlType) throws SQLException {

		super(conn, oid, null, scn, streamType, sqlType,
				0);

		getSize();

	}

	CacheClob(CacheConnection conn, byte[] oref, int scn)
			throws SQLException {

		super(conn, null, oref, scn, Stream.ASCII_INPUT_STREAM,
				java.sql.Types.LONGVARCHAR, 0);

		getStreamSize();

	}

	/**
	 * Returns the number of characters in the clob
	 * 
	 * @return count of chars in the clob
	 * @exception SQLException
	 *                if the stream object is closed.
	 */

	public long length() throws SQLException {
		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}

		return size;
	}

	/**
	 * Returns part of the clob as a string decoded from UTF-8.
	 * 
	 * @return the requested part of the clob
	 * @exception SQLException
	 *                if a database access error occurs.
	 */

	public synchronized String getSubString(long pos, int length)
			throws SQLException {

		try {
			byte[] data = getByteStream(pos, length);

			// A null result is passed through as a null string, not an empty one.
			if (data == null) {
				return null;
			}

			// Decoding is always UTF-8, so length counts bytes fetched, not characters; a
			// multi-byte character cut at either end of the range decodes to a replacement
			// character.
			return new String(data, "UTF-8");
		} catch (Exception ex) {
			// Every failure, decoding included, becomes a SQLException without an SQLState.
			throw new SQLException(ex.getMessage());
		}

	}

	/**
	 * Returns a reader over the clob content.
	 * 
	 * @return reader with clob content
	 * @exception SQLException
	 *                if a database access error occurs.
	 */

	public synchronized Reader getCharacterStream()
			throws SQLException {

		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}

		// With an OID the reader opens its own stream by OID; otherwise it reads through this
		// object.
		if (streamOID != null) {
			return new CacheReader(connection, streamOID, cursorNumber,
					sqlType, 0);
		} else {
			return new CacheReader(this);
		}
	}

	/**
	 * 
	 * see synopsis getCharacterStream()
	 */
	public synchronized InputStream getAsciiStream()
			throws SQLException {

		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}

		if (streamOID != null) {
			return new CacheInputStream(connection, streamOID, cursorNumber, Stream.ASCII_INPUT_STREAM,
					sqlType, 0);
		} else {
			return new CacheInputStream(this);
		}
	}

	/**
	 * Determines the byte position at which a specified pattern begins
	 * within the clob.
	 * 
	 * @param pattern
	 *            - the string for which to search
	 * @param start
	 *            - the position at which to begin searching
	 * @return the position at which the pattern appears; -1 if pattern was not
	 *         found.
	 * @exception SQLException
	 *                if a database access error occurs.
	 */

	public synchronized long position(String pattern, long start)
			throws SQLException {
		// The pattern is encoded as UTF-8, as the stored text is, and the result is a byte
		// position.
		return getPosition(pattern.getBytes(StandardCharsets.UTF_8), start);
	}

	public synchronized long position(Clob pattern, long start)
			throws SQLException {

		return getPosition(pattern.getSubString(1, (int) pattern.length())
				.getBytes(StandardCharsets.UTF_8), start);

	}

	/**
	 * Writes a string in the clob.
	 * 
	 * @param pos
	 *            offset of data beginning.
	 * @param str
	 *            string to write.
	 * @return count of bytes written
	 * @exception SQLException
	 *                if a database access error occurs.
	 */
	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str.length());
	}

	/**
	 * Writes part of a string in the clob.
	 * 
	 * @param pos
	 *            offset of beginning that data should be written to
	 * @param str
	 *            string to write.
	 * @param offset
	 *            offset of the first character of the string to write
	 * @param len
	 *            number of characters to be written
	 * @return count of bytes that are really written.
	 * @exception SQLException
	 *                if a database access error occurs.
	 */
	public int setString(long pos, String str, int offset, int len)
			throws SQLException {

		int count;

		// offset and len count the string's characters; they are sent as UTF-8, the charset
		// getSubString decodes.
		byte[] data = str.substring(offset, Math.min(offset + len, str.length()))
				.getBytes(StandardCharsets.UTF_8);
		count = sendBytes(pos, data, 0, data.length);
		// Size refreshed after the write so length() stays current.
		getStreamSize();

		return count;
	}

	public OutputStream setAsciiStream(long pos)
			throws SQLException {

		return new CacheOutputStream(this, pos);

	}

	public Writer setCharacterStream(long pos)
			throws SQLException {

		return new CacheWriter(this, pos);

	}

	/**
	 * Truncates a clob to a specified size.
	 * 
	 * @param len
	 *            - the length to which the clob is to be truncated.
	 * @exception SQLException
	 *                if a database access error occurs.
	 * 
	 */
	public void truncate(long len) throws SQLException {

		truncateStream(len);
		getStreamSize();

	}

	public void free() throws SQLException {
		try {
			close();
		} catch (Exception e) {
			throw new SQLException("Error freeing clob " + e.getMessage(),
					"S1000");
		}
	}

	public Reader getCharacterStream(long pos, long len)
			throws SQLException {
		// The whole range is decoded into a String first and the reader serves it from memory.
		return new CacheReader(getSubString(pos, (int) len));
	}

}
