package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * Scrollable, read-only result set over a static server cursor.
 * Methods are synchronized: this guarantees serial access to the result set,
 * but does not provide full thread safety for objects obtained from it.
 */
public class CacheStaticResultSet extends CacheResultSet {

    // The last row index of the data in the original result set
    // If lastRow is -1, then we have not yet determined
    // the real last row index of the original result set
    // Used by last(), relative(), absolute(), isLast()
    // We set lastRow when the server reports the end of the data,
    // or when we explicitly go to the end of the data
    int lastRow = -1;

// Index of the last row in the currently fetched block.
// Used by this.next() to know it has to do a fetch...
    int lastFetchedRow = 0;

    CacheStaticResultSet(CacheStatement stmt)
	throws SQLException         {
        super(stmt);
    }

    /**
     * Moves the cursor down one row from its current position. A ResultSet
     * cursor is initially positioned before the first row; the first call to
     * next makes the first row the current row; the second call makes the
     * second row the current row, and so on.
     * When a call to next method returns false, the cursor is positioned after
     * the last row.
     * Any streams fetched as literals are closed by a call to next.
     *
     * @return true if the new current row is valid; false if there are no more
     * rows.
     * 
     * @exception SQLException if a database access error occurs.
     */
    public synchronized boolean next() throws SQLException {
	throwIfClosed();
	if (!streamsFetchedAsLiterals.isEmpty())
	    closeLiteralStreams();
	// Row 0 means before the first row, so the first call fetches a block from row 1.
	if (currentRow == 0) {
	    // we should first fetch
	    return staticFetch(1, statement.fetchSize);
	}

	// Already after the end, or past a known last row
        if (isAfterLast || (lastRow != -1 && currentRow > lastRow)) {
            return false;
        }

        // At the known last row: move after it
        if (currentRow == lastRow) {
            isAfterLast = true;
            return false;
        }

        // If we are at the last row of fetched data, try to fetch next block
        if (currentRow == lastFetchedRow) {
            if (statement.fetchDone) {
                // the previous fetch reached the end of the data
                isAfterLast = true;
                return false;
            }
            return staticFetch(currentRow + 1, statement.fetchSize);
        }

	// Moves to the next row held in the wire buffer; if that fails, fetch from the server unless
	// the data is known to be exhausted.
	if (!statement.input.wire.indexRow(false)) {
	    // could not position it there
	    if (statement.fetchDone) {
		// the previous fetch reached the end of the data
		isAfterLast = true;
		return false;
	    } else
		return staticFetch(currentRow + 1, statement.fetchSize);
	}

	currentRow++;
        return true;
    }


    /**
     * Returns true if the cursor is before the first row in the ResultSet
     * object
     * 
     * @exception SQLException if a database access error occurs.
     * 
     * @return true if the cursor is before the first row; false if not.
     */
    public synchronized boolean isBeforeFirst() throws SQLException {
	throwIfClosed();
	return currentRow == 0;
    }


    /**
     * Returns true if the cursor is after the last row in the ResultSet
     * object.
     * 
     * @exception SQLException if a database access error occurs.
     * 
     * @return true if the cursor is after the last row; false if not.
     */
    public synchronized boolean isAfterLast() throws SQLException {
	throwIfClosed();
        return isAfterLast;
    }


    /**
     * Returns true if the cursor is on the first row of the ResultSet object.
     * 
     * @exception SQLException if a database access error occurs.
     * 
     * @return true if the cursor is on the first row; false if not.
     */
    public synchronized boolean isFirst() throws SQLException {
	throwIfClosed();
	return currentRow == 1 && !isAfterLast;
    }


    /**
     * Returns true if the cursor is on the last row of the ResultSet .
     * 
     * @exception SQLException if a database access error occurs.
     * 
     * @return true if the cursor is on the last row; false if not.
     */
    public synchronized boolean isLast() throws SQLException {
	throwIfClosed();

        // Note : if lastRow is not set - it is not the last
	return lastRow == currentRow && currentRow != 0 && !isAfterLast;
    }


    /**
     * Moves the cursor to the front of the ResultSet object, just before the
     * first row. This method has no effect if the result set contains no rows.
     * 
     * @exception SQLException if a database access error occurs or the result
     * set type is TYPE_FORWARD_ONLY.
     */
    public synchronized void beforeFirst() throws SQLException {
        throwIfClosed();
        // Clearing fetchDone and lastFetchedRow makes the next call to next() fetch from row 1,
        // because the buffered block may not start there.
        statement.fetchDone = false;
        currentRow = 0;
        // Reset lastFetchedRow so that we will always fetch when calling next
        // after calling beforeFirst() since the prefetched
	// block may not contain row 1 !
        lastFetchedRow = 0;

        // Reset isAfterLast
	isAfterLast = false;
    }


