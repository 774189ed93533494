/*
 * Walks the rows of a server cursor one at a time, reading them from the input list of the
 * CacheStatement that ran the query. next asks SysList.indexRow for a whole row and, when the list
 * runs out, calls fetchMoreData, which sends a fetch message and reads the reply under the
 * connection's messageCount lock until the last block has come. Each getter that reads a value
 * checks column and cursor with column, moves the read position to the column's item with toItem,
 * reads and records wasNull, and puts the position back at the row's end with toRowEnd so that
 * next continues from there. Long columns hold a handle of a server stream, which
 * CacheInputStream, CacheReader, CacheBlob and CacheClob read through the connection; streams made
 * from values in the row are tracked and closed when the cursor moves or closes.
 * CacheUpdatableResultSet, checked with instanceof, shifts every column item by one for the row id
 * in front.
 */
package com.selberix.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Forward-only, read-only result set over a server cursor.
 * The rows are read from the statement's input list: each row is one item per column (an updatable
 * result set has the row id as an extra first item), and the rows follow whatever the reply held
 * before them. When the rows in the list are used up, the next block is fetched; a reply with code
 * 100 holds the last rows.
 * Methods are synchronized: this guarantees serial access to the result set, but does not provide
 * full thread safety for objects obtained from it.
 */
public class CacheResultSet extends CacheWrapper implements ResultSet {

	/**
	 * Supplies the column list, the input and output lists, the server cursor number, fetchSize,
	 * maxRows and fetchDone; reads and fetch messages all go through its lists, so the statement
	 * and this result set share one read position.
	 */
	CacheStatement statement;
	// 0 before the first row, then the number of the current row
	int currentRow = 0;
	/**
	 * Set once next finds no further row (no columns, maxRows reached, or the last block read with
	 * no whole row left); nothing here clears it, so later calls of next return false without a
	 * message.
	 */
	boolean isAfterLast = false;
	/**
	 * Set in the finally block of close, so it becomes true even when closing a stream or sending
	 * CLOSE_CURSOR fails; throwIfClosed then rejects most calls with SQLState 08003.
	 */
	boolean closed = false;
	// row id of the current row of an updatable result set
	int rowID;
	// set when the result set was handed back by object reference; blocks are then fetched by it
	String cacheResultSetOref = null;
	// streams made from column values held in the row; closed when the cursor moves or closes
	List<Closeable> streamsFetchedAsLiterals = new ArrayList<>();
	/**
	 * The null flag of the last value read; getObject(int, Class) reads it right after a primitive
	 * getter to turn an SQL NULL into a null wrapper.
	 */
	private boolean wasNull = false;

	/**
	 * The statement has read the column metadata; its input list is positioned on the first row.
	 */
	CacheResultSet(CacheStatement stmt) {
		// Nothing is read here; the first row is located by the first call of next.
		statement = stmt;
	}

	/**
	 * Result set the server handed back by object reference; more rows are fetched with it.
	 */
	CacheResultSet(CacheStatement stmt, String oref) {
		this(stmt);
		// With the reference set, fetchMoreData asks for more rows with it, close sends no
		// CLOSE_CURSOR and getStatement returns null.
		cacheResultSetOref = oref;
	}

	void throwIfClosed() throws SQLException {
		if (closed)
			throw new SQLException("This ResultSet object is closed.", "08003");
	}

	/**
	 * Closes the streams made from values of the current row.
	 */
	void closeLiteralStreams() throws SQLException {
		try {
			for (int i = 0; i < streamsFetchedAsLiterals.size(); i++)
				streamsFetchedAsLiterals.get(i).close();
		}
		catch (IOException e) {
			// An IOException from any stream becomes an SQLException with SQLState S1000 carrying
			// its message.
			throw new SQLException("Error closing stream: " + e.getMessage(), "S1000");
		}
		finally {
			// The list is emptied in the finally block even when a close fails, so the next call
			// starts with no streams of an earlier row.
			streamsFetchedAsLiterals.clear();
		}
	}

	/**
	 * Items on the wire per row; an updatable result set carries the row id in front of the columns.
	 */
	private int rowItems() {
		// With three columns an updatable result set has four items per row and a read-only one
		// three.
		if (this instanceof CacheUpdatableResultSet)
			return statement.columns.size() + 1;
		return statement.columns.size();
	}

	/**
	 * The 0-based item of the row that holds the given column.
	 */
	private int itemOf(int column) {
		// Column 1 is item 0 in a read-only result set but item 1 in an updatable one, where item
		// 0 is the row id.
		if (this instanceof CacheUpdatableResultSet)
			return column;
		return column - 1;
	}

	/**
	 * Checks the column number and that there is a current row; returns the column metadata.
	 */
	private CacheStatement.Column column(int column) throws SQLException {
		throwIfClosed();
		// Columns are numbered from 1 to the column count; 0, negatives and numbers past the end
		// fail with SQLState S1002 and vendor code 463.
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number.", "S1002", 463);
		// Before the first next (currentRow 0) and after the last row there is no row to read
		// from.
		if (currentRow == 0 || isAfterLast)
			throw new SQLException("Invalid cursor position.");
		return statement.columns.get(column - 1);
	}

