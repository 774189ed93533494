/*
 * Reads server replies, each made of one or more packets that start with a 14-byte header: bytes
 * 0-3 are the payload length, 4-7 a message count, 8-11 a statement ID whose high bit means more
 * packets follow, and 12-13 an error code with its low byte first. readHeader and readStreamHeader
 * loop over packets while that bit is set. They check the count and ID through checkHeader and
 * gather payloads into wire or the ucs2 array. Then they return 0, call the Java gateway when the
 * error's low byte is 89, or pass the error to the connection. The XEP readers skip count and ID
 * checks. header, messageLength, error, highBit and streamOffset carry state between calls, so
 * each parse must follow a getHeader.
 */
package com.selberix.jdbc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a class to handle InputStreams 
 */
public final class InStream 
{	
	/**
	 * These select readHeader's mode; any other type value reads into wire from the start.
	 */
	final static int FETCH_DATA = 1;
	final static int BYTE_STREAM = 2;

	LogFileStream logFile;
	public SysList wire;
	private byte[] header;
	private int messageLength;
	private int ID;
	private int count;
	private int error;
	private byte[] ucs2;
	private CacheConnection connection;
	/**
	 * Readers preset this to 1 so their packet loops run at least once.
	 */
	private int highBit;
	InputStream inputStream;
	/**
	 * Count of bytes filled in ucs2; getRawBytes trims to it.
	 */
	private int streamOffset = 0;

	InStream(CacheConnection conn) throws IOException
	{	inputStream = conn.inputStream;	
		wire = new SysList();
		connection = conn;	
		logFile = connection.logFile;
		header = new byte[14];
	}
	
	public InStream(InputStream i, LogFileStream l) throws IOException
	{
		inputStream = i;
		wire = new SysList();
		connection = null;	
		logFile = l;
		header = new byte[14];	
	}

	public void setConnection(CacheConnection conn)
	{	connection = conn;	
		wire.setConnectionInfo(connection.connectionInfo);
	}


	/**
	 * A count mismatch or an ID mismatch closes the connection and throws 452, but neither check
	 * applies to gateway messages.
	 */
	private synchronized void checkHeader(int stmt_id) throws SQLException
	{
		getHeader();
		messageLength = SysList.read4ByteInt(header, 0);
		count = SysList.read4ByteInt(header, 4);
		ID = SysList.read4ByteInt(header, 8);
		// Example: ID 0x80000005 leaves highBit nonzero and ID 5.
		highBit = (ID & 0x80000000);
		if (highBit != 0)
			ID &= 0x7FFFFFFF;
		// Example: header[12]=0x59 and header[13]=0x01 give error 0x0159, whose low byte 0x59 (89)
		// marks a gateway message.
		error = ((header[12] & 0xFF) | ((header[13] & 0xFF) << 8));
		if ((count != connection.messageCount.count) && !isJavaGatewayMessage()) invalidMessageReceived();
		if (stmt_id != ID && !isJavaGatewayMessage())
		{
			connection.close();
			throw new SQLException("Invalid Statement Number (452); expected: " + stmt_id + " got: " + ID + ". Connection closed", "08S01", 452);
		}	
	}

	/**
	 * A short first read is completed by readFully. A nonzero error throws before any payload is
	 * read. No count or ID check is made.
	 */
	synchronized void quickReadHeader() throws Exception 
	{
		int hl = inputStream.read(header, 0, 14);
		if (-1 == hl)
			throw new Exception("Error retrieving info: make sure your server supports GetNamespaces");
		new DataInputStream(inputStream).readFully(header, hl, 14 - hl);
		messageLength = SysList.read4ByteInt(header, 0);
		error = ((header[12] & 0xFF) | ((header[13] & 0xFF) << 8));
		if (error != 0) 
			throw new Exception ("Error retrieving info: " + error);
		wire.readData(inputStream, messageLength);
	}

	synchronized int readHeader(int stmt_id, int type, int allowError) throws SQLException
	{
		highBit = 1;
		try 
		{
			if (type == FETCH_DATA)
			{	
				// The returned offset is where the log dump starts, so only bytes from there on
				// are logged.
				int logOffset = wire.resetFDRead();
				while(highBit != 0)
				{	checkHeader(stmt_id);
					wire.readData(inputStream, messageLength);
					// The dump runs once, after the last packet, using that packet's header.
					if (logFile != null && highBit == 0)
						logFile.dump(wire.getBuffer(), logOffset, wire.getLength() - logOffset, LogFileStream.LOG_RECEIVED, header);
				}
			}         
			else if (type == BYTE_STREAM)
			{	ucs2 = null;
				// With ucs2 null and the offset at 0, the first readStream allocates a fresh array
				// and later packets append to it.
				streamOffset = 0;
				while(highBit != 0)
				{ 	checkHeader(stmt_id);
					readStream(messageLength, -1);
				}
			}
			else
			{	wire.resetRead();
				while(highBit != 0)
				{	checkHeader(stmt_id);
					wire.readData(inputStream, messageLength);
					if (logFile != null && highBit == 0)
						logFile.dump(wire.getBuffer(), 0, wire.getLength(), LogFileStream.LOG_RECEIVED, header);
				}
			}
			if (error == 0) return 0;

			if (isJavaGatewayMessage())
			{	javaGatewayCallback(stmt_id, type == BYTE_STREAM, type, allowError);
				return 0;
			}         
			else
			    return (connection.processError(error, allowError));			
		}
		catch (IOException e)
		{	
			throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
		}                
	}

