/*
 * Builds and reads a packed byte list that carries values to and from a database server, and
 * frames that list into messages for the wire. Each element is a length prefix, a type byte and
 * data. Setters add elements through makeItem and the stuff helpers. Most getters step over an
 * element with eltLength, which leaves m_pos and m_len for the type-specific decoding that
 * follows. Reads and writes share one cursor, m_iLastIndex and m_iLastOffset, so setReadPosition,
 * skip or advance place it before a get, and a setter writes at it. When a 14-byte header is
 * present, index 0 starts after it, and dumpData or setParameter fill in length, count and id
 * before sending, splitting large payloads into 32000-byte continuation frames.
 */
package com.selberix.jdbc;

import com.selberix.util.ListUtil;
import com.selberix.util.TimestampFormat;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An element starts with a length byte L from 2 to 255 that counts itself, the type byte and the
 * data, so the data is L - 2 bytes; L = 1 is an undefined element with no type byte. A 0 byte
 * starts a long element with a 2-byte little-endian length of type plus data, and 0,0,0 starts one
 * with a 4-byte length. Multi-byte numbers are little-endian throughout.
 */
public class SysList {

	/**
	 * Values of the type byte that follows an element's prefix; ITEM_UNDEF is never written as a
	 * type, it is what getItemType returns for the single undefined byte.
	 */
	public static final byte ITEM_UNDEF       = -1;
	public static final byte ITEM_PLACEHOLDER = 0;
	public static final byte ITEM_ASCII       = 1;
	public static final byte ITEM_UNICODE     = 2;
	public static final byte ITEM_XUNICODE    = 3;
	public static final byte ITEM_POSINT      = 4;
	public static final byte ITEM_NEGINT      = 5;
	public static final byte ITEM_POSNUM      = 6;
	public static final byte ITEM_NEGNUM      = 7;
	public static final byte ITEM_DOUBLE      = 8;

	/**
	 * Piece size for reader and ASCII stream copies; its sixteenth, 2048, is the initial size of
	 * tempByteArray.
	 */
	private static final int STREAM_BUF_SIZE = 32768;
	/**
	 * Allocation granule for the first buffer made by setList: lengths round up to a multiple of
	 * 256.
	 */
	private static final int CHUNKSIZE = 256;
	private int bucketSize = 1024;
	private static final int[] needarr = { 0, 32, 64, 128, 128, 256, 256, 256,
			256, 512, 512, 512, 512, 512, 512, 512, 512 };

	/**
	 * Shared formatters for the Calendar-aware setters; SimpleDateFormat is not thread-safe and
	 * those setters change its calendar, so each use holds the formatter's monitor.
	 */
	private static SimpleDateFormat m_sdfDate = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static SimpleDateFormat m_sdfTime = new SimpleDateFormat(
			"HH:mm:ss.SSS");
	private static SimpleDateFormat m_sdfTimestamp = new TimestampFormat();

	private ConnectionInfo connectionInfo;
	/**
	 * Defaults to ISO8859_1 until setConnectionInfo replaces it; it names the Java charset used to
	 * encode and decode ASCII elements.
	 */
	private String serverLocale = "ISO8859_1";

	/**
	 * Buffer and shared cursor: the first m_iLength bytes are in use, and m_iLastOffset is the
	 * byte offset of the element with index m_iLastIndex; setters and getters both move the
	 * cursor.
	 */
	private byte[] m_aData;
	private int m_iLength;
	private int m_iLastIndex;
	private int m_iLastOffset;

	/**
	 * Set by eltLength: for a defined element m_pos is the offset of its type byte and m_len the
	 * number of data bytes after it, and the getters read them right after that call.
	 */
	private int m_len;
	private int m_pos;
	/**
	 * True once a 14-byte message header fills the start of the buffer, so index 0 and
	 * setReadPosition's rescans begin at offset 14.
	 */
	private boolean m_header = false;
	/**
	 * Start of the row being decoded, saved by saveCurrentRowPosition, initRowIndex and indexRow
	 * and restored by resetRow; resetFDRead uses it to keep an incomplete row.
	 */
	private int currentRowIndex;
	private int currentRowOffset;
	private int rowColumnCount;
	/**
	 * Limit used by getString(Descriptor) and getByte(Descriptor) for binary and character
	 * columns; 0 or less means no limit.
	 */
	private int maxFieldSize = 0;
    /**
     * Whether the last element read was null or undefined; the wrapper getters check it after the
     * primitive getter, which returns 0 or false for null.
     */
    boolean isNull;

	// temp array, also used as lock for stuff7BitAscii()
	private static byte[] tempByteArray = new byte[STREAM_BUF_SIZE / 16];

	// list operations

	SysList(byte[] list) {
		// A null list gives an empty list with a 256-byte buffer.
		if (list == null) {
			m_aData = new byte[256];
			m_iLength = 0;
			m_iLastIndex = 0;
			m_iLastOffset = 0;
		} else
			setList(list);
	}

	/**
	 * Copies length bytes of list into a new buffer rounded up to a multiple of 256.
	 */
	SysList(byte[] list, int length) {
		setList(list, length, 0);
	}

	SysList(byte[] list, int length, int offset) {
		setList(list, length, offset);
	}

	SysList() {
		m_aData = new byte[256];
		m_iLength = 0;
		m_iLastIndex = 0;
		m_iLastOffset = 0;
	}

	/**
	 * With copy the new list adopts a fresh copy of the used bytes and a cursor at the start;
	 * otherwise it shares sl's array and cursor position, so until either list grows its buffer,
	 * bytes written through one are seen by the other.
	 */
	SysList(boolean copy, SysList sl) {
		if (copy)
			setList(sl.getData());
		else {
			m_aData = sl.m_aData;
			m_iLength = sl.m_iLength;
			m_iLastIndex = sl.m_iLastIndex;
			m_iLastOffset = sl.m_iLastOffset;
		}
		// The connection info comes from sl in both cases, which also sets serverLocale.
		setConnectionInfo(sl.connectionInfo);
	}

	/**
	 * With copy, list is copied into a private buffer; without it, this list reads and writes list
	 * itself.
	 */
	SysList(boolean copy, byte[] list) {
		if (copy)
			setList(list, list.length, 0);
		else
			setList(list);
	}

	/**
	 * Reads the next element as the server's character set name and maps known server names to
	 * Java charset names; UNICODE maps to ISO8859_1, the encoding then used for ASCII elements,
	 * while wide text goes out as Unicode elements where isUnicode allows. Unknown names pass
	 * through unchanged.
	 */
	String readServerEncoding() throws SQLException {
		String encoding = getString();
		if (encoding.equalsIgnoreCase("LATIN1")) {
			return "ISO8859_1";
		} else if (encoding.equalsIgnoreCase("LATIN2")) {
			return "ISO8859_2";
		} else if (encoding.equalsIgnoreCase("LATINC")) {
			return "ISO8859_5";
		} else if (encoding.equalsIgnoreCase("LATING")) {
			return "ISO8859_7";
		} else if (encoding.equalsIgnoreCase("LATINH")) {
			return "ISO8859_8";
		} else if (encoding.equalsIgnoreCase("CP1251")) {
			return "Cp1251";
		} else if (encoding.equalsIgnoreCase("UNICODE")) {
			return "ISO8859_1";
		} else {
			return encoding;
		}
	}

	/**
	 * Needs connection info set; it decides whether wide strings may be sent as two-byte Unicode
	 * elements.
	 */
	private boolean isUnicode() {
		return connectionInfo.isUnicodeServer;
	}

	////////////////////////////////////////
	// PRIMITIVE LIST OPERATIONS: 
	// eltLength, makeItem, isWide
	//

	private synchronized boolean eltLength() throws SQLException {

		// Steps over the element at m_iLastOffset, leaving m_pos on its type byte and m_len as its
		// data length, and returns true for null or undefined. Example: bytes 5,1,'a','b','c' give
		// m_pos on the 1, m_len 3 and a next offset 5 bytes further on.
		isNull = false;
		m_pos = m_iLastOffset;

        // A zero first byte marks a long element whose next two bytes hold the length of type plus
        // data; e.g. 0, 0x2C, 0x01 is 300 bytes, of which 299 are data.
        if (m_aData[m_pos] == 0) { //long string or really long string
        if((m_pos+3) > m_iLength)
            throw new SQLException("Incorrect list format: " + (m_pos+3) + " > " + m_iLength,"S1000");

			m_len = m_aData[m_pos + 1] & 0xFF | (m_aData[m_pos + 2] & 0xFF) << 8;
			m_pos += 3; //skip the marker byte and the 2-byte length

            // makeItem never writes a 2-byte length of 0 for a long element, so 0 announces the
            // 4-byte length that follows.
            if (m_len == 0) { //really long string - more than 65k
				m_len = m_aData[m_pos]    & 0xFF
                      | (m_aData[m_pos+1] & 0xFF) << 8
                      | (m_aData[m_pos+2] & 0xFF) << 16
                      | (m_aData[m_pos+3] & 0xFF) << 24;
				m_pos += 4;
            }
            m_len--; //subtract the type byte
        }
        else if (m_aData[m_pos] == 1) { //undefined element
        	m_iLastOffset++;
        	m_iLastIndex++;
        	m_len = 0;
            isNull = true;
            return isNull;
        }
        else {
     		if(m_pos>=m_iLength)
                throw new SQLException("Incorrect list format: " + m_pos + " >= " + m_iLength,"S1000");
            // A short length byte counts itself and the type byte, hence the minus 2.
            m_len = (m_aData[m_pos++] & 0xFF) - 2; //short string
        }

        // The last data byte, at m_pos + m_len, must lie inside the used part of the buffer.
        if((m_pos + m_len) >= m_iLength)
			throw new SQLException("Incorrect list format: " + (m_pos + m_len + 1) + " > " + m_iLength,"S1000");

        m_iLastOffset = m_pos + m_len + 1;
		m_iLastIndex++;

        // Null is stored as length 2 with type byte 1, the same bytes as an ASCII element with no
        // data, so either one reads as null.
        if (m_len == 0 && m_aData[m_pos] == 1) //incorrect null
            isNull = true;
        return isNull;
	}


	/**
	 * True when the element at the cursor is the single undefined byte; the cursor does not move.
	 */
	boolean isUndefined() {
		return (m_aData[m_iLastOffset] == 1);
	}

	/**
	 * True when the element at the cursor is a type byte with no data: null, a POSINT zero and a
	 * NEGINT -1 all look like this.
	 */
	boolean isNullOrZero() {
		return (m_aData[m_iLastOffset] == (byte) 2);
	}

	private synchronized void ensureBuffer( int needed ) {
	 // Rounds the size up to a multiple of bucketSize, which must stay a power of two for the
	 // mask to work. bucketSize then doubles so later growth takes bigger steps. For example,
	 // needed 1500 with a bucket of 1024 gives 2048.
	 needed = ( needed + bucketSize - 1 ) & ~( bucketSize - 1 );
	 bucketSize *=  2;
	 byte[] grown = new byte[needed];
	 // Only the used bytes are copied into the grown array.
	 System.arraycopy( m_aData, 0, grown, 0, m_iLength );
	 m_aData = grown;
	 }	 
	 
	/**
	 * Opens room for an element of len bytes (type plus data) at off, writes its length prefix and
	 * returns the type byte's offset for the caller to fill. Bytes from off to the end shift
	 * right, so an element can go before existing ones; the cursor moves past the new element,
	 * which assumes off equals m_iLastOffset, as in every caller here.
	 */
	private synchronized int makeItem(int off, int len) {
		// short item: single length byte
		if (len < 255) {
			// Example: 3 data bytes plus the type byte arrive as len 4, so the length byte is 5
			// and the item takes 5 bytes.
			len++; //length byte contains length of the data + 1 for byte itself
			if (m_iLength + len > m_aData.length)
				ensureBuffer(m_iLength + len);
			if (m_iLength != off)
				System.arraycopy(m_aData, off, m_aData, off + len, m_iLength
						- off);
			m_iLength += len;
			m_aData[off] = (byte) len;
			m_iLastIndex++;
			m_iLastOffset += len;
			return off+1;
		}
		else if (len < 65536) {
		    //mark long string under 65k by zero length followed by 2-byte real length
			if(m_iLength + len+3 > m_aData.length)
			   ensureBuffer(m_iLength+len+3);
			if(m_iLength!=off)
			   System.arraycopy(m_aData,off,m_aData,off+len+3,m_iLength-off);
			// A long element has a 3-byte prefix, the 0 marker then the 2-byte length of type plus
			// data; len is at least 255 here, so that length is never 0.
			m_iLength+=len+3;
			m_aData[off] = 0;			
			m_aData[off+1] = (byte)len;//lo-byte
			m_aData[off+2] = (byte)(len>>8);//hi-byte
			m_iLastIndex++;	
			m_iLastOffset+=len+3;
			return off+3;
		} else {
			// really big string		    
			 if(m_iLength + len+7 > m_aData.length)
			    ensureBuffer(m_iLength+len+7);
			 if(m_iLength!=off)
			 	System.arraycopy(m_aData,off,m_aData,off+len+7,m_iLength-off);
			 m_iLength+=len+7;
			 // From 65536 bytes up, three zero bytes lead a 4-byte length, a 7-byte prefix in all,
			 // and the type byte sits at off + 7.
			 m_aData[off] = 0;
			 m_aData[off+1] = 0;		
			 m_aData[off+2] = 0;			
		     m_aData[off+3] = (byte)len; //lo-byte
			 m_aData[off+4] = (byte)(len>>8);
			 m_aData[off+5] = (byte)(len>>16);
			 m_aData[off+6] = (byte)(len>>24); //hi-byte
			 m_iLastIndex++;	
			 m_iLastOffset+=len+7;			
			 return off+7;
		}
	}

	/**
	 * True if any character is above 255 and so cannot fit in one byte.
	 */
	private boolean isWide(String s) {
		for (int j = 0; j < s.length(); j++) {
			if (s.charAt(j) > (char) 255)
				return true;
		}
		return false;
	}

	////////////////////////////////////////////
	// GETTERS
	//

	// lowest-level getters
	int getItemType() throws SQLException {
		// Peeks at the next element's type without moving the cursor: it skips the 1-, 3- or
		// 7-byte prefix and returns the type byte as 0 to 255, or ITEM_UNDEF for an undefined
		// element.
		int i = m_iLastOffset;

        // Being at the end of the data means the caller asked for an element past the last one.
        if (i == m_iLength)
			throw new NoMoreDataException();

        if (m_aData[i] == (byte) 1)
            return ITEM_UNDEF;

        if( m_aData[i] == 0 ) {//long string
            if(i + 3 >= m_iLength) //more than zero chars
                throw new SQLException(
						"Incorrect list format: " + (i + 4) + " > " + m_iLength,
						"S1000");

            i++;
            int len = (m_aData[i] & 0xff) | m_aData[i + 1] << 8;
            i += 2;

            if(len == 0) { //really long string
                if(i + 4 >= m_iLength) //more than zero chars
                    throw new SQLException("Incorrect list format: " + (i + 5) + " > "
					+ m_iLength, "S1000");
                i += 4;
            }
		}
		else {
		    i++;
            if(i >= m_iLength) //include next zero byte above
                throw new SQLException("Incorrect list format: " + (i + 1) + " > "
					+ m_iLength, "S1000");
        }

		return (m_aData[i] & 0xff);
	}

	/**
	 * Decodes two-byte chars, low byte first, starting at m_pos, which callers have already moved
	 * past the type byte; m_len is left halved to the char count.
	 */
	private String grabUnicode() {
		int i = m_pos;
		char[] c = new char[m_len >>>= 1];
		for (int j = 0; j < m_len; j++, i += 2) {
			c[j] = (char) ((m_aData[i] & 0xFF) | (((m_aData[i + 1]) << 8)));
		}

		return new String(c);
	}