	/**
	 * Puts the read position on the given item of the current row.
	 */
	private SysList toItem(int item) throws SQLException {
		SysList wire = statement.input.wire;
		// Going back to the start of the current row before skipping items lets any column be read
		// in any order and more than once.
		wire.resetRow();
		wire.advance(0, item);
		return wire;
	}

	/**
	 * Puts the read position back at the end of the current row, where indexRow looks for the
	 * next one.
	 */
	private void toRowEnd(SysList wire) throws SQLException {
		wire.resetRow();
		wire.advance(0, rowItems());
	}

	/**
	 * Reads the column as a string; for stream columns this is the stream handle.
	 */
	private String readString(int i, CacheStatement.Column col) throws SQLException {
		SysList wire = toItem(itemOf(i));
		// The finally block runs even when getString throws, so a failed read never leaves the
		// position inside the row where next would look for the following one.
		try {
			String s = wire.getString(col);
			// The flag is taken from the list right after the read; stream getters may set it
			// again when the handle names a null stream.
			wasNull = wire.isNull;
			return s;
		}
		finally {
			toRowEnd(wire);
		}
	}

	private byte[] readBytes(int i, CacheStatement.Column col) throws SQLException {
		SysList wire = toItem(itemOf(i));
		try {
			byte[] b = wire.getByte(col);
			wasNull = wire.isNull;
			return b;
		}
		finally {
			toRowEnd(wire);
		}
	}

	/**
	 * Stream columns hold a handle of a server stream: the string's bytes.
	 */
	private static boolean isStreamType(int type) {
		return type == Types.LONGVARCHAR || type == Types.LONGVARBINARY;
	}

	/**
	 * The row id, the item in front of the columns of an updatable result set.
	 */
	int getRowID() throws SQLException {
		// Only updatable result sets carry the row id item; a read-only one throws S1000 rather
		// than reading column 1 as an id.
		if (!(this instanceof CacheUpdatableResultSet))
			throw new SQLException("This result set has no row id.", "S1000");
		// Item 0 is read as an integer, and the position then goes back to the row's end like any
		// column read.
		SysList wire = toItem(0);
		try {
			return wire.getInt();
		}
		finally {
			toRowEnd(wire);
		}
	}

	/**
	 * Asks the server for the next block of rows. With atEnd the list has been read to its end and
	 * is replaced by the reply; otherwise the part of a row at its end is kept and the reply is
	 * added behind it. Code 100 in the reply means these are the last rows.
	 */
	void fetchMoreData(boolean atEnd) throws SQLException {
		throwIfClosed();
		// Once the last block has come there is nothing to ask for, and no message is sent.
		if (statement.fetchDone)
			return;
		CacheConnection connection = statement.connection;
		// The cursor number goes into the request header and is given to readHeader to match the
		// reply.
		int scn = statement.serverCursorNumber;
		int error;
		// Writing, sending and reading the reply header all happen under the messageCount lock, so
		// another request on the connection cannot slip between this fetch and its reply.
		synchronized (connection.messageCount) {
			SysList out = statement.output.wire;
			if (cacheResultSetOref != null) {
				// 1 asks for the rows after those already sent; 0 opened the result set
				out.writeHeader(scn, CacheConnection.GET_CACHE_RESULT_SET_OBJECT);
				out.set(cacheResultSetOref);
				out.set(1);
			}
			else {
				// The message code follows how the statement ran: several results first, then
				// calls of stored procedures (a callable statement or either call query type),
				// else a plain fetch; the object-reference branch above comes before all three.
				if (statement.multipleResultSets)
					out.writeHeader(scn, CacheConnection.MULTIPLE_RESULT_SETS_FETCH_DATA);
				else if (statement instanceof CacheCallableStatement ||
						 statement.statementType == CacheStatement.DIRECT_CALL_QUERY ||
						 statement.statementType == CacheStatement.PREPARED_CALL_QUERY)
					out.writeHeader(scn, CacheConnection.STORED_PROCEDURE_FETCH_DATA);
				else
					out.writeHeader(scn, CacheConnection.FETCH_DATA);
				// 0 lets the server choose the block size
				out.set(statement.fetchSize);
			}
			// getCount provides the count carried by the message.
			statement.output.send(connection.messageCount.getCount());
			if (atEnd) {
				// With atEnd the reply header is read with flag 0, as for a fresh reply, so the
				// new rows take the place of the used-up list.
				error = statement.input.readHeader(scn, 0, CacheConnection.ALLOW_ERROR_100);
				// the next row starts at the beginning of the new data
				statement.input.wire.saveCurrentRowPosition();
			}
			else
				error = statement.input.readHeader(scn, InStream.FETCH_DATA, CacheConnection.ALLOW_ERROR_100);
		}
		statement.handleError100(error);
	}