    private boolean isJavaGatewayMessage() {
        return ((error & 0xFF) == 89);
    }

	/**
	 * Needs ucs2 set by a stream read. Example: requestedLength 100 with 60 bytes received gives a
	 * 60-byte copy. When the array is exactly full, ucs2 itself is returned.
	 */
	byte[] getRawBytes() throws SQLException
	{	if (streamOffset < ucs2.length)
		{	byte[] byteArray = new byte[streamOffset];
			System.arraycopy(ucs2, 0, byteArray, 0, streamOffset);
			return byteArray;
		}
		return ucs2;
	}

	/**
	 * The first packet allocates len bytes, or requestedLength bytes when that is larger and not
	 * -1. Later packets grow the array to old length plus len only when they don't fit. Example:
	 * request 100, packets of 60 then 50 make arrays of 100 and then 150.
	 */
	synchronized void readStream(int len, int requestedLength) throws IOException
	{	checkLength(len);
		int toRead = len;
		byte[] b;
		int logOffset = streamOffset;                                
		if (ucs2 == null || streamOffset == 0)
		{	if (requestedLength == -1 || len > requestedLength)
				ucs2 = new byte[len];
			else
				ucs2 = new byte[requestedLength];
			streamOffset = 0;
			logOffset = 0;
		}
		else
		{	if (len > Integer.MAX_VALUE - ucs2.length)
				throw new IOException("Invalid message length: " + len);
			if (streamOffset + len > ucs2.length)
			{	b = new byte[(ucs2.length + len)];
				System.arraycopy(ucs2, 0, b, 0, streamOffset);
				ucs2 = b;
			}
		}
		int cb;
		// read may return fewer bytes than asked for, so this loops until len bytes have arrived.
		while (len > 0) 
		{	cb = inputStream.read(ucs2, streamOffset, len);
			if (cb < 0)
				throw new EOFException("Server closed communication device");
			streamOffset = streamOffset + cb;
			len = len - cb;
		}
		if (logFile != null)
			logFile.dump(ucs2, logOffset, toRead, LogFileStream.LOG_RECEIVED, header);
	}

	/**
	 * Reads exactly length bytes into a new ucs2, with no header and no log.
	 */
	void readStreamXEP(int length) throws IOException
	{	checkLength(length);
		int offset = 0;
		ucs2 = new byte[length];
		int cb;
		while (length > 0) 
		{	cb = inputStream.read(ucs2, offset, length);
			if (cb < 0)
				throw new EOFException("Server closed communication device");
			offset = offset + cb;
			length = length - cb;
		}
	}

	/**
	 * Makes no count, ID or error check, and leaves the high bit in ID. Returns header[13] as a
	 * digit, for example '3' gives 3.
	 */
	public synchronized int readHeader() throws Exception
	{	wire.resetRead();
		highBit = 1;
		while(highBit != 0)
		{	getHeader();
			messageLength = SysList.read4ByteInt(header, 0);
			count = SysList.read4ByteInt(header, 4);
			ID = SysList.read4ByteInt(header, 8);
			highBit = (ID & 0x80000000);
			wire.readData(inputStream, messageLength);
		}
		if (logFile != null)
			logFile.dump(wire.getBuffer(), 0, wire.getLength(), LogFileStream.LOG_RECEIVED, header);
		return (header[13] - '0');
	}

	/**
	 * Errors 0 and 1 count as success. With readData false, the payload stays in the stream for
	 * the caller to read. Any other error reads the payload and throws it as the message.
	 */
	public final int readHeaderXEP(boolean readData) throws Exception
	{	getHeader();

		error = (header[12] & 0xFF) | ((header[13] & 0xFF) << 8);
		highBit = (SysList.read4ByteInt(header, 8) & 0x80000000);
		if (error == 1 || error == 0)
		{	messageLength = SysList.read4ByteInt(header, 0);
			if (readData && messageLength > 0)
				wire.readData(inputStream, messageLength);
		}
		else
		{	messageLength = SysList.read4ByteInt(header, 0);
			wire.readData(inputStream, messageLength);
			throw new Exception(wire.getString());
		}
		return error;
	}