	/**
	 * Tries to store s as a one-byte ASCII element. It returns false and restores every cursor
	 * field if any character is above 127, so the caller can encode again with no partial element
	 * left. An empty s gives an ASCII element with no data, which reads as null.
	 */
	private boolean stuff7BitAscii(String s) {
		if (s.length() > 0 && s.charAt(0) > 127)
			return false;
        synchronized (tempByteArray) {
            int pos = m_iLastIndex;
            int mpos = m_pos;
            int mlen = m_len;
            int milen = m_iLength;
            int moff = m_iLastOffset;
            int l = s.length();
            // With the initial length of 2048, an l of 3000 rounds up here to 4096.
            if (l >= tempByteArray.length) {
                int ll = tempByteArray.length;
                ll = ((l+ll-1)&~(ll-1));
                tempByteArray = new byte[ll];
            }
            int off = m_iLastOffset;
            // One extra byte for the type; off then points at the type byte and the characters
            // follow it.
            off = makeItem(off,l+1);
            m_aData[off] = ITEM_ASCII;
            off++;
            for (int i = 0; i < l; i++) {
                char c = s.charAt(i);
                if (c>127) {
                    m_iLastIndex = pos;
                    m_pos = mpos;
                    m_len = mlen;
                    m_iLength = milen;
                    m_iLastOffset=moff;
                    return false;
                }
                m_aData[off+i] = (byte)c;
            }
            return true;
        }
	}

	/**
	 * Falls back to the server encoding as soon as a character above 127 shows up.
	 */
	private void stuffAscii(String s) {
        if (stuff7BitAscii(s))
            return;
        stuff8BitAscii(s);
	}

	/**
	 * Encodes with serverLocale, or with the platform default when Java does not know that charset
	 * name, and stores the bytes as one ASCII element.
	 */
	private void stuff8BitAscii(String s) {
		int i = m_iLastOffset;
		byte[] ascii;
		try {
            if ( serverLocale == null )
                throw new IllegalStateException("Null locale: ci.locale = "+connectionInfo.serverLocale);
			ascii = s.getBytes(serverLocale);
		} catch ( UnsupportedEncodingException e ) {
		    ascii = s.getBytes();
		}
		int l = ascii.length;
		i = makeItem(i,l+1);
		m_aData[i] = ITEM_ASCII;
		System.arraycopy(ascii, 0, m_aData, i + 1, l);
	}

	/**
	 * Embeds lst's whole used buffer as the data of one ASCII element, which is how nested lists
	 * are stored; header bytes of lst, if any, go along too.
	 */
	private void stuffList(SysList lst) {
	    int i = m_iLastOffset;
		int l= lst.m_iLength;
		i = makeItem(i,l+1);
		m_aData[i] = ITEM_ASCII;
		System.arraycopy(lst.m_aData,0,m_aData,i+1,l);
	}

	/**
	 * Stores the bytes as an ASCII element; an empty array is sent as the single byte 0 because an
	 * element with no data reads as null, and getByte turns any one-byte zero element into an
	 * empty array.
	 */
	synchronized SysList set(byte[] b) throws SQLException {
	    if(b.length == 0) { //represent empty array as nul-char
            char[] c = new char[1];
            c[0] = 0;
            stuffAscii(new String(c));
            return this;
        }
        int i = m_iLastOffset;
		int l= b.length;
		i = makeItem(i,l+1);
		m_aData[i] = ITEM_ASCII;
		System.arraycopy(b,0,m_aData,i+1,l);
		return this;
	} 

	/**
	 * Writes type 2 with two bytes per char, low byte first; e.g. 'A' becomes 0x41, 0x00.
	 */
	private void stuffUnicode(String s) {
	 	int i = m_iLastOffset;
	 	int l = s.length();
	 	i = makeItem(i,l*2+1);
	 	m_aData[i++] = ITEM_UNICODE;
        for (int j=0;j<l;j++) {
	    	char c = s.charAt(j);
	    	m_aData[i] = (byte) c;
	    	m_aData[i+1] = (byte) (c >> 8);
	    	i+=2;
	 	}
	}

	/**
	 * Writes a negative int as NEGINT with the fewest little-endian bytes whose sign extension
	 * with 0xFF restores it: -1 needs no bytes, -200 one byte 0x38, -300 two bytes.
	 */
	private void stuffNegInt(int value) {
		int i = m_iLastOffset;
		// Below -65536 three or four bytes are needed; the 4-byte case writes the top byte itself
		// and shares the lower three writes with the 3-byte case.
		if (value < -65536){
	  		if (value < -16777216) {
	      		i = makeItem(i,5);
		  		m_aData[i+4] = (byte) (value >> 24);
		  	} else {
		   		i = makeItem(i,4);
		   	}
			m_aData[i+3] = (byte) (value >> 16);
			m_aData[i+2] = (byte) (value >> 8);
			m_aData[i+1] = (byte) (value);
		} else if (value < -256) {
			i = makeItem(i,3);
			m_aData[i+2] = (byte) (value >> 8);
			m_aData[i+1] = (byte) value;
		} else if (value != -1) {
			i = makeItem(i,2);
			m_aData[i+1] = (byte) value;
		} else {
			i = makeItem(i,1);
		}
		m_aData[i] = ITEM_NEGINT;
	}

	/**
	 * Writes a non-negative int as POSINT with only its significant bytes, low first: 0 has none,
	 * 200 one, 300 two, 70000 three.
	 */
	private void stuffPosInt(int value) {
		int i = m_iLastOffset;
		if (value > 65535) {
			if (value > 16777215) {
			    i = makeItem(i,5);
				m_aData[i+4] = (byte) (value >> 24);
			} else {
				i = makeItem(i,4);
			}
			m_aData[i+3] = (byte) (value >> 16);
			m_aData[i+2] = (byte) (value >> 8);
			m_aData[i+1] = (byte) (value);
		} else if (value > 255) {
			i = makeItem(i,3);
			m_aData[i+2] = (byte) (value >> 8);
			m_aData[i+1] = (byte) value;
		} else if (value != 0) {
			i = makeItem(i,2);
			m_aData[i+1] = (byte) value;
		} else {
			i = makeItem(i,1);
		}
	    m_aData[i] = ITEM_POSINT;
	}

	/**
	 * Counts the significant bytes of a non-negative long, from 0 for zero up to 8; e.g. 300 gives
	 * 2 and 4294967296 gives 5.
	 */
	private void stuffPosLong(long value) {
		int len = (value > 0xFFFFFFFFL) ? ((value > 0xFFFFFFFFFFFFL) ? ((value > 0xFFFFFFFFFFFFFFL) ? 8 : 7) : ((value > 0xFFFFFFFFFFL) ? 6 : 5))
			    : (value >  0xFFFFL)        ? ((value >  0xFFFFFFL)        ? 4 : 3) : ((value > 0xFFL)             ? 2 : ((value > 0L) ? 1 : 0));

		int i = stuffRawLong(value, len);
		m_aData[i] = ITEM_POSINT;
	}

	/**
	 * Counts the bytes left after dropping leading 0xFF bytes, so grabNegLong's sign extension
	 * gives the value back: -1 gives 0, -200 gives 1 and -300 gives 2.
	 */
	private void stuffNegLong(long value) {
		int len = (value < 0xffffffff00000000L) ? ((value < 0xffff000000000000L) ? ((value < 0xff00000000000000L) ? 8 : 7) : ((value < 0xffffff0000000000L) ? 6 : 5))
			    : (value <  0xffffffffffff0000L) ? ((value <  0xfffffffffff00000L) ? 4 : 3) : ((value < 0xffffffffffffff00L) ? 2 : ((value < -1L) ? 1 : 0));

		int i = stuffRawLong(value, len);
		m_aData[i] = ITEM_NEGINT;
	}

	/**
	 * Makes an element of len data bytes plus a type byte and writes the low len bytes of value,
	 * least significant first, the switch falling through from the highest byte down. Returns the
	 * type byte's offset for the caller to fill.
	 */
	private int stuffRawLong(long value, int len) {
		int i = m_iLastOffset; 
		i = makeItem(i, len+1);

		switch (len) {

		    case 8: m_aData[i+8] = (byte) (value >> 56);
		    case 7: m_aData[i+7] = (byte) (value >> 48);
		    case 6: m_aData[i+6] = (byte) (value >> 40);
		    case 5: m_aData[i+5] = (byte) (value >> 32);
		    case 4: m_aData[i+4] = (byte) (value >> 24);
		    case 3: m_aData[i+3] = (byte) (value >> 16);
		    case 2: m_aData[i+2] = (byte) (value >>  8);
		    case 1: m_aData[i+1] = (byte) (value);
		    default: // (case 0)
		}

		return i;
	}

	/**
	 * Sends the raw 64-bit pattern of d as eight bytes, low first, under ITEM_DOUBLE;
	 * grabIEEEDouble rebuilds the same bits.
	 */
	public synchronized void setIEEEDouble(double d) {
		int i;
		long bits = Double.doubleToRawLongBits(d);

		i = stuffRawLong(bits, 8);
	    m_aData[i] = ITEM_DOUBLE;
	}

	/**
	 * Writes the value as POSINT or NEGINT with its two's-complement bytes turned into
	 * little-endian order; null becomes a null element and zero goes through set(int).
	 */
	synchronized SysList set(BigInteger value) throws SQLException {
        if (value == null) {
			setNull();
			return this;
		}

		byte[] b = value.toByteArray();
		int len = b.length, newLen, j, off;
		boolean isNegative = b[0] < 0;

		// Finds the first significant byte; for a non-negative value leading zero bytes are
		// skipped, e.g. 255 arrives as 0x00, 0xFF and keeps only 0xFF.
		if (isNegative) for (off = 0; off < len && b[off] == 0xFF; off++);
		else for (off = 0; off < len && b[off] == 0; off++);

		// If every byte was skipped the last one is kept, so newLen is at least 1.
		if (off == len) {
			off--;
			newLen = 1;
		} else newLen = len - off;

		if (!isNegative) if (newLen == 1 && b[off] == 0) return set(0); // zero value

		int i = m_iLastOffset;
		i = makeItem(i, newLen +1);

		// b is big-endian, so counting j up from 1 takes bytes from the end of b and writes them
		// low byte first.
		for ( j=1; j<=newLen; j++) {
			m_aData[ i + j ] = b[ len - j ];
		}

		m_aData[ i ] = isNegative ? ITEM_NEGINT : ITEM_POSINT;

		return this;
	}

	/**
	 * Largest scale sent in binary form, where the exponent is one signed byte; larger scales and
	 * unscaled values of 64 bits or more go as text.
	 */
	private static final int MAX_POSSIBLE_SCALE = 128;
	/**
	 * Writes a BigDecimal as POSINT or NEGINT at scale 0, otherwise as POSNUM or NEGNUM with an
	 * exponent byte of -scale before the little-endian unscaled bytes. Example: 12.34 has unscaled
	 * 1234 (0x04D2) and scale 2, giving type 6, exponent -2, then 0xD2, 0x04.
	 */
	synchronized SysList set(BigDecimal value ) throws SQLException {

	    int offset = m_iLastOffset;
		int scale = value.scale();
		BigInteger n = value.unscaledValue();
		int len = n.bitLength();
		if (len >= 64 || scale > MAX_POSSIBLE_SCALE){
			stuffAscii( ListUtil.scaledDecimaltoString(-scale, n));
			return this;
		}

		byte[] b = n.toByteArray();
		len = b.length;
		int off = 0;
		// A leading 0 byte only holds the sign in toByteArray and is dropped; zero's array is just
		// 0, so it keeps no data bytes, which read back as 0.
		if ((b[0] == 0) || (b[0] == 0xFF)) off = 1;

		if (scale == 0) {
			offset = makeItem(offset,len-off+1);
			m_aData[offset++] = (b[0] >= 0) ? ITEM_POSINT : ITEM_NEGINT;
		}
		else {
		    offset = makeItem(offset,len-off+2);
			m_aData[offset++] = (b[0] >= 0) ? ITEM_POSNUM : ITEM_NEGNUM;
			m_aData[offset++] = (byte)(-scale);
		}
		while (len>off) m_aData[offset++] = b[--len];
		return this;
	}

    /**
     * Sends SQL text as a chunk count followed by that many string elements; text with a character
     * above 255 uses 15952-character chunks, other text 31904. Example: 40000 narrow characters
     * give a count of 2, then chunks of 31904 and 8096 characters.
     */
    synchronized void setSQLText(String text) throws SQLException {
        int len = text.length();
    	// Empty text goes as one chunk holding the character 0, since an empty ASCII element would
    	// read as null.
    	if(len == 0) { //represent empty array as nul-char
           char[] c = new char[1];
           c[0] = 0;
           stuffPosInt(1);
           stuffAscii(new String(c));
           return;
        }
    	
	    int bindex = 0;
	    int eindex = 0;

		int chunksize = isWide(text) ? 15952 : 31904;
		// Rounds the chunk count up when the length is not a whole number of chunks.
		int chunknum = ((len%chunksize)!=0) ? (len/chunksize+1) : (len/chunksize);
	    stuffPosInt(chunknum);
	    // Wide text goes as Unicode only when the server accepts it; otherwise each chunk goes
	    // through stuffAscii and the server encoding, with the smaller chunk size still in force.
	    if ( isUnicode() && isWide(text)) {
            for ( int i = 1; i <= chunknum; i++ ) {
                eindex = bindex + chunksize;
                eindex = (eindex > len) ? len : eindex;
                stuffUnicode( text.substring(bindex, eindex) );
                bindex = eindex;
            }
        } else {
            for ( int i = 1; i <= chunknum; i++ ) {
                eindex = bindex + chunksize;
                eindex = (eindex > len) ? len : eindex;
                stuffAscii( text.substring(bindex, eindex) );
                bindex = eindex;
            }
        }
    }

    /**
     * Takes the encoding for ASCII elements from info, which must not be null; a null locale is
     * rejected only after info has already been stored.
     */
    public synchronized void setConnectionInfo(ConnectionInfo info) {
		connectionInfo = info;
		serverLocale = connectionInfo.serverLocale;
        if ( serverLocale == null )
            throw new IllegalArgumentException("Null locale");
	}

    /**
     * Hands out a clone of the connection info rather than the instance this list uses.
     */
    ConnectionInfo getConnectionInfo() {
        return (ConnectionInfo)connectionInfo.clone();
    }

	/**
	 * Reports isNull as left by the last element read.
	 */
	synchronized boolean wasNull() {
		return isNull;
	}

	/**
	 * Copies length bytes of list from offset into this list's own buffer and rewinds the cursor;
	 * a first buffer is sized to a multiple of CHUNKSIZE, e.g. 300 bytes give 512, and an existing
	 * one grows through ensureBuffer.
	 */
	private void setList(byte[] list, int length, int offset) {
		if(null == m_aData) {
		int sz = ((length + CHUNKSIZE - 1) & ~(CHUNKSIZE - 1));
		m_aData = new byte[sz];
		}
		else {
		if(length > m_aData.length)
			ensureBuffer(length);
		}
		System.arraycopy(list, offset, m_aData, 0, length);
		m_iLength = length;
		m_iLastIndex = 0;
		m_iLastOffset = 0;
	}

	/**
	 * Adopts list itself as the buffer, with all its bytes in use, and rewinds the cursor.
	 */
	private synchronized void setList(byte[] list) {
		m_aData = list;
		m_iLength = list.length;
		m_iLastIndex = 0;
		m_iLastOffset = 0;
	}

