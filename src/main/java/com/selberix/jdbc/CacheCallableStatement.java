package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 The   java.sql.CallableStatement   interface for the InterSystems JDBC  driver.
 It may have input parameters, output parameters, or both.

 Input parameters can be set like those of  PreparedStatement, by specifying the
 parameter number (or name):

 cs.setInt (1, 42);
 cs.setString (2, "Test");

 Output parameters have to be registered, prior to execution, with
 registerOutParameter(), specifying parameter number (or name) and the JDBC SQL data
 type as well as a scale, if necessary.  They can then be retrieved, after execution,
 with corresponding getXxx() methods, using their parameter number (or name):

 cs.registerOutParameter (1, Types.INTEGER);
 cs.registerOutParameter (2, Types.CHAR);
 cs.execute();
 int i = cs.getInt (1);
 String s = cs.getString (2);
 */


public final class CacheCallableStatement extends CachePreparedStatement implements CallableStatement
{
   // JDBC type code of output parameters holding a result set
   static final int RESULT_SET_TYPE = -51;


/**
* Constructs a new CallableStatement given a CacheConnection and SQL text, using a
* forward-only, read-only cursor.
*/
CacheCallableStatement(CacheConnection conn, String sql) throws SQLException {
   // Callable statements always use a forward-only, read-only cursor.
   super(conn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, sql, null);
}

/**
* Constructs a new CallableStatement given a CacheConnection, SQL text, statement type
* and parameter count, using a forward-only cursor.
*/
CacheCallableStatement(CacheConnection conn, String sql, int statementType, long paramCount) throws SQLException {
   super(conn, ResultSet.TYPE_FORWARD_ONLY, sql, statementType, paramCount);
}

/**
* Constructs a CallableStatement without SQL text.
*/
CacheCallableStatement(CacheConnection conn) throws SQLException {
   super(conn);
}

public synchronized void registerOutParameter(int ordinalParam, int jdbcType) throws SQLException {
   if (execParams != null) {
      // The JDBC type is not stored; only the parameter's mode is changed, along with a scale of
      // -1.
      setExecParamMode(ordinalParam, -1);
   }
   else setParameterMode(getAbsoluteParameterIndex(ordinalParam));
}

public void registerOutParameter(int ordinalParam, int jdbcType, int scale) throws SQLException {
   if (execParams != null) {
      setExecParamMode(ordinalParam, scale);
   }
   else setParameterModeAndScale(getAbsoluteParameterIndex(ordinalParam), scale);
}

/**
* Returns true if the last output parameter read was SQL NULL.
*/
public boolean wasNull() throws SQLException {
   return outputParameterList.wasNull();
}

/**
* Retrieves the value of a parameter of type BOOLEAN.
*/
public boolean getBoolean(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getBoolean(getExecParam(ordinalParam).name);
   }
   else return outputParameterList.getBoolean (getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter of type BYTE.
*/
public byte getByte (int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getByte(getExecParam(ordinalParam).name);
   }
   else return outputParameterList.getOneByte (getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter of type SHORT.
*/
public short getShort(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getShort(getExecParam(ordinalParam).name);
   }
   else return outputParameterList.getShort (getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter of type INTEGER.
*/
public int getInt(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getInt(getExecParam(ordinalParam).name);
   }
   else return outputParameterList.getInt (getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter of type LONG.
*/
public long getLong(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getLong(getExecParam(ordinalParam).name);
   }
   else return outputParameterList.getLong (getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter of type FLOAT.
*/
public float getFloat(int ordinalParam) throws SQLException {
   // The double value is narrowed to float, so precision beyond float is lost.
   return (float) getDouble(ordinalParam);
}

/**
* Retrieves the value of a parameter of type DOUBLE.
*/
public double getDouble(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getDouble(getExecParam(ordinalParam).name);
   }
   // Unlike the plain getters, this one passes the parameter's descriptor along with its list
   // position.
   return outputParameterList.getDouble (parameters.get (getListPosition(ordinalParam)), getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter as a BigDecimal with the specified number
* of decimal places.
*/
@Deprecated
public BigDecimal getBigDecimal(int ordinalParam, int scale) throws SQLException {
   if (execParams != null) {
      return getBigDecimal(getExecParam(ordinalParam).name);
   }
   // Uses the caller's scale, whereas the by-name path uses the descriptor's scale.
   return outputParameterList.getBigDecimalScale (getListPosition(ordinalParam), scale);
}

/**
* Retrieves the value of a parameter of type String (CHAR or VARCHAR) and returns
* null if the value is SQL NULL.
* For stream types the value is a stream handle, whose contents are read and returned.
*/
public String getString(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getString(getExecParam(ordinalParam).name);
   }
   // For LONGVARBINARY and LONGVARCHAR the stored value is a stream handle, not the data. The
   // content is read through a new stream on the same server cursor.
   String tempValue = outputParameterList.getString (parameters.get (getListPosition(ordinalParam)), getListPosition(ordinalParam));
   // In case this is a BLOB/CLOB reference, read the stream it refers to
   if (tempValue == null) return null;
   int jdbcType = getParameterTypeAbsolute (ordinalParam);
   if (jdbcType == Types.LONGVARBINARY) {
      // A stream handle can still denote SQL NULL, which is only known once the stream is opened.
      CacheInputStream istream = new CacheInputStream (connection, tempValue.getBytes(), serverCursorNumber, Stream.BINARY_INPUT_STREAM);
      if (istream.isNull()) {
         return null;
      }
      return istream.toUnicodeString();
   }
   else if (jdbcType == Types.LONGVARCHAR) {
      CacheReader reader = new CacheReader (connection, tempValue.getBytes(), serverCursorNumber);
      if (reader.isNull()) {
         return null;
      }
      return reader.toUnicodeString();
   }
   else return tempValue;
}

/**
* Retrieves the value of a parameter as a byte array and returns null if the value
* is SQL NULL.
* For LONGVARBINARY and LONGVARCHAR parameters the value is a stream handle, whose
* contents are read and returned.
*/
public byte [] getBytes(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getBytes(getExecParam(ordinalParam).name);
   }
   // Stream types are read through a binary stream even for LONGVARCHAR. All other types return
   // the stored bytes directly.
   int jdbcType = getParameterTypeAbsolute (ordinalParam);
   if (jdbcType == Types.LONGVARBINARY ||
       jdbcType == Types.LONGVARCHAR) {
      String tempValue = outputParameterList.getString (parameters.get (getListPosition(ordinalParam)), getListPosition(ordinalParam));
      // In case this is a stream reference, read the stream it refers to
      if (tempValue == null) return null;
      CacheInputStream istream = new CacheInputStream (connection, tempValue.getBytes(), serverCursorNumber, Stream.BINARY_INPUT_STREAM);
      if (istream.isNull()) {
         return null;
      }
      return istream.toByte();
   }
   else return outputParameterList.getByte (parameters.get (getListPosition(ordinalParam)), getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter of type DATE and returns null if the value
* is SQL NULL.
*/
public Date getDate(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getDate(getExecParam(ordinalParam).name);
   }
   return outputParameterList.getDate (getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter of type TIME and returns null if the value
* is SQL NULL.
*/
public Time getTime(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getTime(getExecParam(ordinalParam).name);
   }
   return outputParameterList.getTime (getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter of type TIMESTAMP and returns null if the value
* is SQL NULL.
*/
public Timestamp getTimestamp(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getTimestamp(getExecParam(ordinalParam).name);
   }
   return outputParameterList.getTimestamp (getListPosition(ordinalParam));
}

/**
Returns the value of the parameter as an object chosen by its declared JDBC type.
*/
public synchronized Object getObject(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getObject(getExecParam(ordinalParam).name);
   }
   // The descriptor and the value are both at the output-list position found by getListPosition.
   int listPosition = getListPosition(ordinalParam);
   Descriptor cdes = parameters.get (listPosition);
   switch (cdes.type) {
      case Types.BIT:
         return outputParameterList.getBooleanWrapper (listPosition);
      case Types.DOUBLE:
         return outputParameterList.getDoubleWrapper (cdes, listPosition);
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
         return outputParameterList.getIntegerWrapper (listPosition);
      case Types.BIGINT:
         return outputParameterList.getLongWrapper (listPosition);
      case Types.NUMERIC:
         return outputParameterList.getBigDecimal (cdes, listPosition);
      case Types.VARCHAR:
         return outputParameterList.getString (cdes, listPosition);
      case Types.BINARY:
      case Types.VARBINARY:
         return outputParameterList.getByte (listPosition);
      case Types.DATE:
         return outputParameterList.getDate (listPosition);
      case Types.TIME:
         return outputParameterList.getTime (listPosition);
      case Types.TIMESTAMP:
         return outputParameterList.getTimestamp (listPosition);
      // The value of a STRUCT parameter is an OREF, and the object itself is fetched in a separate
      // round trip.
      case Types.STRUCT:
          // The output value of STRUCT type is the OREF of the object to fetch
          String oref = outputParameterList.getString (cdes, listPosition);
          return fetchStruct (oref);
      case Types.LONGVARCHAR:
          return getCharacterStream (ordinalParam);
      case Types.LONGVARBINARY:
          return getBinaryStream (ordinalParam);
      // The value of a cursor parameter is an OREF that is turned into a result set by another
      // request.
      case RESULT_SET_TYPE:
          String oid = outputParameterList.getString (cdes, listPosition);
          return getResultSet (oid);
      // Any type not listed is returned as a String.
      default:
          return outputParameterList.getString (cdes, listPosition);
   }
}

final synchronized void prepare(String sql, int statementType, long paramCount) throws SQLException {
   preparse(sql, statementType, paramCount);
   // Server preparation is skipped when the cached info for this SQL text is found.
   if (!getCachedInfo (sqlText)) prepareStoredProcedure();
}

final synchronized void prepare(String sql) throws SQLException {
   preparse(sql);
   if (!getCachedInfo (sqlText)) prepareStoredProcedure();
}

/**
 * Maps a 1-based parameter ordinal to its index in the parameter list, counting
 * only parameters whose mode is not 5.  The parameter found must be an output one.
 */
private int getListPosition(int ordinalParam) throws SQLException {
   // Check if the parameter exists at all
   if (ordinalParam > parameters.size())
      throw new SQLException("Invalid parameter number", "S1093", 466);
   // With return mode 2, ordinal 1 always refers to the first entry
   if (ordinalParam == 1 && hasReturnValue == HAS_RETURN_VALUE) {
      // Under return mode 2, ordinal 1 maps straight to entry 0, and only if that entry is an
      // output parameter. Otherwise the same "invalid parameter" error as an out-of-range ordinal
      // is raised.
      if (isOutParameter (0))
         return 0;
      else throw new SQLException("Invalid parameter number", "S1093", 466);
   }
   // Walks the descriptor list and counts only entries whose mode is not 5. The entry found must
   // be an output parameter. Example without a return value and modes [1,5,2,4]: ordinal 3 gives
   // parIndex 2. Entry 0 counts as 0, entry 1 is skipped, entry 2 counts as 1, and entry 3 matches
   // 2, so 3 is returned if it is an output parameter.
   int ord = 0;
   int i = 0;
   int parIndex = ordinalParam;
   // With return mode 1 the scan starts at entry 1 with the counter already at 1, so parIndex
   // keeps the caller's 1-based ordinal. Entry 0 is never reached by this loop.
   if (hasReturnValue == IGNORE_RETURN_VALUE) {
      // The return value occupies the first entry and the first ordinal
      i = 1;
      ord = 1;
   }
   else parIndex--;
   for (;  i < parameters.size();  i++) {
      if (getParameterMode (i) == Parameter.REPLACED_LITERAL) {
         // Parameters of this mode are not counted
         continue;
      }
      else {
         if (ord == parIndex) {
            if (isOutParameter (i))
               return i;
            else throw new SQLException("Invalid parameter number", "S1093", 466);
         }
         else {
            ord++;
         }
      }
   }
   // Reached when the ordinal is past the last counted entry, for example when mode-5 entries make
   // fewer ordinals than descriptors.
   throw new SQLException("Invalid parameter number " + ordinalParam, "S1093", 466);
}

/**
 * Returns parameter's absolute rank in the argument list (0-N) based on a parameter
 * NAME - necessarily ignores any position-specific conditions, like whether it is an
 * output one.
 */
private int getParameterNumber (String name) throws SQLException {
   // Looking up any parameter by name sets namedParameters, even when the lookup then fails.
   namedParameters = true;

   // Names match case-insensitively and the first match wins. The result is an absolute 0-based
   // descriptor index; it is not mapped through getListPosition and is not checked for output
   // mode.
   for (int i = 0;  i < parameters.size();  i++)
      if (name.equalsIgnoreCase (parameters.get (i).name))
         return i;

   throw new SQLException("No such parameter: " + name, "S1093", 466);
}

/**
 * Builds a ResultSet for an output cursor parameter from its server-side OREF,
 * using a new inner statement.
 */
private synchronized ResultSet getResultSet (String oref) throws SQLException {
   // A null OREF yields a null ResultSet without any server round trip.
   if (oref == null)
      return null;

   CacheStatement innerStatement = new CacheStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);

   // The request and the reading of its reply happen inside one lock on the connection's message
   // counter. This keeps another thread's message from slipping between them on the shared wire.
   synchronized (connection.messageCount) {
      innerStatement.output.wire.writeHeader (serverCursorNumber, CacheConnection.GET_CACHE_RESULT_SET_OBJECT);
      innerStatement.output.wire.set (oref);
      // The OREF is followed by a literal 0 in the request.
      innerStatement.output.wire.set (0);
      innerStatement.output.send (connection.messageCount.getCount());
      
      // Now build the descriptor out of metadata sent back with response;
      // code 100 means there are no rows to fetch
      int error = innerStatement.input.readHeader (serverCursorNumber, 0, CacheConnection.ALLOW_ERROR_100);
      if (error == CacheConnection.ALLOW_ERROR_100)
         innerStatement.fetchDone = true;
      // Column metadata is read from the same reply, so it must be parsed before the lock is
      // released.
      innerStatement.columnInfo (innerStatement.input.wire);
   }
   return new CacheResultSet (innerStatement, oref);
}

/**
 * Requests the structure object identified by the given OREF over the connection
 * and deserializes it with the connection's object factory.
 */
private synchronized Object fetchStruct (String oref) throws SQLException {
   // Send and receive run under the message-counter lock so the reply read belongs to this
   // request. The object factory reads the reply straight off the connection's shared input wire.
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader (serverCursorNumber, CacheConnection.GET_STRUCT_OBJECT);
      connection.outMessage.wire.set (oref);
      connection.outMessage.send (connection.messageCount.getCount());
      connection.inMessage.readHeader (serverCursorNumber, 0, 0);
   
      ObjectFactory objectFactory = connection.registerDatabase().getObjectFactory (connection);
      return (objectFactory.deserialize (connection.inMessage.wire));
   }
}

/**
* Retrieves the value of a parameter as a BigDecimal and returns null if the value
* is SQL NULL.
*/
public BigDecimal getBigDecimal(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getBigDecimal(getExecParam(ordinalParam).name);
   }
   return outputParameterList.getBigDecimal (parameters.get (getListPosition(ordinalParam)), getListPosition(ordinalParam));
}

/**
* Retrieves the value of a parameter of type DATE, using the given calendar.
*/
public Date getDate(int ordinalParam, Calendar cal) throws SQLException {
   if (execParams != null) {
      return getDate(getExecParam(ordinalParam).name, cal);
   }
   return outputParameterList.getDate (getListPosition(ordinalParam), cal);
}

/**
* Retrieves the value of a parameter of type TIME, using the given calendar.
*/
public Time getTime(int ordinalParam, Calendar cal) throws SQLException {
   if (execParams != null) {
      return getTime(getExecParam(ordinalParam).name, cal);
   }
   return outputParameterList.getTime (getListPosition(ordinalParam), cal);
}

/**
* Retrieves the value of a parameter of type TIMESTAMP, using the given calendar.
*/
public Timestamp getTimestamp(int ordinalParam, Calendar cal) throws SQLException {
   if (execParams != null) {
      return getTimestamp(getExecParam(ordinalParam).name, cal);
   }
   return outputParameterList.getTimestamp (getListPosition(ordinalParam), cal);
}

public void registerOutParameter (int ordinalParam, int jdbcType, String typeName) throws SQLException {
   if (execParams != null) {
      setExecParamMode(ordinalParam, -1);
      return;
   }
   // STRUCT, DISTINCT, REF and JAVA_OBJECT are rejected only on the descriptor path. In
   // exec-parameter mode they are registered like any other type.
   switch (jdbcType) {
      case Types.STRUCT:
      case Types.DISTINCT:
      case Types.REF:
      case Types.JAVA_OBJECT:
         throw new SQLException ("Type not supported: " + jdbcType, "IM001");
      default: {
         registerOutParameter (ordinalParam, jdbcType);
      }
   }
}

public Array getArray (int paramIndex) throws SQLException {
   throw new SQLException("Not supported", "IM001");
}

public Ref getRef (int i) throws SQLException {
   throw new SQLException("Not supported", "IM001");
}

public Object getObject (int paramIndex, Map map) throws SQLException {
   throw new SQLException("Not supported", "IM001");
}

public Blob getBlob (int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getBlob(getExecParam(ordinalParam).name);
   }
   // A Blob is only returned for LONGVARBINARY parameters; any other type raises 07006.
   int jdbcType = getParameterTypeAbsolute (ordinalParam);
   // Make sure we're returning what the caller is asking for
   if (jdbcType != Types.LONGVARBINARY) {
      throw new SQLException(
          "Restricted data type attribute violation", "07006", 7006);
   }
   String tempValue = outputParameterList.getString (parameters.get (getListPosition(ordinalParam)), getListPosition(ordinalParam));
   // The value is a stream reference
   if (tempValue == null) return null;
   
   CacheBlob      blob = new CacheBlob (connection, tempValue.getBytes(), serverCursorNumber);
   if (blob.isNull()) {
      // The wire's null flag is set before a null is returned for a stream that denotes SQL NULL.
      input.wire.isNull = true;  return null;
   }
   return blob;
}

public Clob getClob (int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getClob(getExecParam(ordinalParam).name);
   }
   // A Clob is only returned for LONGVARCHAR parameters.
   int jdbcType = getParameterTypeAbsolute (ordinalParam);
   // Make sure we're returning what the caller is asking for
   if (jdbcType != Types.LONGVARCHAR) {
      throw new SQLException(
          "Restricted data type attribute violation", "07006", 7006);
   }
   String tempValue = outputParameterList.getString (parameters.get (getListPosition(ordinalParam)), getListPosition(ordinalParam));
   // The value is a stream reference
   if (tempValue == null) return null;

   CacheClob      clob = new CacheClob (connection, tempValue.getBytes(), serverCursorNumber);
   if (clob.isNull()) {
      input.wire.isNull = true;  return null;
   }
   return clob;
}

/**
 * Marks an exec parameter as registered for output: modes 1 and 2 become 2,
 * modes 0 and 4 become 4, others stay unchanged.  Also stores the given scale.
 */
private void setExecParamMode (int ordinalParam, int scale) throws SQLException {
   // Modes 1 and 2 become 2, and modes 0 and 4 become 4. Any other mode is left as it is, but the
   // parameter is still marked bound and given the scale.
   ExecParameter currentParam = getExecParam (ordinalParam);
   if (currentParam.mode == Parameter.INPUT || currentParam.mode == Parameter.INPUT_OUTPUT) {
      currentParam.mode = Parameter.INPUT_OUTPUT;
   }
   else if (currentParam.mode == Parameter.UNKNOWN || currentParam.mode == Parameter.OUTPUT) {
      currentParam.mode = Parameter.OUTPUT;
   }
   currentParam.bound = true;
   // Callers without a scale pass -1 here.
   currentParam.scale = scale;
}

/**
 * By name the mode is always set to 2, whatever the parameter's previous mode was.
 */
private void setExecParamMode (String parName, int scale) throws SQLException {
   ExecParameter currentParam = getExecParamByName (parName);
   if (currentParam == null) {
      throw new SQLException ("No such parameter: " + parName);
   }
   currentParam.mode = Parameter.INPUT_OUTPUT;
   currentParam.bound = true;
   currentParam.scale = scale;
}

/**
 * Part of the set() implementation for all named parameters - binds the value either
 * to the matching exec parameter or to the parameter's descriptor.
 */
private void setNamedGeneric (String parName, Object value, Object calendarOrScale) throws SQLException {
   // Exec parameters keep the raw value. Otherwise the value is bound into the descriptor,
   // together with the scale or Calendar given as the third argument.
   if (execParams != null) {
   // Try to find the parameter being set - if not found, raise error
      ExecParameter cpar = getExecParamByName (parName);
      if (cpar == null)
         throw new SQLException("No such parameter: " + parName);
   // Set the given value as the value of this parameter
      cpar.value = value;
      cpar.mode = Parameter.INPUT;
      cpar.bound = true;
   }
   else {
   // Get parameter index for building descriptor to set in
      int absoluteIndex = getParameterNumber (parName);
      // The descriptor list is locked while binding, so concurrent named setters do not interleave
      // their binds.
      synchronized (parameters) {
      // The parameter index is in an absolute form
         parameters.get (absoluteIndex).bind (value, calendarOrScale, parameterSets);
      }
   }
}

public void registerOutParameter (String parName, int jdbcType) throws SQLException {
   if (execParams != null) {
      setExecParamMode(parName, -1);
      return;
   }
   setParameterMode (getParameterNumber (parName));
}

public void registerOutParameter (String parName, int jdbcType, int scale) throws SQLException {
   if (execParams != null) {
      setExecParamMode(parName, scale);
      return;
   }
   setParameterModeAndScale (getParameterNumber (parName), scale);
}

public void registerOutParameter (String parName, int jdbcType, String typeName) throws SQLException {
   if (execParams != null) {
      setExecParamMode(parName, -1);
      return;
   }
   setParameterMode (getParameterNumber (parName));
}

public void setNull(String parName, int jdbcType) throws SQLException{
   setNamedGeneric (parName, null, null);
}

public void setNull(String parName, int jdbcType, String typeName) throws SQLException {
   setNamedGeneric (parName, null, null);
}

   // Add simple setter implementation, calling the above method

public void setBoolean (String parName, boolean x) throws SQLException {
   setNamedGeneric (parName, x ? Boolean.TRUE : Boolean.FALSE, null);
}

public void setByte(String parName, byte x) throws SQLException {
   setNamedGeneric (parName,  new Byte(x), null);
}
   
public void setShort(String parName, short x) throws SQLException {
   setNamedGeneric (parName,  new Short(x), null);
}

public void setInt(String parName, int x) throws SQLException {
   setNamedGeneric (parName,  new Integer (x), null);
}

public void setLong(String parName, long x) throws SQLException {
   setNamedGeneric (parName,  new Long (x), null);
}

public void setFloat(String parName, float x) throws SQLException {
   setNamedGeneric (parName,  new Float (x), null);
}

public void setDouble(String parName, double x) throws SQLException {
   setNamedGeneric (parName,  new Double (x), null);
}

public void setBigDecimal(String parName, BigDecimal x) throws SQLException {
   setNamedGeneric (parName, x, null);
}

public void setString(String parName, String x) throws SQLException {
   setNamedGeneric (parName, x, null);
}

public void setBytes(String parName, byte [] x) throws SQLException {
   setNamedGeneric (parName,  x, null);
}

public void setDate(String parName, Date x) throws SQLException {
   setNamedGeneric (parName, x, null);
}

public void setTime(String parName, Time x) throws SQLException {
   setNamedGeneric (parName, x, null);
}

public void setTimestamp(String parName, Timestamp x) throws SQLException {
   setNamedGeneric (parName, x, null);
}

public void setAsciiStream(String parName,   InputStream x,   int length) throws SQLException {
   if (x == null) {
      setNamedGeneric (parName, null, null);
   }
   else {
   // If input stream supports reset, mark it at zero
	  if (x.markSupported()) x.mark(0);
      setNamedGeneric (parName, 
         new StreamWrapper (x, Stream.ASCII_INPUT_STREAM, length), null);
   }
}

public void setBinaryStream(String parName,   InputStream x,   int length) throws SQLException {
   if (x == null) {
      setNamedGeneric (parName, null, null);
   }
   else {
   // Try to find the parameter being set - if not found, raise error
      int absoluteIndex = getParameterNumber (parName);
      Descriptor cdes = parameters.get (absoluteIndex);
      // A binary stream cannot be bound to a LONGVARCHAR parameter, so the type is checked before
      // the stream is marked or wrapped.
      if (cdes.type == Types.LONGVARCHAR) {
         throw new SQLException ("Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR", 
            "S1000");
      }
   // If input stream supports reset, mark it at zero
	  if (x.markSupported()) x.mark(0);
      setNamedGeneric (parName, 
         new StreamWrapper (x, Stream.BINARY_INPUT_STREAM, length), null);
   }
}

public void setObject(String parName, Object x, int jdbcType, int scale) throws SQLException {
   if (x == null) {
      setNamedGeneric (parName, null, null);
   }
   else if (jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC) {
      // A scale is passed only for DECIMAL and NUMERIC; every other type binds with a null scale.
      setNamedGeneric (parName, x, new Integer (scale));
   }
   else setNamedGeneric (parName, x, null);
}

public void setObject(String parName, Object x, int jdbcType) throws SQLException {
   setNamedGeneric (parName, x, null);
}

public void setObject(String parName, Object x) throws SQLException {
   setNamedGeneric (parName, x, null);
}

    /**
     * Sets a character stream from which up to <code>length</code> characters
     * will be read.
     */
public void setCharacterStream (String parName, Reader reader, int length) throws SQLException {
   if (reader == null) {
      setNamedGeneric (parName, null, null);
   }
   else {
      setNamedGeneric (parName, 
         new StreamWrapper (reader, Stream.READER, length), null);
   }
}

public void setDate (String parName, Date x, Calendar calend) throws SQLException {
   setNamedGeneric (parName, x, calend);
}

public void setTime (String parName, Time x, Calendar calend) throws SQLException {
   setNamedGeneric (parName, x, calend);
}

public void setTimestamp (String parName, Timestamp x, Calendar calend) throws SQLException {
   setNamedGeneric (parName, x, calend);
}

public String getString (String parName) throws SQLException {
   int absoluteIndex = getParameterNumber (parName);
   // By name, the absolute descriptor index is used directly as the position in the output list.
   String tempValue = outputParameterList.getString (parameters.get (absoluteIndex), absoluteIndex);
   // In case this is a BLOB/CLOB reference, read the stream it refers to
   if (tempValue == null) return null;
   int jdbcType = parameters.get (absoluteIndex).type;
   if (jdbcType == Types.LONGVARBINARY) {
      CacheInputStream istream = new CacheInputStream (connection, tempValue.getBytes(), serverCursorNumber, Stream.BINARY_INPUT_STREAM);
      if (istream.isNull()) {
         return null;
      }
      return istream.toUnicodeString();
   }
   else if (jdbcType == Types.LONGVARCHAR) {
      CacheReader reader = new CacheReader (connection, tempValue.getBytes(), serverCursorNumber);
      if (reader.isNull()) {
         return null;
      }
      return reader.toUnicodeString();
   }
   else return tempValue;
}

public boolean getBoolean (String parName) throws SQLException {
   // Named getters pass the absolute index straight to the output list, with no output-mode check.
   return outputParameterList.getBoolean (getParameterNumber (parName));
}

public byte getByte (String parName) throws SQLException {
   return outputParameterList.getOneByte (getParameterNumber (parName));
}

public short getShort (String parName) throws SQLException {
   return outputParameterList.getShort (getParameterNumber (parName));
}

public int getInt (String parName) throws SQLException {
   return outputParameterList.getInt (getParameterNumber (parName));
}

public long getLong (String parName) throws SQLException {
   return outputParameterList.getLong (getParameterNumber (parName));
}

public float getFloat (String parName) throws SQLException {
   return outputParameterList.getFloat (getParameterNumber (parName));
}

public double getDouble (String parName) throws SQLException {
   return outputParameterList.getDouble (getParameterNumber (parName));
}

/**
* Retrieves the value of a parameter as a byte array and returns null if the value
* is SQL NULL.
*/
public byte [] getBytes (String parName) throws SQLException {
   return outputParameterList.getByte (getParameterNumber (parName));
}

/**
 * Unlike the ordinal version, there is no LONGVARBINARY case, so such values fall through to the
 * String default.
 */
public Object getObject (String parName) throws SQLException {
   int absoluteIndex = getParameterNumber (parName);
   Descriptor cdes = parameters.get (absoluteIndex);
   switch (cdes.type) {
      case Types.BIT:
         return outputParameterList.getBooleanWrapper (absoluteIndex);
      case Types.DOUBLE:
         return outputParameterList.getDoubleWrapper (cdes, absoluteIndex);
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
         return outputParameterList.getIntegerWrapper (absoluteIndex);
      case Types.BIGINT:
         return outputParameterList.getLongWrapper (absoluteIndex);
      case Types.NUMERIC:
         return outputParameterList.getBigDecimal (cdes, absoluteIndex);
      case Types.VARCHAR:
         return outputParameterList.getString (cdes, absoluteIndex);
      case Types.BINARY:
      case Types.VARBINARY:
         return outputParameterList.getByte (absoluteIndex);
      case Types.DATE:
         return outputParameterList.getDate (absoluteIndex);
      case Types.TIME:
         return outputParameterList.getTime (absoluteIndex);
      case Types.TIMESTAMP:
         return outputParameterList.getTimestamp (absoluteIndex);
      case Types.STRUCT:
          // The output value of STRUCT type is the OREF of the object to fetch
          String oref = outputParameterList.getString (cdes, absoluteIndex);
          return fetchStruct (oref);
      case Types.LONGVARCHAR:
          return getCharacterStream (parName);
      case RESULT_SET_TYPE:
          String oid = outputParameterList.getString (cdes, absoluteIndex);
          return getResultSet (oid);
      default:
          return outputParameterList.getString (cdes, absoluteIndex);
   }
}

public BigDecimal getBigDecimal (String parName) throws SQLException {
   int absoluteIndex = getParameterNumber (parName);
   // The scale comes from the parameter's descriptor.
   int scale = parameters.get (absoluteIndex).scale;
   return outputParameterList.getBigDecimalScale (absoluteIndex, scale);
}

public Date getDate (String parName) throws SQLException {
   return outputParameterList.getDate (getParameterNumber (parName));
}

public Time getTime (String parName) throws SQLException {
   return outputParameterList.getTime (getParameterNumber (parName));
}

public Timestamp getTimestamp (String parName) throws SQLException {
   return outputParameterList.getTimestamp (getParameterNumber (parName));
}

public Date getDate (String parName, Calendar calend) throws SQLException {
   return outputParameterList.getDate (getParameterNumber (parName), calend);
}

public Time getTime (String parName, Calendar calend) throws SQLException {
   return outputParameterList.getTime (getParameterNumber (parName), calend);
}

public Timestamp getTimestamp (String parName, Calendar calend) throws SQLException {
   return outputParameterList.getTimestamp (getParameterNumber (parName), calend);
}

public Blob getBlob (String parName) throws SQLException {
   int absoluteIndex = getParameterNumber (parName);
   // Make sure we're returning what the caller is asking for
   if (parameters.get (absoluteIndex).type != Types.LONGVARBINARY) {
      throw new SQLException(
          "Restricted data type attribute violation", "07006", 7006);
   }
   String tempValue = outputParameterList.getString (parameters.get (absoluteIndex), absoluteIndex);
   // The value is a stream reference
   if (tempValue == null) return null;
   
   CacheBlob      blob = new CacheBlob (connection, tempValue.getBytes(), serverCursorNumber);
   if (blob.isNull()) {
      input.wire.isNull = true;  return null;
   }
   return blob;
}

public Clob getClob (String parName) throws SQLException {
   int absoluteIndex = getParameterNumber (parName);
   // Make sure we're returning what the caller is asking for
   if (parameters.get (absoluteIndex).type != Types.LONGVARCHAR) {
      throw new SQLException(
          "Restricted data type attribute violation", "07006", 7006);
   }
   String tempValue = outputParameterList.getString (parameters.get (absoluteIndex), absoluteIndex);
   // The value is a stream reference
   if (tempValue == null) return null;

   CacheClob      clob = new CacheClob (connection, tempValue.getBytes(), serverCursorNumber);
   if (clob.isNull()) {
      input.wire.isNull = true;  return null;
   }
   return clob;
}

public URL getURL(String parName) throws SQLException {
   throw new SQLException("Not supported", "IM001");
}

public Array getArray (String parName) throws SQLException {
   throw new SQLException("Not supported", "IM001");
}

public Ref getRef (String parName) throws SQLException {
   throw new SQLException("Not supported", "IM001");
}

public Object getObject (String parName, Map map) throws SQLException {
   throw new SQLException("Not supported", "IM001");
}

public URL getURL(int parameterIndex) throws SQLException {
   throw new SQLException("Not supported", "IM001");
}
public void setURL(String parameterName, URL val) throws SQLException {
   throw new SQLException("Not supported", "IM001");
}

public synchronized InputStream getBinaryStream(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getBinaryStream(getExecParam(ordinalParam).name);
   }
   String tempValue = outputParameterList.getString (parameters.get (getListPosition(ordinalParam)), getListPosition(ordinalParam));
   if (tempValue == null) return null;
   CacheInputStream istream;
   int jdbcType = getParameterTypeAbsolute (ordinalParam);
   // Make sure we're returning binary stream type
   switch (jdbcType) {
      case Types.LONGVARBINARY:
      case Types.LONGVARCHAR:
         istream = new CacheInputStream (connection, tempValue.getBytes(), serverCursorNumber, Stream.BINARY_INPUT_STREAM);
         break;
      // VARBINARY has no stream handle. The bytes are fetched first and wrapped, limited by the
      // wire's maximum field size.
      case Types.VARBINARY:
         istream = new CacheInputStream (getBytes(ordinalParam), 
            Stream.BINARY_INPUT_STREAM, jdbcType, input.wire.getMaxFieldSize());
         break;
      default: {
         throw new SQLException(
             "Restricted data type attribute violation", "07006", 7006);
      }
   }
   // A stream that denotes SQL NULL sets the wire's null flag and yields null rather than an empty
   // stream.
   if (istream.isNull()) { input.wire.isNull = true;  return null; }
   return istream;
}

/**
 * Retrieves parameter by name as binary stream.
 */
synchronized public InputStream getBinaryStream (String parName) throws SQLException {
   int absoluteIndex = getParameterNumber (parName);
   String tempValue = outputParameterList.getString (parameters.get (absoluteIndex), absoluteIndex);
   if (tempValue == null) return null;
   CacheInputStream istream;
   int jdbcType = parameters.get (absoluteIndex).type;
   // Make sure we're returning binary stream type
   switch (jdbcType) {
      case Types.LONGVARBINARY:
      case Types.LONGVARCHAR:
         istream = new CacheInputStream (connection, tempValue.getBytes(), serverCursorNumber, Stream.BINARY_INPUT_STREAM);
         break;
      case Types.VARBINARY:
         istream = new CacheInputStream (getBytes(parName), 
            Stream.BINARY_INPUT_STREAM, jdbcType, input.wire.getMaxFieldSize());
         break;
      default: {
         throw new SQLException(
             "Restricted data type attribute violation", "07006", 7006);
      }
   }
   if (istream.isNull()) { input.wire.isNull = true;  return null; }
   return istream;
}

synchronized public Reader getCharacterStream(int ordinalParam) throws SQLException {
   if (execParams != null) {
      return getCharacterStream(getExecParam(ordinalParam).name);
   }
   String tempValue = outputParameterList.getString(parameters.get(getListPosition(ordinalParam)), getListPosition(ordinalParam));
   if (tempValue == null) return null;
   CacheReader reader = null;
   switch (getParameterTypeAbsolute (ordinalParam)) {
      case Types.LONGVARBINARY:
      case Types.LONGVARCHAR:
         reader = new CacheReader (connection, tempValue.getBytes(), serverCursorNumber);
         break;
   // Plain values are read from the string itself
      case Types.VARBINARY:
      case Types.VARCHAR:
         reader = new CacheReader (tempValue);
         break;
      default:
         throw new SQLException ("Restricted data type attribute violation",
            "07006", 7006);
   }
   // The wire's null flag is set when a stream-backed value turns out to be SQL NULL.
   if (reader.isNull()) {  input.wire.isNull = true;  return null;  }
   return reader;
}

public void setClob (String parName, Reader reader, long length) throws SQLException {
   if (reader == null) {
      setNamedGeneric (parName, null, null);
      return;
   }
   // Try to find the parameter being set - if not found, raise error
   int absoluteIndex = getParameterNumber (parName);
   // A Clob can only be bound to a LONGVARCHAR parameter; the type is checked before anything is
   // read from the Reader.
   if (parameters.get (absoluteIndex).type != Types.LONGVARCHAR) {
      throw new SQLException(
          "Restricted data type attribute violation", "07006", 7006);
   }
   setCharacterStream (parName, reader, length);
}

public void setBlob (String parName, InputStream x, long length) throws SQLException {
   if (x == null) {
      setNamedGeneric (parName, null, null);
      return;
   }
   // Try to find the parameter being set - if not found, raise error
   int absoluteIndex = getParameterNumber (parName);
   // A Blob can only be bound to a LONGVARBINARY parameter.
   if (parameters.get (absoluteIndex).type != Types.LONGVARBINARY) {
      throw new SQLException(
          "Restricted data type attribute violation", "07006", 7006);
   }
   setBinaryStream (parName, x, length);
}
public Reader getCharacterStream (String parName) throws SQLException {
   int absoluteIndex = getParameterNumber (parName);
   String tempValue = outputParameterList.getString (parameters.get (absoluteIndex), absoluteIndex);
   if (tempValue == null) return null;
   CacheReader reader = null;
   switch (parameters.get (absoluteIndex).type) {
      case Types.LONGVARBINARY:
      case Types.LONGVARCHAR:
         reader = new CacheReader (connection, tempValue.getBytes(), serverCursorNumber);
         break;
   // Plain values are read from the string itself
      case Types.VARBINARY:
      case Types.VARCHAR:
         reader = new CacheReader (tempValue);
         break;
      default:
         throw new SQLException ("Restricted data type attribute violation",
            "07006", 7006);
   }
   if (reader.isNull()) {  input.wire.isNull = true;  return null;  }
   return reader;
}