    /**
     * Moves the cursor to the end of the ResultSet object, just after the last
     * row. This method has no effect if the result set contains no rows.
     * 
     * @exception SQLException if a database access error occurs or the result
     * set type is TYPE_FORWARD_ONLY.
     */
    public synchronized void afterLast() throws SQLException {
	throwIfClosed();
	statement.fetchDone = false;
	if (!isAfterLast) {
	    // must move to last row
	    // set currentRow to lastRow, so that next() call
	    // will be false and will set isAfterLast to true;
	    last();
	    next();
	}
    }


    /**
     * Moves the cursor to the first row in the ResultSet object.
     * 
     * @return true if the cursor is on a valid row; false if there are no rows
     * in the result set.
     * 
     * @exception SQLException if a database access error occurs or the result
     * set type is TYPE_FORWARD_ONLY.
     */
    public synchronized boolean first() throws SQLException {
	throwIfClosed();
	statement.fetchDone = false;
	return staticFetch(1, statement.fetchSize);
    }


    /**
     * Moves the cursor to the last row in the ResultSet object.
     * 
     * @return true if the cursor is on a valid row; false if there are no rows
     * in the result set.
     * 
     * @exception SQLException if a database access error occurs or the result
     * set type is TYPE_FORWARD_ONLY.
     */
    public synchronized boolean last() throws SQLException {
	throwIfClosed();

	isAfterLast = false;

	statement.fetchDone = false;
	// An offset of 0 fetches the last row and marks the end of the data
	if (!staticFetch(0, 1))
	    return false;
	lastRow = currentRow;
	return true;
    }


    /**
     * Moves the cursor to the given row number in the ResultSet object. If the
     * row number is positive, the cursor moves to the given row number with
     * respect to the beginning of the result set. The first row is row 1,
     * the second is row 2, and so on. If the row number is negative, the cursor
     * moves to an absolute row position with respect to the end of the result
     * set. For example, calling absolute(-1) positions the cursor on the last
     * row, absolute(-2) indicates the next-to-last row, and so on.
     * 
     * @param row - the row number to which the cursor should move. A value
     * greater than zero indicates movement with respect to the beginning of the
     * result set; a negative number indicates movement with respect to the end
     * of the result set.
     *
     * @return true if the cursor is on the result set; false otherwise.
     *
     * @exception SQLException if a database access error occurs or the result
     * set type is TYPE_FORWARD_ONLY.
     */
    public synchronized boolean absolute(int row) throws SQLException {
        throwIfClosed();

        // reset isAfterLast in case this is called from afterLast()
        this.isAfterLast = false;
        statement.fetchDone = false;

        if (row == 0)
            throw new SQLException("Invalid cursor position.");
        if (row == 1)
            return first();
        if (row == -1)
            return last();

        if (lastRow == -1) {
	    // If we do not have the lastRow, we do not know if this row will be
	    // valid, so determine lastRow at this point
	    int cr = currentRow;
	    // last() moves the cursor, so currentRow is saved and restored; only lastRow is wanted.
	    last();
	    currentRow = cr; // restore currentRow
        }

        if (row < 0) {
            // Counts back from the end, e.g. lastRow 10 and row -3 gives 10 - 3 + 1 = 8.
            row = (lastRow + row) + 1;
            if (row <= 0) {
                currentRow = 0;
                return false;
            } else
                return staticFetch(row, statement.fetchSize);
        }

        if (row > lastRow) {
            isAfterLast = true;
            return false;
        }
        return staticFetch(row, statement.fetchSize);
    }


    /**
     * Moves the cursor a relative number of rows, either positive or negative.
     * Attempting to move beyond the first/last row in the result set positions
     * the cursor before/after the the first/last row. Calling relative(0) is
     * valid, but does not change the cursor position.
     * 
     * @param rows - an int specifying the number of rows to move from
     * the current position, a negative number indicates movement toward the
     * beginning of the table, and a positive number indicates movement toward
     * the end.
     *
     * @return true if the cursor is on a row; false otherwise.
     * 
     * @exception SQLException if a database access error occurs, or there is no
     * current row.
     */
    public synchronized boolean relative(int rows)
            throws SQLException {

	throwIfClosed();

        // There must be a current row
	if (isAfterLast || currentRow == 0)
	    throw new SQLException("Invalid cursor position.");
        statement.fetchDone = false;

        // reset isAfterLast
        this.isAfterLast = false;

        if (rows == 0)
            return true;

        // Works out the target row; with currentRow 5 and rows -7 the target is -2, which leaves
        // the cursor before the first row.
        rows = currentRow + rows;
        // Could scroll to before the first row (if negative)
        if (rows <= 0) {
            currentRow = 0;
            return false;
        }
        // If we do not know the lastRow, determine it now...
        if (lastRow == -1) {
	    int cr = currentRow;
	    last();
	    // restore currentRow
	    currentRow = cr;
        }

	if (rows > lastRow) { // could scroll after the last row
	    isAfterLast = true;
            return false;
	}

        return staticFetch(rows, statement.fetchSize);
    }