	/**
	 * Appends the null element, bytes 2 and 1; it writes at m_iLastOffset without shifting later
	 * bytes, so it gives a proper element only when the cursor is at the end of the data.
	 */
	synchronized void setNull() {
		if (m_iLength + 2 > m_aData.length)
			ensureBuffer(m_iLength + 2);

		// null element: length byte 2 followed by a 1 byte
		m_aData[m_iLastOffset] = 2;
		m_aData[m_iLastOffset + 1] = 1;
		m_iLength += 2;
		m_iLastOffset += 2;
		m_iLastIndex++;
	}

	/**
	 * Encodes value like setParameter(Object); once the message exceeds 32014 bytes (14-byte
	 * header plus 32000), it sends the first 32000-byte frame with the continuation bit in the id
	 * and keeps the rest. Returns the message count used, fetched from the connection when -1 is
	 * passed, so the caller can reuse it for later frames.
	 */
	synchronized int setParameter(OutputStream out, 
								  CacheConnection connection, 
								  int messageCount,
								  Object value) throws SQLException {
		setParameter(value);
		if (m_iLength > 32014) {
			try {
				if (messageCount == -1) {
					messageCount = connection.messageCount.getCount();
				}
				// Example: a length of 40000 leaves 7986 bytes to carry over, which move right
				// behind the header for a new length of 8000.
				int carryover = m_iLength - 32014;
				// Header layout: bytes 0-3 payload length, 4-7 message count, 8-11 statement id,
				// 12-13 message type, all little-endian.
				int id = read4ByteInt(m_aData, 8);
				write4ByteInt(m_aData, 0, 32000);
				write4ByteInt(m_aData, 4, messageCount);
				write4ByteInt(m_aData, 8, id | 0x80000000);
				// Holding the stream's monitor keeps this frame's write and flush together against
				// other code that locks the same stream.
				synchronized (out) {
					out.write(m_aData, 0, 32014);
					out.flush();
				}
				if (connection.logFile != null) {
					connection.logFile.dump(m_aData, 0, 32014, 1, null);
				}
				System.arraycopy(m_aData, 32014, m_aData, 14, carryover);

				m_iLastOffset = m_iLength = carryover + 14;
				m_iLastIndex = 1;
				// The id goes back without the continuation bit, ready for the frame that will
				// carry the rest.
				write4ByteInt(m_aData, 8, id);
			} catch (Exception e) {
			    // Any failure, I/O or otherwise, reaches the caller as an SQLException carrying
			    // the original message.
			    throw new SQLException("Error writing parameters "+e.getMessage());
			}
		}
		return messageCount;
	}

	/**
	 * Picks an encoding by runtime type: null becomes a null element, strings go as Unicode only
	 * on a Unicode server with wide text, numbers as POSINT, NEGINT, IEEE doubles or text, dates
	 * and times as text, and byte arrays, char arrays and nested lists through the matching set
	 * overload. Any other type throws S1003.
	 */
	synchronized void setParameter(Object value) throws SQLException {

		if (value == null) {
			setNull();
		} else if (value instanceof String) {
			// Same empty-string rule as set(String): the character 0 stands in for the empty
			// string.
			if(((String)value).length() == 0) { //represent empty array as nul-char
                char[] c = new char[1];
                c[0] = 0;
                stuffAscii(new String(c));
                return;
            }
            else if (isUnicode() && isWide((String)value)) stuffUnicode((String)value);
			else stuffAscii((String)value);
		} else if (value instanceof Integer) {
			if (((Integer)value).intValue() < 0) stuffNegInt(((Integer)value).intValue());
			else stuffPosInt(((Integer)value).intValue());
		} else if (value instanceof Double) {
			// With useIEEEDouble the exact bit pattern is sent; otherwise ListUtil produces a
			// canonical decimal string.
			if ( connectionInfo.useIEEEDouble )
				setIEEEDouble(((Double) value).doubleValue() );
			else
				stuffAscii( ListUtil.canonizeFloatingPointString( ((Double) value).doubleValue()) );
		} else if (value instanceof Float) {
			if ( connectionInfo.useIEEEDouble )
				setIEEEDouble(((Float) value).doubleValue() );
			else
				stuffAscii( ListUtil.canonizeFloatingPointString( ((Float)value).doubleValue()) );
		} else if (value instanceof BigDecimal) set((BigDecimal)value);
		else if (value instanceof Boolean) set(((Boolean)value).booleanValue());
		else if (value instanceof Date) set((Date)value);
		else if (value instanceof Time) set((Time)value);
		else if (value instanceof Timestamp) {
			stuffAscii(ListUtil.canonizeTimestampString(String.valueOf(
					(Timestamp)value)));
		} else if (value instanceof byte[]) set((byte[])value);
        else if (value instanceof Long ) {
			if ((Long)value < 0L) stuffNegLong((Long)value);
			else stuffPosLong((Long)value);
        } else if (value instanceof BigInteger) set((BigInteger)value);
		else if (value instanceof Byte ) set(((Byte)value).byteValue());
        else if (value instanceof Short ) {
			if ((Short)value < 0) stuffNegInt(((Short)value).intValue());
			else stuffPosInt(((Short)value).intValue());
        }
		else if (value instanceof Character ) set(value.toString());
		else if (value instanceof char[] ) set(new String((char[])value));
		else if (value instanceof SysList ) set((SysList)value);
		else throw new SQLException("Type out of range: " + value.getClass().getName(),"S1003");
	}

	synchronized void setIntegerWrapper(Integer value) throws SQLException {
		if (value == null) setNull();
		else if (value.intValue() < 0) stuffNegInt(value.intValue());
		else stuffPosInt(value.intValue());
	}

	synchronized void setByte(byte[] value) throws SQLException {
		if (value == null) setNull();
		else set(value);
	}

	synchronized void setBooleanWrapper(Boolean value) throws SQLException {
		if (value == null) setNull();
		else set(value.booleanValue());
	}

	synchronized void setDoubleWrapper(Double value) throws SQLException {
		if (value == null) setNull();
		else if (connectionInfo.useIEEEDouble)
		         setIEEEDouble(value.doubleValue());
		else stuffAscii(String.valueOf(value.doubleValue()));
	}


	/**
	 * A Float always goes as the text of its float value, whatever useIEEEDouble says.
	 */
	synchronized void setFloatWrapper(Float value) throws SQLException {
		if (value == null) setNull();
		else stuffAscii(String.valueOf(value.floatValue()));
	}

	synchronized void setString(String value) throws SQLException {
		set(value);
	}

	synchronized void setDate(Date value) throws SQLException {
		if (value == null) setNull();
		else set(value);
	}

	synchronized void setTime(Time value) throws SQLException {
		if(value == null) setNull();
		else set(value);
	}

	synchronized void setTimestamp(Timestamp value) throws SQLException {
		if(value == null) setNull();
		else set(value);
	}

	synchronized void setLongWrapper(Long value) throws SQLException {
		if (value == null) setNull();
		else if (value.longValue() < 0L) stuffNegLong(value.longValue());
		else stuffPosLong(value.longValue());
	}

	synchronized void setShortWrapper(Short value) throws SQLException {
		if (value == null) setNull();
		else if (value.intValue() < 0) stuffNegInt(value.intValue());
		else stuffPosInt(value.intValue());
	}

	synchronized void setBigDecimal(BigDecimal value) throws SQLException {
		if (value == null) setNull();
		else set(value);
	}

	/**
	 * Like getList, but throws NoMoreDataException instead of reading past the last element.
	 */
	synchronized SysList getListEx() throws SQLException {
		if(m_iLastOffset == m_iLength)
			throw new NoMoreDataException();
		return getList();
	}

	synchronized SysList getList(int pos) throws SQLException {
		setReadPosition(pos);
		return getList();
	}

	/**
	 * Reads the next element as a nested list: null gives an empty list, and any type other than
	 * ASCII is a format error. The data bytes are copied, so the returned list does not share this
	 * buffer.
	 */
	synchronized SysList getList() throws SQLException {
		if(eltLength()) {
            SysList temp = new SysList(false, new byte[0]);
            temp.setConnectionInfo(connectionInfo);
			return temp;
       	    }

       	// m_pos is still on the type byte here, so the nested list's bytes start one byte later.
       	if(m_aData[m_pos] != ITEM_ASCII)
			throw new SQLException("Incorrect list format: item <> ITEM_ASCII","S1000");

		byte[] data = new byte[m_len];
		System.arraycopy(m_aData, m_pos+1, data, 0, m_len);
		SysList temp = new SysList(false, data);
    		temp.setConnectionInfo(connectionInfo);
		return temp;
	}

	synchronized byte[] getByte(int pos) throws SQLException {
		setReadPosition(pos);
		return getByte();
	}

	/**
	 * Returns the raw data bytes of the next element, whatever its type; null gives null and the
	 * single byte 0 gives an empty array, matching set(byte[]).
	 */
	synchronized byte[] getByte() throws SQLException {
		if (eltLength()) return null;
		if (m_len == 1 && m_aData[m_pos + 1] == 0) return new byte[0];

		byte[] b = new byte[m_len];
		System.arraycopy(m_aData, m_pos + 1, b, 0, m_len);
		return b;
	}

	synchronized String getStringEx() throws SQLException {
		if ( m_iLastOffset == m_iLength )
			throw new NoMoreDataException();
		return getString();
	}

	synchronized String getString(int pos) throws SQLException {
		setReadPosition(pos);
		return getString();
	}

	byte[] getByte(Descriptor desc, int pos) throws SQLException {
		setReadPosition(pos);
		return getByte(desc);
	}

	/**
	 * Returns the element as bytes by type: Unicode text as UTF-8, integers as a single byte
	 * through ListUtil.dblbyte and ASCII data as it is. For binary and character columns a
	 * positive maxFieldSize caps the length passed to ListUtil and the ASCII copy.
	 */
	byte[] getByte(Descriptor desc) throws SQLException {
		
        if ( eltLength() ) {
            return null;
        }
        if (m_len == 1 && m_aData[m_pos+1] == 0) return new byte[0];

		int len = -1; 
        if ( maxFieldSize > 0 && 
			 ( desc.type == Types.LONGVARBINARY || desc.type == Types.VARBINARY || desc.type == Types.BINARY ||
				desc.type == Types.CHAR || desc.type == Types.VARCHAR || desc.type == Types.LONGVARCHAR )
		   ) 
			len = maxFieldSize;
							
        if ( m_aData[m_pos] == ITEM_UNICODE ) {
			return ListUtil.getUTF8Bytes(m_aData, m_pos + 1, m_len, len);
		} else if ( m_aData[m_pos] == ITEM_POSINT ) {
            byte[] b = new byte[1];
			b[0] = ListUtil.dblbyte(0, grabPosLong(m_pos + 1, m_len));
			return b;
		} else if ( m_aData[m_pos] == ITEM_NEGINT ) {
            byte[] b = new byte[1];
			b[0] = ListUtil.dblbyte(0, grabNegLong(m_pos + 1, m_len));
			return b;
		} else if ( m_aData[m_pos] == ITEM_ASCII ) {
            if ( len > 0 && m_len > len )
                m_len = len;
            byte[] b = new byte[m_len];
            System.arraycopy(m_aData, m_pos + 1, b, 0, m_len);
			return b;
		}
		throw new SQLException("Element cannot be read as byte[]","S1000");
	}

	String getString(Descriptor desc, int pos) throws SQLException {
	    setReadPosition(pos);
		return getString(desc);
	}

	double getDouble(Descriptor desc, int pos) throws SQLException {
      	setReadPosition(pos);
	    return getDouble(desc);
    }