	public synchronized boolean next() throws SQLException {
		throwIfClosed();
		// Streams made from the previous row's values are closed before the cursor moves, so none
		// outlives the row it was built from.
		if (!streamsFetchedAsLiterals.isEmpty())
			closeLiteralStreams();
		// After the last row next does nothing more, not even a fetch.
		if (isAfterLast)
			return false;
		// A result set without columns has no rows; maxRows 0 means no limit.
		if (statement.columns.isEmpty() ||
			(statement.maxRows != 0 && currentRow == statement.maxRows)) {
			// With maxRows 2, the third call finds currentRow == 2, marks the result set after
			// last and returns false without reading a third row the server may already have sent.
			isAfterLast = true;
			return false;
		}
		SysList wire = statement.input.wire;
		// The row index is set up with the items per row only before the first row, since
		// currentRow is 0 only then.
		if (currentRow == 0)
			wire.initRowIndex(rowItems());
		// The first indexRow try passes false; when the list has no whole row and more may come,
		// fetchMoreData replaces the list if it was read to its end or appends to a row begun at
		// its end, and later tries pass true so indexRow goes on with that row.
		boolean partial = false;
		// fetch until a whole row is in the list; after a fetch the row begun goes on
		while (!wire.indexRow(partial)) {
			// With fetchDone set and still no whole row, the result set is after last.
			if (statement.fetchDone) {
				isAfterLast = true;
				return false;
			}
			// wire.isEnd tells fetchMoreData whether the list was read to its end, which picks
			// between replacing the list and appending to it.
			fetchMoreData(wire.isEnd());
			partial = true;
		}
		// currentRow counts rows from 1 and is what getRow and isFirst report.
		currentRow++;
		return true;
	}

	/**
	 * Leaves the server cursor of the statement when this result set still holds it: rows not
	 * fetched yet or stream columns. A cursor shared through the prepare cache and released is not
	 * touched, nor one of a statement with several results (getMoreResults goes on with it).
	 */
	public synchronized void close() throws SQLException {
		// A second close does nothing and sends nothing.
		if (closed)
			return;
		try {
			// The literal streams are closed first, whatever happens to the cursor afterwards.
			closeLiteralStreams();
			CacheConnection connection = statement.connection;
			int scn = statement.serverCursorNumber;
			// No CLOSE_CURSOR is sent for a result set handed back by reference, a statement with
			// several results, a missing or closed connection, or a cursor for which
			// connection.isOwner does not name this statement.
			if (cacheResultSetOref == null && !statement.multipleResultSets &&
				connection != null && !connection.isClosed() &&
				connection.isOwner(scn, statement)) {
				synchronized (connection.messageCount) {
					// The CLOSE_CURSOR message is sent without any reply being read here.
					statement.output.wire.writeHeader(scn, CacheConnection.CLOSE_CURSOR);
					statement.output.send(connection.messageCount.getCount());
				}
				// The cursor is marked as no longer executing only after the close message has
				// gone out.
				connection.markAsNotBeingExecuted(scn, statement);
			}
		}
		finally {
			closed = true;
		}
	}

	public synchronized boolean wasNull() throws SQLException {
		throwIfClosed();
		return wasNull;
	}

	public synchronized String getString(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		// For a stream column this is the handle; it is null only when the column itself is NULL.
		String s = readString(i, col);
		if (s == null)
			return null;
		// the value of a stream column is a handle; the stream it refers to is read
		if (col.type == Types.LONGVARBINARY) {
			// The handle's bytes, the cursor number and the list's maxFieldSize go to the stream,
			// and toUnicodeString gives the whole value as one String.
			CacheInputStream istream = new CacheInputStream(statement.connection, s.getBytes(),
					statement.serverCursorNumber, Stream.BINARY_INPUT_STREAM, Types.LONGVARBINARY, statement.input.wire.getMaxFieldSize());
			if (istream.isNull()) {
				// A handle may name a null stream, so wasNull is set to true although readString
				// left it false.
				wasNull = true;
				return null;
			}
			return istream.toUnicodeString();
		}
		if (col.type == Types.LONGVARCHAR) {
			CacheReader reader = new CacheReader(statement.connection, s.getBytes(),
					statement.serverCursorNumber, Types.LONGVARCHAR, statement.input.wire.getMaxFieldSize());
			if (reader.isNull()) {
				wasNull = true;
				return null;
			}
			return reader.toUnicodeString();
		}
		// Every type other than the two stream types returns the string held in the row as it is.
		return s;
	}