   // Implement other JDBC 4.0 methods

public void setBlob (String parName, Blob x) throws SQLException {
    if (x == null) {
        setNamedGeneric (parName, null, null);
        return;
    }
   // Try to find the parameter being set - if not found, raise error
    int absoluteIndex = getParameterNumber (parName);
    if (parameters.get (absoluteIndex).type != Types.LONGVARBINARY) {
        throw new SQLException(
            "Restricted data type attribute violation", "07006", 7006);
    }
    // The Blob is bound as its binary stream, with its length narrowed to int.
    setBinaryStream (parName, x.getBinaryStream(), (int) x.length());
    return;
}

public void setClob (String parName, Clob x) throws SQLException {
    if (x == null) {
        setNamedGeneric (parName, null, null);
        return;
    }
   // Try to find the parameter being set - if not found, raise error
    int absoluteIndex = getParameterNumber (parName);
    if (parameters.get (absoluteIndex).type != Types.LONGVARCHAR) {
        throw new SQLException(
            "Restricted data type attribute violation", "07006", 7006);
    }
    // The Clob is bound as its character stream, with its length narrowed to int.
    setCharacterStream (parName, x.getCharacterStream(), (int) x.length());
    return;
}

    public void setAsciiStream (String parName, InputStream x, long length) throws SQLException{
       // Lengths over Integer.MAX_VALUE fall back to x.available(). Zero, or an available() that
       // throws, rejects the call. For example, a length of 3,000,000,000 with 500 bytes available
       // is bound as 500.
       if (length > Integer.MAX_VALUE) {
          int available = 0;
          try {
             available = x.available();
          } catch (Exception e) {
          }  // handled below
          if (available == 0 || available > Integer.MAX_VALUE)
             throw new SQLException ("Stream too long: " + length);
          length = available;
       }
       setAsciiStream (parName, x, (int) length);  return;
    }

