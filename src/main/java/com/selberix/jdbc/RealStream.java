/*
 * Reads, writes and manages a stream value held on the server for one column, identified by an OID
 * and a handle the server returns. Each instance method follows one pattern: under the
 * connection.messageCount lock it writes a header with the cursor number and an opcode to its own
 * OutStream wire, adds parameters, sends, then reads the reply through its own InStream. getSize
 * opens the stream and obtains the handle and size that fetchStream, getByteStream and the other
 * calls rely on; close releases the handle. The static sendStream uploads client data in chunks
 * through the connection's shared outMessage and inMessage instead.
 */
package com.selberix.jdbc;

import com.selberix.util.ListUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * This class is designed to keep necessary information about stream
 * associated with the certain JDBC column.
 */

class RealStream extends Stream
{

  /** reference to main connection (in order to have possibility
   * to use InStream, OutStream and connectionInfo)
   */
  CacheConnection connection;

  /** stream OID */
  String streamOID;

  /** stream handle */
  Object streamHandle = null;

  /** Server cursor number */
  int cursorNumber = 0;
  /**
   * Per-stream reader and writer built over the connection's streams; every request and reply
   * through them is made while holding connection.messageCount so traffic from different objects
   * cannot interleave on the shared channel.
   */
  InStream input;
  OutStream output;

  // constructor
  RealStream(CacheConnection conn, String oid, Object handle, int scn, int streamType, int sqlType, int maxStreamSize) throws SQLException {
    super(streamType, sqlType, maxStreamSize);

    this.connection = conn;
    try {
      output = new OutStream(connection);
      output.wire.setConnectionInfo(connection.connectionInfo);
      input = new InStream(connection);
      input.wire.setConnectionInfo(connection.connectionInfo);
    }
    catch (IOException e) {
      // Failure to build the streams is reported with SQLState 08S01 and vendor code 461, the same
      // codes OutStream.send uses for a communication failure.
      throw new SQLException(
          "[Cache JDBC] Communication link failure: " +
              e.getMessage(),
          "08S01", 461);
    }
    this.streamOID = oid;
    this.streamHandle = handle;
    this.cursorNumber = scn;
  }