    /**
     * Moves the cursor to the previous row in the ResultSet object.
     * 
     * @return true if the cursor is on a valid row; false if it is off the
     * result set.
     * 
     * @exception SQLException if a database access error occurs or the result
     * set type is TYPE_FORWARD_ONLY.
     */
    public synchronized boolean previous() throws SQLException {
        throwIfClosed();
        statement.fetchDone = false;

        // After the end: move back to the last row
        if (isAfterLast) {
            isAfterLast = false;
            // From after the end the last row is fetched again; this relies on lastRow being set,
            // which afterLast() ensures through last().
            return staticFetch(lastRow, statement.fetchSize);
        }
        if (currentRow <= 1) {
            currentRow = 0;
            return false;
        }
        return staticFetch(currentRow - 1, statement.fetchSize);
    }


    /**
     * Gives a hint as to the direction in which the rows in this ResultSet
     * object will be processed. Only FETCH_FORWARD is supported.
     * 
     * @param direction - an int specifying the suggested fetch direction;
     * one of ResultSet.FETCH_FORWARD, ResultSet.FETCH_REVERSE, or
     * ResultSet.FETCH_UNKNOWN
     * 
     * @exception SQLException if the fetch direction is not FETCH_FORWARD.
     */
    public void setFetchDirection(int direction)
            throws SQLException {

	if (direction != FETCH_FORWARD)
	    throw new SQLException("Not supported.", "IM001");
    }


    /**
     * Returns the fetch direction for this ResultSet object.
     * 
     * @exception SQLException if a database access error occurs
     * 
     * @return ResultSet.FETCH_FORWARD
     */
    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    /**
     * Returns the type for this ResultSet object.
     * 
     * @return the type
     * 
     * @exception SQLException if a database access error occurs
     */
    public int getType() throws SQLException {
        return TYPE_SCROLL_INSENSITIVE; //staticcursor is scrollable and not affected by changes to the underlying table
    }

    /**
     * Gets the current row number. The first row is number 1, the second number
     * 2, and so on.
     * 
     * @return the current row number; 0 if there is no current row
     * 
     * @exception SQLException if a database access error occurs.
     */
    public synchronized int getRow() throws SQLException {
        if (isAfterLast)
            return 0;
        return currentRow;
    }



    /**
      *  Fetches a block of rows of static data from the server and stores the
      *  data in the wire buffer, positioned on the first fetched row.
      *  @param offset the server-side row index of the first row in the fetch set;
      *  0 fetches the last row
      *  @param max_rows_to_fetch number of rows to fetch; 0 means 10
     * 
     *  @return true if successful, false if the index is out of bounds
     * 
     */
    synchronized boolean staticFetch(int offset, int max_rows_to_fetch)
	    throws SQLException {

	throwIfClosed();

        int rowCount;
	// A fetch size of 0 means the default block of 10 rows.
	if (max_rows_to_fetch == 0) // change it to standard
	    max_rows_to_fetch = 10;
	// Set isAfterFlag - this can be reset depending on fetch result
        isAfterLast = false;

	// Set statement.fetchdone - this can be reset depending on fetch result
        statement.fetchDone = false;

        // Send and reply happen under the connection's message counter lock, so no other request
        // can interleave on the wire.
        synchronized (statement.connection.messageCount) {
	    statement.output.wire.writeHeader(statement.serverCursorNumber, CacheConnection.FETCH_STATIC_CURSOR);
	    statement.output.wire.set(offset);
	    statement.output.wire.set(max_rows_to_fetch);

	    statement.output.send(statement.connection.messageCount.getCount());

	    // sqlcode 100 means no more data
	    int sqlcode = statement.input.readHeader(statement.serverCursorNumber, 0, CacheConnection.ALLOW_ERROR_100);
	    int startRowIndex = statement.input.wire.getInt();
	    rowCount = statement.input.wire.getInt();

	    // On an empty reply lastFetchedRow stays at the current row.
	    if (rowCount == 0)
		lastFetchedRow = currentRow;
	    else
		lastFetchedRow = startRowIndex + rowCount - 1;

	    // Set fetchDone and the lastRow, used in next, last, and absolute
	    if ((offset == 0) || (sqlcode == CacheConnection.ALLOW_ERROR_100)) {
                statement.fetchDone = true;
                lastRow = lastFetchedRow;
            }

            // If the result contains 0 rows, do not continue; past the end of the data the cursor
            // is after the last row (offset 1 finds an empty result set)
            if (rowCount == 0) {
                isAfterLast = offset > 1;
                return false;
            }

            // The row index is set up only when starting from before the first row; updatable
            // result sets have an extra rowID column on the wire.
            if (currentRow == 0) {
                if (statement.myResultSet != null && (statement.myResultSet instanceof CacheUpdatableResultSet)) {
                    // the wire will have an extra column for the rowID
                    statement.input.wire.initRowIndex(statement.columns.size() + 1);
                }
                else
                    statement.input.wire.initRowIndex(statement.columns.size());
            }

            // If we did not indicate a valid offset, go to last row
            if (offset > 0)
                currentRow = offset;
            else
                currentRow = lastRow;

	    if (!statement.input.wire.indexRow(false)) {
		if (statement.fetchDone) {
		    isAfterLast = true;
		    return false;
		} else
		    return true;
	    }

        }
        return true;
    }
}