    public void setBinaryStream (String parName, InputStream x, long length) throws SQLException {
       // Same fallback as the ASCII variant: lengths above the int range are replaced by
       // available(), and zero available is rejected.
       if (length > Integer.MAX_VALUE) {
          int available = 0;
          try {
             available = x.available();
          } catch (Exception e) {
          }  // handled below
          if (available == 0 || available > Integer.MAX_VALUE)
             throw new SQLException ("Stream too long: " + length);
          length = available;
       }
       setBinaryStream (parName, x, (int) length);  return;
    }

    public void setCharacterStream (String parName, Reader reader, long length) throws SQLException {
       // Readers have no available(), so any length above the int range is rejected outright.
       if (length > Integer.MAX_VALUE)
          throw new SQLException ("Stream too long: " + length);
       setCharacterStream (parName, reader, (int) length);  return;
    }

    public void setAsciiStream (String parName, InputStream x) throws SQLException {
       if (x == null) {
          setNamedGeneric (parName, null, null);
       }
       else {
      // If input stream supports reset, mark it at zero
          if (x.markSupported())
             x.mark(0);
          // -1 is passed where the caller gave no length.
          setNamedGeneric (parName,
             new StreamWrapper (x, Stream.ASCII_INPUT_STREAM, -1), null);
       }
    }

