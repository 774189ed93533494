/*
 * Adds updatable-cursor behaviour to a cached result set whose query selects a row-id column first
 * and then columns of a single table. The updateXxx setters only record values in a map keyed by
 * column name, and each getter consults that map before the server row, so nothing reaches the
 * server until insertRow or updateRow turns the map into a prepared INSERT or UPDATE. deleteRow
 * instead issues a literal DELETE keyed on the current row id. init runs from the constructor and
 * again from refreshRow; it derives the table, schema and column names once per statement and
 * drops the row-id entry from the statement's metadata, so index 1 names the first ordinary
 * column. The rowID field is refreshed whenever next or staticFetch reaches a row, and while the
 * cursor sits on the insert row, moves and reads of unset columns are refused.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to return Updatable ResultSets.
 * To be constructed results set should be obtained by executing 
 * the prepared statement which query string specified the results
 * set to be updatable: SELECT RowID, ...
 */

public final class CacheUpdatableResultSet extends CacheStaticResultSet
{
  /**
   * Records a stream or scaled-object setter call so that its extra argument, a length or a scale,
   * survives until insertRow or updateRow replays it through setObjectWrapper; type holds one of
   * the four constants below and selects the PreparedStatement setter that is used.
   */
  private static class ObjectWrapper
  {
    static final int ASCII_STREAM = 0;
    static final int BINARY_STREAM = 1;
    static final int CHARACTER_STREAM = 2;
    static final int OBJECT_WITH_SCALE = 3;

    int type;
    Object obj;
    /**
     * Stream length for the three stream kinds, or the scale for OBJECT_WITH_SCALE; the update
     * methods without a length store -1 here.
     */
    int lengthOrScale;
    ObjectWrapper(int type, Object obj, int lengthOrScale)
    {
      this.obj = obj;
      this.type = type;
      this.lengthOrScale = lengthOrScale;
    }
  }

  /**
   * Created by the first deleteRow and reused by every later delete on this result set.
   */
  private Statement delete = null;
  /**
   * SQL text built by the most recent insertRow or updateRow; each call rebuilds it from scratch.
   */
  private String statementText;
  /**
   * Statement prepared by the most recent insertRow or updateRow, closed once that call has
   * executed or failed.
   */
  private PreparedStatement update;
  /**
   * Same array as the statement's updatableRSColumnNames: slot 0 names the row-id column and slots
   * 1 to length-1 name the updatable columns, so a valid column index runs from 1 to
   * columns.length-1.
   */
  private String[] columns;
  /**
   * Pending column values for the current row or the insert row. A key is the column's own name
   * from columns, and a stored value can be null, so code tests containsKey rather than checking
   * for a null result. Moving the cursor clears this map.
   */
  private Map<String, Object> values;
  /**
   * Set by moveToInsertRow and cleared by moveToCurrentRow or a successful insertRow; while it is
   * true, cursor moves and updateRow throw, and getters refuse columns that have not been set.
   */
  private boolean onInsertRow = false;
  /**
   * Row number restored by moveToCurrentRow; 0 when the cursor was after the last row.
   */
  private int rowBeforeInsert;

  CacheUpdatableResultSet(CacheStatement stmt)
    throws SQLException
  {
    // The superclass must be built first so the statement metadata is in place; init then derives
    // the table and column names from it and creates the pending-value map.
    super(stmt);
    init();
  }
  
