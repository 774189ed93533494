/*
 * Reads, writes, sizes and closes a server-side stream by exchanging request and reply messages
 * over a CacheConnection. Each RealStream owns its own OutStream and InStream. Every exchange
 * writes a header with the cursor number and an operation code, sends it, then reads the reply,
 * all under the connection's messageCount lock. A stream known only by OID is opened with getSize,
 * which stores the server handle that later calls send. fetchStream then uses up the available and
 * maxStreamSize counts kept in Stream. The static sendStream uploads data from a Reader or
 * InputStream in chunks.
 */
package com.selberix.jdbc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Arrays;

class RealStream extends Stream {
	CacheConnection connection;
	String streamOID;
	/**
	 * Server handle sent by most requests; it starts as the constructor's value, is replaced by
	 * the byte getSize reads, and is set to null by close.
	 */
	Object streamHandle;
	/**
	 * Written into every request header and passed to readHeader when the reply is checked.
	 */
	int cursorNumber = 0;

	InStream input;
	OutStream output;

	/**
	 * Any IOException while creating the message streams becomes SQLState 08S01 with vendor code
	 * 461; the OID, handle and cursor are stored only after both streams exist.
	 */
	RealStream(CacheConnection conn, String oid, Object handle, int cursor,
			int streamType, int sqlType, int maxSize) throws SQLException {
		super(streamType, sqlType, maxSize);

		connection = conn;

		try {
			output = new OutStream(connection);
			output.wire.setConnectionInfo(connection.connectionInfo);

			input = new InStream(connection);
			input.wire.setConnectionInfo(connection.connectionInfo);
		} catch (IOException e) {
			throw new SQLException("[Cache JDBC] Communication link failure: "
					+ e.getMessage(), "08S01", 461);
		}
		streamOID = oid;
		streamHandle = handle;
		cursorNumber = cursor;

	}