    public void setBinaryStream (String parName, InputStream x) throws SQLException {
       if (x == null) {
          setNamedGeneric (parName, null, null);
       }
       else {
      // Try to find the parameter being set - if not found, raise error
          int absoluteIndex = getParameterNumber (parName);
          Descriptor cdes = parameters.get (absoluteIndex);
          // Same LONGVARCHAR rejection as the length-taking overload.
          if (cdes.type == Types.LONGVARCHAR) {
             throw new SQLException ("Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR",
                "S1000");
          }
      // If input stream supports reset, mark it at zero
          if (x.markSupported())
             x.mark(0);
          // -1 is passed where the caller gave no length.
          setNamedGeneric (parName,
             new StreamWrapper (x, Stream.BINARY_INPUT_STREAM, -1), null);
       }
    }

    public void setCharacterStream (String parName, Reader reader) throws SQLException {
       if (reader == null) {
          setNamedGeneric (parName, null, null);
       }
       else {
          // -1 is passed where the caller gave no length.
          setNamedGeneric (parName,
             new StreamWrapper (reader, Stream.READER, -1), null);
       }
    }

    public void setClob (String parName, Reader reader) throws SQLException {
        if (reader == null) {
            setNamedGeneric (parName, null, null);
            return;
            }
       // Try to find the parameter being set - if not found, raise error
        int absoluteIndex = getParameterNumber (parName);
        if (parameters.get (absoluteIndex).type != Types.LONGVARCHAR) {
            throw new SQLException(
                "Restricted data type attribute violation", "07006", 7006);
        }
        setCharacterStream (parName, reader);
        return;
    }

