package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Sends messages built in wire to the server and flushes after each one.
 */
public final class OutStream {
   LogFileStream logFile;
    public SysList wire ;
    /**
     * Default used only when no connection supplies its own protocol version.
     */
    private int protocolVersion = CacheConnection.PROTOCOL_VERSION;
    OutputStream outputStream;
    private CacheConnection connection;

   /**
     * Creates a new <code>OutStream</code> instance.
     *
     * @param output an <code>OutputStream</code> value
     * @param logStream a <code>LogFileStream</code> value
     */
    public OutStream(OutputStream output, LogFileStream logStream) {
        outputStream = output;
        logFile = logStream;
        wire = new SysList();
    }

    OutStream(CacheConnection conn) throws IOException {
        outputStream = conn.outputStream;
        wire = new SysList();
        connection = conn;
        protocolVersion = connection.protocolVersion;
        logFile = connection.logFile;
    }

    public void setConnection(CacheConnection conn) {
        connection = conn;
        wire.setConnectionInfo(conn.connectionInfo);
        protocolVersion = connection.protocolVersion;
    }

    /**
     * Sends a message down the wire.
     *
     * @param count an <code>int</code> value
     * @exception SQLException if an error occurs
     */
	public final synchronized  void send(int count) throws SQLException {
        try {
            // The count goes with the message so the server can match the reply; logging happens
            // inside dumpData.
            wire.dumpData(outputStream, count, logFile);
            outputStream.flush();
        }
        catch (IOException e) {
            throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
	}

    /**
     * Replaces the Wire object.
     *
     * @param w a <code>SysList</code> value - the new Wire object.
     * @return a <code>SysList</code> value - the old Wire object.
     */
    final synchronized SysList setWire(SysList w) {
        // Callers can swap in another list and get the previous one back to restore it later.
        SysList old = wire;
        wire = w;
        return old;
    }

}
