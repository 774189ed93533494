package com.selberix.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads server replies: a 14-byte header (length, count, id, error) followed by a body that may be
 * split over several parts.
 */
public final class InStream {

    static final int FETCH_DATA  = 1;
    static final int BYTE_STREAM = 2;

    LogFileStream logFile;
    public SysList wire;
    private byte[] header;
    private int messageLength;
    private int ID;
    private int count;
    private int error;
    private byte[] ucs2;
    private CacheConnection connection;
    private int highBit;

    InputStream inputStream;
    private int streamOffset = 0;

    InStream(CacheConnection conn) throws IOException {
        inputStream = conn.inputStream;
        wire = new SysList();
        connection = conn;
        logFile = connection.logFile;
        header = new byte[14];
    }

    /**
     * Creates a new <code>InStream</code> instance.
     *
     * @param i an <code>InputStream</code> value
     * @param l a <code>LogFileStream</code> value
     */
    public InStream(InputStream i, LogFileStream l) throws IOException {
        inputStream = i;
        wire = new SysList();
        connection = null;
        logFile = l;
        header = new byte[14];
    }

    public void setConnection(CacheConnection conn) {
        connection = conn;
        wire.setConnectionInfo(connection.connectionInfo);
    }


   /**
     * Checks to see if an invalid message arrives. If an invalid message is received, the
     * connection is closed.
     *
     * @exception SQLException if an error occurs
     */
    private synchronized void checkHeader(int stmt_id) throws SQLException {
        getHeader();
        messageLength = SysList.read4ByteInt(header, 0);
        count = SysList.read4ByteInt(header, 4);
        ID = SysList.read4ByteInt(header, 8);
        // The high bit of the id marks that another part follows; it is stripped before comparing
        // with the statement id.
        highBit = ID & 0x80000000;
        if (highBit != 0)
            ID &= 0x7fffffff;
        // The error code is stored little-endian in the last two header bytes.
        error = (header[12] & 0xff) | ((header[13] & 0xff) << 8);
        // Java gateway messages are exempt from the count and id checks because they are server
        // callbacks, not replies.
        if (count != connection.messageCount.count && !isJavaGatewayMessage()) {
            invalidMessageReceived();
        }
        if (stmt_id != ID && !isJavaGatewayMessage()) {
            // The connection is closed before throwing so no later call reads a stream that is out
            // of step.
            connection.close();
            throw new SQLException("Invalid Statement Number (452); expected: "+stmt_id + " got: "+ID+". Connection closed", "08S01", 452);
        }
    }

    /**
     * Get only one header from the server (used in
     * getNamespaces for quickHeader info).
     *
     * @exception Exception if an error occurs
     */
    synchronized void quickReadHeader() throws Exception {
        // A short read is completed, since one read can return fewer than the 14 header bytes.
        int hl = inputStream.read(header, 0, 14);
        if ( -1 == hl)
            throw new Exception("Error retrieving info: make sure your server supports GetNamespaces");
        new DataInputStream(inputStream).readFully(header, hl, 14 - hl);
        messageLength = SysList.read4ByteInt(header, 0);
        error = (header[12] & 0xff) | ((header[13] & 0xff) << 8);
        if (error != 0) {
            throw new Exception("Error retrieving info: " + error);
        }
        wire.readData(inputStream, messageLength);
    }