  // method for getting a size of the stream
  final synchronized void getSize()
      throws SQLException {
    try {
      // Holding messageCount keeps this request and its reply together as one exchange; the
      // counter also supplies the message number passed to send.
      synchronized (connection.messageCount) {
        // writing header
        output.wire.writeHeader(cursorNumber, CacheConnection.OPEN_STREAM);
        // setting parameter
        output.wire.set(streamOID);
        // sending header and data
        output.send(connection.messageCount.getCount());
        // readind header
        if (input.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_403) == CacheConnection.ALLOW_ERROR_403) {
          // A reply with the ALLOW_ERROR_403 code means the value is null: size -1 makes isNull
          // return true and no handle is read.
          size = -1;
          input.wire.isNull = true;
          return;
        }
        // The reply carries the handle first, then the size; the handle is needed by every later
        // call, and available starts at the full size.
        streamHandle = input.wire.getByte();
        size = input.wire.getInt();
        available = size;
      }
    }
    catch (Exception e) {
      throw new SQLException("Error reading stream data: "+ e.getMessage());
    }
  }

  /**
   * Getting stream size.
   */
  final synchronized void getStreamSize()
      throws SQLException {

    // Needs the handle set by getSize or the constructor, since the request has no other way to
    // name the stream.
    if (streamHandle == null) {
      throw new SQLException("Null stream handle");
    }
    try {
      synchronized (connection.messageCount) {
        output.wire.writeHeader(cursorNumber, CacheConnection.GET_STREAM_SIZE);
        output.wire.setParameter(streamHandle);
        output.send(connection.messageCount.getCount());
        if (input.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_403) == CacheConnection.ALLOW_ERROR_403) {
          size = -1;
          input.wire.isNull = true;
          return;
        }
        size = input.wire.getInt();
        available = size;
      }
    }
    catch (Exception e) {
      throw new SQLException("Error reading stream data: "+ e.getMessage());
    }
  }

  /**
   * Returns stream as byte array
   */
  synchronized byte[] getByteStream(long pos, int len)
      throws SQLException {
    if (closed) {
      throw new SQLException(
          "This stream object is closed.", "08003");
    }
    // pos is 1-based. An empty stream returns an empty array before pos is checked; pos beyond
    // size, which includes any pos of 0 or more on a null stream with size -1, returns null.
    if (size == 0) {
      return new byte[0];
    }
    if (pos > size) {
      return null;
    }
    if (len < 0 || pos <= 0) {
      throw new SQLException(
          "Invalid parameters: pos = " + pos + " len = " + len);
    }
    // Clamps len to the bytes left from pos on. Example: size 10, pos 8, len 5 gives 10 - 8 = 2 <
    // 5, so len = 3, covering bytes 8 to 10.
    if (size - pos < len) {
      len = (int) (size - pos + 1);
    }

    synchronized (connection.messageCount) {
      output.wire.writeHeader(cursorNumber, CacheConnection.STREAM_GET_BYTES);
      // set parameters
      output.wire.setParameter(streamHandle);
      output.wire.set(pos);
      output.wire.set(len);
      // send data
      output.send(connection.messageCount.getCount());
      // read data
      input.readStreamHeader(cursorNumber, InStream.BYTE_STREAM, 0, len);
      // readStreamHeader is told to expect len bytes; getRawBytes then hands back that payload.
      return input.getRawBytes();
    }
  }

  /** Return position of the pattern according to the start point*/
  long getPosition(byte[] pattern, long start)
      throws SQLException {
    if (closed) {
      throw new SQLException(
          "This stream object is closed.", "08003");
    }
    // Empty or null streams answer -1 without contacting the server.
    if (size <= 0) {
      return -1;
    }
    synchronized (connection.messageCount) {
      // header
      output.wire.writeHeader(cursorNumber,
          CacheConnection.STREAM_GET_POSITION);
      // set parameters
      output.wire.setParameter(streamHandle);
      output.wire.set(start);
      output.wire.set(pattern);
      // send
      output.send(connection.messageCount.getCount());
      // read
      input.readHeader(cursorNumber, 0, 0);
      return input.wire.getLong();
    }
  }


  @Override
  synchronized int fetchStream(Object b, int streamType, int off, int len)
      throws SQLException {
    if (closed) {
      throw new SQLException(
          "This stream object is closed.", "08003");
    }
    // maxStreamSize of 0 means the limit is used up, while a negative value never clamps. Example:
    // available 100, maxStreamSize 40, len 64 gives len 40; after 40 are consumed maxStreamSize is
    // 0 and the next call returns -1.
    if (available <= 0 || maxStreamSize == 0) {
      return -1;
    }
    if (len > available) {
      len = available;
    }
    if (maxStreamSize > 0 && len > maxStreamSize) {
      len = maxStreamSize;
    }

    synchronized (connection.messageCount) {
      // writing header
      output.wire.writeHeader(cursorNumber, CacheConnection.READ_STREAM);
      // setting parameter
      output.wire.setParameter(streamHandle);
      output.wire.set(len);
      //  send header
      output.send(connection.messageCount.getCount());
      // reading
      if (input.readStreamHeader(cursorNumber, InStream.BYTE_STREAM, CacheConnection.ALLOW_ERROR_403,
          len) == CacheConnection.ALLOW_ERROR_403) {
        return -1;
      }
      byte[] stream = input.getRawBytes();
      // Converts the raw reply into b according to streamType; the count it returns is subtracted
      // from both available and the size limit.
      int consumed = RealStream.readStream(stream, b, off, len, streamType, sqlType);
      available -= consumed;
      if (maxStreamSize != 0) {
        maxStreamSize -= consumed;
      }
      return consumed;
    }
  }

  @Override
  boolean isNull() {
    // size -1 is the null marker set by getSize or getStreamSize; otherwise the null flag of the
    // last reply decides.
    if (size == -1) {
      return true;
    }
    else {
      return input.wire.isNull;
    }
  }

  @Override
  synchronized void close()
      throws IOException {
    if (closed == true) {
      return;
    }
    // Size and OID are cleared before the request is sent, but closed is set only after send
    // succeeds; no reply is read for CLOSE_STREAM.
    size = 0;
    streamOID = null;
    try {
      synchronized (connection.messageCount) {
        output.wire.writeHeader(cursorNumber, CacheConnection.CLOSE_STREAM);
        output.wire.setParameter(streamHandle);
        output.send(connection.messageCount.getCount());
      }
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
    streamHandle = null;
    connection = null;
    available = 0;
    closed = true;
  }


  static Object sendStream(CacheConnection connection, Object s, int length,
      int streamType, int sqlType, int serverCursorNumber)
      throws SQLException {
    // A null handle makes the server start a new stream, since sendStream replaces it with 0.
    return sendStream(connection, s, length, streamType, sqlType, serverCursorNumber, null);
  }

  /**
   * Reads up to streamSize bytes of the stream into a byte array and
   * returns it.
   */
  static Object sendStreamImmediate(InputStream stream, int streamSize, int dataType) throws SQLException {
    // Reads until streamSize bytes arrive or the stream ends. Example: streamSize 10 with 6 bytes
    // then -1 leaves 4 trailing zero bytes in the result.
    byte[] byteArray = new byte[streamSize];
    int numBytesLeftToRead = streamSize;
    while (numBytesLeftToRead > 0) {
      try {
        int numBytesRead = stream.read(byteArray, streamSize - numBytesLeftToRead, numBytesLeftToRead);
        if (numBytesRead == -1) {
          break;
        }
        numBytesLeftToRead -= numBytesRead;
      }
      catch (IOException ex) {
        throw new SQLException("Error sending stream");
      }
    }
    // Streams that support mark, other than BufferedInputStream, are reset so the caller can read
    // them again; a failing reset is ignored.
    if (stream.markSupported() && !(stream instanceof BufferedInputStream)) {
      try {
        stream.reset();
      }
      catch (Exception e) {
      }
      ;
    }
    return byteArray;
  }

  /**
   * @param connection - connection used to send the stream
   * @param s - stream object to send (Reader or InputStream)
   * @param length - stream size (bytes), negative to read a Reader until its end
   * @param streamType - 0 ASCII, 1 binary, 4 character, other values are sent as character data
   * @param sqlType - used to access default encoding only
   * @param serverCursorNumber - server cursor number receiving stream
   * @param streamHandle - stream handle to send
   * @return stream handler object
   * @throws SQLException
   */
  static Object sendStream(CacheConnection connection, Object s, int length, int streamType,
      int sqlType, int serverCursorNumber, Object streamHandle)
      throws SQLException {

    // Handle 0 asks the server for a new stream; each chunk's reply returns the handle used for
    // the next chunk and returned at the end.
    if (streamHandle == null) {
      streamHandle = new Integer(0);
    }
    try {
      while (true) {
        int bytesToSend;

        // Chunks are capped at 10,000,000, and a negative length always asks for a full chunk.
        // Example: length 25,000,000 sends 10,000,000, 10,000,000 and 5,000,000, then stops when
        // length reaches 0.
        if (length < 0 || length > 10000000) {
          bytesToSend = 10000000;
        }
        else {
          bytesToSend = length;
        }
        // below piece of code is synchronized since
        // outMessage is shared by the connection
        synchronized (connection.messageCount) {
          // Readers go through writeReader with the character opcode, binary input streams use the
          // binary opcode, and every other type is written from an InputStream with streamType and
          // sqlType but labelled as character data.
          if (streamType == Stream.READER) { // character stream
            connection.outMessage.wire.writeHeader(serverCursorNumber, CacheConnection.STORE_CHARACTER_STREAM);
            connection.outMessage.wire.setParameter(streamHandle);
            connection.outMessage.wire.writeReader((Reader) s, bytesToSend);
          }
          else if (streamType == Stream.BINARY_INPUT_STREAM) { // binary stream
            connection.outMessage.wire.writeHeader(serverCursorNumber, CacheConnection.STORE_BINARY_STREAM);
            connection.outMessage.wire.setParameter(streamHandle);
            connection.outMessage.wire.writeInputStream((InputStream) s, bytesToSend, streamType, sqlType);
          }
          else {
            connection.outMessage.wire.writeHeader(serverCursorNumber, CacheConnection.STORE_CHARACTER_STREAM);
            connection.outMessage.wire.setParameter(streamHandle);
            connection.outMessage.wire.writeInputStream((InputStream) s, bytesToSend, streamType, sqlType);
          }
          connection.outMessage.send(connection.messageCount.getCount());
          // read stream handler
          connection.inMessage.readHeader(serverCursorNumber, 0, 0);
          // The shared outMessage writer is reset after the reply is read so the next request does
          // not carry this chunk's data.
          connection.outMessage.wire.reset();
          streamHandle = connection.inMessage.wire.getByte();
        }
        if (length >= 0) {
          length -= bytesToSend;
          if (length == 0) {
            break;
          }
        }
        else {
          // With unknown length, one character is read to test for the end; if data remains it is
          // pushed back through a PushbackReader that replaces s, so the next chunk starts with
          // it. Non-Reader sources reach the exception only after their first chunk has been sent.
          if (streamType == Stream.READER) {
            Reader r = (Reader) s;
            int c = r.read();
            if (c < 0) {
              break;
            }
            PushbackReader pb;
            if (r instanceof PushbackReader) {
              pb = (PushbackReader) r;
            }
            else {
              pb = new PushbackReader(r);
            }
            pb.unread(c);
            s = pb;
            continue;
          }
          throw new SQLException("Negative length supported only with Reader.",
              "S1000");
        }
      }
      if (streamType != Stream.READER) {
        if (((InputStream) s).markSupported() && !(s instanceof BufferedInputStream)) {
          try {
            ((InputStream) s).reset();
          }
          catch (Exception e) {
          }
          ;
        }
      }
      return streamHandle;
    }
    catch (Exception e) {
      // Any exception raised inside, including the SQLException above, is printed and rethrown as
      // a new SQLException carrying only its message.
      e.printStackTrace();
      throw new SQLException("Error writing stream: " + e.getMessage());
    }
  }

  int sendBytes(long pos, byte[] bytes, int offset, int len)
      throws SQLException {

    if (closed) {
      throw new SQLException(
          "This stream object is closed.", "08003");
    }
    // pos is 1-based here and sent 0-based below, so pos 1 becomes 0.
    if (pos < 1) {
      throw new SQLException(
          "pos cannot be less than 1: " + pos);
    }
    if (offset > bytes.length) {
      throw new SQLException(
          "Offset value greater then the length of the byte array: " + offset);
    }
    // Clamps len to the bytes after offset. Example: array length 10, offset 4, len 8 gives len 6.
    if (offset + len > bytes.length) {
      len = bytes.length - offset;
    }
    synchronized (connection.messageCount) {
      // header
      output.wire.writeHeader(cursorNumber, CacheConnection.STREAM_SET_BYTES);
      // paramters
      output.wire.setParameter(streamHandle);
      output.wire.set(pos - 1);
      output.wire.set(len);
      // Only the len bytes from offset on are appended.
      output.wire.appendBytes(Arrays.copyOfRange(bytes, offset, offset + len));
      // send
      output.send(connection.messageCount.getCount());
      // get result
      input.readHeader(cursorNumber, 0, 0);
      // The int read from the reply is returned to the caller.
      return input.wire.getInt();
    }
  }

  void truncateStream(long len)
      throws SQLException {
    // The size check comes before the closed check, so a closed stream, whose size close set to 0,
    // returns silently here.
    if (size <= 0) {
      return;
    }
    if (closed) {
      throw new SQLException(
          "This stream object is closed.", "08003");
    }
    if (len < 0) {
      throw new SQLException(
          "value for len cannot be negative: " + len);
    }
    synchronized (connection.messageCount) {
      // header
      output.wire
          .writeHeader(cursorNumber, CacheConnection.STREAM_TRUNCATE);
      // parameters
      output.wire.setParameter(streamHandle);
      output.wire.set(len);
      // send
      output.send(connection.messageCount.getCount());
      // get result
      input.readHeader(cursorNumber, 0, 0);
    }
  }

  /**
   * Asks the server to release the read lock held on this stream.
   */
  void releaseReadLock()
      throws IOException {
    try {
      // The server's reply is read to complete the exchange; any failure is rethrown as an
      // IOException with the same message.
      synchronized (connection.messageCount) {

        output.wire.writeHeader(cursorNumber, CacheConnection.STREAM_RELEASE_READ_LOCK);
        output.wire.setParameter(streamHandle);
        output.send(connection.messageCount.getCount());
        input.readHeader(cursorNumber, 0, 0);
      }
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  static int readStream(byte[] ucs2, Object stream, int offset,
      int requestedLength, int streamType, int sqlDataType) throws SQLException {
    // ASCII and character streams are converted by ListUtil into a byte[] or char[] target; binary
    // data copies requestedLength bytes from the start of the reply into the target at offset.
    if (streamType == Stream.ASCII_INPUT_STREAM) { // ASCII stream
      return ListUtil
          .readAsciiStream(ucs2, (byte[]) stream, offset,
              requestedLength, sqlDataType);
    }
    else if (streamType == Stream.BINARY_INPUT_STREAM) { // binary stream
      System.arraycopy(ucs2, 0, (byte[]) stream, offset, requestedLength);
      return requestedLength;
    }
    else if (streamType == Stream.READER) { // character stream
      return ListUtil
          .readCharacterStream(ucs2, (char[]) stream, offset,
              requestedLength, sqlDataType);
    }
    else {
      // Only the three stream types above are accepted.
      throw new SQLException("Unknown stream type: " + streamType);
    }
  }
}
