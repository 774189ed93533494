/*
 * Collects written bytes in an in-memory buffer and sends them to a RealStream with sendBytes at
 * streamPosition. A send happens in write once more than 10,000,000 bytes are buffered, and also
 * on flush or on close when bytes are pending. After each send in write, streamPosition moves
 * forward and the buffer refills from its start. Writes fail once this object or the underlying
 * stream is closed.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class CacheOutputStream extends OutputStream {

	private RealStream stream;
	private byte[] buffer = null;
	private int currentPosition = 0;
	private int capacity;
	private long streamPosition;
	private boolean closed = false;

	public CacheOutputStream(RealStream s, long pos) {
		stream = s;
		streamPosition = pos;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (stream.closed || closed) 
			throw new IOException ("This stream object is closed");
		// The first write sizes the buffer to exactly len. A later write that doesn't fit grows it
		// to exactly currentPosition plus len, so 10 buffered bytes plus a 5-byte write give a
		// capacity of 15.
		if (buffer == null) {
			capacity = len;
			buffer = new byte[capacity];
			System.arraycopy(b,off,buffer,0,len);
			currentPosition = len;
		} else if (currentPosition + len > capacity) {
			capacity = currentPosition + len;
			byte[] newBuffer = new byte[capacity];
			System.arraycopy(buffer,0,newBuffer,0,currentPosition);
			System.arraycopy(b,off,newBuffer,currentPosition,len);
			buffer = newBuffer;
			currentPosition = capacity;
		} else {
			System.arraycopy(b,off,buffer,currentPosition,len);
			currentPosition = currentPosition + len;
		}
		// send the buffered data once it grows past the limit
		if (currentPosition > 10000000) {
			try {
				stream.sendBytes(streamPosition,buffer,0,currentPosition);
				// Moves forward by the bytes just sent, so the next send lands right after them.
				streamPosition = streamPosition + (long)currentPosition;
				currentPosition = 0;
			} catch (SQLException ex) {
				throw new IOException(ex.getMessage());
			}
		}
	}

	@Override
	public void write(int b) throws IOException {
		byte[] oba = new byte[1];
		// The cast keeps only the low 8 bits of the int.
		oba[0] = (byte)b;
		write(oba,0,1);
	}
	
	/**
	 * Sends the buffered data, then marks the stream closed; closing again does nothing.
	 */
	@Override
	public void close() throws IOException {
		if (!closed && currentPosition > 0)
			flush();
		closed = true;
	}
	
	@Override
	public void flush() throws IOException {
		if (stream.closed || closed) 
			throw new IOException ("This stream object is closed");
		// nothing has been written yet
		if (buffer == null)
			return;
		try {
			stream.sendBytes(streamPosition,buffer,0,currentPosition);
			stream.getStreamSize();
		} catch (SQLException ex) {
			throw new IOException(ex.getMessage());
		}
	}
}