	/**
	 * Reads the payload straight into a new ucs2 and returns it. On error, throws the payload
	 * text, or the bare code when there is no payload.
	 */
	public final byte[] readBytesXEP() throws Exception
	{	getHeader();
		error = (header[12] & 0xFF) | ((header[13] & 0xFF) << 8);
		if (error == 1 || error == 0)
		{	int length = SysList.read4ByteInt(header, 0);
			checkLength(length);
			int offset = 0;
			ucs2 = new byte[length];
			int cb;
			while (length > 0) 
			{	cb = inputStream.read(ucs2, offset, length);
				if (cb < 0)
					throw new EOFException("Server closed communication device");
				offset = offset + cb;
				length = length - cb;
			}
		}
		else
		{	messageLength = SysList.read4ByteInt(header, 0);
			if (messageLength > 0)
			{	wire.readData(inputStream, messageLength);
				throw new Exception(wire.getString());
			}
			throw new Exception("XEPError occured: " + error);
		}
		return ucs2;
	}

	/**
	 * When logging after a final packet, it drains whatever available() reports into wire and logs
	 * it, then closes the connection and throws 452.
	 */
	private synchronized void invalidMessageReceived() throws SQLException
	{	try {
			if (logFile != null && highBit == 0)
			{	int n;
				while (true)
				{	n = inputStream.available();
					if (n < 1) break;
					wire.readData(inputStream, n);
				}
				logFile.dump(wire.getBuffer(), 0, wire.getLength(), LogFileStream.LOG_RECEIVED, header);
			}

			int expectedCount = connection.messageCount.count;
		        connection.close();
        		throw new SQLException("Invalid Message Count (452); expected: " + expectedCount + " got: " + count + ". Connection closed", "08S01", 452);
		}
		catch (IOException e)
		{	throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
		}                
		
	}
	
	/**
	 * A stream read first wraps ucs2 in a new SysList, so the gateway finds those bytes in wire.
	 * Any exception becomes SQLException 461.
	 */
	private void javaGatewayCallback(int stmt_id, boolean streamRead, int type, int allowError) throws SQLException
	{	try
	    {   if (streamRead)
			    wire = new SysList(ucs2);

	        int cnt = connection.messageCount.count;
	        Class[] argTypes = {CacheConnection.class, int.class};
	        // Example: header[13]='r' gives 'r' - '0' = 66, the value tested below.
	        Integer msgType = new Integer(header[13] - '0');
            Class gatewayClass = Class.forName("com.selberix.gateway.JavaGateway");							
	        // The null target calls the static runJavaGateway.
	        gatewayClass.getMethod("runJavaGateway", argTypes).invoke(null, connection, msgType);
	        // Restoring the saved count undoes any change from the gateway before the next count
	        // check.
	        connection.messageCount.count = cnt;
	        // Type 'r' means the original statement's reply is still pending and is read again via
	        // readHeader; a stream reply read that way stays in ucs2.
	        if (msgType.intValue() == 'r' - '0')
	        {   readHeader(stmt_id, type, allowError);
	            if (!streamRead)
	                ucs2 = null;
	        }  
	        else  
			    ucs2 = wire.getData();			
	    }    
		catch (Exception e)
		{	throw new SQLException("JavaGateway Callback Error: " + e.getMessage(), "08S01", 461);
		}
	}	

	/**
	 * Reads until all 14 header bytes arrive. End of stream at any point throws.
	 */
	private void getHeader() throws SQLException
	{	try
		{	int hl = inputStream.read(header, 0, 14);
			if (-1 == hl)	
				throw new SQLException("Server closed communication device");
			while (hl != 14)
			{	int n = inputStream.read(header, hl, 14 - hl);
				if (n < 0)
					throw new SQLException("Server closed communication device");
				hl = hl + n;
			}
		}
		catch (IOException e)
		{	throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
		}                
	}

	/**
	 * Like the BYTE_STREAM path of readHeader, but length sets the minimum first allocation. Any
	 * other type throws. This SQLException passes the IOException catch unchanged.
	 */
	synchronized int readStreamHeader(int stmt_id, int type, int allowError, int length) throws SQLException
	{
		highBit = 1;
		try {
			if (type == BYTE_STREAM)
			{	streamOffset = 0;
				while(highBit != 0)
				{ 	checkHeader(stmt_id);
					readStream(messageLength, length);
				}
			}
			else throw new SQLException("Invalid message");
		        if (error == 0) return 0;
			if (isJavaGatewayMessage())
			{	javaGatewayCallback(stmt_id, type == BYTE_STREAM, type, allowError);
				return 0;
			}         
			else
	            return (connection.processError(error, allowError));			
		}
		catch (IOException e)
		{	throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
		}                                    
	}

	/**
	 * After checkHeader the high bit is cleared; after the no-argument readHeader it may still be
	 * set.
	 */
	public int getID()
	{	return ID;
	}

	private static void checkLength(int length) throws IOException
	{	if (length < 0)
			throw new IOException("Invalid message length: " + length);
	}
	
	/**
	 * Starting at -1 makes the loop run at least once. The loop stops after a zero-length header,
	 * and that empty array is also added.
	 */
	List<byte[]> readListofByteArraysXEP2() throws Exception 
	{	List<byte[]> byteArrays = new ArrayList<byte[]>();
		messageLength = -1;
		while (messageLength != 0)
		{	readHeaderXEP(false);
			readStreamXEP(messageLength);
			byteArrays.add(ucs2);
		}
		return byteArrays;
	}
}
