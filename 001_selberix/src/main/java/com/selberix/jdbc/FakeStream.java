/*
 * Holds a private copy of a byte[] or char[] value and hands it out through fetchStream in chunks,
 * each chunk limited by the bytes still available and by the remaining maxStreamSize budget. Both
 * counters shrink as data is copied out. A null source marks SQL NULL by setting size to -1, which
 * isNull tests. close drops the copy and makes later fetches throw. The static sendStream reads a
 * Reader or InputStream into a new array of a given length.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

class FakeStream extends Stream {
    Object data;
    int dataOffset;

    /**
     * Create a fake stream
     * @param source data, if source == null then NULL
     * @param streamType stream type
     * @param sqlType SQL type
     * @param maxSize max stream size, -1 means unlimited
     */
    FakeStream(Object source, int streamType, int sqlType, int maxSize) throws SQLException {
        super(streamType, sqlType, maxSize);
        if (source == null) {
            // Setting available to -1 makes every fetchStream call on a NULL value return -1
            // without touching data.
            size = -1;
            available = -1;
            return;
        }
        if (source instanceof byte[]) {
            size = ((byte[])source).length;
            data = new byte[size];
        }
        else if (source instanceof char[]) {
            size = ((char[])source).length;
            data = new char[size];
        }
        try {
            // If source is neither byte[] nor char[], data stays null and arraycopy throws, which is
            // reported as S1000.
            System.arraycopy(source, 0, data, 0, size);
        }
        catch (Exception e) {
            throw new SQLException("error reading stream data " + e.getMessage(), "S1000");
        }
        available = size;
        dataOffset = 0;
    }

    synchronized int fetchStream(Object b, int off, int len) throws SQLException {
        if (closed)
            throw new SQLException("This stream object is closed", "08003");
        // A budget of 0 ends the stream even if bytes remain. Example: with available 10,
        // maxStreamSize 4 and len 8, the call copies 4 bytes and leaves a budget of 0 and
        // available 6, so the next call returns -1. A budget of -1 means unlimited: it is never
        // used as a cap, and subtracting only makes it more negative.
        if (available > 0 && maxStreamSize != 0) {
            if (len > available) {
                len = available;
            }
            if (maxStreamSize > 0) {
                if (len > maxStreamSize)
                    len = maxStreamSize;
            }
            // The caller's array b must have the same element type as data, or arraycopy throws
            // ArrayStoreException.
            System.arraycopy(data, dataOffset, b, off, len);
            dataOffset += len;
            if (maxStreamSize != 0)
                maxStreamSize -= len;
            available -= len;
            return len;
        }
        return -1;
    }

    boolean isNull() {
        return size == -1;
    }

    synchronized void close() throws IOException {
        if (closed)
            return;
        size = 0;
        data = null;
        dataOffset = 0;
        available = 0;
        closed = true;
    }

    static Object sendStream(Object x, int length, int streamType) throws IOException {
        int cb, pos = 0;
        // stream type 4 is character data read through a Reader
        if (streamType == READER) {
            // If the Reader or InputStream ends early, the loop stops and the array keeps its full
            // length with zero-filled tail elements. A length of 0 returns an empty array without
            // reading.
            Reader r = (Reader)x;
            char[] temp = new char[length];

            while (length > 0) {
                cb = r.read (temp, pos, length);
                if (cb == -1) break;
                pos += cb;
                length -= cb;
            }
            return temp;
        }
        InputStream s = (InputStream)x;
        byte[] temp = new byte[length];

        while (length > 0) {
            cb = s.read (temp, pos, length);
            if (cb == -1) break;
            pos += cb;
            length -= cb;
        }
        return temp;
     }
}