    public void setBlob (String parName, InputStream inputStream) throws SQLException {
        if (inputStream == null) {
            setNamedGeneric (parName, null, null);
            return;
        }
       // Try to find the parameter being set - if not found, raise error
        int absoluteIndex = getParameterNumber (parName);
        if (parameters.get (absoluteIndex).type != Types.LONGVARBINARY) {
            throw new SQLException(
                "Restricted data type attribute violation", "07006", 7006);
        }
        setBinaryStream (parName, inputStream);
        return;
    }

   // JDBC 4.0 methods for N-prefixed values, available only with a Unicode server

	public void setNString (String parName, String value) throws SQLException {
        // N-prefixed methods work only on a Unicode server and otherwise throw before delegating.
        if (!connection.connectionInfo.isUnicodeServer)
             throw new SQLException ("Not connected to Unicode server");
		setString (parName, value);
	}

	public void setNCharacterStream (String parName, Reader value, long length) throws SQLException {
	   if (!connection.connectionInfo.isUnicodeServer)
           throw new SQLException ("Not connected to Unicode server");
		setCharacterStream (parName, value, length);
	}

	public String getNString (int parameterIndex) throws SQLException {
	   if (!connection.connectionInfo.isUnicodeServer)
           throw new SQLException ("Not connected to Unicode server");
		return getString (parameterIndex);
    }