    /**
     * Read a header from the server. If the client is prepared to receive fetch data, the data gets
     * copied directly into the fetchBuffer. If an error message comes back with fetch data pending,
     * the appropriate error message is returned and the fetch data is discarded.
     *
     * @return an <code>int</code> - the returned error code. 0 == no error
     * @exception SQLException if an error occurs
     */
    synchronized int readHeader(int stmt_id, int type, int allowError) throws SQLException {
        // Check each sub-header until the high bit == 0
        highBit = 1;
        try {
            if (type == FETCH_DATA) {
                // Fetch data is appended after any unread fetch data; logOffset marks where this
                // reply starts for the log.
                int logOffset = wire.resetFDRead();
                while (highBit != 0) {
                    checkHeader(stmt_id);
                    wire.readData(inputStream, messageLength);
                    if (logFile != null && highBit == 0) {
                        logFile.dump(wire, logOffset, LogFileStream.LOG_RECEIVED, header);
                    }
                }
            }
            else if (type == BYTE_STREAM) {
                // Clearing ucs2 and streamOffset makes readStream start a fresh buffer for the
                // first part.
                ucs2 = null;
                streamOffset = 0;
                while (highBit != 0) {
                    checkHeader(stmt_id);
                    readStream(messageLength);
                }
            }
            else {
                wire.resetRead();
                while (highBit != 0) {
                    checkHeader(stmt_id);
                    wire.readData(inputStream, messageLength);
                    if (logFile != null && highBit == 0) {
                        logFile.dump(wire, 0, LogFileStream.LOG_RECEIVED, header);
                    }
                }
            }
            if (error == 0) {
                return 0;
            }
            else {
                if (isJavaGatewayMessage()) {
                    // The gateway handles the callback and may itself read the real reply, so 0 is
                    // returned here.
                    javaGatewayCallback(stmt_id, (type == BYTE_STREAM), type, allowError);
                    return 0;
                }
                return connection.processError(error, allowError);
            }
        }
        catch (IOException e) {
            throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
        }
    }


    private boolean isJavaGatewayMessage() {
        // Low byte 89 of the error code identifies a Java gateway callback.
        return (error & 0xff) == 89;
    }

    byte[] getRawBytes() throws SQLException {
        return ucs2;
    }

    /**
     * Read a stream of data from the server into a byte array
     *
     * @param len - amount of data to read
     * @exception IOException if an error occurs
     */
    synchronized void readStream(int len) throws IOException {
        int toRead = len;
        int cb, logOffset = streamOffset;
        // Later parts are appended; the buffer grows to old length plus this part's length.
        if (ucs2 != null && streamOffset != 0) {
            if (streamOffset + len > ucs2.length) {
                byte[] b = new byte[ucs2.length + len];
                logOffset = ucs2.length;
                System.arraycopy(ucs2, 0, b, 0, ucs2.length);
                streamOffset  = ucs2.length;
                ucs2 = b;
            }
        }
        else {
            ucs2 = new byte[len];
            streamOffset = 0;
            logOffset = 0;
        }
        while (len > 0) {
            // Loops because read may return fewer bytes than asked; -1 mid-message means the
            // server dropped the link.
            cb = inputStream.read(ucs2, streamOffset, len);
            if (cb == -1)
                throw new IOException("Server closed communication device");
            streamOffset += cb;
            len -= cb;
        }
        if (logFile != null) {
            logFile.dump(ucs2, logOffset, toRead, LogFileStream.LOG_RECEIVED, header);
        }
    }


    /**
     * Reads the message header.
     *
     * @return an <code>int</code> value
     * @exception Exception if an error occurs
     */
    public synchronized int readHeader() throws Exception {
        wire.resetRead();
        highBit = 1;
        while (highBit != 0) {
                getHeader();
                messageLength = SysList.read4ByteInt(header, 0);
                count = SysList.read4ByteInt(header, 4);
                ID = SysList.read4ByteInt(header, 8);
                highBit = ID & 0x80000000;
                wire.readData(inputStream, messageLength);
        }
        if (logFile != null) {
            logFile.dump(wire, 0, LogFileStream.LOG_RECEIVED, header);
        }
        // The last header byte is returned as a digit, e.g. '3' gives 3.
        return header[13] - '0';
    }

    public final synchronized int readHeaderXEP(boolean readData) throws Exception {
        // Error 0 and 1 are both accepted; any other code means the body holds an error text that
        // is thrown.
        getHeader();
        error = (header[12] & 0xff) | ((header[13] & 0xff) << 8);
        if (error != 1 && error != 0) {
            messageLength = SysList.read4ByteInt(header, 0);
            wire.readData(inputStream, messageLength);
            throw new Exception(wire.getString());
        }
        messageLength = SysList.read4ByteInt(header, 0);
        if (readData && messageLength > 0)
            wire.readData(inputStream, messageLength);
        return error;
    }