	public synchronized boolean getBoolean(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			// The conversion to the Java type is done by the list; the column's type is not
			// checked here, unlike in the stream getters.
			boolean b = wire.getBoolean();
			wasNull = wire.isNull;
			return b;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized byte getByte(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			byte b = wire.getOneByte();
			wasNull = wire.isNull;
			return b;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized short getShort(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			short s = wire.getShort();
			wasNull = wire.isNull;
			return s;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized int getInt(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			int n = wire.getInt();
			wasNull = wire.isNull;
			return n;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized long getLong(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			long l = wire.getLong();
			wasNull = wire.isNull;
			return l;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized float getFloat(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			float f = wire.getFloat();
			wasNull = wire.isNull;
			return f;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized double getDouble(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			double d = wire.getDouble();
			wasNull = wire.isNull;
			return d;
		}
		finally {
			toRowEnd(wire);
		}
	}

	/**
	 * DECIMAL and NUMERIC values get the column's scale; other values keep their own.
	 */
	public synchronized BigDecimal getBigDecimal(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		SysList wire = toItem(itemOf(i));
		try {
			BigDecimal bd;
			// For DECIMAL and NUMERIC the column metadata is passed so its scale applies; other
			// types are read with the scale of the value itself.
			if (col.type == Types.DECIMAL || col.type == Types.NUMERIC)
				bd = wire.getBigDecimal(col);
			else
				bd = wire.getBigDecimal();
			wasNull = wire.isNull;
			return bd;
		}
		finally {
			toRowEnd(wire);
		}
	}

	@Deprecated
	public synchronized BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			// The deprecated form applies the scale passed in, not the column's.
			BigDecimal bd = wire.getBigDecimalScale(scale);
			wasNull = wire.isNull;
			return bd;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized byte[] getBytes(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		// Stream columns are read whole from the server through the handle; every other type takes
		// the bytes held in the row.
		if (isStreamType(col.type)) {
			String s = readString(i, col);
			if (s == null)
				return null;
			// read whole: toByte returns an array of the stream's full size
			CacheInputStream istream = new CacheInputStream(statement.connection, s.getBytes(),
					statement.serverCursorNumber, Stream.BINARY_INPUT_STREAM);
			if (istream.isNull()) {
				wasNull = true;
				return null;
			}
			return istream.toByte();
		}
		return readBytes(i, col);
	}

	public synchronized Date getDate(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			Date d = wire.getDate();
			wasNull = wire.isNull;
			return d;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized Time getTime(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			Time t = wire.getTime();
			wasNull = wire.isNull;
			return t;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized Timestamp getTimestamp(int i) throws SQLException {
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			Timestamp ts = wire.getTimestamp();
			wasNull = wire.isNull;
			return ts;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized Date getDate(int i, Calendar cal) throws SQLException {
		// A null Calendar falls back to the getter without one.
		if (cal == null)
			return getDate(i);
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			Date d = wire.getDate(cal);
			wasNull = wire.isNull;
			return d;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized Time getTime(int i, Calendar cal) throws SQLException {
		if (cal == null)
			return getTime(i);
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			Time t = wire.getTime(cal);
			wasNull = wire.isNull;
			return t;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public synchronized Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
		if (cal == null)
			return getTimestamp(i);
		column(i);
		SysList wire = toItem(itemOf(i));
		try {
			Timestamp ts = wire.getTimestamp(cal);
			wasNull = wire.isNull;
			return ts;
		}
		finally {
			toRowEnd(wire);
		}
	}

	/**
	 * Stream columns are read from the server stream as ASCII; character columns are handed out
	 * from the value in the row.
	 */
	public synchronized InputStream getAsciiStream(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		// readString runs before the type switch, so a column of an unsupported type is read and
		// then rejected with 07006.
		String s = readString(i, col);
		if (s == null)
			return null;
		CacheInputStream istream;
		// Stream types are read from the server; CHAR and VARCHAR values are turned into US-ASCII
		// bytes, where String.getBytes replaces each character outside ASCII with '?'; any other
		// type fails with 07006.
		switch (col.type) {
			case Types.LONGVARCHAR:
			case Types.LONGVARBINARY:
				istream = new CacheInputStream(statement.connection, s.getBytes(),
						statement.serverCursorNumber, Stream.ASCII_INPUT_STREAM, col.type, statement.input.wire.getMaxFieldSize());
				break;
			case Types.CHAR:
			case Types.VARCHAR:
				istream = new CacheInputStream(s.getBytes(StandardCharsets.US_ASCII), Stream.ASCII_INPUT_STREAM, col.type,
						statement.input.wire.getMaxFieldSize());
				// Streams built from the row's value are registered so that next and close close
				// them.
				streamsFetchedAsLiterals.add(istream);
				break;
			default:
				throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		}
		// The null check follows the switch so both kinds of stream can report a null value.
		if (istream.isNull()) {
			wasNull = true;
			return null;
		}
		return istream;
	}

	@Deprecated
	public InputStream getUnicodeStream(int i) throws SQLException {
		// Unicode streams are refused with IM001 whatever the column.
		throw new SQLException("Not supported.", "IM001");
	}

	public synchronized InputStream getBinaryStream(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		CacheInputStream istream;
		switch (col.type) {
			// LONGVARCHAR columns are handed out as binary streams too, read with the
			// LONGVARBINARY type.
			case Types.LONGVARBINARY:
			case Types.LONGVARCHAR: {
				String s = readString(i, col);
				if (s == null)
					return null;
				istream = new CacheInputStream(statement.connection, s.getBytes(),
						statement.serverCursorNumber, Stream.BINARY_INPUT_STREAM, Types.LONGVARBINARY, statement.input.wire.getMaxFieldSize());
				break;
			}
			case Types.BINARY:
			case Types.VARBINARY: {
				// BINARY and VARBINARY take their bytes from the row; a NULL value gives null
				// before any stream is made.
				byte[] b = readBytes(i, col);
				if (b == null)
					return null;
				istream = new CacheInputStream(b, Stream.BINARY_INPUT_STREAM, col.type, statement.input.wire.getMaxFieldSize());
				streamsFetchedAsLiterals.add(istream);
				break;
			}
			default:
				throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		}
		if (istream.isNull()) {
			wasNull = true;
			return null;
		}
		return istream;
	}

	public synchronized Reader getCharacterStream(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		// As in getAsciiStream the value is read before the type check, so CHAR, VARCHAR, BINARY
		// and VARBINARY values all reach the reader in their string form.
		String s = readString(i, col);
		if (s == null)
			return null;
		CacheReader reader;
		switch (col.type) {
			case Types.LONGVARBINARY:
			case Types.LONGVARCHAR:
				reader = new CacheReader(statement.connection, s.getBytes(),
						statement.serverCursorNumber, col.type, statement.input.wire.getMaxFieldSize());
				break;
			// values in the row are read from the string itself
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.BINARY:
			case Types.VARBINARY:
				reader = new CacheReader(s);
				streamsFetchedAsLiterals.add(reader);
				break;
			default:
				throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		}
		if (reader.isNull()) {
			wasNull = true;
			return null;
		}
		return reader;
	}

	public synchronized Blob getBlob(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		// Only LONGVARBINARY columns give a Blob; the type is checked before the value is read.
		if (col.type != Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		String s = readString(i, col);
		if (s == null)
			return null;
		CacheBlob blob = new CacheBlob(statement.connection, s.getBytes(), statement.serverCursorNumber);
		if (blob.isNull()) {
			wasNull = true;
			return null;
		}
		return blob;
	}

	public synchronized Clob getClob(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		// Only LONGVARCHAR columns give a Clob; the type is checked before the value is read.
		if (col.type != Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		String s = readString(i, col);
		if (s == null)
			return null;
		CacheClob clob = new CacheClob(statement.connection, s.getBytes(), statement.serverCursorNumber);
		if (clob.isNull()) {
			wasNull = true;
			return null;
		}
		return clob;
	}

	public synchronized NClob getNClob(int i) throws SQLException {
		// The server check comes first, so on a server that is not Unicode getNClob fails even for
		// a NULL or invalid column.
		checkIfUnicodeServer();
		CacheStatement.Column col = column(i);
		if (col.type != Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		String s = readString(i, col);
		if (s == null)
			return null;
		CacheNClob nClob = new CacheNClob(statement.connection, s.getBytes(), statement.serverCursorNumber);
		if (nClob.isNull()) {
			wasNull = true;
			return null;
		}
		return nClob;
	}

	public String getNString(int i) throws SQLException {
		// The same server check runs before delegating, so getNString and getNCharacterStream fail
		// where getString and getCharacterStream would succeed.
		checkIfUnicodeServer();
		return getString(i);
	}

	public Reader getNCharacterStream(int i) throws SQLException {
		checkIfUnicodeServer();
		return getCharacterStream(i);
	}

	private void checkIfUnicodeServer() throws SQLException {
		// The flag kept in the connection's connectionInfo decides; the server is not asked.
		if (!statement.connection.connectionInfo.isUnicodeServer)
			throw new SQLException("Not connected to Unicode server.");
	}

	public synchronized RowId getRowId(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		String s = readString(i, col);
		if (s == null)
			return null;
		// The RowId wraps the column's string as read, with no type check, so any column can be
		// read this way.
		return new CacheRowId(s);
	}

	/**
	 * Returns the value as an object chosen by the column's JDBC type.
	 */
	public synchronized Object getObject(int i) throws SQLException {
		CacheStatement.Column col = column(i);
		// The first switch takes types whose value is not read with a wrapper getter: stream
		// columns become a Reader or InputStream, binary columns a byte array, and cursor columns
		// a new result set asked of the connection.
		switch (col.type) {
			case Types.LONGVARCHAR:
				return getCharacterStream(i);
			case Types.LONGVARBINARY:
				return getBinaryStream(i);
			case Types.BINARY:
			case Types.VARBINARY:
				return readBytes(i, col);
			// the value of a cursor column is an OREF that is turned into a result set by
			// another request
			case CacheCallableStatement.RESULT_SET_TYPE: {
				String oref = readString(i, col);
				if (oref == null)
					return null;
				// The OREF string is handed to the connection, which builds the result set; a NULL
				// column gives null without any request.
				return statement.connection.getCacheResultSet(oref);
			}
			default:
				break;
		}
		// The second switch reads wrappers, so an SQL NULL comes back as a null object rather than
		// 0 or false.
		SysList wire = toItem(itemOf(i));
		try {
			Object o;
			switch (col.type) {
				case Types.BIT:
				case Types.BOOLEAN:
					o = wire.getBooleanWrapper();
					break;
				// TINYINT and SMALLINT values come back as Integer, not Byte or Short.
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
					o = wire.getIntegerWrapper();
					break;
				case Types.BIGINT:
					o = wire.getLongWrapper();
					break;
				case Types.REAL:
					o = wire.getFloatWrapper();
					break;
				// FLOAT maps to Double like DOUBLE; only REAL gives Float.
				case Types.FLOAT:
				case Types.DOUBLE:
					o = wire.getDoubleWrapper();
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					o = wire.getBigDecimal(col);
					break;
				case Types.DATE:
					o = wire.getDate();
					break;
				case Types.TIME:
					o = wire.getTime();
					break;
				case Types.TIMESTAMP:
					o = wire.getTimestamp();
					break;
				// any type not listed is returned as a String
				default:
					o = wire.getString(col);
					break;
			}
			wasNull = wire.isNull;
			return o;
		}
		finally {
			toRowEnd(wire);
		}
	}

	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
		// A null or empty type map behaves like getObject(i); any entry makes the call fail with
		// IM001.
		if (map == null || map.isEmpty())
			return getObject(i);
		throw new SQLException("Not supported.", "IM001");
	}

	/**
	 * Reads the column with the getter that gives the requested class.
	 */
	public synchronized <T> T getObject(int i, Class<T> type) throws SQLException {
		// A null class is rejected with S1009 before any column is read.
		if (type == null)
			throw new SQLException("Type is null.", "S1009");
		Object o;
		if (type == String.class)
			o = getString(i);
		else if (type == Integer.class) {
			// For Integer.class on a NULL INTEGER column, getInt sets wasNull and the result is
			// null instead of a boxed primitive; the other wrapper classes below work the same
			// way.
			int n = getInt(i);
			o = wasNull ? null : Integer.valueOf(n);
		}
		else if (type == Long.class) {
			long l = getLong(i);
			o = wasNull ? null : Long.valueOf(l);
		}
		else if (type == Short.class) {
			short s = getShort(i);
			o = wasNull ? null : Short.valueOf(s);
		}
		else if (type == Byte.class) {
			byte b = getByte(i);
			o = wasNull ? null : Byte.valueOf(b);
		}
		else if (type == Boolean.class) {
			boolean b = getBoolean(i);
			o = wasNull ? null : Boolean.valueOf(b);
		}
		else if (type == Double.class) {
			double d = getDouble(i);
			o = wasNull ? null : Double.valueOf(d);
		}
		else if (type == Float.class) {
			float f = getFloat(i);
			o = wasNull ? null : Float.valueOf(f);
		}
		else if (type == BigDecimal.class)
			o = getBigDecimal(i);
		else if (type == byte[].class)
			o = getBytes(i);
		else if (type == Date.class)
			o = getDate(i);
		else if (type == Time.class)
			o = getTime(i);
		else if (type == Timestamp.class)
			o = getTimestamp(i);
		else if (type == Blob.class)
			o = getBlob(i);
		else if (type == NClob.class)
			o = getNClob(i);
		else if (type == Clob.class)
			o = getClob(i);
		else if (type == InputStream.class)
			o = getBinaryStream(i);
		else if (type == Reader.class)
			o = getCharacterStream(i);
		else if (type == RowId.class)
			o = getRowId(i);
		else {
			// Any other class goes through getObject(i): a null value passes, and a value not of
			// that class fails with 07006, as when a VARCHAR value (a String) is asked for as
			// java.util.UUID.
			o = getObject(i);
			if (o != null && !type.isInstance(o))
				throw new SQLException("Cannot convert column " + i + " to " + type.getName() + ".",
						"07006", 7006);
		}
		// Each branch yields an object of the class asked for or null, so the cast does not fail.
		return type.cast(o);
	}

	public Ref getRef(int i) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public Array getArray(int i) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public URL getURL(int i) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public SQLXML getSQLXML(int i) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	/**
	 * Columns are found by label first, then by name, ignoring case.
	 */
	public synchronized int findColumn(String columnLabel) throws SQLException {
		throwIfClosed();
		if (columnLabel != null) {
			// Labels are searched before names and the first match wins: if column 2 has label
			// "TOTAL" and column 1 is named "total", findColumn("total") gives 2.
			for (int i = 0; i < statement.columns.size(); i++)
				if (columnLabel.equalsIgnoreCase(statement.columns.get(i).label))
					return i + 1;
			for (int i = 0; i < statement.columns.size(); i++)
				if (columnLabel.equalsIgnoreCase(statement.columns.get(i).name))
					return i + 1;
		}
		// A null label, or one that matches no label or name, fails with S1002 and vendor code
		// 463.
		throw new SQLException("Invalid column name: " + columnLabel + ".", "S1002", 463);
	}

	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return getDate(findColumn(columnLabel), cal);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getTime(findColumn(columnLabel), cal);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(columnLabel), cal);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return getAsciiStream(findColumn(columnLabel));
	}

	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return getUnicodeStream(findColumn(columnLabel));
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getBinaryStream(findColumn(columnLabel));
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getNCharacterStream(findColumn(columnLabel));
	}

	public String getNString(String columnLabel) throws SQLException {
		return getNString(findColumn(columnLabel));
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return getBlob(findColumn(columnLabel));
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(findColumn(columnLabel));
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return getNClob(findColumn(columnLabel));
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return getRowId(findColumn(columnLabel));
	}

	/**
	 * The label "**QuickStatement**" gives a QuickStatement on this connection: that is how a
	 * connection wrapped by a pool hands one out (see the "**getQuickStatement**" query).
	 */
	public Object getObject(String columnLabel) throws SQLException {
		// The special label is checked before findColumn, so it needs no such column and no
		// current row; only a closed result set is refused.
		if ("**QuickStatement**".equals(columnLabel)) {
			throwIfClosed();
			return statement.connection.createQuickStatement();
		}
		return getObject(findColumn(columnLabel));
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return getObject(findColumn(columnLabel), map);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getObject(findColumn(columnLabel), type);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return getRef(findColumn(columnLabel));
	}

	public Array getArray(String columnLabel) throws SQLException {
		return getArray(findColumn(columnLabel));
	}

	public URL getURL(String columnLabel) throws SQLException {
		return getURL(findColumn(columnLabel));
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return getSQLXML(findColumn(columnLabel));
	}

	public SQLWarning getWarnings() throws SQLException {
		throwIfClosed();
		// No warnings are kept, so after the closed check the answer is null.
		return null;
	}

	public void clearWarnings() throws SQLException {
		throwIfClosed();
	}

	public String getCursorName() throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public synchronized ResultSetMetaData getMetaData() throws SQLException {
		throwIfClosed();
		// A new metadata object is built over the statement's columns on each call.
		return new CacheResultSetMetaData(statement);
	}

	/**
	 * Before the first row: true only if there is a row, which may need a fetch to find out.
	 */
	public synchronized boolean isBeforeFirst() throws SQLException {
		throwIfClosed();
		// After the first next, after the end, or with no columns the answer is false without any
		// fetch.
		if (currentRow != 0 || isAfterLast || statement.columns.isEmpty())
			return false;
		SysList wire = statement.input.wire;
		// While the list is empty and more may come, blocks are fetched with atEnd true; the
		// cursor does not move and currentRow stays 0, so next later reads the fetched row.
		while (wire.isEnd() && !statement.fetchDone)
			fetchMoreData(true);
		// The answer is true when the list now holds something to read.
		return !wire.isEnd();
	}

	public synchronized boolean isAfterLast() throws SQLException {
		throwIfClosed();
		return isAfterLast;
	}

	public synchronized boolean isFirst() throws SQLException {
		throwIfClosed();
		return currentRow == 1 && !isAfterLast;
	}

	/**
	 * On the last row when nothing follows it; a fetch keeps the current row in the list.
	 */
	public synchronized boolean isLast() throws SQLException {
		throwIfClosed();
		if (currentRow == 0 || isAfterLast)
			return false;
		// Having reached maxRows means next will end, so the current row is the last one and no
		// fetch is needed.
		if (statement.maxRows != 0 && currentRow == statement.maxRows)
			return true;
		SysList wire = statement.input.wire;
		while (wire.isEnd() && !statement.fetchDone)
			fetchMoreData(false);
		// An empty list once fetchDone is set means no row follows the current one.
		return wire.isEnd();
	}

	public void beforeFirst() throws SQLException {
		// Every positioning call other than next fails, as the cursor moves only forward.
		throw new SQLException("Result set not scrollable.");
	}

	public void afterLast() throws SQLException {
		throw new SQLException("Result set not scrollable.");
	}

	public boolean first() throws SQLException {
		throw new SQLException("Result set not scrollable.");
	}

	public boolean last() throws SQLException {
		throw new SQLException("Result set not scrollable.");
	}

	public synchronized int getRow() throws SQLException {
		throwIfClosed();
		// After the last row getRow reports 0.
		if (isAfterLast)
			return 0;
		return currentRow;
	}

	public boolean absolute(int row) throws SQLException {
		throw new SQLException("Result set not scrollable.");
	}

	public boolean relative(int rows) throws SQLException {
		throw new SQLException("Result set not scrollable.");
	}

	public boolean previous() throws SQLException {
		throw new SQLException("Result set not scrollable.");
	}

	public void setFetchDirection(int direction) throws SQLException {
		// Only FETCH_FORWARD is accepted, and the call works even on a closed result set.
		if (direction != FETCH_FORWARD)
			throw new SQLException("Not supported.", "IM001");
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	/**
	 * The fetch size is the statement's, which the fetch requests send.
	 */
	public void setFetchSize(int rows) throws SQLException {
		throwIfClosed();
		// The size is stored on the statement and sent with each later fetch request of
		// fetchMoreData.
		statement.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException {
		throwIfClosed();
		return statement.fetchSize;
	}

	public int getType() throws SQLException {
		// The type is given without a closed check.
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		// The concurrency follows the class of the object, not any setting.
		if (this instanceof CacheUpdatableResultSet)
			return CONCUR_UPDATABLE;
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		throwIfClosed();
		// This matches the only holdability CacheDatabaseMetaData reports as supported.
		return HOLD_CURSORS_OVER_COMMIT;
	}

	/**
	 * The statement that made this result set; null for one handed back by object reference.
	 */
	public Statement getStatement() throws SQLException {
		throwIfClosed();
		// A result set handed back by object reference has no statement to return.
		if (cacheResultSetOref != null)
			return null;
		return statement;
	}

	public boolean isClosed() throws SQLException {
		// isClosed works on a closed result set and does not throw.
		return closed;
	}

	// This result set is read-only: its rows are never changed.

	public boolean rowUpdated() throws SQLException {
		throwIfClosed();
		return false;
	}

	public boolean rowInserted() throws SQLException {
		throwIfClosed();
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		throwIfClosed();
		return false;
	}

	private static SQLException notUpdatable() {
		// Builds the exception, with SQLState IM001, that each update method of this class throws.
		return new SQLException("Result set not updatable.", "IM001");
	}

	public void insertRow() throws SQLException {
		throw notUpdatable();
	}

	public void updateRow() throws SQLException {
		throw notUpdatable();
	}

	public void deleteRow() throws SQLException {
		throw notUpdatable();
	}

	public void refreshRow() throws SQLException {
		throw notUpdatable();
	}

	public void cancelRowUpdates() throws SQLException {
		throw notUpdatable();
	}

	public void moveToInsertRow() throws SQLException {
		throw notUpdatable();
	}

	public void moveToCurrentRow() throws SQLException {
		throw notUpdatable();
	}

	public void updateNull(int i) throws SQLException {
		// Each update method here refuses before looking at the column or value, so even an
		// invalid column number gives the not-updatable error.
		throw notUpdatable();
	}

	public void updateBoolean(int i, boolean x) throws SQLException {
		throw notUpdatable();
	}

	public void updateByte(int i, byte x) throws SQLException {
		throw notUpdatable();
	}

	public void updateShort(int i, short x) throws SQLException {
		throw notUpdatable();
	}

	public void updateInt(int i, int x) throws SQLException {
		throw notUpdatable();
	}

	public void updateLong(int i, long x) throws SQLException {
		throw notUpdatable();
	}

	public void updateFloat(int i, float x) throws SQLException {
		throw notUpdatable();
	}

	public void updateDouble(int i, double x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBigDecimal(int i, BigDecimal x) throws SQLException {
		throw notUpdatable();
	}

	public void updateString(int i, String x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNString(int i, String x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBytes(int i, byte[] x) throws SQLException {
		throw notUpdatable();
	}

	public void updateDate(int i, Date x) throws SQLException {
		throw notUpdatable();
	}

	public void updateTime(int i, Time x) throws SQLException {
		throw notUpdatable();
	}

	public void updateTimestamp(int i, Timestamp x) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(int i, InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(int i, InputStream x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(int i, InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(int i, InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(int i, InputStream x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(int i, InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(int i, Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(int i, Reader x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(int i, Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateNCharacterStream(int i, Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNCharacterStream(int i, Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateObject(int i, Object x) throws SQLException {
		throw notUpdatable();
	}

	public void updateObject(int i, Object x, int scale) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(int i, Blob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(int i, InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(int i, InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(int i, Clob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(int i, Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(int i, Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(int i, NClob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(int i, Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(int i, Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateNull(String columnLabel) throws SQLException {
		throw notUpdatable();
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw notUpdatable();
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw notUpdatable();
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw notUpdatable();
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw notUpdatable();
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		throw notUpdatable();
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw notUpdatable();
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw notUpdatable();
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw notUpdatable();
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw notUpdatable();
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw notUpdatable();
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw notUpdatable();
	}

	public void updateObject(String columnLabel, Object x, int scale) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	// Types the driver never updates, whatever the concurrency.

	public void updateRef(int i, Ref x) throws SQLException {
		// The Ref, Array, RowId and SQLXML updates fail with the "Not supported." message rather
		// than the not-updatable one.
		throw new SQLException("Not supported.", "IM001");
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public void updateArray(int i, Array x) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public void updateRowId(int i, RowId x) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public void updateSQLXML(int i, SQLXML x) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}
}