  /**
   * Each getter returns the pending value for the column if there is one, cast to its own type
   * (any Number for getDouble and getFloat); a pending null reads as 0 or false in the primitive
   * getters, and a value held in an ObjectWrapper is given as the value it holds.
   * Otherwise it reads the server row. On the insert row, reading a column that has not been set
   * throws, because insertRowCheck runs before the fallback.
   */
  public final synchronized String getString(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      return (String)values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getString(i);
    }
  }

  public final synchronized boolean getBoolean(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      // A value stored by a different setter, such as updateInt followed by getBoolean, makes this
      // cast throw ClassCastException rather than convert.
      Boolean x = (Boolean)values.get(columns[i]);
      return x == null ? false : x.booleanValue();
    } else {
      insertRowCheck();
      return super.getBoolean(i);
    }
  }

  public final synchronized byte getByte(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      Byte x = (Byte)values.get(columns[i]);
      return x == null ? 0 : x.byteValue();
    } else {
      insertRowCheck();
      return super.getByte(i);
    }
  }

  public final synchronized short getShort(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      Short x = (Short)values.get(columns[i]);
      return x == null ? 0 : x.shortValue();
    } else {
      insertRowCheck();
      return super.getShort(i);
    }
  }

  public final synchronized int getInt(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      // updateInt stores an Integer, so a pending Long or Short stored by another setter is not
      // widened or narrowed here; the cast fails instead.
      Integer x = (Integer)values.get(columns[i]);
      return x == null ? 0 : x.intValue();
    } else {
      insertRowCheck();
      return super.getInt(i);
    }
  }

  public final synchronized long getLong(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      Long x = (Long)values.get(columns[i]);
      return x == null ? 0 : x.longValue();
    } else {
      insertRowCheck();
      return super.getLong(i);
    }
  }

  public final synchronized float getFloat(int i)
    throws SQLException
  {
    // Goes through getDouble, so a pending value for this column is read as a Number.
    return (float)getDouble(i);
  }

  public final synchronized double getDouble(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      // Casting to Number lets any numeric setter feed this getter: after updateInt(2, 7),
      // getDouble(2) returns 7.0 and getFloat(2) returns 7.0f.
      Number x = (Number)values.get(columns[i]);
      return x == null ? 0 : x.doubleValue();
    } else {
      insertRowCheck();
      return super.getDouble(i);
    }
  }

  @Deprecated
  public final synchronized BigDecimal getBigDecimal(int i, int scale)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      BigDecimal x = (BigDecimal)values.get(columns[i]);
      // A pending value is rounded to the requested scale with half-down rounding: a pending 2.345
      // read with scale 2 gives 2.34, while 2.346 gives 2.35.
      return x == null ? null : x.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
    } else {
      insertRowCheck();
      return super.getBigDecimal(i, scale);
    }
  }

  public final synchronized byte[] getBytes(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      // The array given to updateBytes is returned as stored, not copied, so changing it also
      // changes what insertRow or updateRow will bind.
      return (byte[])values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getBytes(i);
    }
  }

  public final synchronized Date getDate(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      return (Date)values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getDate(i);
    }
  }
  
  public final synchronized Time getTime(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      return (Time)values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getTime(i);
    }
  }

  public final synchronized Timestamp getTimestamp(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      return (Timestamp)values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getTimestamp(i);
    }
  }

  public final synchronized InputStream getAsciiStream(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      Object x = values.get(columns[i]);
      // Unwraps the ObjectWrapper stored by updateAsciiStream and returns the caller's own stream,
      // so reading it here consumes bytes that a later insertRow or updateRow would send.
      return (InputStream)(x instanceof ObjectWrapper ? ((ObjectWrapper)x).obj : x);
    } else {
      insertRowCheck();
      return super.getAsciiStream(i);
    }
  }

  public final synchronized InputStream getBinaryStream(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      Object x = values.get(columns[i]);
      // Same unwrapping as getAsciiStream, for a stream stored by updateBinaryStream.
      return (InputStream)(x instanceof ObjectWrapper ? ((ObjectWrapper)x).obj : x);
    } else {
      insertRowCheck();
      return super.getBinaryStream(i);
    }
  }

  public final synchronized Date getDate(int i, Calendar cal)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      // A pending value ignores cal and is returned unchanged; only the server path applies the
      // calendar.
      return (Date)values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getDate(i, cal);
    }
  }
  
  public final synchronized Time getTime(int i, Calendar cal)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      return (Time)values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getTime(i, cal);
    }
  }

  public final synchronized Timestamp getTimestamp(int i, Calendar cal)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      return (Timestamp)values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getTimestamp(i, cal);
    }
  }

  public final synchronized Blob getBlob(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      return (Blob)values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getBlob(i);
    }
  }

  public final synchronized Clob getClob(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      return (Clob)values.get(columns[i]);
    } else {
      insertRowCheck();
      return super.getClob(i);
    }
  }

  public final synchronized Object getObject(int i)
    throws SQLException
  {
    check(i);
    if (values.containsKey(columns[i])) {
      Object x = values.get(columns[i]);
      // Wrapped values (streams, readers, scaled objects) come back as the object the caller
      // supplied; the length or scale kept in the wrapper is not exposed.
      return x instanceof ObjectWrapper ? ((ObjectWrapper)x).obj : x;
    } else {
      insertRowCheck();
      return super.getObject(i);
    }
  }

  public final void updateNull(int i)
    throws SQLException
  {
    check(i);
    // Index-based setters validate the index and forward the column name to the name-based setter,
    // which matches the name again; if two updatable columns have names equal ignoring case, the
    // value lands on the first of them.
    updateNull(columns[i]);
  }

  public final void updateBoolean(int i, boolean x)
    throws SQLException
  {
    check(i);
    updateBoolean(columns[i], x);
  }

  public final void updateByte(int i, byte x)
    throws SQLException
  {
    check(i);
    updateByte(columns[i], x);
  }

  public final void updateShort(int i, short x)
    throws SQLException
  {
    check(i);
    updateShort(columns[i], x);
  }

  public final void updateInt(int i, int x)
    throws SQLException
  {
    check(i);
    updateInt(columns[i], x);
  }

  public final void updateLong(int i, long x)
    throws SQLException
  {
    check(i);
    updateLong(columns[i], x);
  }

  public final void updateFloat(int i, float x)
    throws SQLException
  {
    check(i);
    updateFloat(columns[i], x);
  }

  public final void updateDouble(int i, double x)
    throws SQLException
  {
    check(i);
    updateDouble(columns[i], x);
  }

  public final void updateBigDecimal(int i, BigDecimal x)
    throws SQLException
  {
    check(i);
    updateBigDecimal(columns[i], x);
  }

  public final void updateString(int i, String x)
    throws SQLException
  {
    check(i);
    updateString(columns[i], x);
  }

  public final void updateBytes(int i, byte[] x)
    throws SQLException
  {
    check(i);
    updateBytes(columns[i], x);
  }

  public final void updateDate(int i, Date x)
    throws SQLException
  {
    check(i);
    updateDate(columns[i], x);
  }

  public final void updateTime(int i, Time x)
    throws SQLException
  {
    check(i);
    updateTime(columns[i], x);
  }

  public final void updateTimestamp(int i, Timestamp x)
    throws SQLException
  {
    check(i);
    updateTimestamp(columns[i], x);
  }

  public final void updateAsciiStream(int i, InputStream x, int length)
    throws SQLException
  {
    check(i);
    updateAsciiStream(columns[i], x, length);
  }

  public final void updateBinaryStream(int i, InputStream x, int length)
    throws SQLException
  {
    check(i);
    updateBinaryStream(columns[i], x, length);
  }

  public final void updateCharacterStream(int i, Reader x, int length)
    throws SQLException
  {
    check(i);
    updateCharacterStream(columns[i], x, length);
  }

  public final void updateObject(int i, Object x, int scale)
    throws SQLException
  {
    check(i);
    updateObject(columns[i], x, scale);
  }

  public final void updateObject(int i, Object x)
    throws SQLException
  {
    check(i);
    updateObject(columns[i], x);
  }

  public final void updateNull(String columnName)
    throws SQLException
  {
    columnName = check(columnName);
    // A null is stored rather than the key being removed, so the column counts as set: insertRow
    // binds it through setObject and skips the non-null check, and the getters read it as null, 0
    // or false.
    values.put(columnName, null);
  }

  public final void updateBoolean(String columnName, boolean x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, x);
  }

  public final void updateByte(String columnName, byte x)
    throws SQLException
  {
    columnName = check(columnName);
    // Each numeric setter stores its own wrapper type, the type the matching getter casts back to;
    // getDouble and getFloat accept any of them.
    values.put(columnName, new Byte(x));
  }

  public final void updateShort(String columnName, short x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, new Short(x));
  }

  public final void updateInt(String columnName, int x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, new Integer(x));
  }

  public final void updateLong(String columnName, long x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, new Long(x));
  }

  public final void updateFloat(String columnName, float x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, new Float(x));
  }

  public final void updateDouble(String columnName, double x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, new Double(x));
  }

  public final void updateBigDecimal(String columnName, BigDecimal x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, x);
  }

  public final void updateString(String columnName, String x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, x);
  }

  public final void updateBytes(String columnName, byte[] x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, x);
  }

  public final void updateDate(String columnName, Date x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, x);
  }

  public final void updateTime(String columnName, Time x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, x);
  }

  public final void updateTimestamp(String columnName, Timestamp x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, x);
  }

  public final void updateAsciiStream(String columnName, InputStream x, int length)
    throws SQLException
  {
    columnName = check(columnName);
    // The stream is not read here; it is kept with its length and handed to setAsciiStream only
    // when insertRow or updateRow runs.
    values.put(columnName, new ObjectWrapper(ObjectWrapper.ASCII_STREAM,
					     x, length));
  }

  public final void updateBinaryStream(String columnName, InputStream x, int length)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, new ObjectWrapper(ObjectWrapper.BINARY_STREAM,
					     x, length));
  }

  public final void updateCharacterStream(String columnName, Reader x, int length)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, new ObjectWrapper(ObjectWrapper.CHARACTER_STREAM,
					     x, length));
  }

  public final void updateObject(String columnName, Object x, int scale)
    throws SQLException
  {
    columnName = check(columnName);
    // The scale is applied only if the column's metadata type is DECIMAL or NUMERIC; for any other
    // type setObjectWrapper binds the object without it.
    values.put(columnName, new ObjectWrapper(ObjectWrapper.OBJECT_WITH_SCALE,
					     x, scale));
  }

  public final void updateObject(String columnName, Object x)
    throws SQLException
  {
    columnName = check(columnName);
    // Without a scale the object is stored bare and later bound with PreparedStatement.setObject,
    // which picks the SQL type from the object.
    values.put(columnName, x);
  }

  public final void updateBlob(int i, Blob x)
    throws SQLException
  {
    check(i);
    updateBlob(columns[i], x);
  }
  
  public final void updateBlob(String columnName, Blob x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, x);
  }

  public final void updateClob(int i, Clob x)
    throws SQLException
  {
    check(i);
    updateClob(columns[i], x);
  }

  public final void updateClob(String columnName, Clob x)
    throws SQLException
  {
    columnName = check(columnName);
    values.put(columnName, x);
  }

  public final synchronized void insertRow()
    throws SQLException
  {
    // Only valid after moveToInsertRow; values set on an existing row go through updateRow
    // instead.
    if (!onInsertRow) {
      throw new SQLException("The cursor is currently not positioned on the insert row.");
    }
    // Lists every updatable column and one placeholder each, skipping slot 0 so the row-id column
    // is not inserted. With columns = [ID, A, B, C] and table s.t the text becomes INSERT INTO s.t
    // (A, B, C) VALUES (?,?,?).
    statementText = "INSERT INTO " + statement.updatableRSTableName + " (";
    for (int i= 1; i < columns.length-1; ++i)
    {
        statementText += columns[i] + ", ";
    }
    // The last column is appended outside the loop so the list closes with ") VALUES (" and no
    // trailing comma; the placeholder loop below follows the same pattern.
    statementText += columns[columns.length-1] + ") VALUES (";
    for (int i= 1; i < columns.length-1; ++i)
        statementText += "?,";
    statementText += "?)";

    update = statement.connection.prepareStatement(statementText);
    // Parameter i binds columns[i], and because init removed the row-id metadata entry, statement
    // column i describes that same column, so getColumnNullable(i) and getColumnType(i) match it.
    for (int i = 1; i< columns.length; ++i)
    {
      if (values.containsKey(columns[i])) {
 	Object obj = values.get(columns[i]);
	if (obj instanceof ObjectWrapper) {
	  setObjectWrapper(update, i, i, (ObjectWrapper)obj);
	} else {
	  update.setObject(i, obj);
	}
      } else {
	// An unset column is bound as SQL NULL of its metadata type, but a column declared
	// columnNoNulls aborts before anything executes; the statement is closed here because the
	// finally below does not cover this path.
	if (statement.getColumnNullable(i) == ResultSetMetaData.columnNoNulls) {
	  update.close();
	  throw new SQLException("Not all non-nullable columns in the insert row have value.");
	}
	update.setNull(i, statement.getColumnType(i));
      }
    }
    // If executeUpdate throws, the finally still closes the statement, and values and onInsertRow
    // stay as they were, so the caller can correct the row and call insertRow again.
    try {
      update.executeUpdate();
    } finally {
      update.close();
    }
    // moveToInsertRow never changed currentRow, so turning the flag off puts the cursor back on
    // the row it occupied before.
    values.clear();
    onInsertRow = false;
  }

  public final synchronized void updateRow()
    throws SQLException
  {
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    // With nothing pending the SET list would be empty and the UPDATE text unusable, so the call
    // is rejected before any statement is prepared.
    if (values.isEmpty()) {
      throw new SQLException("No values to update specified.");
    }
    // For pending values on A and C this produces UPDATE s.t SET A = ?, C = ? WHERE ID = ?, with
    // the SET order following the map's iteration order.
    statementText = "UPDATE " + statement.updatableRSTableName + " SET ";
    Iterator iter = values.keySet().iterator();
    if (iter.hasNext()) {
      Object key = iter.next();
      statementText += (String)key + " = ?";
    }
    while (iter.hasNext()) {
      Object key = iter.next();
      statementText += ", " + (String)key + " = ?";
    }
    statementText += " WHERE " + columns[0] + " = ?";
    update = statement.connection.prepareStatement(statementText);
    // A second iterator over the unchanged key set yields the same order as the first pass, which
    // keeps each value on the placeholder written for its column.
    iter = values.keySet().iterator();
    int count = 1;
    while (iter.hasNext()) {
      Object key = iter.next();
      Object obj = values.get(key);
      if (obj instanceof ObjectWrapper) {
	// The parameter position and the column number differ here: findColumn supplies the column
	// number whose metadata type decides how a scaled object is bound.
	setObjectWrapper(update, count, findColumn((String)key), (ObjectWrapper)obj);
      } else {
	update.setObject(count, obj);
      }
      ++count;
    }
    // The last placeholder is the WHERE clause's row id, so count ends one past the final SET
    // value; rowID is bound as an int.
    update.setInt(count, rowID);
    // Pending values are not cleared after a successful update, so the getters keep returning them
    // until the cursor moves or cancelRowUpdates runs.
    try {
      update.executeUpdate();
    } finally {
      update.close();
    }
  }

  public final synchronized void deleteRow()
    throws SQLException
  {
    // Neither the insert row nor a position past the end has a row id to delete by.
    if (onInsertRow || isAfterLast) {
      throw new SQLException("Invalid cursor position.");
    }
    if (delete == null) {
      delete = statement.connection.createStatement();
    }
    // The row id is concatenated into the SQL text rather than bound as a parameter, and the same
    // delete statement is reused on each call.
    delete.executeUpdate("DELETE FROM " + statement.updatableRSTableName + 
			 " WHERE " + columns[0] + " = " + rowID);
    // Afterwards the cursor is put before the first row with closed and isAfterLast reset; pending
    // values in the map are left as they were.
    currentRow = 0;
    closed = false;
    isAfterLast = false;
  }

  
  public final void refreshRow()
    throws SQLException
  {
    // Records this statement's server cursor number on the connection before
    // sendDirectQueryRequest runs the query again.
    statement.connection.recycledServerCursorNumber = statement.serverCursorNumber;
    statement.sendDirectQueryRequest();

    // The whole result set is reread, not only the current row: position and fetch counters return
    // to their state before the first row.
    currentRow = 0;
    closed = false;
    isAfterLast = false;
    cacheResultSetOref = null;
    lastRow = -1;
    lastFetchedRow = 0;

    // Clearing the table name makes init rebuild the table and column names from the new metadata;
    // init also replaces the pending map, which drops any unsaved values.
    statement.updatableRSTableName = null;
    init();
  }

  public final synchronized void cancelRowUpdates()
    throws SQLException
  {
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    // Pending values were never sent to the server, so dropping the map undoes every update made
    // on the current row.
    values.clear();
  }

  public final synchronized void moveToInsertRow()
    throws SQLException
  {
    onInsertRow = true;
    values.clear();
    // An after-last cursor is remembered as 0, so moveToCurrentRow then sets currentRow to 0.
    if (isAfterLast) {
      rowBeforeInsert = 0;
    } else {
      rowBeforeInsert = currentRow;
    }
  }

  public final synchronized void moveToCurrentRow()
    throws SQLException
  {
    // Off the insert row this only clears the flag; pending values for the current row are kept.
    if (onInsertRow) {
      currentRow = rowBeforeInsert;
      values.clear();
    }
    onInsertRow = false;
  }

  public final synchronized boolean next()
    throws SQLException
  {
    throwIfClosed();
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    // Pending values belong to the row being left, and literal streams fetched for that row are
    // closed before moving on.
    values.clear();
    if (!streamsFetchedAsLiterals.isEmpty()) {
      closeLiteralStreams();
    }
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      // With a maxRows limit of 10, the call made after the tenth row returns false without
      // reading more data.
      if (statement.getMaxRows() != 0 && currentRow == statement.getMaxRows()) {
	return false;
      }
      if (currentRow == 0) {
	// init removed the row-id entry from statement.columns, so the row index is set up for one
	// field more than that list holds.
	statement.input.wire.initRowIndex(statement.columns.size()+1);
      }
      boolean partial = false;
      // indexRow returns false until a complete row is available; each miss either ends the set
      // once the server reports the fetch done, or fetches more data and retries with partial set
      // to true.
      while (!statement.input.wire.indexRow(partial)) {
	if (statement.fetchDone) {
	  isAfterLast = true;
	  return false;
	}
	fetchMoreData(statement.input.wire.isEnd());
	partial = true;
      }
      currentRow++;
      // The row id is read as soon as the row is indexed, so updateRow and deleteRow target this
      // row.
      rowID = getRowID();
      return true;
    } else {
      // Scrollable result sets move with the superclass cursor; rowID is refreshed only when a row
      // was reached.
      boolean result = super.next();
      if (result) {
	rowID = getRowID();
      }
      return result;
    }
  }

  public final synchronized boolean isBeforeFirst()
    throws SQLException
  {
    // Every position query and scroll move in this class apart from next rejects forward-only
    // sets; that check runs before the insert-row check, so a forward-only set on the insert row
    // reports the scrolling error.
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable.");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    return super.isBeforeFirst();
  }

  public final synchronized boolean isAfterLast()
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    return super.isAfterLast();
  }

  public final synchronized boolean isFirst()
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable.");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    return super.isFirst();
  }

  public final synchronized boolean isLast()
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable.");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    return super.isLast();
  }

  public final synchronized void beforeFirst()
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable.");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    // Pending values are dropped before the move, whether or not the move then succeeds.
    values.clear();
    super.beforeFirst();
  }

  public final synchronized void afterLast()
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable.");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    values.clear();
    super.afterLast();
  }

  public final synchronized boolean first()
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable.");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row.");
    }
    values.clear();
    return super.first();
  }

  public final synchronized boolean last()
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row");
    }
    values.clear();
    return super.last();
  }

  public final synchronized boolean absolute(int row)
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row");
    }
    values.clear();
    return super.absolute(row);
  }

  public final synchronized boolean relative(int rows)
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row");
    }
    values.clear();
    return super.relative(rows);
  }

  public final synchronized boolean previous()
    throws SQLException
  {
    if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException("Result set not scrollable");
    }
    if (onInsertRow) {
      throw new SQLException("The cursor is currently positioned on the insert row");
    }
    values.clear();
    return super.previous();
  }

  public final synchronized int getType()
    throws SQLException
  {
    return statement.resultSetType;
  }

  public final boolean rowUpdated()
    throws SQLException
  {
    // Reports false for every row, including rows changed through updateRow, insertRow or
    // deleteRow.
    return false;
  }

  public final boolean rowInserted()
    throws SQLException
  {
    return false;
  }

  public final boolean rowDeleted()
    throws SQLException
  {
    return false;
  }

  // Private methods

  private synchronized void init()
    throws SQLException
  {
    int size = statement.columns.size();
    // A result set with no columns has no row-id column to build on.
    if (size <= 0) {
      throw new SQLException("Invalid result set");
    }
    // The names are stored on the statement, so this block runs once and later calls reuse them
    // until refreshRow clears updatableRSTableName.
    if (statement.updatableRSTableName == null) {
      statement.updatableRSTableName = statement.getColumnTableName(1);
      // The schema is read from column 1 while it is still the row-id column, before that entry is
      // removed.
      String schemaName = statement.getColumnSchemaName(1);
      statement.updatableRSColumnNames = new String[size];
      statement.updatableRSColumnNames[0] = statement.getColumnName(1);
      // Removing the first metadata entry shifts the rest down by one, so in the loop
      // getColumnName(i) returns the column that was at position i+1 and stores it in slot i. For
      // a query selecting ID, A, B the names become [ID, A, B] and metadata columns 1 and 2
      // describe A and B.
      statement.columns.remove(0);
      for (int i = 1; i < size; ++i) {
	// Every updatable column must report the same table as the row-id column; otherwise there is
	// no single table for the generated SQL and construction fails.
	if (!statement.updatableRSTableName.equals(statement.getColumnTableName(i))) {
	  throw new SQLException("Positioned updates are only supported when" +
				 "the query references a single table");
	}
	statement.updatableRSColumnNames[i] = statement.getColumnName(i);
      }
      // Stored schema-qualified, so table T in schema S becomes S.T, the form that insertRow,
      // updateRow and deleteRow put into their SQL.
      statement.updatableRSTableName = schemaName + "." + statement.updatableRSTableName;
    }
    // A fresh map on each call, so refreshRow discards any pending values.
    values = new HashMap<String, Object>();
    columns = statement.updatableRSColumnNames;
  }

  // To force row ID to be retrieved after fetching more data.

  synchronized boolean staticFetch(int offset, int size)
    throws SQLException
  {
    // rowID is read only when the fetch reports success, so a failed fetch keeps the previous row
    // id.
    boolean sf = super.staticFetch(offset, size);
    if (sf) {
      rowID = getRowID();
    }
    return sf;
  }
    
  /**
   * Replays a deferred setter call for parameter i. For values that are not streams, the SQL type
   * is that of the metadata column that parameter i binds.
   */
  private void setObjectWrapper(PreparedStatement stmt, int i, int column, ObjectWrapper o)
    throws SQLException
  {
    // Streams are bound with their stored length whatever the column type; only the scaled-object
    // branch consults metadata.
    if (o.type == ObjectWrapper.ASCII_STREAM) {
      stmt.setAsciiStream(i, (InputStream)o.obj, o.lengthOrScale);
    } else if (o.type == ObjectWrapper.BINARY_STREAM) {
      stmt.setBinaryStream(i, (InputStream)o.obj, o.lengthOrScale);
    } else if (o.type == ObjectWrapper.CHARACTER_STREAM) {
      stmt.setCharacterStream(i, (Reader)o.obj, o.lengthOrScale);
    } else {
      int type = statement.getColumnType(column);
      if (type == Types.DECIMAL || type == Types.NUMERIC) {
	// For example, updateObject(col, new BigDecimal("1.2345"), 2) on a NUMERIC column binds with
	// target type NUMERIC and scale 2, while the same call on a VARCHAR column binds the
	// BigDecimal without a scale.
	stmt.setObject(i, o.obj, type, o.lengthOrScale);
      } else {
	stmt.setObject(i, o.obj);
      }
    }
  }

  private void check(int i)
    throws SQLException
  {
    throwIfClosed();
    // Index 0 is the row-id slot and is refused, so with four names (row id plus three columns)
    // only 1, 2 and 3 pass; SQLState S1002 and code 463 match those of the name check.
    if (i <= 0 || i >= columns.length) {
      throw new SQLException("Invalid column number.", "S1002", 463);
    }
  }

  private String check(String name)
    throws SQLException
  {
    throwIfClosed();
    // The name is matched ignoring case, and the column's own name is returned. Slot 0 is skipped,
    // so the RowID cannot be updated by name.
    for (int i = 1; i < columns.length; ++i) {
      if (columns[i].equalsIgnoreCase(name)) {
        return columns[i];
      }
    }
    throw new SQLException("Invalid column name: " + name + ".",
                           "S1002", 463);
  }

  private void insertRowCheck()
    throws SQLException
  {
    // The getters call this only when the pending map has no entry for the column, so on the
    // insert row it refuses to fall back to server data that belongs to no inserted row.
    if (onInsertRow) {
      throw new SQLException("Undefined: on insert row but updateXXX was not yet called.");
    }
  }

  private void checkIfUnicodeServer()
    throws SQLException
  {
    // Guards each N-variant setter below; apart from this check they behave like their non-N
    // counterparts.
    if (!statement.connection.connectionInfo.isUnicodeServer)
      throw new SQLException("Not connected to Unicode server.");
  }

  public final void updateAsciiStream(int columnIndex,
                InputStream x, long length) throws SQLException
  {
    // Lengths that fit in an int are narrowed directly; a larger declared length is replaced by
    // the stream's available() count, so a declared 5000000000 with 4096 bytes available binds
    // 4096.
    if (length > Integer.MAX_VALUE) {
      length = getInputStreamLength(x, length);
    }
    updateAsciiStream(columnIndex, x, (int)length);
  }

  public final void updateBinaryStream(int columnIndex,
                InputStream x, long length) throws SQLException
  {
    if (length > Integer.MAX_VALUE) {
      length = getInputStreamLength(x, length);
    }
    updateBinaryStream(columnIndex, x, (int)length);
  }

  public final void updateCharacterStream(int columnIndex,
               Reader reader, long length) throws SQLException
  {
    // A Reader offers no available() to fall back on, so an oversized character length is rejected
    // outright.
    if (length > Integer.MAX_VALUE) {
      throw new SQLException("Stream too long: " + length);
    }
    updateCharacterStream(columnIndex, reader, (int)length);
  }

  public final void updateAsciiStream(String columnLabel,
   	       InputStream x, long length) throws SQLException
  {
    if (length > Integer.MAX_VALUE) {
      length = getInputStreamLength(x, length);
    }
    updateAsciiStream(columnLabel, x, (int)length);
  }

  public final void updateBinaryStream(String columnLabel,
               InputStream x, long length) throws SQLException
  {
    if (length > Integer.MAX_VALUE) {
      length = getInputStreamLength(x, length);
    }
    updateBinaryStream(columnLabel, x, (int)length);
  }

  public final void updateCharacterStream(String columnLabel,
               Reader reader,long length) throws SQLException
  {
    if (length > Integer.MAX_VALUE) {
      throw new SQLException("Stream too long: " + length);
    }
    updateCharacterStream(columnLabel, reader, (int)length);
  }

  public final void updateBlob(int columnIndex,
		InputStream inputStream, long length) throws SQLException
  {
    // Blob and Clob stream setters are stored as binary or character streams, so they get the same
    // length handling.
    updateBinaryStream(columnIndex, inputStream, length);
  }

  public final void updateBlob(String columnLabel,
               InputStream inputStream, long length) throws SQLException
  {
    updateBinaryStream(columnLabel, inputStream, length);
  }

  public final void updateClob(int columnIndex,
              Reader reader, long length) throws SQLException
  {
    updateCharacterStream(columnIndex, reader, length);
  }

  public final void updateClob(String columnLabel,
	       Reader reader, long length) throws SQLException
  {
    updateCharacterStream(columnLabel, reader, length);
  }

  public final void updateAsciiStream(int columnIndex, InputStream x)
    throws SQLException
  {
    // Length -1 is stored in the wrapper and passed unchanged to setAsciiStream when the row is
    // written.
    updateAsciiStream(columnIndex, x, -1);
  }

  public final void updateBinaryStream(int columnIndex, InputStream x)
    throws SQLException
  {
    updateBinaryStream(columnIndex, x, -1);
  }

  public final void updateCharacterStream(int columnIndex, Reader reader)
    throws SQLException
  {
    updateCharacterStream(columnIndex, reader, -1);
  }

  public final void updateAsciiStream(String columnLabel, InputStream x)
    throws SQLException
  {
    updateAsciiStream(columnLabel, x, -1);
  }

  public final void updateBinaryStream(String columnLabel, InputStream x)
    throws SQLException
  {
    updateBinaryStream(columnLabel, x, -1);
  }

  public final void updateCharacterStream(String columnLabel, Reader reader)
    throws SQLException
  {
    updateCharacterStream(columnLabel, reader, -1);
  }

  public final void updateBlob(int columnIndex, InputStream inputStream)
    throws SQLException
  {
    updateBinaryStream(columnIndex, inputStream);
  }

  public final void updateBlob(String columnLabel, InputStream inputStream)
    throws SQLException
  {
    updateBinaryStream(columnLabel, inputStream);
  }

  public final void updateClob(int columnIndex, Reader reader)
    throws SQLException
  {
    updateCharacterStream(columnIndex, reader);
  }

  public final void updateClob(String columnLabel, Reader reader)
    throws SQLException
  {
    updateCharacterStream(columnLabel, reader);
  }

  private static int getInputStreamLength(InputStream x, long length)
    throws SQLException
  {
    // An exception from available() is swallowed and leaves available at 0, which is then rejected
    // like a stream reporting no bytes.
    int available = 0;
    try {
      available = x.available();
    } catch (Exception e) {
      // Suppress for now.
    }
    // A zero estimate gives no usable length, so it fails; the message reports the caller's
    // declared length, not the available count.
    if (available == 0 || available > Integer.MAX_VALUE) {
      throw new SQLException("Stream too long: " + length);
    }
    return available;
  }

  public final void updateNCharacterStream(int columnIndex,
		Reader reader, long length) throws SQLException
  {
    checkIfUnicodeServer();
    updateCharacterStream(columnIndex, reader, length);
  }

  public final void updateNCharacterStream(String columnLabel,
  	        Reader reader, long length) throws SQLException
  {
    checkIfUnicodeServer();
    updateCharacterStream(columnLabel, reader, length);
  }

  public final void updateNCharacterStream(int columnIndex, Reader x)
    throws SQLException
  {
    checkIfUnicodeServer();
    updateCharacterStream(columnIndex, x);
  }

  public final void updateNCharacterStream(String columnLabel, Reader reader)
    throws SQLException
  {
    checkIfUnicodeServer();
    updateCharacterStream(columnLabel, reader);
  }

  public final void updateNString(int columnIndex, String nString)
    throws SQLException
  {
    checkIfUnicodeServer();
    updateString(columnIndex, nString);
  }

  public final void updateNString(String columnLabel, String nString)
    throws SQLException
  {
    checkIfUnicodeServer();
    updateString(columnLabel, nString);
  }

  public final void updateNClob(int columnIndex,
                                Reader reader, long length) throws SQLException
  {
    checkIfUnicodeServer();
    updateClob(columnIndex, reader, length);
  }

  public final void updateNClob(String columnLabel,
                                Reader reader, long length) throws SQLException
  {
    checkIfUnicodeServer();
    updateClob(columnLabel, reader, length);
  }

  public final void updateNClob(int columnIndex, Reader reader)
    throws SQLException
  {
    checkIfUnicodeServer();
    updateClob(columnIndex, reader);
  }

  public final void updateNClob(String columnLabel, Reader reader)
    throws SQLException
  {
    checkIfUnicodeServer();
    updateClob(columnLabel, reader);
  }

  public final void updateNClob(int columnIndex, NClob nClob)
    throws SQLException
  {
    checkIfUnicodeServer();
    // NClob is a Clob, so the value is stored through updateClob unchanged.
    updateClob(columnIndex, nClob);
  }

  public final void updateNClob(String columnLabel, NClob nClob)
    throws SQLException
  {
    checkIfUnicodeServer();
    updateClob(columnLabel, nClob);
  }
}