    public final synchronized byte[] readBytesXEP() throws Exception {
        ucs2 = null;
        streamOffset = 0;
        readHeaderXEP(false);
        readStream(messageLength);
        return ucs2;
    }
    /**
     * If a message comes in with the wrong message count, then no matter what, CacheSQL will
     * throw an error and close the connection; this method accomplishes that.
     *
     * @exception SQLException if an error occurs
     */
    private synchronized void invalidMessageReceived() throws SQLException {
        try {
            // Drains whatever is already buffered so the log shows the unexpected message before
            // closing.
            if (logFile != null && highBit == 0) {
                int n;
                while (true) {
                    n = inputStream.available();
                    if (n < 1) {
                        logFile.dump(wire, 0, LogFileStream.LOG_RECEIVED, header);
                        break;
                    }
                    wire.readData(inputStream, n);
                }
            }
            int expectedCount = connection.messageCount.count;
            connection.close();
            throw new SQLException("Invalid Message Count (452); expected: "+expectedCount+ " got: "+count + ". Connection closed", "08S01", 452);
        }
        catch (IOException e) {
            throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
        }
    }

    private void javaGatewayCallback(int stmt_id, boolean streamRead, int type, int allowError) throws SQLException {
        try {

            if (streamRead) {
                wire = new SysList(ucs2);
            }
            // The gateway exchange advances the message count, so the saved value is restored
            // afterwards.
            int count = connection.messageCount.count;
            Class[] argTypes = { com.selberix.jdbc.CacheConnection.class, java.lang.Integer.TYPE };
            Integer msgType = new Integer(header[13] - '0');
            Class  gatewayClass = Class.forName("com.selberix.gateway.JavaGateway");
            gatewayClass.getMethod("runJavaGateway", argTypes).invoke(null, new Object[] { connection, msgType });
            connection.messageCount.count = count;
            // Message type 'r' (header byte 114) means the original reply still follows, so it is
            // read with the same arguments; a stream reply read that way stays in ucs2.
            if (msgType.intValue() == 'r' - '0') {
                readHeader(stmt_id, type, allowError);
                if (!streamRead)
                    ucs2 = null;
            }
            else {
                ucs2 = wire.getData();
            }
        }
        catch (Exception e) {
             throw new SQLException("JavaGateway Callback Error: "+e.getMessage(), "08S01", 461);
        }
    }

    private void getHeader() throws SQLException {
        try {
            int hl = inputStream.read(header, 0, 14);
            if (-1 == hl)
                throw new SQLException("Server closed communication device");
            // Keeps reading until all 14 header bytes arrive, since one read can return fewer.
            while (hl != 14) {
                int cb = inputStream.read(header, hl, (14 - hl));
                if (cb == -1)
                    throw new SQLException("Server closed communication device");
                hl += cb;
            }
        }
        catch (IOException e) {
            throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
        }
    }

    synchronized int readStreamHeader(int stmt_id, int type, int allowError, int length) throws SQLException {
        highBit = 1;
        try {
            if (type != BYTE_STREAM)
                throw new SQLException("Invalid message");
            // Only the offset is reset; a leftover ucs2 from an earlier read is reused rather than
            // reallocated.
            streamOffset = 0;
            while (highBit != 0) {
                checkHeader(stmt_id);
                readStream(messageLength);
            }
            if (error == 0) {
                return 0;
            }
            else {
                if (isJavaGatewayMessage()) {
                    javaGatewayCallback(stmt_id, (type == BYTE_STREAM), type, allowError);
                    return 0;
                }
                return connection.processError(error, allowError);
            }
        }
        catch (IOException e) {
            throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
        }
    }

}
