/*
 * Sends outgoing request data to the server's output stream and turns I/O failures into
 * SQLExceptions. The connection-based constructor also takes the connection's protocol version and
 * log. send hands the current SysList to the stream and flushes. setWire swaps that buffer and
 * returns the old one. writeHeaderAndSend writes a fixed 14-byte header and a payload straight to
 * the stream, with no wire or log.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * This is a class to handle all output streams
 */
public final class OutStream {
	
	LogFileStream logFile;

	public SysList wire;

	private int protocolVersion = 50;

	OutputStream outputStream;
	
	private CacheConnection connection;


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

	public final synchronized void send(int count) throws SQLException {
		try {
			wire.dumpData(outputStream, count, logFile);		
			outputStream.flush();
		} catch (IOException e) {
			// SQLState 08S01 with vendor code 461 marks a communication-link failure, so callers
			// see an SQLException rather than an IOException.
			throw new SQLException("Communication link failure: "
					+ e.getMessage(), "08S01", 461);
		}
	}

	/**
	 * Returning the replaced buffer lets a caller put it back after a temporary swap.
	 */
	final synchronized SysList setWire(SysList w) {
		SysList old = wire;
		wire = w;
		return old;
	}

	public void writeHeaderAndSend(byte[] header, byte[] buffer, int bufferLength) throws IOException
	{
		// The header is always 14 bytes, so the array must hold at least that many.
		outputStream.write(header, 0, 14);
		outputStream.write(buffer, 0, bufferLength);
		outputStream.flush();		
	}

}
