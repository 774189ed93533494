package com.selberix.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Character reader over a Stream; ready stays false when the stream reports no data, so every read
 * returns -1 at once.
 */
public class CacheReader extends Reader {

    Stream stream;
    private boolean closed = false;
    private boolean ready = false;

    /**
     * Normal constructor; reads from a stream object stored in the database,
     * specified by its object reference.
     * Initializes this reader object with an oref and a connection object. The
     * operations are delegated to oref and connection.
     */
    CacheReader(CacheConnection conn, byte[] oref, int scn, int sqlType, int max) throws SQLException {
        init(conn, oref, scn, sqlType, max);
    }


    /**
     * Reads from a stream object specified by its oid; the stream size is
     * obtained right away.
     */
    CacheReader(CacheConnection conn, String oid, int scn, int sqlType, int max) throws SQLException {
        // 4 = character stream
        stream = new RealStream(conn, oid, null, scn, Stream.READER, sqlType, max);
        // get stream size
        ((RealStream)stream).getSize();
        if (stream.size > 0)
            ready = true;
    }


    /**
     * Reads from a stream object available locally.
     */
    CacheReader(Stream stream) throws SQLException {
        this.stream = stream;
        if (this.stream.size > 0)
            ready = true;
        // When only part of the data is held locally the full size is requested from the server;
        // the cast assumes such a stream is a RealStream.
        if (this.stream.size > 0 && this.stream.size != this.stream.available)
            // only part of the data is available locally: get the stream size
            ((RealStream)this.stream).getStreamSize();
    }


    CacheReader(CacheConnection conn, byte[] oref, int scn) throws SQLException {
        init(conn, oref, scn, Types.LONGVARCHAR, 0);
    }


    /**
     * Creates a reader over the given literal.
     */
    CacheReader(String literal) throws SQLException {
        // Character stream type 4 with maxSize 0; the literal is copied, so later changes to the
        // caller's string do not matter.
        stream = new FakeStream(literal.toCharArray(), Stream.READER, Types.LONGVARCHAR, 0);
        ready = true;
    }


    private void init(CacheConnection conn, byte[] oref, int scn, int sqlType, int maxStreamSize) throws SQLException {
        stream = new RealStream(conn, null, oref, scn, Stream.READER, sqlType, maxStreamSize);
        // get the size
        ((RealStream)stream).getStreamSize();
        if (stream.size > 0)
            ready = true;
    }


    /**
     * Throws IOException if this reader has been closed.
     */
    public boolean ready() throws IOException {
        if (closed)
            throw new IOException("This reader object has been closed.");
        return ready;
    }


    public int read() throws IOException {
        char[] buf = new char[1];
        if (read(buf, 0, 1) <= 0)
            return -1;
        return buf[0];
    }

    /**
     * 
     * Reads from the stream until the buffer is filled or the data ends.
     */
    public synchronized int read(char[] buf, int off, int len) throws IOException {
        if (closed)
            throw new IOException("This reader object has been closed.");
        if (!ready)
            return -1;
        if (len == 0)
            return 0;
        try {
            int ret = 0;
            do {
                // Loops because one fetch may return fewer chars than asked; a negative result
                // ends the loop, returning chars already read or the negative value if none were.
                int r = stream.fetchStream(buf, Stream.READER, off + ret, len - ret);
                if (r < 0)
                    return ret == 0 ? r : ret;
                ret = ret + r;
            } while (ret < len);
            return ret;
        } catch (Exception ex) {
            // Any failure from the stream is rethrown as IOException, the only checked type
            // Reader.read may declare.
            throw new IOException("Unable to read stream data.");
        }
    }

    boolean isNull() {
        return stream.isNull();
    }


    /**
     * do nothing if it is already closed
     * 
     */
    public void close() throws IOException {
        if (closed)
            return;
        this.closed = true;
        this.ready = false;
        // Blob and clob streams only give up their read lock here and are not closed; other
        // streams are closed.
        if (stream instanceof CacheBlob || stream instanceof CacheClob)
            // release the read lock
            ((RealStream)stream).releaseReadLock();
        else
            stream.close();
    }


    /**
     * Convert the stream data into a String object.
     * 
     */
    final String toUnicodeString() throws SQLException {
        try {
            // Returns before read(), which would give -1 on a stream that is not ready and break
            // the String length.
            if (stream.size == 0)
                return "";
            // The buffer is sized to stream.size chars; a short read is trimmed by building the
            // String from the returned count only.
            char[] chars = new char[stream.size];
            int len = read(chars);
            return new String(chars, 0, len);
        } catch (Exception e) {
            throw new SQLException("Error read stream data " + e.getMessage(), "S1000");
        }
    }
}