	final synchronized void getSize() throws SQLException {
		try {
			// Holding messageCount across send and read keeps this request and its reply from
			// interleaving with other code that locks the same object.
			synchronized (connection.messageCount) {

				output.wire.writeHeader(cursorNumber, CacheConnection.OPEN_STREAM);

				output.wire.set(streamOID);

				output.send(connection.messageCount.getCount());

				// An ALLOW_ERROR_403 reply marks the stream as null: size becomes -1, which makes
				// isNull true, and available is left unchanged.
				if (input.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_403) == CacheConnection.ALLOW_ERROR_403) {
					size = -1;
					input.wire.isNull = true;
					return;
				}

				// The reply carries the handle as a byte followed by the length; setting available
				// to size lets fetchStream read up to the whole length.
				streamHandle = input.wire.getByte();
				size = input.wire.getInt();
				available = size;

			}
		} catch (Exception e) {
			throw new SQLException("Error reading stream data: " + e.getMessage());
		}

	}

	/**
	 * Unlike getSize, this asks for the length through the existing handle rather than the OID,
	 * and it leaves the handle unchanged.
	 */
	final synchronized void getStreamSize() throws SQLException {

		if (streamHandle == null)
			throw new SQLException("Null stream handle");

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
		} catch (Exception e) {
			throw new SQLException("Error reading stream data: " + e.getMessage());
		}

	}

	/**
	 * pos is 1-based, so pos 1 is the first byte and pos equal to size is the last; an empty
	 * stream returns an empty array before pos is checked.
	 */
	synchronized byte[] getByteStream(long pos, int len) throws SQLException {
		if (closed)
			throw new SQLException("This stream object is closed", "08003");
		if (size == 0)
			return new byte[0];
		if (len < 0 || pos <= 0 || pos > size)
			throw new SQLException("Invalid parameters: pos = " + pos + " len = " + len);
		// Clamps len to the bytes from pos to the end: size 10, pos 8, len 5 gives 10 - 8 < 5, so
		// len becomes 3, covering bytes 8, 9 and 10.
		if (size - pos < len)
			len = (int) (size - pos + 1);

		synchronized (connection.messageCount) {

			output.wire.writeHeader(cursorNumber, CacheConnection.STREAM_GET_BYTES);

			output.wire.setParameter(streamHandle);
			output.wire.set(pos);
			output.wire.set(len);

			output.send(connection.messageCount.getCount());

			input.readStreamHeader(cursorNumber, InStream.BYTE_STREAM, 0, len);
			return input.getRawBytes();

		}
	}

	/**
	 * Returns -1 without contacting the server when size is 0 or -1; otherwise it returns the long
	 * the server sends back for pattern searched from start.
	 */
	synchronized long getPosition(byte[] pattern, long start) throws SQLException {

		if (closed)
			throw new SQLException("This stream object is closed", "08003");
		if (size <= 0)
			return -1;
		synchronized (connection.messageCount) {

			output.wire.writeHeader(cursorNumber, CacheConnection.STREAM_GET_POSITION);

			output.wire.setParameter(streamHandle);
			output.wire.set(start);
			output.wire.set(pattern);

			output.send(connection.messageCount.getCount());

			input.readHeader(cursorNumber, 0, 0);

			return input.wire.getLong();

		}
	}

	synchronized int fetchStream(Object buffer, int off, int len) throws SQLException {
		if (closed)
			throw new SQLException("This stream object is closed", "08003");
		// Returns -1 once available is used up or the maxStreamSize budget has reached 0; a budget
		// of -1 means no limit.
		if (available <= 0 || maxStreamSize == 0)
			return -1;
		// Example: available 1000, maxStreamSize 300, len 500 gives len 300; after k = 300 the
		// budget drops to 0 and the next call returns -1.
		if (len > available)
			len = available;
		if (maxStreamSize > 0 && len > maxStreamSize)
			len = maxStreamSize;

		synchronized (connection.messageCount) {

			output.wire.writeHeader(cursorNumber, CacheConnection.READ_STREAM);
			output.wire.setParameter(streamHandle);
			output.wire.set(len);

			output.send(connection.messageCount.getCount());

			if (input.readStreamHeader(cursorNumber, InStream.BYTE_STREAM, CacheConnection.ALLOW_ERROR_403, len) == CacheConnection.ALLOW_ERROR_403)
				return -1;
			byte[] stream = input.getRawBytes();

			// The count k that readStream returns is what available and the budget shrink by, and
			// it is what the caller gets.
			int k = SysList.readStream(stream, buffer, off, len, streamType, sqlType);

			available -= k;
			// An unlimited budget of -1 only moves further below zero here, so it never reaches
			// the 0 that stops reading.
			if (maxStreamSize != 0)
				maxStreamSize -= k;

			return k;
		}
	}

	/**
	 * True when the last size request got ALLOW_ERROR_403; otherwise the input wire's isNull flag
	 * decides.
	 */
	boolean isNull() {
		if (size == -1)
			return true;
		else
			return input.wire.isNull;
	}

	synchronized void close() throws IOException {
		// Closing twice does nothing. size and streamOID are cleared before CLOSE_STREAM is sent,
		// and no reply is read; if sending fails, the IOException propagates with closed still
		// false.
		if (closed)
			return;
		size = 0;
		streamOID = null;
		try {
			synchronized (connection.messageCount) {

				output.wire.writeHeader(cursorNumber, CacheConnection.CLOSE_STREAM);
				output.wire.setParameter(streamHandle);

				output.send(connection.messageCount.getCount());

			}
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		// Once closed is set, the guarded methods throw SQLState 08003 instead of using the nulled
		// handle and connection.
		streamHandle = null;
		connection = null;
		available = 0;
		closed = true;

	}

	/**
	 * Passes no handle, which the other overload replaces with Integer 0.
	 */
	static Object sendStream(CacheConnection connection, Object stream, int length,
			int streamType, int sqlType, int serverCursorNumber) throws SQLException {
		return sendStream(connection, stream, length, streamType, sqlType, serverCursorNumber, null);
	}

	/**
	 * Each chunk carries the handle returned for the previous one, and the last handle is
	 * returned. Example: length 1200000 sends 500000, 500000 and 200000, then stops when length
	 * reaches 0. Length 0 sends one empty chunk and stops.
	 */
	static Object sendStream(CacheConnection connection, Object stream, int length,
			int streamType, int sqlType, int serverCursorNumber, Object streamHandle)
			throws SQLException {
		int streamLength;
		if (streamHandle == null)
			streamHandle = new Integer(0);
		try {
			do {
				// data is sent in chunks of at most 500000 units
				if (length < 0 || length > 500000)
					streamLength = 500000;
				else
					streamLength = length;

				synchronized (connection.messageCount) {

					// READER data goes through writeReader; any type other than READER and
					// BINARY_INPUT_STREAM is sent as STORE_CHARACTER_STREAM through
					// writeInputStream.
					if (streamType == Stream.READER) {

						connection.outMessage.wire.writeHeader(serverCursorNumber,
								CacheConnection.STORE_CHARACTER_STREAM);
						connection.outMessage.wire.setParameter(streamHandle);
						connection.outMessage.wire.writeReader((Reader) stream, streamLength);

					} else if (streamType == Stream.BINARY_INPUT_STREAM) {

						connection.outMessage.wire.writeHeader(serverCursorNumber,
								CacheConnection.STORE_BINARY_STREAM);
						connection.outMessage.wire.setParameter(streamHandle);
						connection.outMessage.wire.writeInputStream((InputStream) stream,
								streamLength, streamType, sqlType);
					} else {

						connection.outMessage.wire.writeHeader(serverCursorNumber,
								CacheConnection.STORE_CHARACTER_STREAM);
						connection.outMessage.wire.setParameter(streamHandle);
						connection.outMessage.wire.writeInputStream((InputStream) stream,
								streamLength, streamType, sqlType);
					}

					connection.outMessage.send(connection.messageCount.getCount());

					connection.inMessage.readHeader(serverCursorNumber, 0, 0);
					
					connection.outMessage.wire.reset();

					// The handle in the reply is read as a byte and used for the next chunk.
					streamHandle = connection.inMessage.wire.getByte();
				}

				if (length >= 0) {
					length -= streamLength;
					if (length == 0)
						break;
				} else {
					if (streamType == Stream.READER) {
						// unknown length: peek one character to see whether more data follows
						Reader reader = (Reader) stream;
						int ch = reader.read();
						if (ch >= 0) {
							PushbackReader pr;
							// An existing PushbackReader is reused instead of being wrapped again;
							// its one-character pushback buffer is enough for the single unread
							// character, and the wrapper replaces stream for the next chunk.
							if (reader instanceof PushbackReader)
								pr = (PushbackReader) reader;
							else
								pr = new PushbackReader(reader);
							pr.unread(ch);
							stream = pr;
						} else
							break;
					} else
						throw new SQLException("Negative length supported only with Reader",
								"S1000");
				}
			} while (true);

			// Rewinds an InputStream to its mark when marking is supported and it is not a
			// BufferedInputStream; failures of reset are ignored.
			if (streamType != Stream.READER && ((InputStream) stream).markSupported()
					&& !(stream instanceof BufferedInputStream))
				try {
					((InputStream) stream).reset();
				} catch (Exception e) {
				}

			return streamHandle;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException("Error writing stream: " + e.getMessage());
		}

	}

	/**
	 * pos is 1-based for the caller and sent to the server as pos - 1. len is clamped to the
	 * array's end past offset; only the len bytes from offset on are appended.
	 */
	synchronized int sendBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		if (closed)
			throw new SQLException("This stream object is closed", "08003");
		if (pos < 1)
			throw new SQLException("pos cannot be less than 1: " + pos);
		if (offset > bytes.length)
			throw new SQLException("Offset value greater then the length of the byte array: "
					+ offset);
		// Example: a 10-byte array with offset 4 and len 20 gives len 6, the bytes at indexes 4 to
		// 9.
		if (offset + len > bytes.length)
			len = bytes.length - offset;

		synchronized (connection.messageCount) {
			output.wire.writeHeader(cursorNumber, CacheConnection.STREAM_SET_BYTES);

			output.wire.setParameter(streamHandle);
			output.wire.set(pos - 1);
			output.wire.set(len);
			output.wire.appendBytes(Arrays.copyOfRange(bytes, offset, offset + len));

			output.send(connection.messageCount.getCount());

			// Returns the int the server sends back after the write.
			input.readHeader(cursorNumber, 0, 0);
			return input.wire.getInt();

		}
	}

	synchronized void truncateStream(long len) throws SQLException {
		// This check comes before the closed check, so an empty, null or already closed stream
		// (close sets size 0) returns quietly instead of throwing.
		if (size <= 0)
			return;

		if (closed)
			throw new SQLException("This stream object is closed", "08003");
		if (len < 0)
			throw new SQLException("value for len cannot be negative: " + len);
		synchronized (connection.messageCount) {

			output.wire.writeHeader(cursorNumber, CacheConnection.STREAM_TRUNCATE);

			output.wire.setParameter(streamHandle);
			output.wire.set(len);

			output.send(connection.messageCount.getCount());

			// Only the reply header is read; size and available are not updated to len.
			input.readHeader(cursorNumber, 0, 0);

		}
	}
}