   public String getNString (String parName) throws SQLException {
       if (!connection.connectionInfo.isUnicodeServer)
           throw new SQLException ("Not connected to Unicode server");
       return getString (parName);
   }

	public Reader getNCharacterStream (int parameterIndex) throws SQLException {
	   if (!connection.connectionInfo.isUnicodeServer)
           throw new SQLException ("Not connected to Unicode server");
		return getCharacterStream (parameterIndex);
	}
 
	public void setNCharacterStream (String parName, Reader value) throws SQLException {
	   if (!connection.connectionInfo.isUnicodeServer)
           throw new SQLException ("Not connected to Unicode server");
		setCharacterStream (parName, value);
	}

	public void setNClob (String parName, Reader reader, long length) throws SQLException {
	   if (!connection.connectionInfo.isUnicodeServer)
           throw new SQLException ("Not connected to Unicode server");
       setClob (parName, reader, length);
	}

	public Reader getNCharacterStream (String parName) throws SQLException {
	   if (!connection.connectionInfo.isUnicodeServer)
           throw new SQLException ("Not connected to Unicode server");
		return getCharacterStream (parName);
	}

	public void setNClob (String parName, Reader reader) throws SQLException {
	   if (!connection.connectionInfo.isUnicodeServer)
           throw new SQLException ("Not connected to Unicode server");
       setClob (parName, reader);
	}

/**
	Not supported.
*/
	public RowId getRowId (int index) throws SQLException {
	   throw new SQLException ("Not supported.", "IM001");
	}

/**
	Not supported.
*/
	public RowId getRowId (String parameterName) throws SQLException {
		throw new SQLException ("Not supported.", "IM001");
	}

/**
	Not supported.
*/
	public void setRowId (String parName, RowId x) throws SQLException {
	   throw new SQLException ("Not supported.", "IM001");
	}

/**
	sets the designated parameter to the given java.sql.NClob object 
*/	
	public void setNClob (String parName, NClob value) throws SQLException {
	   if (!connection.connectionInfo.isUnicodeServer)
           throw new SQLException ("Not connected to Unicode server");
		setClob (parName, value);
	}

