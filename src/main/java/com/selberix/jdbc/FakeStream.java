package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Pseudo stream object; represents a stream object which is not stored in the database.
 * 
 * 
 */
class FakeStream extends Stream {
    
    // local copy of the stream data
    Object data;

    int dataOffset;

    /**
     * size is the size of the data field, or -1 if it is null
     */
    FakeStream(Object data, int streamType, int sqlType, int maxSize) throws SQLException {
        super(streamType, sqlType, maxSize);
        // Null data is stored as size and available of -1, which isNull() reports.
        if (data == null) {
            size = -1;
            available = -1;
            return;
        }
        if (data instanceof byte[]) {
            size = ((byte[]) data).length;
            this.data = new byte[size];
        }
        else if (data instanceof char[]) {
            size = ((char[]) data).length;
            this.data = new char[size];
        }
        try {
            // the call to arraycopy will throw on error
            System.arraycopy(data, 0, this.data, 0, size);
        }
        catch (Exception e) {
            throw new SQLException("error reading stream data " + e.getMessage(), "S1000");
        }
        available = size;
        dataOffset = 0;
    }


    /**
     * Retrieves up to "length" characters or bytes.
     * destination is a byte[] or char[] object passed by a client method
     * We return -1 if we have reached the end of the stream, otherwise the actual number of characters read
     */
    synchronized int fetchStream(Object destination, int streamType, int off, int length) throws SQLException {
        if (closed)
            throw new SQLException("This stream object is closed", "08003");
        // A remaining max size of exactly 0 means the limit is used up; a negative value means no
        // limit.
        if (available <= 0 || maxStreamSize == 0)
            // nothing left to read
            return -1;
        // do not read past the available data
        if (length > available)
            length = available;
        // this may limit the return value (and set the return value accordingly)
        if (maxStreamSize > 0 && length > maxStreamSize)
            length = maxStreamSize;
        // at this point, length > 0 (there is data to read)
        // copy data to the buffer
        System.arraycopy(data, dataOffset, destination, off, length);
        dataOffset += length;
        // Subtract length from the remaining maxStreamSize
        if (maxStreamSize != 0)
            maxStreamSize = maxStreamSize - length;
        available = available - length;
        // return the number of characters read (> 0)
        return length;
    }

    boolean isNull() {
        return (size == -1);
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


    /**
     * Return an object representing the data obtained from the source of a data stream (Reader, InputStream).
     * note: If the stream is empty, we return an object with size 0.  We never return null.
     */
    static Object sendStream(Object stream, int size, int streamType) throws IOException {

        int position = 0;
        if (streamType == READER) {
            // character stream: source data read from a Reader object
            Reader reader = (Reader) stream;
            int n = 0;
            char[] buffer = new char[size];
            // Reads until size items arrive or the source ends; on early end the rest of the array
            // stays zero-filled and keeps its full length.
            while (size > 0) {
                n = reader.read(buffer, position, size);
                if (n == -1)
                    break;
                position = position + n;
                size = size - n;
            }
            return buffer;
        }
        InputStream in = (InputStream) stream;
        int n = 0;
        byte[] buffer = new byte[size];
        while (size > 0) {
            n = in.read(buffer, position, size);
            if (n == -1)
                break;
            position = position + n;
            size = size - n;
        }
        return buffer;
    }
}
