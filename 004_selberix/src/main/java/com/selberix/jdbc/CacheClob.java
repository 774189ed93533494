package com.selberix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Clob view over a server-side stream, reached either by an oid string or by an oref byte array;
 * the other one is always passed as null to RealStream.
 */
public class CacheClob extends RealStream implements Clob {

    /**
     * The size is fetched right away so that length() can answer from the cached field without
     * another server round trip.
     */
    CacheClob(com.selberix.jdbc.CacheConnection conn, byte[] oref, int scn, int streamType, int sqlType) throws SQLException {
        super(conn, null, oref, scn, streamType, sqlType, 0);
        getStreamSize();
    }

    /**
     * The oid form refreshes the size through getSize(), not getStreamSize() as the oref forms do.
     */
    CacheClob(com.selberix.jdbc.CacheConnection conn, String oid, int scn, int streamType, int sqlType) throws SQLException {
        super(conn, oid, null, scn, streamType, sqlType, 0);
        getSize();
    }

    /**
     * Stream type 0 and SQL type -1 are fixed here, so only the connection, reference and scn
     * vary.
     */
    CacheClob(com.selberix.jdbc.CacheConnection conn, byte[] ref, int scn) throws SQLException {
        super(conn, null, ref, scn, Stream.ASCII_INPUT_STREAM, java.sql.Types.LONGVARCHAR, 0);
        getStreamSize();
    }

    /**
     * Return the length of this Clob
     *
     * @return Return the length of this Clob
     */

    public long length() throws SQLException {
        if (closed) throw new SQLException("This stream object is closed", "08003");
        return size;
    }

    /*
    ** Streaming Friendly methods
    */

    /**
     * Return a part of this Clob as a String instance
     *
     *@param pos The offset of the first character from which to retrieve the
     *substring
     *@param len Number of characters to retrieve as a String
     */
    public synchronized String getSubString(long pos, int len) throws SQLException {
        try {
            // The bytes from the server are decoded as UTF-8, so len counts the bytes requested;
            // multi-byte characters yield fewer chars than len.
            return new String(getByteStream(pos, len), "UTF-8");
        }
        catch (Exception ex) {
            // Any failure, including an unsupported encoding or a server error, is rethrown with
            // only its message, so the original cause and SQLState are dropped.
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Return a Java Reader instance used to access the data on the server
     *
     * @return a Java Reader instance used to access the data on the server
     */

    public synchronized Reader getCharacterStream() throws SQLException {
        if (closed) throw new SQLException("This stream object is closed", "08003");
        // When an oid is present the reader opens the stream by oid and cursor instead of sharing
        // this object.
        if (streamOID != null)
            return new com.selberix.jdbc.CacheReader(connection, streamOID, cursorNumber, sqlType, 0);
        return new com.selberix.jdbc.CacheReader(this);
    }

    /**
     * Return a Java InputStream instance used to access the data on the server
     *
     * @return a Java InputStream instance used to access the data on the server
     */

    public synchronized InputStream getAsciiStream() throws SQLException {
        if (closed) throw new SQLException("This stream object is closed", "08003");
        if (streamOID != null)
            return new CacheInputStream(connection, streamOID, cursorNumber, Stream.ASCII_INPUT_STREAM, sqlType, 0);
        return new CacheInputStream(this);
    }

    /**
     * Return a Java Reader instance used to access the data on the server from an offset to an offset + length
     *
     * @param pos    The offset the starting index
     * @param length The offset of the final character relative to the offset
     * @return a Java Reader instance used to access the data on the server from an offset to an offset + length
     */

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        // The length is cast to int, so a length above Integer.MAX_VALUE wraps before the
        // substring is read.
        return new CacheReader(getSubString(pos, (int) length));
    }

    /**
     * Return a starting offset of a pattern that is found in a String stored in this Clob
     *
     * @param pattern pattern to search
     * @param start   offset of the first character from which to search
     * @return the offset of the first occurrence of a pattern
     */
    public synchronized long position(String pattern, long start) throws SQLException {
        // The pattern is encoded as UTF-8, the charset getSubString decodes.
        return getPosition(pattern.getBytes(StandardCharsets.UTF_8), start);
    }

    /**
     * Return an offset of a pattern that is found in a String stored in this Clob
     *
     * @param pattern pattern to search
     * @param start   offset of the first character from which to search
     * @return the offset of the first occurrence of a pattern
     */
    public synchronized long position(Clob pattern, long start) throws SQLException {
        // The whole pattern Clob is read starting at position 1 and then searched as bytes.
        return getPosition(pattern.getSubString(1, (int) pattern.length()).getBytes(StandardCharsets.UTF_8), start);
    }

    /**
     * Writes a String to a Clob
     *
     * @param pos   offset of the first character to insert
     * @param str a string of bytes to write
     */
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    /**
     * Writes a substring to a Clob. The data is written to the server
     *
     * @param pos   offset of the first character to insert
     * @param str The string of bytes to write
     * @param len   Number of characters to write
     */

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        // offset and len count the string's characters; they are sent as UTF-8, the charset
        // getSubString decodes.
        byte[] data = str.substring(offset, Math.min(offset + len, str.length())).getBytes(StandardCharsets.UTF_8);
        int count = sendBytes(pos, data, 0, data.length);
        // The cached size is refreshed after every write, since a write past the end grows the
        // stream.
        getStreamSize();
        return count;
    }

    /**
     * Retrieves a stream to be used to write an ASCII stream to a Clob
     *
     * @param pos offset from which to write
     * @return a stream to be used to write an ASCII stream to a Clob
     */
    public OutputStream setAsciiStream(long pos) throws SQLException {
        return new CacheOutputStream(this, pos);
    }

    /**
     * Retrieves a stream that can be used to write bytes into a Clob
     *
     * @param pos offset from which to write
     * @return a stream that can be used to write bytes into a Clob
     */

    public Writer setCharacterStream(long pos) throws SQLException {
        return new CacheWriter(this, pos);
    }

    /**
     * Truncates the stream to the specified length
     *
     * @param len Length to truncate the stream to
     */
    public void truncate(long len) throws SQLException {
        truncateStream(len);
        // The cached size is refreshed so that length() reflects the truncation.
        getStreamSize();
    }

    public void free() throws SQLException {
        try {
            close();
        }
        catch (Exception e) {
            // Any failure on close is reported with the general SQLState S1000.
            throw new SQLException("Error freeing clob " + e.getMessage(), "S1000");
        }
    }
}
