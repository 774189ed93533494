package com.selberix.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set cursor that supports scrolling (an instance of a CacheQuery that has been executed).
 */
public class CacheStaticResultSet extends CacheResultSet {
	/**
	 * -1 means the last row is not known yet; once known it is the 1-based number of the final
	 * row.
	 */
	int lastRow = -1;
	/**
	 * The highest row number held in the current fetched block.
	 */
	int lastFetchedRow = 0;

	CacheStaticResultSet(CacheStatement stmt) throws SQLException {
		super(stmt);
	}

	/**
	 * Advance the cursor to the next row of the ResultSet.
	 * @return <code>true</code> if the new cursor points to a row in the ResultSet,
	 * <code>false</code> if it moves past the last row.
	 */
	public synchronized boolean next() throws SQLException {
	if (!streamsFetchedAsLiterals.isEmpty())
		closeLiteralStreams();
	
		// Called before first row has been read.
		if (currentRow == 0)
			return staticFetch(1, statement.fetchSize);

		// Already positioned after the last row.
		if (isAfterLast)
			return false;
		
		// Already at end of recordset.
		if (lastRow != -1 && currentRow > lastRow)
			return false;

		// Currently at end of recordset.
		if (currentRow == lastRow) {
			isAfterLast = true;
			return false;
		}

		// Not at end of recordset, but in all available data, must fetch more.
		if (currentRow == lastFetchedRow) {
			if (statement.fetchDone) {
				isAfterLast = true;
				return false;
			}
			return staticFetch(currentRow + 1, statement.fetchSize);
		}
		
		// Advance to the next row in the fetched data.
		currentColumn = statement.input.wire.advance(currentColumn, statement.columns.size() + 1);
		if (currentColumn != statement.columns.size() + 1)
		{
			// Incomplete row in the buffer: stop if all data was fetched, otherwise fetch from the server.
			if(statement.fetchDone) 
			{
				isAfterLast = true;
				return false;		
			}
			else
				return staticFetch(currentRow + 1, statement.fetchSize);
		}

		currentColumn = 1;
		statement.input.wire.saveCurrentRowPosition();
		++currentRow;
		return true;
	}

	/**
	 * Return <code>true</code> if the cursor points to the before first row.
	 * 
	 * @return <code>true</code> if the cursor points to the before first row.
	 */
	public synchronized boolean isBeforeFirst() throws SQLException {
		return currentRow == 0;
	}

	/**
	 * Return <code>true</code> if the cursor points to the after last row.
	 * 
	 * @return <code>true</code> if the cursor points to the after last row.
	 */
	public synchronized boolean isAfterLast() throws SQLException {
		return isAfterLast;
	}

	/**
	 * Return <code>true</code> if the cursor points to the first row of the ResultSet.
	 * The cursor <em>is</em> placed on the first row if the ResultSet has no data.
	 * 
	 * @return <code>true</code> if the cursor points to the first row.
	 */
	public synchronized boolean isFirst() throws SQLException {
		return currentRow == 1;
	}

	/**
	 * Return <code>true</code> if the cursor points to the last row of the ResultSet.
	 * 
	 * @return <code>true</code> if the cursor points to the last row.
	 */
	public synchronized boolean isLast() throws SQLException {
		// We do not know the last row until it is reached.
		return lastRow == currentRow;
	}

	/**
	 * Place the cursor before the first row of the ResultSet.
	 */
	public synchronized void beforeFirst() throws SQLException {
		// beforeFirst resets only local counters and does no server round trip; the next call to
		// next refetches row 1.
		statement.fetchDone = false;
		
		currentRow = 0;
		lastFetchedRow = 0;
		isAfterLast = false;
	}

	/**
	 * Place the cursor after the last row of the ResultSet.
	 */
	public synchronized void afterLast() throws SQLException {
		statement.fetchDone = false;
		
		if (!isAfterLast) {
			last();
			next();
		}
	}

	/**
	 * Move the cursor to the first row of the ResultSet.
	 * 
	 * @return <code>true</code> if the cursor is on a valid row,
	 * and <code>false</code> if there are no rows in the ResultSet.
	 */
	public synchronized boolean first() throws SQLException {
		statement.fetchDone = false;
		return staticFetch(1, statement.fetchSize);
	}

	/**
	 * Move the cursor to the last row of the ResultSet.
	 * 
	 * @return <code>true</code> if the cursor is on a valid row,
	 * and <code>false</code> if there are no rows in the ResultSet.
	 */
	public synchronized boolean last() throws SQLException {
		isAfterLast = false;
		
		statement.fetchDone = false;
		
		// Get the last row to find the limits of the ResultSet.
		if (!staticFetch(0, 1))
			return false;
		lastRow = currentRow;
		return true;
	}

