package com.selberix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/** 
 * Implementation of java.sql.Blob for Cache.
 */
public class CacheBlob extends RealStream implements Blob {

	/**
	 * length() answers from the cached size without a server call, so every constructor fetches
	 * the size before the blob is handed out.
	 */
	CacheBlob(CacheConnection conn, byte[] oref, int scn, int streamType,
			int sqlType) throws SQLException {

		super(conn, null, oref, scn, streamType, sqlType, 0);

		getStreamSize();

	}

	/**
	 * A blob with an OID makes getBinaryStream open a fresh stream by OID instead of reading
	 * through this object.
	 */
	CacheBlob(CacheConnection conn, String oid, int scn, int streamType,
			int sqlType) throws SQLException {

		super(conn, oid, null, scn, streamType, sqlType, 0);

		getSize();

	}

	/**
	 * Blob built from a byte array on a server cursor; the type is always LONGVARBINARY.
	 */
	CacheBlob(CacheConnection conn, byte[] oref, int scn)
			throws SQLException {

		super(conn, null, oref, scn, Stream.BINARY_INPUT_STREAM, java.sql.Types.LONGVARBINARY, 0);

		getStreamSize();

	}

	/**
	 * Returns the number of bytes in the blob.
	 * 
	 * @return count of bytes in the blob
	 * @exception SQLException if the stream object is closed.
	 */
	public long length() throws SQLException {

		// The closed check comes first so a freed blob reports SQLState 08003 instead of a stale
		// size.
		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}

		return size;
	}

	/**
	 * Returns part of the blob as an array of bytes.
	 * 
	 * @return the requested bytes of the blob
	 * @exception SQLException if a database access error occurs.
	 */
	public synchronized byte[] getBytes(long pos, int length)
			throws SQLException {
		return getByteStream(pos, length);
	}

	/**
	 * Returns input stream with blob content
	 * 
	 * @return input stream with blob content
	 * @exception SQLException if a database access error occurs.
	 */
	public synchronized InputStream getBinaryStream()
			throws SQLException {

		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}

		if (streamOID != null) {

			return new CacheInputStream(connection, streamOID, cursorNumber, Stream.BINARY_INPUT_STREAM,
					sqlType, 0);

		} else {
			return new CacheInputStream(this);
		}
	}

	/**
	 * Determines the byte position at which a specified byte pattern begins
	 * within the blob.
	 * 
	 * @param pattern
	 *            - the bytes for which to search
	 * @param start
	 *            - the position at which to begin searching
	 * @return the position at which the pattern appears; -1 if pattern was not
	 *         found.
	 * @exception SQLException
	 *                if a database access error occurs.
	 */

	public synchronized long position(byte[] pattern, long start)
			throws SQLException {

		return getPosition(pattern, start);

	}

	/**
	 * Determines the byte position at which the content of the given blob
	 * begins within this blob.
	 */
	public synchronized long position(Blob pattern, long start)
			throws SQLException {

		// The whole pattern blob is read into memory before the search, and the cast narrows its
		// length to int.
		return getPosition(pattern.getBytes(1L, (int) pattern.length()), start);

	}

	/**
	 * Writes blob to the position specified by pos.
	 * 
	 * @return java.io.OutputStream.
	 */
	public OutputStream setBinaryStream(long pos)
			throws SQLException {
		return new CacheOutputStream(this, pos);
	}

	/**
	 * Writes array of bytes in the blob.
	 * 
	 * @param pos
	 *            offset of data beginning.
	 * @param bytes
	 *            array with bytes to write.
	 * @return count of bytes written
	 * @exception SQLException
	 *                if a database access error occurs.
	 */
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	/**
	 * Writes array of bytes in the blob.
	 * 
	 * @param pos
	 *            offset of beginning that data should be written to
	 * @param bytes
	 *            array with bytes to write.
	 * @param offset
	 *            offset of beginning of array
	 * @param len
	 *            number of bytes to be written
	 * @return count of bytes that are really written.
	 * @exception SQLException
	 *                if a database access error occurs.
	 */
	public int setBytes(long pos, byte[] bytes, int offset, int len)
			throws SQLException {
		int count;

		count = sendBytes(pos, bytes, offset, len);
		// The size is refreshed after every write so length() reflects any growth; keep it after
		// sendBytes.
		getStreamSize();

		return count;
	}

	/**
	 * Truncates a blob to a specified size.
	 * 
	 * @param len
	 *            - the length, in bytes, to which the blob is to be truncated.
	 * @exception SQLException
	 *                if a database access error occurs.
	 * 
	 */

	public void truncate(long len) throws SQLException {

		truncateStream(len);
		// Refreshed after truncating so length() reports the new size.
		getStreamSize();

	}

	public void free() throws SQLException {
		try {
			close();
		} catch (Exception e) {
			// Any failure while closing, checked or unchecked, is rethrown as SQLException with
			// SQLState S1000.
			throw new SQLException("Error freeing blob " + e.getMessage(),
					"S1000");
		}
	}

	public InputStream getBinaryStream(long pos, long len)
			throws SQLException {
		// The requested range is copied into memory first and served from a byte array, so a large
		// range costs its full size in heap.
		return new CacheInputStream(getBytes(pos, (int) len), Stream.BINARY_INPUT_STREAM,
				sqlType, 0);
	}

}