	/**
	 * DECIMAL and NUMERIC columns are read as a BigDecimal at the column's scale; other columns
	 * are turned to text by element type, and binary or character columns are cut to maxFieldSize
	 * / 2 characters when a limit is set, e.g. 5 characters for a limit of 10.
	 */
	synchronized String getString(Descriptor desc) throws SQLException {
    	if ( desc.type == Types.DECIMAL || desc.type == Types.NUMERIC) {

		BigDecimal value = getBigDecimalScale(desc.scale);
		if (value == null) {
		    return null;
		}
  	    return ListUtil.toString(value);
    	}

		if ( eltLength() ) return null;
		// The type byte is consumed here, so from now on m_pos is the first data byte.
		switch ( m_aData[m_pos++] ) {

		case ITEM_ASCII:
			if (m_len==1 && m_aData[m_pos]==0)
				return "";
			try {
				String st = new String(m_aData,m_pos,m_len,serverLocale);
				if ( maxFieldSize <= 0 ||  
					desc.type != Types.VARBINARY && desc.type != Types.LONGVARBINARY && desc.type != Types.BINARY &&
					desc.type != Types.LONGVARCHAR && desc.type != Types.CHAR && desc.type != Types.VARCHAR ) 
					return st;
                else if ( st.length() <= maxFieldSize/2 )
                    return st;
                else
                    return st.substring(0, maxFieldSize/2);
			} catch ( UnsupportedEncodingException e ) {
				throw new SQLException("Cannot convert using server locale: unsupported Encoding:"+serverLocale,"S2208");
			}

		case ITEM_UNICODE:
            String st = grabUnicode();
            if ( maxFieldSize <= 0 ||  
				desc.type != Types.VARBINARY && desc.type != Types.LONGVARBINARY && desc.type != Types.BINARY &&
				desc.type != Types.LONGVARCHAR && desc.type != Types.CHAR && desc.type != Types.VARCHAR ) 
                return st;
            else if ( st.length() <= maxFieldSize/2 )
                return st;
            else
                return st.substring(0, maxFieldSize/2);

		case ITEM_POSINT:
			// Seven bytes or fewer, or eight with a positive top byte, fit a signed long; anything
			// else goes through BigInteger.
			if(m_len < 8 || (m_len == 8 && m_aData[m_pos+7] > 0))
				return ListUtil.lngstr(grabPosLong(m_pos, m_len));

			return grabBigInteger(m_pos, m_len, false).toString();

		case ITEM_NEGINT:
			if(m_len < 8 || (m_len == 8 && m_aData[m_pos+7] < 0))
				return ListUtil.lngstr(grabNegLong(m_pos, m_len));
			return grabBigInteger(m_pos, m_len, true).toString();

		// A decimal's first data byte is its exponent, so the mantissa starts one byte later and
		// can reach 8 bytes out of a total of 9.
		case ITEM_POSNUM:
			if(m_len < 9 || (m_len == 9 && m_aData[m_pos + 8] > 0))
				return ListUtil.dblstr(m_aData[m_pos], grabPosLong(m_pos + 1, m_len-1));
			return ListUtil.scaledDecimaltoString(m_aData[m_pos],
												  grabBigInteger(m_pos+1, m_len-1, false));

		case ITEM_NEGNUM:
			if(m_len < 9 || (m_len == 9 && m_aData[m_pos + 8] < 0))
				return ListUtil.dblstr(m_aData[m_pos], grabNegLong(m_pos + 1, m_len-1));
			return ListUtil.scaledDecimaltoString(m_aData[m_pos],
												  grabBigInteger(m_pos+1, m_len-1, true));

		case ITEM_DOUBLE:
			return String.valueOf(grabIEEEDouble(m_pos, m_len));

		// m_pos was already advanced, so the unknown type byte is at m_pos - 1.
		default:
			throw new SQLException(
					"Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xFF),"S1003");
		}
	}

	/**
	 * The descriptor plays no part; this is getDouble().
	 */
	double getDouble(Descriptor desc) throws SQLException
	{
    	return getDouble();
	}

	/**
	 * isNull from the read tells a stored 0 from a null element, which also reads as 0.
	 */
	Double getDoubleWrapper(Descriptor desc, int pos) throws SQLException
    {
		setReadPosition(pos);
		double d = getDouble(desc);
		if(isNull){
			return null;
		}
		return new Double(d);
	}

	synchronized BigDecimal getBigDecimal(Descriptor desc) throws SQLException
	{
		   return getBigDecimalScale(desc.scale);
	}

	synchronized BigDecimal getBigDecimal(Descriptor desc, int pos) throws SQLException
    {
		setReadPosition(pos);
		return getBigDecimalScale(desc.scale);
	}

	synchronized BigDecimal getBigDecimalAutoScale(Descriptor desc) throws SQLException
	{
		return getBigDecimalAutoScale();
	}

	synchronized BigDecimal getBigDecimalAutoScale(Descriptor desc, int pos) throws SQLException
	{
		setReadPosition(pos);
		return getBigDecimalAutoScale();
	}

	/**
	 * Turns the next element into text: ASCII data is decoded with the server encoding, the single
	 * byte 0 gives the empty string and null gives null; other types go to getNonAsciiString.
	 */
	synchronized String getString() throws SQLException {
		if ( eltLength() )
			return null;
		
		int itemType = m_aData[m_pos++];
		
		switch( itemType ) {
		case ITEM_ASCII:
			if(m_len == 1 && m_aData[m_pos] == 0)
				return "";
			try {
				return new String(m_aData, m_pos, m_len, serverLocale );
			} catch ( UnsupportedEncodingException e ) {
				throw new SQLException("Cannot convert using server locale: unsupported Encoding:"+serverLocale,"S2208");
			}

		default:
			return getNonAsciiString( itemType );
		}
		
	}

	/**
	 * Like getString, but ASCII data is shown as a nested list in $lb(...) form when it parses as
	 * one, and as plain text when it does not.
	 */
	synchronized String getDisplayString() throws SQLException {
		if ( eltLength() )
			return null;
		
		int itemType = m_aData[m_pos++];
		
		switch( itemType ) {
		case ITEM_ASCII:
			if(m_len == 1 && m_aData[m_pos] == 0)
				return "";
			byte[] data = new byte[m_len];
			System.arraycopy( m_aData, m_pos, data, 0, m_len );
			SysList temp = new SysList( false, data );
			temp.setConnectionInfo( connectionInfo );
			return temp.toString( false );

		default:
			return getNonAsciiString( itemType );
		}
		
	}

	/**
	 * Renders a non-ASCII element with m_pos already past the type byte: Unicode as is, integers
	 * and decimals through long arithmetic when they fit and BigInteger otherwise, doubles through
	 * String.valueOf.
	 */
	private String getNonAsciiString( int itemType ) throws SQLException {
		switch( itemType ) {
		case ITEM_UNICODE :
			return grabUnicode();

		case ITEM_POSINT:
			if(m_len < 8 || (m_len == 8 && m_aData[m_pos + 7] > 0))
				return ListUtil.lngstr(grabPosLong(m_pos, m_len));

			return grabBigInteger(m_pos, m_len, false).toString();

		case ITEM_NEGINT:
		    if(m_len < 8 || (m_len == 8 && m_aData[m_pos + 7] < 0))
				return ListUtil.lngstr(grabNegLong(m_pos, m_len));
			return grabBigInteger(m_pos, m_len, true).toString();

		case ITEM_POSNUM:
			if(m_len < 9 || (m_len == 9 && m_aData[m_pos + 8] > 0))
				return ListUtil.dblstr(m_aData[m_pos], grabPosLong(m_pos + 1, m_len-1));
			return ListUtil.scaledDecimaltoString(m_aData[m_pos],
												  grabBigInteger(m_pos+1, m_len-1, false));

		case ITEM_NEGNUM:
			if(m_len < 9 || (m_len == 9 && m_aData[m_pos + 8] < 0))
				return ListUtil.dblstr(m_aData[m_pos], grabNegLong(m_pos + 1, m_len-1));
			return ListUtil.scaledDecimaltoString(m_aData[m_pos],
												  grabBigInteger(m_pos+1, m_len-1, true));

		case ITEM_DOUBLE:
			return String.valueOf(grabIEEEDouble(m_pos, m_len));
		}
			
		throw new SQLException("Incorrect list format, unknown type: " +
							   (m_aData[m_pos - 1] & 0xFF), "S1003");
	}
	
	/**
	 * Parses the element's text with Timestamp.valueOf, so it must be in yyyy-mm-dd
	 * hh:mm:ss[.f...] form.
	 */
	synchronized Timestamp getTimestamp(int pos) throws SQLException
	{
		String s = getString(pos);
		if(s==null)return null;
		return Timestamp.valueOf(s);
	}

	synchronized Timestamp getTimestamp(int pos, Calendar cal)throws SQLException
	{
		setReadPosition(pos);
		return getTimestamp(cal);
	}

	synchronized Timestamp getTimestamp() throws SQLException {
		// expected form: yyyy-MM-dd HH:mm:ss.fff
		String s = getString();
		if(s==null)return null;
		int len = s.length();
		// Fewer than 10 characters cannot hold a date; exactly 10 is a date alone and gets
		// midnight appended.
		if (len < 10) throw new SQLException("Invalid Timestamp", "22008", 22008);
		if (len == 10) {
			s = s.concat(" 00:00:00.0");
		}
		return Timestamp.valueOf(s);
	}

	/**
	 * Builds the timestamp in a clone of cal, so cal itself is not changed. Text of 19 characters
	 * or more is read as date and time, 10 to 18 as a date at midnight, and shorter text is
	 * rejected.
	 */
	synchronized Timestamp getTimestamp(Calendar cal) throws SQLException
	{
		int[] dt = new int[3];
		int[] tm = new int[4];
		if(eltLength()) return null;
		Timestamp myts;
		switch(m_aData[m_pos++])
		{
			case ITEM_ASCII:
				if(m_len >= 19)
				{
					ListUtil.readTimestampb(m_aData, m_pos, m_len, dt, tm);
					Calendar mycal = (Calendar)cal.clone();
					// Calendar months start at JANUARY, so the parsed month 1 to 12 becomes 0 to
					// 11.
					mycal.set(dt[0],dt[1]-1+Calendar.JANUARY,dt[2],tm[0],tm[1],tm[2]);
				    myts = new Timestamp(mycal.getTime().getTime());
					// setNanos replaces the whole fraction of a second, including any milliseconds
					// the cloned calendar carried.
					myts.setNanos(tm[3]);
					return myts;
				}
				else if(m_len >= 10)
				{
					ListUtil.readDateb(m_aData, m_pos, m_len, dt);
					Calendar mycal = (Calendar)cal.clone();
					mycal.set(dt[0],dt[1]-1+Calendar.JANUARY,dt[2],0,0,0);
					myts = new Timestamp(mycal.getTime().getTime());
					myts.setNanos(0);
					return myts;
				}
				else
					throw new SQLException("Invalid Timestamp", "22008", 22008);
			case ITEM_UNICODE:
				throw new SQLException("Invalid Timestamp", "22008", 22008);
			default:
				throw new SQLException(
					"Incorrect list format, unknown type: " + (m_aData[m_pos-1] & 0xFF),"S1000");
		}
	}

	synchronized Date getDate(int pos) throws SQLException{
		String s = getString(pos);
		if(s==null)return null;

		return Date.valueOf(s);
	}

	synchronized Date getDate(int pos, Calendar cal) throws SQLException{
		setReadPosition(pos);
		return getDate(cal);
	}

	synchronized Date getDate() throws SQLException
	{
		// expected form: yyyy-MM-dd, anything after the date is ignored
		String s = getString();
		if(s==null)return null;
		// Anything past the first 10 characters, such as a time part, is cut off before
		// Date.valueOf.
		if(s.length() < 10) throw new SQLException("Invalid Date", "22008", 22008);
		if(s.length() != 10)
			s = s.substring(0, 10);
		return Date.valueOf(s);
	}

	/**
	 * Parses the date bytes directly and builds the date at midnight in a clone of cal with
	 * milliseconds cleared; fewer than 10 characters or a Unicode element is invalid.
	 */
	synchronized Date getDate(Calendar cal) throws SQLException
	{
		int[] dt = new int[3];
		if(eltLength()) return null;
		switch(m_aData[m_pos++])
		{
			case ITEM_ASCII:
				if(m_len >= 10)
				{
					m_pos = ListUtil.readDateb(m_aData, m_pos, m_len, dt);
					Calendar mycal = (Calendar)cal.clone();
					mycal.set(dt[0],dt[1]-1+Calendar.JANUARY,dt[2],0,0,0);
					mycal.set( Calendar.MILLISECOND, 0 );
					return new Date(mycal.getTime().getTime());
				}
				else
					throw new SQLException("Invalid Date", "22008", 22008);

			case ITEM_UNICODE:
				throw new SQLException("Invalid Date", "22008", 22008);
			default:
				throw new SQLException(
				"Incorrect list format, unknown type: " + (m_aData[m_pos-1] & 0xFF),"S1000");
		}
	}

	synchronized Time getTime(int pos) throws SQLException
	{
		String s = getString(pos);
		if(s==null)return null;
		return Time.valueOf(s);
	}

	synchronized Time getTime(int pos, Calendar cal) throws SQLException
	{
		setReadPosition(pos);
		return getTime(true, cal);
	}

	/**
	 * Accepts exactly hh:mm:ss, or text of 19 characters or more whose characters 11 to 18 hold
	 * the time, as in yyyy-mm-dd hh:mm:ss; lengths 9 to 18 are rejected.
	 */
	synchronized Time getTime() throws SQLException
	{
		String s = getString();
		if(s==null)return null;
		int len = s.length();
		if(len==8)
		return Time.valueOf(s);
		if(len < 8) throw new SQLException("Invalid Time", "22008", 22008);
		if(len < 19) throw new SQLException("Invalid Time", "22008", 22008);
		return Time.valueOf(s.substring(11,19));
	}

	synchronized Time getTime(Calendar cal) throws SQLException
	{
		return getTime(true, cal);
	}

	/**
	 * Reads a time from hh:mm:ss text or from a timestamp of 19 or more characters; under 8
	 * characters is rejected. The clone of cal is cleared first, so the result keeps only hour,
	 * minute, second and milliseconds from nanos / 1000000, on 1 January 1970 in that calendar.
	 */
	synchronized Time getTime(boolean useCalendar, Calendar cal) throws SQLException
	{
		int[] tm = new int[4];
		if(eltLength()) return null;
		switch(m_aData[m_pos++])
		{
			case ITEM_ASCII:
				if(m_len >= 19) {
                    if(m_aData[(m_pos)+10] != ' ')
                        throw new SQLException("Invalid Timestamp", "22008", 22008);
                    // Drops 11 bytes: the 10-character date and the space after it.
                    m_len-=11;
                    m_pos+=11;
				}

				if(m_len >= 8)
				{
					m_pos = ListUtil.readTimeb(m_aData, m_pos, m_len, tm);
					Calendar mycal = (Calendar)cal.clone();
                    mycal.clear();
					mycal.set(Calendar.HOUR_OF_DAY, tm[0]);
					mycal.set(Calendar.MINUTE, tm[1]);
					mycal.set(Calendar.SECOND, tm[2]);
                                 mycal.set(Calendar.MILLISECOND, tm[3]/1000000);
					return new Time(mycal.getTime().getTime());
				}
				else
					throw new SQLException("Invalid Time", "22008", 22008);

			case ITEM_UNICODE:
				throw new SQLException("Invalid Date", "22008", 22008);
			default:
				throw new SQLException(
				"Incorrect list format, unknown type: " + (m_aData[m_pos-1] & 0xFF),"S1000");
		}
	}

	synchronized boolean getBoolean(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getBoolean();
	}

	/**
	 * Reads the element as a truth value: null is false and numbers are true when not zero.
	 * Negative numbers are never zero, so their bytes need not be read; Unicode and IEEE doubles
	 * are rejected.
	 */
	synchronized boolean getBoolean() throws SQLException
	{
		if(eltLength()) return false;
		switch(m_aData[m_pos++])
		{
			case ITEM_ASCII:
				long[] num = new long[1];
				m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, num);
				return num[0] != 0;

			case ITEM_UNICODE:
				throw new SQLException("Invalid boolean: item = ITEM_UNICODE", "22008", 22008);

			case ITEM_POSINT:
				if(m_len < 8 || (m_len == 8 && m_aData[m_pos + 7] > 0))
					return grabPosLong(m_pos, m_len) != 0;

				return !grabBigInteger(m_pos, m_len, false).equals(BigInteger.ZERO);

			case ITEM_NEGINT:
			case ITEM_NEGNUM:
				return true;

			case ITEM_POSNUM:
				// The mantissa alone decides: the exponent byte comes first and is skipped.
				return grabPosLong(m_pos + 1, m_len - 1) != 0;

			case ITEM_DOUBLE:
				throw new SQLException("Invalid boolean: item = IEEE DOUBLE", "22008", 22008);

			default:
				throw new SQLException(
					"Incorrect list format, unknown type: " + (m_aData[m_pos - 1] & 0xFF),
					"S1000");
		}
	}

	synchronized Boolean getBooleanWrapper(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getBooleanWrapper();
	}

	synchronized Boolean getBooleanWrapper() throws SQLException
	{
		boolean b = getBoolean();
		if(isNull) {
			return null;
		}
		return b;
	}

	synchronized short getShort(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getShort();
	}

	/**
	 * Each numeric type is narrowed by ListUtil.dblshort, which gets the exponent byte for POSNUM
	 * and NEGNUM and 0 for integers; doubles are cast.
	 */
	synchronized short getShort() throws SQLException
	{
		if ( eltLength() ) return 0;
		switch( m_aData[m_pos++] ) {
		case ITEM_ASCII:
			long[] num = new long[1];
			m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, num);
			return ListUtil.dblshort(m_pos, num[0]);

		case ITEM_UNICODE:
			throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);