	/**
	 * Move the cursor to the specified row in the ResultSet.
	 * 
	 * @return <code>true</code> if the cursor is on a valid row,
	 * and <code>false</code> if it is outside the range of rows.
	 */
	public synchronized boolean absolute(int row) throws SQLException {
		isAfterLast = false;

		statement.fetchDone = false;
		
		if (row == 0)
			throw new SQLException(
					"Invalid cursor position.");
		if (row == 1)
			return first();
		if (row == -1)
			return last();

		if (lastRow == -1) {
			// Load the last row... This also sets the last known row.
			int cr = currentRow;
			last();
			// The current row is put back because last() moved it just to learn lastRow.
			currentRow = cr;
		}
		if (row < 0) {
			// Negative rows count from the end, so with lastRow 10, -3 maps to row 8.
			row = lastRow + row + 1;
			if (row <= 0) {
				currentRow = 0;
				return false;
			}
			return staticFetch(row, statement.fetchSize);
		}
		if (row > lastRow) {
			isAfterLast = true;
			return false;
		}
		return staticFetch(row, statement.fetchSize);
	}

	/**
	 * Move the cursor to a row relative to the current row.
	 * 
	 * @return <code>true</code> if the cursor is on a valid row,
	 * and <code>false</code> if it is outside the range of rows.
	 */
	public synchronized boolean relative(int rows) throws SQLException {
		// Error if called before first or while after last.
		if (isAfterLast || currentRow == 0)
			throw new SQLException(
					"Invalid cursor position.");

		statement.fetchDone = false;
		isAfterLast = false;

		// Already there?
		if (rows == 0)
			return true;

		rows += currentRow;
		if (rows <= 0) {
			currentRow = 0;
			return false;
		}
		if (lastRow == -1) {
			// Load the last row... This also sets the last known row.
			int cr = currentRow;
			last();
			currentRow = cr;
		}
		if (rows > lastRow) {
			isAfterLast = true;
			return false;
		}
		return staticFetch(rows, statement.fetchSize);
	}

	/**
	 * Move the cursor to the previous row in the ResultSet.
	 * If the cursor is after the last row of the ResultSet, it
	 * is moved to the last row.
	 * 
	 * @return <code>true</code> if the cursor is on a valid row,
	 * and <code>false</code> if it is prior to the first row.
	 */
	public synchronized boolean previous() throws SQLException {
		statement.fetchDone = false;
		
		// Move from after the last row back onto the last row.
		if (isAfterLast) {
			isAfterLast = false;
			return staticFetch(lastRow, statement.fetchSize);
		}
		
		if (currentRow <= 1) {
			currentRow = 0;
			return false;
		}
		return staticFetch(currentRow - 1, statement.fetchSize);
	}

	public void setFetchDirection(int direction) throws SQLException {
		if (direction != ResultSet.FETCH_FORWARD)
			throw new SQLException("Not supported.", "IM001");
	}
	
	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	public int getType() throws SQLException {
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}
	/**
	 * Return the current row number.
	 */
	public synchronized int getRow() throws SQLException {
		if (isAfterLast)
			return 0;
		else
			return currentRow;
	}

	synchronized boolean staticFetch(int offset, int size)
		throws SQLException {
		// A fetch size of 0 is replaced by 10 so that each request still returns rows.
		if (size == 0)
			size = 10;

		isAfterLast = false;
		statement.fetchDone = false;

		// Locking on the connection's message counter keeps this request and its reply together,
		// in order, on the shared wire.
		synchronized (statement.connection.messageCount) {
			statement.output.wire.writeHeader(statement.serverCursorNumber,
                	CacheConnection.FETCH_STATIC_CURSOR);
			statement.output.wire.set(offset);
			statement.output.wire.set(size);

			statement.output.send(statement.connection.messageCount.getCount());

			// Status 100 means no more data; the reply holds the first row number and then the row
			// count.
			int err = statement.input.readHeader(statement.serverCursorNumber,
	            0, CacheConnection.ALLOW_ERROR_100);
			int off = statement.input.wire.getInt();
			int rows = statement.input.wire.getInt();

			if (rows == 0)
				lastFetchedRow = currentRow;
			else
				lastFetchedRow = off + rows - 1;
			// A fetch of the last row, or an end-of-data status, fixes lastRow to the end of this
			// block.
			if (offset == 0 || err == CacheConnection.ALLOW_ERROR_100) {
				statement.fetchDone = true;
				lastRow = lastFetchedRow;
			}
			
			if (offset > 0)
				currentRow = offset;
			else
				currentRow = lastRow;

			// No row past the end of the data: the cursor is after the last row (offset 1 finds
			// an empty result set).
			if (rows == 0) {
				isAfterLast = offset > 1;
				return false;
			}

			// Initialize the new row.
			currentColumn = 1;
			statement.input.wire.saveCurrentRowPosition();
			return true;
		}
	}
}