	public NClob getNClob( int parameterIndex ) throws SQLException
	{
	   if (!connection.connectionInfo.isUnicodeServer)
       throw new SQLException ("Not connected to Unicode server");

	    // In exec-parameter mode the lookup goes by the exec parameter's name.
	    if( execParams != null )
	    {
	    	return getNClob( getExecParam(parameterIndex).name );
	    }
	    else
	    {
	    	// An NClob is only returned for LONGVARCHAR parameters.
	    	int jdbcType = getParameterTypeAbsolute (parameterIndex);
	        // Make sure we're returning what the caller is asking for
	        if (jdbcType != Types.LONGVARCHAR) {
	            throw new SQLException(
	                "Restricted data type attribute violation", "07006", 7006);
	        }
	        String tempValue = outputParameterList.getString (parameters.get (getListPosition(parameterIndex)), getListPosition(parameterIndex));
	        // The value is a stream reference
	        if (tempValue == null) return null;

	        CacheNClob     nClob = new CacheNClob (connection, tempValue.getBytes(), serverCursorNumber);
	        if (nClob.isNull()) {
	           input.wire.isNull = true;  return null;
	        }
	        return nClob;
	    }
	}

	public NClob getNClob( String parameterName ) throws SQLException
	{
	   if (!connection.connectionInfo.isUnicodeServer)
       throw new SQLException ("Not connected to Unicode server");

	    int absoluteIndex = getParameterNumber (parameterName);
	    if (parameters.get( absoluteIndex ).type != Types.LONGVARCHAR) {
	        throw new SQLException(
	            "Restricted data type attribute violation", "07006", 7006);
	    }
	    String tempValue = outputParameterList.getString (parameters.get( absoluteIndex ), absoluteIndex);
	    // The value is a stream reference
	    if (tempValue == null) return null;

	    CacheNClob     nClob = new CacheNClob (connection, tempValue.getBytes(), serverCursorNumber);
	    if (nClob.isNull()) {
	       input.wire.isNull = true;  return null;
	    }
	    return nClob;
	}

	public void setSQLXML( String parameterName, SQLXML xmlObject) throws SQLException{
	   throw new SQLException ("Not supported.", "IM001");
	}
	
	public SQLXML getSQLXML( int parameterIndex) throws SQLException{
	   throw new SQLException ("Not supported.", "IM001");
	}
	
	public SQLXML getSQLXML( String parameterName) throws SQLException{
	   throw new SQLException ("Not supported.", "IM001");
	}

    /*
     * JDBC 4.1 methods
     */

	@Override
	public <T> T getObject( int ordinalParam, Class<T> type ) throws SQLException
	{
	    throw new SQLException ("Not supported.", "IM001");
	}

	@Override
	public <T> T getObject( String parameterName, Class<T> type ) throws SQLException
	{
	    throw new SQLException ("Not supported.", "IM001");
	}
}