		case ITEM_POSINT:
			return ListUtil.dblshort(0, grabPosLong(m_pos, m_len));
		case ITEM_NEGINT:
			return ListUtil.dblshort(0, grabNegLong(m_pos, m_len));
		case ITEM_POSNUM:
			return ListUtil.dblshort(m_aData[m_pos], grabPosLong(m_pos+1,m_len-1));
		case ITEM_NEGNUM:
			return ListUtil.dblshort(m_aData[m_pos], grabNegLong(m_pos+1,m_len-1));
		case ITEM_DOUBLE:
			return (short)grabIEEEDouble(m_pos, m_len);
		default:
			throw new SQLException(
				"Incorrect list format, unknown type: " + (m_aData[m_pos-1] & 0xFF),
				"S1000");
		}
	}

	synchronized Short getShortWrapper(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getShortWrapper();
	}

	/**
	 * getShort returns 0 for null, so isNull tells a stored 0 from a missing value.
	 */
	synchronized Short getShortWrapper() throws SQLException {
		short s = getShort();
		if( isNull ) return null;
		return new Short(s);	
	}

	synchronized BigDecimal getBigDecimalScale(int pos, int scale) throws SQLException
	{
		setReadPosition(pos);
		return getBigDecimalScale(scale);
	}

	/**
	 * Rounds to the requested scale with HALF_DOWN: at scale 2, 2.345 becomes 2.34 while 2.3451
	 * becomes 2.35.
	 */
	synchronized BigDecimal getBigDecimalScale(int scale) throws SQLException
	{
		BigDecimal bgDec = getBigDecimal();
		if (bgDec==null) return null;
		return bgDec.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
	}

	synchronized BigDecimal getBigDecimalAutoScale(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getBigDecimalAutoScale();
	}

	synchronized BigDecimal getBigDecimalAutoScale() throws SQLException
	{
		BigDecimal bgDec = getBigDecimal();
		if (bgDec==null) return null;
		// every scale is exact for zero, so the loop below would never end
		if (bgDec.signum()==0) return bgDec.setScale(0);
		try{
			// drop trailing zeros until the next step would need rounding
			while(true){
				// setScale with no rounding mode throws once a dropped digit is not zero. That
				// throw ends the loop with the smallest exact scale, so 1.2300 gives 1.23.
				// Values with trailing zeros before the point go on into negative scales.
				bgDec = bgDec.setScale(bgDec.scale()-1);
			}
		}catch(ArithmeticException e){
			return bgDec;
		}
	}

	synchronized byte getOneByte(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getOneByte();
	}

	/**
	 * Same conversions as getShort, narrowed to a byte by ListUtil.dblbyte.
	 */
	synchronized byte getOneByte() throws SQLException
	{
		if (eltLength()) return 0;
		switch(m_aData[m_pos++])
		{
		case ITEM_ASCII:
			long[] num = new long[1];
			m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, num);
			return ListUtil.dblbyte(m_pos, num[0]);

            case ITEM_UNICODE:
                throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);

		case ITEM_POSINT:
			return ListUtil.dblbyte(0, grabPosLong(m_pos, m_len));
		case ITEM_NEGINT:
			return ListUtil.dblbyte(0, grabNegLong(m_pos, m_len));
		case ITEM_POSNUM:
			return ListUtil.dblbyte(m_aData[m_pos], grabPosLong(m_pos+1,m_len-1));
		case ITEM_NEGNUM:
			return ListUtil.dblbyte(m_aData[m_pos], grabNegLong(m_pos+1,m_len-1));
		case ITEM_DOUBLE:
			return (byte)grabIEEEDouble(m_pos, m_len);
		default:
			throw new SQLException(
				"Incorrect list format, unknown type: " + (m_aData[m_pos-1] & 0xFF),
				"S1000");
		}
	}

	synchronized int getInt(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getInt();
	}

	/**
	 * Same conversions, narrowed to int by ListUtil.dblint; doubles are cast and so truncate
	 * toward zero.
	 */
	synchronized int getInt() throws SQLException
	{
		if (eltLength()) return 0;
		switch(m_aData[m_pos++])
		{
		case ITEM_ASCII:
			long[] num = new long[1];
			m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, num);
			return ListUtil.dblint(m_pos, num[0]);

            case ITEM_UNICODE:
                throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);

		case ITEM_POSINT:
			return ListUtil.dblint(0, grabPosLong(m_pos, m_len));
		case ITEM_NEGINT:
			return ListUtil.dblint(0, grabNegLong(m_pos, m_len));
		case ITEM_POSNUM:
			return ListUtil.dblint(m_aData[m_pos], grabPosLong(m_pos+1,m_len-1));
		case ITEM_NEGNUM:
			return ListUtil.dblint(m_aData[m_pos], grabNegLong(m_pos+1,m_len-1));
		case ITEM_DOUBLE:
			return (int)grabIEEEDouble(m_pos, m_len);
		default:
			throw new SQLException(
				"Incorrect list format, unknown type: " + (m_aData[m_pos-1] & 0xFF),
				"S1000");
		}
	}

	synchronized Integer getIntegerWrapper(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getIntegerWrapper();
	}

	synchronized Integer getIntegerWrapper() throws SQLException
	{
		int i = getInt();
		if( isNull ){
			return null;
		}

		return new Integer(i);	
	}

	synchronized long getLong( int pos ) throws SQLException
	{
		setReadPosition( pos );
		return getLong();
	}

       /**
        * POSINT and NEGINT come straight from their bytes; more than eight bytes, or eight that do
        * not fit a signed long, throw 22003 from the grab helpers.
        */
       synchronized long getLong() throws SQLException {
		if ( eltLength() ) return 0;
		switch( m_aData[m_pos++] ) {
		case ITEM_ASCII:
			long[] num = new long[1];
			m_pos = ListUtil.parsenumb(m_aData, m_pos, m_len, num);
			return ListUtil.dbllong(m_pos, num[0]);
		case ITEM_UNICODE:
		        throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);
		case ITEM_POSINT:
			return grabPosLong(m_pos, m_len);
		case ITEM_NEGINT:
			return grabNegLong(m_pos, m_len);
		case ITEM_POSNUM:
			return ListUtil.dbllong(m_aData[m_pos], grabPosLong(m_pos+1,m_len-1));
		case ITEM_NEGNUM:
			return ListUtil.dbllong(m_aData[m_pos], grabNegLong(m_pos+1,m_len-1));
		case ITEM_DOUBLE:
			return (long)grabIEEEDouble(m_pos, m_len);
		default:
			throw new SQLException( "Incorrect list format, unknown type: " + (m_aData[m_pos-1] & 0xFF), "S1000" );
		}
	}

	synchronized Long getLongWrapper( int pos ) throws SQLException
	{
		setReadPosition( pos );
		return getLongWrapper();
	}

	synchronized Long getLongWrapper() throws SQLException {
		long l = getLong();
		if( isNull ) {
			return null;
		}
		return new Long( l );	
	}

	synchronized BigDecimal getBigDecimal(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getBigDecimal();
	}

	/**
	 * Returns exact values for the binary numeric types: integers get scale 0, decimals pass their
	 * exponent byte to grabBigDecimal, ASCII text is parsed by ListUtil, and IEEE doubles go
	 * through new BigDecimal(double), which keeps the double's full binary expansion.
	 */
	synchronized BigDecimal getBigDecimal() throws SQLException
	{
		if(eltLength()) return null;

		switch(m_aData[m_pos++])
		{
			case ITEM_ASCII:
				return ListUtil.parsedecb(m_aData, m_pos, m_len);

			case ITEM_UNICODE:
                throw new SQLException("Invalid number; item = ITEM_UNICODE", "22008", 22008);

			case ITEM_POSINT:
		          return grabBigDecimal(m_pos, m_len, 0, false);
			case ITEM_NEGINT:
				return grabBigDecimal(m_pos, m_len, 0, true);
			case ITEM_POSNUM:
				return grabBigDecimal(m_pos+1, m_len-1, m_aData[m_pos], false);
			case ITEM_NEGNUM:
				return grabBigDecimal(m_pos+1, m_len-1, m_aData[m_pos], true);
			case ITEM_DOUBLE:
				return new BigDecimal( grabIEEEDouble( m_pos, m_len ));
			default:
				throw new SQLException(
					"Incorrect list format, unknown type: " + (m_aData[m_pos-1] & 0xFF),
					"S1000");
		}
	}

	synchronized double getDouble(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getDouble();
	}

	/**
	 * Unicode text is parsed with Double.parseDouble; the other types mirror getLong, with
	 * decimals scaled by ListUtil.dbl2dbl.
	 */
	synchronized double getDouble() throws SQLException{
		if (eltLength()) return 0;
		switch( m_aData[m_pos++] ) {
		case ITEM_ASCII:
			return ListUtil.parsedblb(m_aData, m_pos, m_len);

		case ITEM_UNICODE:
			return Double.parseDouble(grabUnicode());

		case ITEM_POSINT:
			return grabPosLong(m_pos, m_len);

		case ITEM_NEGINT:
			return grabNegLong(m_pos, m_len);

		case ITEM_POSNUM:
			return ListUtil.dbl2dbl(m_aData[m_pos], grabPosLong(m_pos+1, m_len-1));

		case ITEM_NEGNUM:
			return ListUtil.dbl2dbl(m_aData[m_pos], grabNegLong(m_pos+1, m_len-1));

		case ITEM_DOUBLE:
			return grabIEEEDouble(m_pos, m_len);

		default:
			throw new SQLException(
				"Incorrect list format, unknown type: " +
				(m_aData[m_pos - 1] & 0xFF),
				"S1000");
		}
	}

	/**
	 * Picks the reader by the sign of the top byte: grabPosLong rejects eight bytes with the top
	 * bit set and grabNegLong rejects eight without it, so negative doubles need the second. Both
	 * return the same 64 bits, which become the double.
	 */
	private double grabIEEEDouble(int pos, int len) throws SQLException
	{
        long longBits;
		byte signByte = m_aData[ pos + len - 1];
		boolean negative = signByte<0;

		longBits = negative ? grabNegLong(pos, len) :  grabPosLong(pos, len);
        return   Double.longBitsToDouble(longBits);
	}

	synchronized Double getDoubleWrapper(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getDoubleWrapper();
	}

	synchronized Double getDoubleWrapper() throws SQLException{
		double d = getDouble();
		if(isNull) {
			return null;
		}
		return new Double(d);	
	}

	synchronized float getFloat(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getFloat();
	}

	/**
	 * Goes through the wrapper so a null element gives 0.
	 */
	synchronized float getFloat() throws SQLException
	{
		Float f = getFloatWrapper();
		if(f == null) return 0;
		return f.floatValue();
	}

	synchronized Float getFloatWrapper(int pos) throws SQLException
	{
		setReadPosition(pos);
		return getFloatWrapper();
	}

	/**
	 * The double is narrowed to float, so values beyond float range become infinity.
	 */
	synchronized Float getFloatWrapper() throws SQLException
	{
		double d = getDouble();
		if(isNull) return null;
		return new Float(d);
	}

	/**
	 * Assembles l little-endian bytes into a non-negative long, the switch falling through from
	 * the highest byte down; 0 bytes give 0. Eight bytes with the top bit set, or more than eight,
	 * throw 22003 because the value would not fit.
	 */
	private long grabPosLong(int i, int l) throws SQLException {
		long num = 0;

		switch (l) {

		    case 8: if ((num = (long)m_aData[i+7] << 56) < 0) throw new SQLException("Numeric value out of range", "22003", 22003);
		    case 7: num |= (m_aData[i+6] & 0xFFL) << 48;
		    case 6: num |= (m_aData[i+5] & 0xFFL) << 40;
		    case 5: num |= (m_aData[i+4] & 0xFFL) << 32;
		    case 4: num |= (m_aData[i+3] & 0xFFL) << 24;
		    // From here the shifts are done in int: a masked byte shifted by 16 or less stays
		    // positive, so widening to long adds no sign bits.
		    case 3: num |= (m_aData[i+2] & 0xFF) << 16;
		    case 2: num |= (m_aData[i+1] & 0xFF) << 8;
		    case 1: num |= m_aData[i] & 0xFF;
		    case 0: return num;
		    default: throw new SQLException("Numeric value out of range", "22003", 22003);
		}
	}

	/**
	 * Rebuilds a negative long from l little-endian bytes, filling the missing high bytes with
	 * 0xFF; no bytes at all means -1. Example: the single byte 0x38 gives 0xFF...FF38, which is
	 * -200.
	 */
	private synchronized long grabNegLong(int i, int l) throws SQLException {

		int high;
		switch (l) {

		    case 0: return -1L;
		    case 1: return (m_aData[i] & 0xFF) | 0xFFFFFFFFFFFFFF00L;
		    case 2: return (m_aData[i+1] & 0xFF) << 8
				     | (m_aData[i] & 0xFF) | 0xFFFFFFFFFFFF0000L;
		    case 3: return (m_aData[i+2] & 0xFF) << 16
				     | (m_aData[i+1] & 0xFF) << 8
				     | (m_aData[i] & 0xFF) | 0xFFFFFFFFFF000000L;
		    case 4: return (m_aData[i+3] & 0xFF) << 24
				     | (m_aData[i+2] & 0xFF) << 16
				     | (m_aData[i+1] & 0xFF) << 8
				     | (m_aData[i] & 0xFF) | 0xFFFFFFFF00000000L;
		    // From five bytes up, the high and low 32-bit halves are built apart and joined below.
		    case 5: high = 0xFFFFFF00 | (m_aData[i+4] & 0xFF);
			    break;
		    case 6: high = 0xFFFF0000
				     | (m_aData[i+5] & 0xFF) << 8
				     | (m_aData[i+4] & 0xFF);
			    break;
		    case 7: high = 0xFF000000
				     | (m_aData[i+6] & 0xFF) << 16
				     | (m_aData[i+5] & 0xFF) << 8
				     | (m_aData[i+4] & 0xFF);
			    break;
		    case 8: high = m_aData[i+7] << 24
				     | (m_aData[i+6] & 0xFF) << 16
				     | (m_aData[i+5] & 0xFF) << 8
				     | (m_aData[i+4] & 0xFF);
			    // Eight bytes must carry a set top bit, or the value is not negative.
			    if (high >= 0) throw new SQLException("Numeric value out of range", "22003", 22003);
			    break;
		    default: throw new SQLException("Numeric value out of range", "22003", 22003);
		}

		int low = (m_aData[i+3] & 0xFF) << 24
			  | (m_aData[i+2] & 0xFF) << 16
			  | (m_aData[i+1] & 0xFF) << 8
			  | (m_aData[i] & 0xFF);
		// The low half is masked so its sign bit does not spill into the high half.
		return (long) high << 32 | low & 0xFFFFFFFFL;
	}

       /**
        * Turns little-endian bytes into a BigInteger, reversing them into the big-endian order its
        * constructor expects. When the top stored byte's sign disagrees with the wanted sign, or
        * there are no bytes, a sign byte of 0 or -1 leads: POSINT 0xFF becomes 0x00 0xFF, which is
        * 255, and an empty NEGINT becomes -1.
        */
       private synchronized BigInteger grabBigInteger(int off, int len, boolean sign) {

		byte b[];
		if (len == 0 || (sign ^ m_aData[off + len - 1] < 0)) { // sign (or 0 len) marker needed
		    b = new byte[len+1];

                    b[0] = sign ? (byte) -1 : (byte) 0;

                    for (int i = len; i > 0; i--) b[i] = m_aData[off++];
		}
		else {
		    b = new byte[len];

                    for (int i = len-1; i >= 0; i--) b[i] = m_aData[off++];
		}

		return new BigInteger(b);
        }

        /**
         * Builds the unscaled integer and lets ListUtil.remainingPositiveScale apply the exponent
         * byte.
         */
        private BigDecimal grabBigDecimal(int offset, int len, int scale, boolean sign) {
            return ListUtil.remainingPositiveScale(grabBigInteger(offset, len, sign), scale);
        }

	////////////////////////////////////////////////////////
	// SETTERS
	//
	synchronized SysList set( SysList value ) throws SQLException {
		stuffList( value );
		return this;
	}

	synchronized SysList set(int value) throws SQLException
	{
		if(value < 0) stuffNegInt(value);
		else stuffPosInt(value);
		return this;
	}

	synchronized SysList set( long value ) throws SQLException
	{
		if(value < 0L) stuffNegLong(value);
		else stuffPosLong(value);
		return this;
	}

	/**
	 * Unlike setParameter, the non-IEEE form here is String.valueOf rather than ListUtil's
	 * canonical string.
	 */
	synchronized SysList set(double value) throws SQLException
	{
		if ( connectionInfo.useIEEEDouble )
		    setIEEEDouble(value);
		else
		    stuffAscii(String.valueOf(value));

		return this;
	}

	/**
	 * Tries the one-byte form first; only when a character is above 127 does it pick Unicode
	 * (server permitting and text wide) or the server encoding.
	 */
	synchronized SysList set(String s) throws SQLException
	{
	    if (s == null) {
		setNull();
		return this;
	    } else if ( s.length() == 0 ) {
		char[] c = new char[1];
		c[0] = 0;
		stuff7BitAscii(new String(c));
		return this;
	    } else if (stuff7BitAscii(s)) return this;
        else if (isUnicode() && isWide(s)) stuffUnicode(s);
	    else stuff8BitAscii(s);

	    return this;
	}

	/**
	 * Stores the low 8 bits of each char with no charset, through the old String.getBytes(int,
	 * int, byte[], int).
	 */
	synchronized void setAsciiString(String s) {
	    if (s==null) {
		setNull();
		return;
	    }
	    int i=m_iLastOffset;
	    int l=s.length();
	    i=makeItem(i,l+1);
	    m_aData[i] = ITEM_ASCII;
	    s.getBytes(0,l,m_aData,i+1);
	}

	// date/time/timestamp making methods
	synchronized SysList set(Date d) throws SQLException
	{
		// Date.toString gives yyyy-mm-dd, which is sent as text.
		return set(d.toString());
	}

	/**
	 * Formats in cal's zone on the shared formatter; the calendar change and the format happen
	 * under one lock so no other thread sees the formatter half set.
	 */
	synchronized SysList set(Date d, Calendar cal) throws SQLException
	{
	    synchronized ( m_sdfDate ) {
				m_sdfDate.setCalendar(cal);
				return set(m_sdfDate.format(new java.util.Date(d.getTime())));
	    }
	}

	synchronized SysList set(Time t) throws SQLException {
	    return set(t.toString());
	}

	synchronized SysList set(Time t, Calendar cal) throws SQLException
	{
	    synchronized ( m_sdfTime ) {
				m_sdfTime.setCalendar(cal);
				return set(m_sdfTime.format(new java.util.Date(t.getTime())));
	    }
	}

	synchronized SysList set(Timestamp ts) throws SQLException
	{
		return set(ts.toString());
	}

	synchronized SysList set(Timestamp ts,Calendar cal) throws SQLException
	{
            synchronized ( m_sdfTimestamp ) {
            	m_sdfTimestamp.setCalendar(cal);
            	return set(m_sdfTimestamp.format(ts));
                }
	}

	/**
	 * Booleans go as the integers 1 and 0, which getBoolean reads back.
	 */
	synchronized SysList set(boolean b) throws SQLException
	{
		if(b) stuffPosInt(1);
		else stuffPosInt(0);
		return this;
	}

	// Map
	void setMapOfDatatypes(Map x) throws SQLException {
		// Appends the map as one nested element built by wrapMapOfDatatypes.
		SysList list = wrapMapOfDatatypes(x, connectionInfo);
		set(list);
	}

	// Map
	static SysList wrapMapOfDatatypes(Map x, ConnectionInfo connectionInfo) throws SQLException {
		// Each entry becomes a two-element list of key and value, stored as one nested element of
		// the result; keys are cast to String, and temp is cleared and reused for the next entry.
		SysList list = new SysList();
		list.setConnectionInfo(connectionInfo);
		SysList temp = new SysList();
		temp.setConnectionInfo(connectionInfo);

		Iterator iter = x.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			temp.set((String)key);
			temp.setParameter(x.get(key));
			list.set(temp);
			temp.clearList();
		}
		return list;	    
	}

	void setListOfDatatypes(List x) throws SQLException {
		SysList list = wrapListOfDatatypes(x, connectionInfo);
		set(list);
	}

	// List
	static SysList wrapListOfDatatypes(List x, ConnectionInfo connectionInfo) throws SQLException {
		int i=0;
		SysList list = new SysList();
		list.setConnectionInfo(connectionInfo);

		for (i=0; i<x.size(); i++) {
			Object o = x.get(i);
			// A Character goes to set(int) by widening, so it is stored as its numeric code, not
			// as text.
			if ( o instanceof Character )
				list.set(((Character) o).charValue());
			else
				list.setParameter(o);
		}
		return list;
	}

	// Array
	static SysList wrapArrayOfDatatypes(Object x, ConnectionInfo connectionInfo) throws SQLException {
		SysList list = new SysList();
		list.setConnectionInfo(connectionInfo);

		// Array.getLength and Array.get accept any array type and box primitive elements, so an
		// int[] goes through the Integer branch of setParameter.
		int len = Array.getLength(x);
		for (int i=0; i<len; i++) {
			Object o = Array.get(x, i);
			// Same Character rule as wrapListOfDatatypes.
			if ( o instanceof Character )
				list.set(((Character) o).charValue());
			else
				list.setParameter(o);
		}
		return list;
	}

	// Set or any other Collection
	static SysList wrapCollectionOfDatatypes(Collection x, ConnectionInfo connectionInfo) throws SQLException {
		SysList list = new SysList();
		list.setConnectionInfo(connectionInfo);
		Iterator it = x.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			// Same Character rule as wrapListOfDatatypes.
			if ( o instanceof Character )
				list.set(((Character) o).charValue());
			else {
				list.setParameter(o);
			}
		}
		return list;
	}


	// Map
	void setMapOfReferences(Map x) throws SQLException {

		SysList list = wrapMapOfReferences(x, connectionInfo);
		set(list);
	}

	// Map
	static SysList wrapMapOfReferences(Map x, ConnectionInfo connectionInfo) throws
		SQLException {
		// Each entry becomes a list of the key and, as a nested element, a one-element list
		// holding the value, so the value sits one level deeper than in wrapMapOfDatatypes.
		SysList list = new SysList();
		list.setConnectionInfo(connectionInfo);
		SysList temp = new SysList();
		temp.setConnectionInfo(connectionInfo);
		SysList temp2 = new SysList();
		temp2.setConnectionInfo(connectionInfo);

		Iterator iter = x.keySet().iterator();
		while(iter.hasNext()) {
			Object key = iter.next();
			temp.setParameter(x.get(key));
			temp2.set((String)key);
			temp2.set(temp);
			list.set(temp2);
			// Both work lists are cleared so the next entry starts empty; clearList keeps their
			// buffers.
			temp.clearList();
			temp2.clearList();
		}
		return list;
	}

	synchronized void setListOfReferences(List x) throws SQLException
	{
			SysList list = wrapListOfReferences(x, connectionInfo);
			set(list);
	}
	
	// List
	static SysList wrapListOfReferences(List x, ConnectionInfo connectionInfo)throws
		SQLException {

		SysList list = new SysList();
		list.setConnectionInfo(connectionInfo);
		SysList temp = new SysList();
		temp.setConnectionInfo(connectionInfo);
		// Each element is wrapped in its own one-element list before being appended.
		for (int i=0; i<x.size(); i++) {
			temp.setParameter(x.get(i));
			list.set(temp);
			temp.clearList();
		}
		return list;
    }

	// internal stuff

	//Be careful: use it only after setReadPosition() and restore
	//old position & offset after access to list is done
	void unconditionalRewind() {
	    m_iLastIndex=0;
	    m_iLastOffset=0;
	}	

	/**
	 * Moves the cursor to the element with 0-based index pos and returns pos. Index 0 starts after
	 * the header when there is one; a later index scans forward from the cursor, an earlier one
	 * from the start. Asking past the last element throws NoMoreDataException, and a length
	 * running past the data throws S1000.
	 */
	int setReadPosition(int pos) throws SQLException {
		if (pos == 0) {
            	    if (m_iLength == 0)
						throw new NoMoreDataException();
                m_iLastIndex = 0;
                if ( m_header )
                    m_iLastOffset = 14;
                else
                    m_iLastOffset = 0;
	    	    return 0;
		}

		// Same index: nothing to scan, but the cursor must still be on an element.
		if (pos == m_iLastIndex) {
			if (m_iLastOffset == m_iLength)
				throw new NoMoreDataException();
			return m_iLastIndex;
		}
		int p, i;
		if (pos>m_iLastIndex) {
	    	    p = m_iLastIndex;
		    i = m_iLastOffset;
		}
		else {
            	    p = 0;
                    if ( m_header )
                     i = 14;
                    else
			 i = 0;
		}

		while(true) {
			// The else clauses bind to the nearest if: past the end is a format error, and exactly
			// at the end is either a missing element (p < pos) or the end of the scan.
			if(i >= m_iLength)
				if(i!= m_iLength)
					throw new SQLException("Incorrect list format: " +
										   i +" > " + m_iLength,"S1000");
		    	else 
					if (p < pos)
						throw new NoMoreDataException();
				else 
					break;

    		if (m_aData[i] == 0) { // Long String
				if((i + 3) > m_iLength)
					throw new SQLException(
				            "Incorrect list format: " + (i + 3) + " > " + m_iLength,
							"S1000");
				int len = (m_aData[i + 1] & 0xFF) | ((m_aData[i + 2] & 0xFF)<< 8);
				if(len == 0) { //really long string
				   if((i + 6) >= m_iLength)
					   throw new SQLException("Incorrect List Format","S1000");
				   // Adding 4 makes len cover the 4-byte length field too, so 3 + len steps over
				   // the whole 7-byte prefix, type and data.
				   len = ((m_aData[i + 3] & 0xFF) | ((m_aData[i + 4] & 0xFF) << 8) |
				          ((m_aData[i + 5] & 0xFF) << 16) | ((m_aData[i + 6] & 0xFF) <<24)) + 4;
				}

				i += 3 + len;
			}
			else // Short String
				i += (m_aData[i] & 0xff);

			if(++p != pos) continue;
			if(i > m_iLength)
				throw new SQLException("Incorrect list format: " + i + " > " + m_iLength,"S1000");
			break;
		}

		m_iLastIndex = p;
		m_iLastOffset = i;
		return p;
    	}

	/**
	 * Sends the message with count stored at bytes 4-7. A payload under 32000 bytes goes in one
	 * write; a larger one goes as 32000-byte frames, each with a copy of the header and the
	 * continuation bit set on all but the last. Example: 70000 bytes go as 32000, 32000 and 6000.
	 */
	synchronized void dumpData(OutputStream out, int count, LogFileStream logFile) throws IOException {
		write4ByteInt(m_aData, 4, count); 
		int toSend = m_iLength - 14;
		if (toSend < 32000) { 
			write4ByteInt(m_aData, 0, toSend); 
			synchronized (out) { out.write(m_aData, 0, m_iLength); }
			if (logFile != null) { logFile.dump(this, 0, 1, null); }
		} else {
			byte[] header = new byte[14];
			System.arraycopy(m_aData, 0, header, 0, 14);
			int offset = 14;
			int id  = read4ByteInt(header, 8);  
			int len;
			while (toSend > 0) {
				// Every frame but the last carries the high bit in the id, and the last clears it.
				if (toSend > 32000) {
					len = 32000;
					id |= 0x80000000;
				} else {
					len = toSend;
					id &= 0x7FFFFFFF;
				}
				write4ByteInt(header, 0, len);
				write4ByteInt(header, 8, id);
				synchronized (out) { 
				     out.write(header, 0, 14); 
					 out.write(m_aData, offset, len); 
				}
				if (logFile != null) {
					logFile.dump(m_aData, offset, len, 1, header);
				}
				offset += len;
				toSend -= len;
			}
		}
	}

	/**
	 * Fills in the payload length and writes the whole buffer in one call, without touching the
	 * message count or taking the stream's lock.
	 */
	synchronized void writeData(OutputStream out) throws IOException {
		int len = m_iLength - 14;
		write4ByteInt(m_aData, 0, len);
    	out.write(m_aData, 0, m_iLength);
	}

	synchronized int getCurrentOffset()
	{
		return m_iLastOffset;
	}

	/**
	 * Copies the bytes from begin up to the cursor into a new list. With addNull nonzero an ASCII
	 * element with no data, which reads as null, goes in at that list's start, because its cursor
	 * is at 0 and makeItem shifts the copied bytes right.
	 */
	synchronized SysList getOutputParameterList(int begin,int addNull)
	{
		if(0==addNull){
				SysList list = new SysList(m_aData,m_iLastOffset-begin,begin);
				list.setConnectionInfo(connectionInfo);
				return  list;
		}
		SysList list = new SysList(m_aData,m_iLastOffset-begin,begin);
		list.setConnectionInfo(connectionInfo);
		list.stuffAscii("");
		return list;
	}

	/**
	 * Appends the undefined byte 1 at the cursor, with the same end-of-data rule as setNull.
	 */
	synchronized void setUndefined() {
		if(m_iLength+1 > m_aData.length) ensureBuffer(m_iLength+1);
		m_aData[m_iLastOffset] = 1;
		m_iLength+=1;
		m_iLastIndex+=1;
		m_iLastOffset++;
	}

	synchronized boolean isEnd() {
		return m_iLength==m_iLastOffset;
	}

	synchronized void isEndEx() throws NoMoreDataException
	{
		if (m_iLength==m_iLastOffset) throw new NoMoreDataException();
	}

	/**
	 * A copy of every used byte, header included, with its cursor at the start.
	 */
	synchronized SysList getWire() {
		SysList t=new SysList(m_aData,m_iLength);
		t.setConnectionInfo(connectionInfo);
		return t;
	}

	/**
	 * A copy of the bytes from the cursor to the end, so its index 0 is this list's current
	 * element.
	 */
	synchronized SysList getSubWire() {
	        SysList t=new SysList(m_aData,m_iLength-m_iLastOffset,m_iLastOffset);
		t.setConnectionInfo(connectionInfo);
		return t;
	}

	/**
	 * Calendar-aware or scaled form: dates, times and timestamps are formatted in the given
	 * Calendar, and with an Integer scale numbers and numeric strings are truncated to that scale.
	 * Other combinations throw S1003.
	 */
	synchronized SysList setParameter(Object value,Object calendarOrScale) throws SQLException {
		if (value==null) {
			setNull();
		} else if (value instanceof Date) {
			set((Date)value,(Calendar)calendarOrScale);
		} else if (value instanceof Time) {
			set((Time)value,(Calendar)calendarOrScale);
		} else if (value instanceof Timestamp) {
			set((Timestamp)value,(Calendar)calendarOrScale);
		} else if (calendarOrScale instanceof Integer) {
			if (value instanceof Number) {
				setNumberWithScale((Number)value,((Integer)calendarOrScale).intValue());
			} else if (value instanceof String) {
				// A string is parsed as a Double first, so its value is limited to double
				// precision before the scale is applied.
				setNumberWithScale(new Double((String)value),((Integer)calendarOrScale).intValue());
			} else {
				throw new SQLException("Type out of range","S1003");
			}
		} else {
			throw new SQLException("Type out of range "+value.getClass().getName()+" "+calendarOrScale.getClass().getName(),"S1003");
		}
		return this;
	}

	/**
	 * ROUND_DOWN truncates toward zero: 3.789 at scale 2 gives 3.78 and -3.789 gives -3.78.
	 */
	synchronized void setNumberWithScale(Number value, int scale) throws SQLException {
		set((new BigDecimal(value.toString())).setScale(scale, BigDecimal.ROUND_DOWN));
	}

	/**
	 * Reads two raw little-endian bytes at the cursor, outside the element format, and counts them
	 * as one index.
	 */
	synchronized int get2ByteInt()
	{
		m_iLastOffset+=2;
		m_iLastIndex++;
		return (0xFF&m_aData[m_iLastOffset-2]) | (0xFF&m_aData[m_iLastOffset-1])<<8;
	}

	/**
	 * Writes two raw bytes at the cursor without growing the buffer or changing the index, so the
	 * buffer must already have room.
	 */
	synchronized void set2ByteInt(int s)
	{
		    m_aData[m_iLastOffset] = (byte)s;
        		m_aData[m_iLastOffset+1] = (byte)(s>>8);
		    m_iLastOffset+=2;
		m_iLength+=2;
	}

	synchronized int get4ByteInt()
	{
		m_iLastOffset+=4;
		m_iLastIndex++;
		return (0xFF&m_aData[m_iLastOffset-4]) | (0xFF&m_aData[m_iLastOffset-3])<<8 | (0xFF&m_aData[m_iLastOffset-2])<<16 | (0xFF&m_aData[m_iLastOffset-1])<<24;
	}

	/**
	 * Writes the count into bytes 4-7 of the header.
	 */
	synchronized void setMessageCount(int count) {
		write4ByteInt(m_aData, 4, count);
	}
	

	/**
	 * Starts a new message: the id is set to 0, the type bytes stored, and length and cursor go
	 * back to 14, dropping any body. Length and count are filled in when the message is sent.
	 */
	synchronized void writeHeader(byte[] type) {
		write4ByteInt(m_aData, 8, 0);
        m_aData[12] = type[0];
        m_aData[13] = type[1];
		m_iLastOffset = m_iLength = 14;
		m_header = true;
	}

	synchronized void writeHeader (int statementID, byte[] type) {
		write4ByteInt(m_aData, 8, statementID);
        m_aData[12] = type[0];
        m_aData[13] = type[1];
		m_iLastOffset = m_iLength = 14;
		m_header = true;
	}

	/**
	 * Rewrites the header over the current body: the length is taken from the data, and
	 * setContinuation sets the high bit of the id to mark that more frames follow.
	 */
	synchronized void writeContinuationHeader (int statementID, byte[] type, boolean setContinuation) {
		int len = m_iLength - 14;
		write4ByteInt(m_aData, 0, len); 
		if (setContinuation) {
			write4ByteInt(m_aData, 8, statementID | 0x80000000);
		} else {
			write4ByteInt(m_aData, 8, statementID);
		}
        m_aData[12] = type[0];
        m_aData[13] = type[1];
		m_header = true;
	}

	/**
	 * Fills the whole header, with error split into bytes 12 and 13, low byte first.
	 */
	synchronized void writeHeader(int count, int statementID, int error) {
		int len = m_iLength - 14;
		write4ByteInt(m_aData, 0, len); 
		write4ByteInt(m_aData, 4, count);
		write4ByteInt(m_aData, 8, statementID);
        m_aData[12] = (byte) error;
        m_aData[13] = (byte) (error >> 8);
		m_header = true;
	}

	/**
	 * Zeroes the 14 header bytes and places length and cursor after them; the buffer must already
	 * hold 14 bytes, as the 256-byte default does.
	 */
	synchronized void reserveHeader() {
        m_aData[0] = 0;m_aData[1] = 0;m_aData[2] = 0;m_aData[3] = 0;
        m_aData[4] = 0;m_aData[5] = 0;m_aData[6] = 0;m_aData[7] = 0;
        m_aData[8] = 0;m_aData[9] = 0;m_aData[10] = 0;m_aData[11] = 0;
        m_aData[12] = 0; m_aData[13] = 0;
		m_iLastOffset = m_iLength = 14;
		m_header = true;
	}

	/**
	 * Empties the list but keeps its buffer, and forgets any header.
	 */
	synchronized void clearList() {
		m_iLength=0;
		m_iLastIndex=0;
		m_iLastOffset=0;
		m_header=false;
	}

	/**
	 * Skips one element without decoding it and returns null; the lengths match setReadPosition, 3
	 * + length for a long element and 7 + length for a very long one.
	 */
	synchronized Object next() throws SQLException {
		if(m_iLastOffset == m_iLength)
			throw new NoMoreDataException();

		int i = m_iLastOffset;
		int len = 0;
		if(m_aData[i] != 0) len = m_aData[i] & 0xFF;
		else
			if((i+2) < m_iLength) {
				len = (m_aData[i + 1] & 0xFF) | ((m_aData[i + 2] & 0xFF) << 8);
				if(len == 0) {
					if((i+7) < m_iLength) {
						len = 7 + ((m_aData[i + 3] & 0xFF) |
						           ((m_aData[i + 4] & 0xFF) << 8) |
						           ((m_aData[i + 5] & 0xFF) << 16) |
						           ((m_aData[i + 6] & 0xFF) << 24));
					}
					else len = 0;
				} else
				  len += 3;
			}
		i += len;

		m_iLastOffset = i;
		m_iLastIndex++;
		return null;
	}

	/**
	 * Like next, but an undefined element means an output or default parameter that was never
	 * given a value.
	 */
	synchronized Object nextUnlessUndefined() throws SQLException {
		if (m_iLastOffset == m_iLength)
			throw new NoMoreDataException();
		if (m_aData[m_iLastOffset] == 1)
			throw new SQLException("Output/Default parameter not assigned a value","S1000");
		return next();
	}

    //advance list pointers for 'to-from' items
    synchronized int advance(int from, int to) throws SQLException {

        // Skips up to to - from elements and returns the index reached: to when all were skipped,
        // or the smaller index where the data ended. Example: from 2 and to 5 with one element
        // left returns 3.
        int i = m_iLastOffset;

        for(; from < to; from++){
        if(i == m_iLength) {
            m_iLastOffset = i;
            return from;
        }

        if(m_aData[i] != 0)
        	i += m_aData[i] & 0xFF;
        else {
		   if(i+2 >= m_iLength)
			 throw new SQLException("Incorrect List Format","S1000");
			
		   int len = (m_aData[i + 1] & 0xFF) | ((m_aData[i + 2] & 0xFF) << 8);
		   if(len == 0) { //really long string?
                    if(i+6 >= m_iLength)
                        throw new SQLException("Incorrect List Format","S1000");
                    len = ((m_aData[i + 3] & 0xFF) | ((m_aData[i + 4] & 0xFF) << 8) |
                    ((m_aData[i + 5] & 0xFF) << 16) | ((m_aData[i + 6] & 0xFF) <<24)) + 4;
                }

                i += 3 + len;
            }
			m_iLastIndex++;
        }

        m_iLastOffset = i;
        return to;
    }

	/**
	 * Same walk as advance; returns false with the cursor at the end if the data runs out before
	 * items elements are skipped.
	 */
	synchronized boolean skip(int items) throws SQLException {
		int i = m_iLastOffset;	
		for (int j=0;j<items;j++,m_iLastIndex++) {
			if(i == m_iLength) {
				m_iLastOffset = i;
				return false;
			}
			if (m_aData[i]!=0) {
				i += m_aData[i]&0xFF;
			} else {
				if (i+2 >= m_iLength)
					throw new SQLException("Incorrect List Format","S1000");
				int len = (m_aData[i+1]&0xFF) | ((m_aData[i+2]&0xFF) << 8);			
				if (len == 0) { //really long string?
					if (i+6 >= m_iLength)
						throw new SQLException("Incorrect List Format","S1000");			
					len = ((m_aData[i + 3] & 0xFF) | ((m_aData[i + 4] & 0xFF) << 8) |
					((m_aData[i + 5] & 0xFF) << 16) | ((m_aData[i + 6] & 0xFF) <<24)) + 4;
				}
				i+=3+len;						
			}
		}
		m_iLastOffset = i;
		return true;
	}

	/**
	 * Appends exactly len bytes from in, looping because a read may return fewer. m_iLength is
	 * raised before reading, so after an EOFException it also counts the bytes that never came.
	 */
	synchronized void readData(InputStream in, int len) throws IOException {
		if ( len + m_iLength > m_aData.length )
			ensureBuffer( len + m_iLength );
		int cb;
		int ptr = m_iLength;
		m_iLength += len;
		while (len > 0) {
			cb = in.read(m_aData,ptr,len);
			if (cb < 0)
				throw new EOFException("Unexpected end of stream");
			ptr += cb;
			len -= cb;   	
		}
	}

    /**
     * Moves the unfinished row, from currentRowOffset to the end, to the start of the buffer so
     * more data can be read after it, and returns its byte count. Indexes shift so the row starts
     * at index 0, and the cursor is left at the end of the moved bytes for indexRow(true) to
     * rescan. Example: 1000 bytes with the row at 900 keep 100 bytes.
     */
    synchronized int resetFDRead() {
		int carryOver = m_iLength - currentRowOffset;
		System.arraycopy( m_aData, currentRowOffset, m_aData, 0, (m_iLength-currentRowOffset) );

		m_iLength = carryOver;
		m_iLastIndex -= currentRowIndex;
		m_iLastOffset = carryOver;

		currentRowIndex = 0;
		currentRowOffset = 0;
		return carryOver;
    }

	/**
	 * Empties the list for fresh data, keeping the buffer and the header flag.
	 */
	synchronized void resetRead() {
		m_iLastIndex = 0;
		m_iLastOffset = 0;
		m_iLength = 0;
	}

	synchronized void saveCurrentRowPosition() {
		currentRowIndex = m_iLastIndex;
		currentRowOffset = m_iLastOffset;
	}

	synchronized void resetRow() {
		m_iLastIndex = currentRowIndex;
		m_iLastOffset = currentRowOffset;
	}

	/**
	 * Sets the number of items in each row for indexRow; the rows start at the read position.
	 */
	synchronized void initRowIndex(int columnCount) {
		rowColumnCount = columnCount;
		currentRowIndex = m_iLastIndex;
		currentRowOffset = m_iLastOffset;
	}

	/**
	 * Indexes the next row: it starts at the read position, or with partial at the start of the row
	 * that was begun before more data was read (see resetFDRead). The row start is saved, so
	 * resetRow goes back to it. Returns true with the read position at the end of the row when all
	 * its items are in the buffer; otherwise returns false with the read position left at the row
	 * start, so isEnd() tells whether any part of the row has arrived.
	 */
	synchronized boolean indexRow(boolean partial) {
		if (!partial) {
			currentRowIndex = m_iLastIndex;
			currentRowOffset = m_iLastOffset;
		}
		int i = currentRowOffset;
		for (int j = 0; j < rowColumnCount; j++) {
			int len = 0;
			if (i < m_iLength) {
				if (m_aData[i] != 0)
					len = m_aData[i] & 0xFF;
				else if (i + 3 <= m_iLength) {
					len = (m_aData[i + 1] & 0xFF) | ((m_aData[i + 2] & 0xFF) << 8);
					if (len != 0)
						len += 3;
					else if (i + 7 <= m_iLength)
						len = 7 + ((m_aData[i + 3] & 0xFF) | ((m_aData[i + 4] & 0xFF) << 8) |
						           ((m_aData[i + 5] & 0xFF) << 16) | ((m_aData[i + 6] & 0xFF) << 24));
				}
			}
			// A missing or cut item leaves the row incomplete.
			if (len <= 0 || len > m_iLength - i) {
				m_iLastIndex = currentRowIndex;
				m_iLastOffset = currentRowOffset;
				return false;
			}
			i += len;
		}
		m_iLastIndex = currentRowIndex + rowColumnCount;
		m_iLastOffset = i;
		return true;
	}
	
	/**
	 * Call with -1 first to reserve bytes 14-17 after the header and put the cursor behind them,
	 * then with the real count to fill them in.
	 */
	synchronized void writeBatchCount(int count) {
		if (count==-1) {
			if ( m_iLength + 4 > m_aData.length )
				ensureBuffer( m_iLength + 4 );
			m_iLastOffset = m_iLength = 18;
		} else {
			write4ByteInt(m_aData, 14 , count);
		}
	}
     
	/**
	 * Appends a stream element body: 4 bytes are reserved at the cursor for the count that
	 * writeStream fills in, and the converted bytes follow them.
	 */
	final synchronized void writeInputStream(InputStream in, int len, int streamType, int sqlType) throws SQLException {
		int originalOffset = -1;
		try {
			originalOffset = m_iLastOffset;
			m_iLength += 4;
			m_iLastOffset += 4;
			// ascii streams (type 0) may expand when converted
			int needed = streamType == Stream.ASCII_INPUT_STREAM ? m_iLength + len*2 : m_iLength + len; 
			if ( needed > m_aData.length ) {
				ensureBuffer( needed );
			}
			int bytes;
			// No locale is passed on a Unicode server; otherwise the server encoding goes along
			// for the conversion.
			String locale = isUnicode() ? null : serverLocale;
			bytes = writeStream( in, streamType, sqlType, m_aData, len, m_iLastOffset, originalOffset, locale );
			m_iLastOffset += bytes;
			m_iLength += bytes;
		} catch (IOException e) {
		    throw new SQLException("Error writing stream: "+e.getMessage());
		}
	}

        /**
         * Writes the reader's characters as UTF-8 after a 4-byte character count, reading at most
         * len characters in 32768-char pieces. Room is reserved for 3 bytes per char on a Unicode
         * server and 2 otherwise, and a char that does not fit throws S1000. If the reader ends
         * early, the count written is the number actually read.
         */
        final synchronized void writeReader(Reader reader, int len) throws SQLException {
	    int startOffset = m_iLastOffset;
	    m_iLength+=4;
	    m_iLastOffset+=4;
	    try {
		int chars=0;
		int bytes=0;
		int  needed = isUnicode() ? (len*3) : (len*2);

		if ( m_iLength + needed > m_aData.length )
			ensureBuffer( m_iLength + needed );
		char buffer[] = new char[STREAM_BUF_SIZE]; 
		while (len>0) {
			int charsread=(len>STREAM_BUF_SIZE?STREAM_BUF_SIZE:len);
			charsread=reader.read(buffer,0,charsread);
			if ( charsread == -1 ) {
				break;  //eof
			}
			chars+=charsread;
			len-=charsread;
			for (int i=0; i<charsread; i++) {
				int n=ListUtil.getUTFBytes(buffer[i], m_aData, m_iLastOffset, m_aData.length-m_iLastOffset);
				bytes+=n;
				m_iLastOffset+=n;
				if(n<=0) {
					throw new SQLException("Buffer length is not enough", "S1000");
				}
			}
			
		}
		m_iLength+=bytes;
		// The count goes into the 4 bytes reserved at the start, low byte first.
		m_aData[startOffset++] = (byte)chars;
		m_aData[startOffset++] = (byte)(chars>>8);
		m_aData[startOffset++] = (byte)(chars>>16);
		m_aData[startOffset++] = (byte)(chars>>24);
	    } catch (IOException e) {
			throw new SQLException("Error writing stream: "+e.getMessage());
	    }
	}

	/**
	 * Copies b right after the 14-byte header whatever the cursor, yet advances length and cursor
	 * by b.length, so the result is consistent only when both are 14 beforehand, as after
	 * writeHeader.
	 */
	synchronized void setRawBytes( byte[] b ) throws IOException {
		if ( b.length + 14 > m_aData.length )
			ensureBuffer(b.length + 14);
		System.arraycopy( b, 0, m_aData, 14, b.length );
		m_iLastOffset += b.length;
		m_iLength += b.length;
	}

	public int getLength() {
		return m_iLength;
	}

	/**
	 * Returns the internal array itself; only the first getLength() bytes are in use.
	 */
	byte[] getBuffer()
	{
        return m_aData;
    }

	byte[] getData() {
		byte[] b = new byte[m_iLength];
		System.arraycopy(m_aData, 0, b, 0, m_iLength);
		return b;
	}

	/**
	 * Copies length raw bytes from the cursor and advances the offset only, not the index.
	 */
	byte[] getByteArray(int length)
	{
        byte[] b = new byte[length];
        System.arraycopy(m_aData, m_iLastOffset, b, 0, length);
        m_iLastOffset+=length;
		return b;
	}
	
	/**
	 * Appends raw bytes at the end and moves the cursor offset to the new end, leaving the index
	 * as it was.
	 */
	void addRawBytes(byte[] b) {
		int newSize=m_iLength+b.length;
		if (newSize>m_aData.length)
			ensureBuffer(newSize);	
		System.arraycopy(b,0,m_aData,m_iLength,b.length);
		m_iLastOffset = newSize;
		m_iLength = newSize;
	}


	/**
	 * Appends s's used bytes, header included, as raw data; no element prefix is added.
	 */
	void addRawBytes(SysList s) {
		byte[] b = s.m_aData;
		int len = s.m_iLength;
		int newSize=m_iLength+len;
		if (newSize>m_aData.length)
			ensureBuffer(newSize);	
		System.arraycopy(b,0,m_aData,m_iLength,len);
		m_iLastOffset = newSize;
		m_iLength = newSize;
	}

    void setMaxFieldSize( int max ) {
    	maxFieldSize = max;
    }

    int getMaxFieldSize() {
        return maxFieldSize;
    }

	/**
	 * Appends list's bytes after the data and shifts the cursor offset by the same amount, so it
	 * stays at the end if it was there; the index is not updated.
	 */
	SysList append( SysList list ) throws SQLException {
		
		int len = list.m_iLength;
		if ( m_iLength + len >  m_aData.length )
			ensureBuffer( m_iLength + len );
		System.arraycopy( list.m_aData, 0, m_aData, m_iLength, len );
		m_iLastOffset += len;
		m_iLength += len;
		return this;
	}

	SysList appendBytes( byte[] list2 ) throws SQLException {
		
		int len = list2.length;
		if ( m_iLength + len >  m_aData.length )
			ensureBuffer( m_iLength + len );
		System.arraycopy( list2, 0, m_aData, m_iLength, len );
		m_iLastOffset += len;
		m_iLength += len;
		return this;
	}

     synchronized SysList getWrappedItem() throws SQLException {
		return getSubList(1);
	}

	/**
	 * Copies the next numItems elements, prefixes included, into a new list; eltLength does the
	 * stepping, so a malformed element throws before anything is copied.
	 */
	final synchronized SysList getSubList(int numItems) throws SQLException {
		int pos = m_iLastOffset;
		for ( int i=0; i<numItems; i++ ) {
			eltLength();
		}
		int len = m_iLastOffset - pos;
		byte[] data = new byte[len];
		System.arraycopy(m_aData, pos, data, 0, len);
		SysList wi = new SysList(false, data);
		wi.setConnectionInfo(connectionInfo);
		return wi;
	}

    /**
     * Like grabParameter, but ASCII bytes are decoded with the server encoding and the single byte
     * 0 gives the empty string.
     */
    Object getParameter() throws SQLException {
        Object x = grabParameter();
		if ( x instanceof byte[] ) {
            byte[] b = (byte[]) x;
            if ( b.length == 1 && b[0] == 0 ) {
            	return "";
            } else {
		        try {
			        return new String((byte[])x,serverLocale);
		        } catch ( UnsupportedEncodingException e ) {
				    throw new SQLException("Cannot convert using server locale: unsupported Encoding:"+serverLocale,"S2208");
        		}
            }
		}
        return x;
    }
    
    /**
     * Returns each element as the smallest fitting Java type: integers become Integer, then Long,
     * then BigInteger; decimals become Double when the mantissa fits a long and BigDecimal
     * otherwise; ASCII data comes back as raw bytes.
     */
    private Object grabParameter() throws SQLException {
        if ( eltLength() ) return null;
        
        switch( m_aData[m_pos++] ) {
        case ITEM_ASCII:
			byte b[] = new byte[m_len];
			System.arraycopy(m_aData, m_pos, b, 0, m_len);
			return b;

        case ITEM_UNICODE:
	        return grabUnicode();

        case ITEM_POSINT:
            // Three bytes always fit an int, and four do when the top byte is positive.
            if ( m_len < 4 || ( m_len == 4 && m_aData[m_pos+3] > 0 ))
		        return new Integer( (int) grabPosLong(m_pos, m_len) );
			if ( m_len < 8 || ( m_len == 8 && m_aData[m_pos+7] > 0 ))
		        return new Long( grabPosLong(m_pos, m_len) );
		    return grabBigInteger( m_pos, m_len, false );

        case ITEM_NEGINT:
            if ( m_len < 4 || ( m_len == 4 && m_aData[m_pos+3] < 0 ))
		        return new Integer( (int) grabNegLong(m_pos, m_len) );
            if ( m_len < 8 || ( m_len == 8 && m_aData[m_pos+7] < 0 ))
		        return new Long( grabNegLong(m_pos, m_len) );
		    return grabBigInteger(m_pos, m_len, true );

        case ITEM_POSNUM:
            if ( m_len < 9 || ( m_len == 9 && m_aData[m_pos + 8] > 0 ))
		    	return new Double( ListUtil.dbl2dbl(m_aData[m_pos], grabPosLong( m_pos + 1, m_len - 1) ) );
		    return grabBigDecimal( m_pos + 1, m_len-1, m_aData[m_pos], false );

		case ITEM_NEGNUM:
            if ( m_len < 9 || ( m_len == 9 && m_aData[m_pos + 8] < 0 ))
		    	return new Double( ListUtil.dbl2dbl(m_aData[m_pos], grabNegLong( m_pos + 1, m_len - 1) ) );
		    return grabBigDecimal( m_pos + 1, m_len-1, m_aData[m_pos], true );

        case ITEM_DOUBLE:
		    return new Double( grabIEEEDouble(m_pos, m_len) );

        default:
			throw new SQLException("Incorrect list format, unknown type: " +
								   (m_aData[m_pos - 1] & 0xFF),"S1003");
        }
    }
    
	/**
	 * Equal means the same used bytes; cursor, header flag and connection info are not compared.
	 */
	public boolean equals( Object o ) {
	    if ( ! ( o instanceof SysList ) )
	        return false;
	    SysList other = (SysList) o;
		if ( m_iLength != other.m_iLength )
            return false;
        for ( int i=0; i<m_iLength; i++ ) {
            if ( m_aData[i] != other.m_aData[i] )
                return false;
        }
        return true;
	}

	/**
	 * Works on a clone, so this list's cursor and element state stay untouched.
	 */
	public String toString() {
	    return cloneMe().toString(true);
	}

	/**
	 * Renders the list as $lb(a,b,...) with nested lists expanded, after a [length,count,id,type]
	 * prefix when there is a header. On a decoding error it appends the message when ex is true;
	 * otherwise the whole result becomes the raw bytes decoded as text. The cursor is then put
	 * back by index.
	 */
	String toString(boolean ex) {
		int pos = m_iLastIndex;
		int mpos = m_pos;
		int mlen = m_len;
		int milen = m_iLength;
		StringBuffer sb = new StringBuffer();
		if (m_header) verboseHeader(sb);
		sb.append("$lb(");
		if (m_iLength==0) {
			sb.append(")");
			return sb.toString();
		}
		try {
		    setReadPosition(0);
		    if (!isEnd()) toStringBuffer(sb);
		    while (!isEnd()) {
				sb.append(',');
				toStringBuffer(sb);
		    }
		    sb.append(")");
		} catch ( SQLException x ) {
		    if ( ex ) {
		        sb.append("! Exception: " ).
		            append( x.getMessage() );
		    } else {
		    	try {
					sb = new StringBuffer( new String( m_aData, 0, m_iLength, serverLocale ) );
		    	} catch ( UnsupportedEncodingException e ) {
		    		sb = new StringBuffer( new String( m_aData, 0, m_iLength ) );
		    	}
		    }
		}
		try {
		    m_pos = mpos;
		    m_len = mlen;
		    m_iLength = milen;
		    // Restoring by index makes setReadPosition rescan for the matching offset; errors
		    // there are ignored.
		    setReadPosition(pos);
		} catch ( SQLException x ) { }
		return sb.toString();
    }

	/**
	 * Shows the header's length, count and id as numbers and the two type bytes as characters.
	 */
	private void verboseHeader(StringBuffer sb) {
		int len = read4ByteInt(m_aData, 0);
		int count = read4ByteInt(m_aData, 4);
		int id = read4ByteInt(m_aData, 8);
		sb.append('[').append(len).append(',').append(count).append(',').append(id).append(',').append((char) m_aData[12]).append((char) m_aData[13]).append(']');
	}

	/**
	 * An ASCII element is tried as a nested list first; sb1 joins sb only once the whole nested
	 * parse succeeds, so a failed attempt leaves sb unchanged before the plain text is added.
	 */
	private void toStringBuffer(StringBuffer sb) throws SQLException {
        Object x = grabParameter();
		if ( x instanceof byte[] ) {
            SysList s = new SysList( (byte[]) x);
            StringBuffer sb1 = new StringBuffer( "$lb(" );
            try {
                if ( ! s.isEnd() )
                    s.toStringBuffer( sb1 );

                while ( !s.isEnd() ) {
                    sb1.append( ',' );
                    s.toStringBuffer( sb1 );
                }
                sb1.append( ')' );
                sb.append( sb1 );
            } catch ( SQLException ex ) {
                try {
                	sb.append( new String ( (byte[]) x, serverLocale ) );
                } catch ( UnsupportedEncodingException e ) {
                	sb.append( new String ( (byte[]) x ) );
                }
            }
        } else {
		    sb.append( x );
        }
	}
	

    void moveToEnd() throws SQLException {
		// Walks from the cursor to the end, counting elements into the index, and throws if the
		// last element runs past the data.
		int i = m_iLastOffset;
		while (i<m_iLength) {
			if (m_aData[i]==0) { // long strings
			    if ((i+3) > m_iLength)
					throw new SQLException("Incorrect list format: " +
										   (i + 3) + " > " + m_iLength,"S1000");
			    int len = (m_aData[i + 1] & 0xFF) | ((m_aData[i + 2] & 0xFF)<< 8);
			    if (len == 0) { //really long string?
			        i+=3;
                    // The 1 here, the 3 added below and the 3 already added make up the 7-byte
                    // header; the 4-byte length counts the type byte and the data.
                    len = ((m_aData[i] & 0xFF) | ((m_aData[i + 1] & 0xFF) << 8) | ((m_aData[i + 2] & 0xFF) << 16) | ((m_aData[i + 3] & 0xFF) << 24)) + 1;
                }
				i+=3+len;
			} else
				i += (m_aData[i]&0xFF);			
			m_iLastIndex++;
		}
		if (i!=m_iLength)
			throw new SQLException("Incorrect list format: " + i + " > " + m_iLength, "S1000");
		m_iLastOffset = m_iLength;
	}	

	/**
	 * Copies the used bytes and every cursor, row and limit field, so the clone can be read on its
	 * own from the same place.
	 */
	SysList cloneMe() {
	    SysList list = new SysList();
	    list.setList(getData());
	    list.m_iLength = m_iLength;
	    list.m_iLastIndex = m_iLastIndex;
	    list.m_iLastOffset = m_iLastOffset;
	    list.m_len = m_len;
	    list.m_pos = m_pos;
	    list.m_header = m_header;
	    list.currentRowIndex = currentRowIndex;
	    list.currentRowOffset = currentRowOffset;
		list.maxFieldSize = maxFieldSize;
	    list.setConnectionInfo(connectionInfo);
	    return list;
	}

	/**
	 * Rewinds to offset 0, which is the header itself when one is present; setReadPosition(0)
	 * starts after it instead.
	 */
	synchronized void reset() {
	    m_iLastIndex = 0;
	    m_iLastOffset = 0;
	}

	/**
	 * Keeps the header and drops the body.
	 */
	synchronized void resetHeader() {
		m_iLastIndex = 0;
		m_iLastOffset = 14;
		m_iLength = 14;
		m_header = true;
	}

	// little-endian 4-byte integer helpers

	public static int read4ByteInt(byte[] ba, int offset) {
		// Little-endian: byte 0 is the lowest, so 0x10, 0x27, 0, 0 reads as 10000.
		int val =        ( ba[offset]   & 0xFF);
		val      = val | ((ba[offset+1] & 0xFF) << 8);
		val      = val | ((ba[offset+2] & 0xFF) << 16);
		val      = val | ((ba[offset+3] & 0xFF) << 24);
		return val;
	}

	static void write4ByteInt( byte[] ba, int offset, int val )
	{
		ba[offset+0] =  (byte) (val);
		ba[offset+1] =  (byte) (val >> 8);
		ba[offset+2] =  (byte) (val >> 16);
		ba[offset+3] =  (byte) (val >> 24);
	}

	/**
	 * Sums the used bytes times 29, so lists equal by equals get the same hash; byte order does
	 * not change it.
	 */
	public int hashCode() {
		int result = 0;
		for ( int i=0; i<m_iLength; i++ )
			result += 29 * (int) m_aData[i];
		return result;
	}

	/**
	 * Converts length bytes from the ucs2 buffer into the stream's array at offset by stream type
	 * and returns the count produced; binary data is copied as is, and an unknown type returns
	 * length unchanged.
	 */
	static int readStream(byte[] ucs2, Object stream, int offset, int length, int streamType, int sqlType) throws SQLException {
		int bytesRead = length;
		switch( streamType ) {
		case Stream.READER:
			bytesRead = ListUtil.readCharacterStream( ucs2, (char[])stream, offset, length, sqlType ); 
			break;
		case Stream.BINARY_INPUT_STREAM:
			System.arraycopy( ucs2, 0, (byte[]) stream, offset, length );
			break;
		case Stream.ASCII_INPUT_STREAM:
			bytesRead = ListUtil.readAsciiStream( ucs2, (byte[])stream, offset, length, sqlType );
			break;
		}
		return bytesRead;
	}

	/**
	 * Reads up to len units from in into data at offset: binary bytes as they are, ASCII bytes
	 * converted one at a time by ListUtil.getUTF8FromAscii. Returns the bytes written and stores
	 * the count of input units consumed at lengthOffset. Conversion stops at the first byte that
	 * no longer fits, and the stream's end stops both forms early.
	 */
	public static int writeStream( InputStream in, int streamType, int sqlType,
								   byte[] data, int len, int offset,
								   int lengthOffset, String serverLocale ) throws IOException 
	{
		int charsRead=0;
		int bytesWritten=0;
		int i;
		switch( streamType ) {
		case Stream.ASCII_INPUT_STREAM:

			// One byte of the space left after offset is held back from the conversion.
			int maxlen = data.length - offset - 1;
			byte buffer[] = new byte[STREAM_BUF_SIZE];
			while ( len>charsRead ) {
				// Each read asks for at most 32768 bytes and never more than len still needs.
				int bytesRead=( (len-charsRead)>STREAM_BUF_SIZE? STREAM_BUF_SIZE : (len-charsRead) );	
				bytesRead = in.read(buffer,0,bytesRead);
				if ( bytesRead == -1 ) 
					break;  //eof
				boolean resizeRequired = false;
				for (i=0; i<bytesRead; i++) {
					// A result of 0 means the converted byte no longer fits, which ends both
					// loops.
					int utf8bytes = ListUtil.getUTF8FromAscii( buffer, i, data, offset+bytesWritten, maxlen-bytesWritten, serverLocale );
					if ( utf8bytes == 0 ) { 
						resizeRequired = true;
						break;
					}
					charsRead++;
					bytesWritten += utf8bytes;
				}
				if ( resizeRequired ) {
					break;
				}
			}
			break;

		case Stream.BINARY_INPUT_STREAM:
			while ( len>bytesWritten ) {
				int bytes=in.read(data, offset+bytesWritten, len-bytesWritten);
				if ( bytes == -1 ) 
					break;  //eof
				bytesWritten += bytes;
			}
			// Binary input is counted in bytes, so the count equals the bytes written.
			charsRead=bytesWritten;
			break;

		default:
			throw new IOException("Unsupported Stream type: "+streamType);
		}
		// A negative lengthOffset skips writing the 4-byte character count.
		if (lengthOffset >= 0 ) {
			data[lengthOffset]   = (byte)charsRead;
			data[lengthOffset+1] = (byte)(charsRead>>8);
			data[lengthOffset+2] = (byte)(charsRead>>16);
			data[lengthOffset+3] = (byte)(charsRead>>24);				
		}
		return bytesWritten;
   	}

	/**
	 * Thrown when a read or position request goes past the last element, with SQLState S1002.
	 */
	static class NoMoreDataException extends SQLException {
		NoMoreDataException() {
			super("Invalid column number", "S1002");
		}
	}	
}
