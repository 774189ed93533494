package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * OutStream class is responsible for writing messages to Cache server.
 */

public final class OutStream
{

  /**
   * Communication channel
   */
  OutputStream outputStream;

  /**
   * Debugging console
   */
  LogFileStream logFile;

  /**
   * Wire format(SysList) writer
   */
  public SysList wire;

  /**
   * Cache Protocol version for backwards compatibility
   */
  private int protocolVersion = CacheConnection.PROTOCOL_VERSION;

  /**
   * Cache Connection
   */
  private CacheConnection connection;

  /**
   * Constructor creating an output stream over the given channel.
   */
  public OutStream(OutputStream output, LogFileStream logStream) {
    this.outputStream = output;
    this.logFile = logStream;
    // Has no connection info until setConnection is called.
    wire = new SysList();
  }

  OutStream(CacheConnection conn) throws IOException {
    this.outputStream = conn.outputStream;
    this.wire = new SysList();
    this.connection = conn;
    // Takes the channel, log and protocol version from the connection, so this stream writes to
    // the same socket as the connection's own streams.
    this.protocolVersion = connection.protocolVersion;
    this.logFile = connection.logFile;
  }

  public void setConnection(CacheConnection conn) {
    this.connection = conn;
    // The wire writer needs the connection info before encoding data for that connection.
    this.wire.setConnectionInfo(conn.connectionInfo);
    this.protocolVersion = connection.protocolVersion;
  }

  /**
   * Send request to server
   *
   * @param msgNbr server message number
   * @throws SQLException on communication failure
   */
  public final synchronized void send(int msgNbr) throws SQLException {
    try {
      // The message number comes from the caller; the wire writer also logs the message when a log
      // file is present.
      wire.dumpData(outputStream, msgNbr, logFile);
      outputStream.flush();
    }
    catch (IOException e) {
      // 08S01 is the SQLState for a communication link failure.
      throw new SQLException("Communication link failure: " +
          e.getMessage(),
          "08S01", 461);
    }
  }

  /**
   * Set the WireFormat to be used.
   * @param w new wire format writer
   * @return the previous wire format writer
   */
  final synchronized SysList setWire(SysList w) {
    // The old writer is handed back so the caller can put it back later.
    SysList old = wire;
    wire = w;
    return old;
  }

  /**
   * Sends the header and the data to Cache server.
   * @param header 14 byte message header
   * @param buffer byte array to send
   * @param bufferLength buffer size
   * @throws IOException
   */
  public void writeHeaderAndSend(byte[] header, byte[] buffer, int bufferLength)
      throws
      IOException {

    // Always writes exactly 14 header bytes; a shorter array throws. This path skips the wire
    // writer and the log.
    outputStream.write(header, 0, 14);
    outputStream.write(buffer, 0, bufferLength);
    outputStream.flush();
  }
}
