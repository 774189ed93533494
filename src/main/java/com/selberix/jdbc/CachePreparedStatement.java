/*
 * Implements JDBC prepared statements over the connection's message wire: constructors prepare the
 * SQL text, setters record values per parameter and per batch set, and the execute methods send
 * them and read the reply. Preparing runs cleanUp, preparse and prepareInternal in that order, and
 * prepareInternal may reuse cached server-side info instead of sending a PREPARE message. Every
 * exchange with the server runs inside a block synchronized on connection.messageCount, so each
 * request and its reply stay paired. The field parameterSets is shared by binding, addBatch,
 * clearParameters and the update path, and selects which value slot each setter writes.
 */
package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/* The driver class implementation of the java.sql.PreparedStatement 
 * interface. */
public class CachePreparedStatement extends CacheStatement implements PreparedStatement {
  
	/**
	 * Prepares sql right after the superclass is set up, so a statement built this way is ready to
	 * execute as soon as it is constructed.
	 */
	CachePreparedStatement(CacheConnection conn, int resultSetType,
			              int resultSetConcurrency, String sql,String cursorName)
	  throws SQLException
	{
		super(conn, resultSetType, resultSetConcurrency,cursorName);
		prepare(sql);
	}
	
	/**
	 * Read-only statement whose statementType and paramCount are supplied by the caller and passed
	 * on to preparse rather than worked out only from the SQL text.
	 */
	CachePreparedStatement(CacheConnection conn, int resultSetType, String sql,int statementType,long paramCount)
    throws SQLException
{
      super(conn, resultSetType, ResultSet.CONCUR_READ_ONLY,null);
      prepare(sql,statementType,paramCount);
    
}
	
	/**
	 * Forward-only, read-only statement with nothing prepared; prepare must run before the execute
	 * methods have SQL to send.
	 */
	CachePreparedStatement(CacheConnection conn) throws SQLException {
		super(conn, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY,null);
	}

	// PreparedStatement methods
  	/* Execute a query which returns a ResultSet.
	 */
  public synchronized  ResultSet executeQuery() throws SQLException
  {
    if (closed)
      throw new SQLException("This Statement object is closed","08003");
    // A null connection is checked first, so isClosed is only called on a non-null reference.
    if (connection == null || connection.isClosed())
      throw new SQLException("Connection not open","08003");
	genericExecuteCalled = false;
    // Query either sends the request or hands off to the stored-procedure or dialect path, and
    // leaves the reply header read so createResultSet can build on what follows.
    Query();
    // Statements prepared through prepareDialect set multipleResultSets, and their column
    // descriptions are read here from the reply before the result set is built.
    if (multipleResultSets)
      columnInfo(input.wire);
    myResultSet = createResultSet();
    // A query reports no update count, so -1 is stored for callers that ask for one afterwards.
    updateCnt = -1;
    return myResultSet;
  }

  public ResultSet executeQuery(String sql) throws SQLException
  {
    throw new SQLException(
        "executeQuery(String sql) form not allowed", "S1000");
  }
    
  synchronized void Query()
    throws SQLException
  {
    fetchDone = false;
    // Only the four query-like statement types may run here; every other type is rejected with
    // SQLState 24000 before any parameter is bound or sent.
    if (!(statementType == QUERY || statementType == PREPARED_CALL_QUERY
         || statementType == DIRECT_CALL_QUERY || statementType == SQL_DIALECT)) 
      throw new SQLException("executeQuery called with a non-query",
                                    "24000", 24000);
    // Values set through the ExecParameter path are moved onto the real parameters first, so
    // validateParameters sees them as bound.
    if (execParams != null)
      bindExecParameters();
    validateParameters();                                        
    // Callable statements and prepared call queries take the stored-procedure path even though the
    // type check above let them through.
    if ((this instanceof CacheCallableStatement) 
        || statementType == PREPARED_CALL_QUERY) {
       storedProcedureQuery();
       return;
    }
    if (statementType == SQL_DIALECT) {
      executeMultipleResultSets(false);
      return;
    }
    synchronized(connection.messageCount) {
      // Scroll-insensitive result sets request a static cursor; every other result set type uses
      // the plain prepared-query execute message.
      if (resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE) 
        output.wire.writeHeader(serverCursorNumber,
              CacheConnection.EXECUTE_STATIC_CURSOR);
      else output.wire.writeHeader(serverCursorNumber,
              CacheConnection.PREPARED_QUERY_EXECUTE);
      writeParameters(output.wire);
      // Timeout and row limit follow the parameter values in the message, in this order.
      output.wire.set(queryTimeout);
      output.wire.set(maxRows);
      output.send(connection.messageCount.getCount());
      // Reply errors 100 and 404 are accepted by readHeader, and its result is passed to
      // handleError504 for any further handling.
      handleError504(input.readHeader(serverCursorNumber, 0, CacheConnection.ALLOW_ERRORS_100_AND_404));
    }
  }


	/* Execute a SQL INSERT, UPDATE or DELETE statement. In addition, 
	 * SQL statements
   * that return nothing must be
	 * executed with this method.
	 * @return either the row count for INSERT, UPDATE or DELETE statements 
	 * or 0 for statements that return nothing
	 */
  public synchronized int executeUpdate() throws SQLException
  {
    // Dialect statements can return several result sets, which only execute() can walk, so they
    // are rejected here before any state changes.
    if (multipleResultSets)
      throw new SQLException(
          "execute() must be used to retrieve multiple result sets",
          "08003");
    if (closed)
      throw new SQLException("This Statement object is closed","08003");
    if (connection == null || connection.isClosed())
      throw new SQLException("Connection not open","08003");
	genericExecuteCalled = false;
    Update();
    // With no batch pending the server's reply holds a single count, read here. With batched sets
    // the count is not read here and whatever updateCnt already holds is returned.
    if (parameterSets == 0)
      updateCnt = input.wire.getInt();
    return updateCnt;
  }

  public synchronized int executeUpdate(String sql) throws SQLException
  {
    throw new SQLException(
        "executeUpdate(String sql) form not allowed", "S1000");
  }

  synchronized void Update()
    throws SQLException
  {
    // Only QUERY and PREPARED_CALL_QUERY are refused; DIRECT_CALL_QUERY and SQL_DIALECT statements
    // still pass through Update.
    if (statementType == QUERY || statementType == PREPARED_CALL_QUERY) {
      throw new SQLException("executeUpdate called with a query",
                                    "24000", 24000);
    }
    if (execParams != null)
      bindExecParameters();
    validateParameters();
         
     // Unlike Query, the dialect check runs before the callable check, so a dialect statement
     // never reaches storedProcedureUpdate.
     if (statementType == SQL_DIALECT) {
        executeMultipleResultSets(false);
        return;
     }
    if ((this instanceof CacheCallableStatement) 
         || (statementType == PREPARED_CALL_UPDATE)
         || (statementType == DIRECT_CALL_UPDATE)) {
        storedProcedureUpdate();
        return;
    }
    synchronized (connection.messageCount) {
      output.wire.writeHeader(serverCursorNumber, 
                              CacheConnection.PREPARED_UPDATE_EXECUTE);
      output.wire.set(autoGeneratedKeyColumn);
      if (connection.protocolVersion >= 42) {
        output.wire.set(0);
      }
      // When writePSUpdateParameters has already taken a message count from the wire it returns it
      // and that count is sent; -1 means none was taken, so a fresh count comes from the
      // connection.
      int messageCount = writePSUpdateParameters(output.wire);
      if (messageCount != -1)
        output.send(messageCount);
      else output.send(connection.messageCount.getCount());     
      // A 404 reply is handed to update404 and returns early, so markAsNotBeingExecuted is not
      // called for that reply.
      if (input.readHeader(serverCursorNumber, 0, CacheConnection.ALLOW_ERRORS_100_AND_404) == CacheConnection.ALLOW_ERROR_404) {
        update404();
        return;
      }
      connection.markAsNotBeingExecuted(serverCursorNumber, this);
    }
  }
  	// This method marshalls parameters in the PS Handler
	synchronized int writePSUpdateParameters(SysList wire)
    	throws SQLException
	{
		// A statement with no batched sets still sends one set, made of the currently bound
		// values. For example, 3 sets of 2 parameters write 3, then 2, then 6 values, one set
		// after another.
		int sets = parameterSets;
		int messageCount = -1;
		if (parameterSets == 0) sets = 1;
		wire.set(sets);
		wire.set(parameters.size());
		for (int j = 0; j < sets; j++) {
			for (int i = 0; i < parameters.size(); i++) {
				Parameter par = parameters.get(i);
        // Mode 5 parameters reuse their first value in every set, and mode 6 parameters go out as
        // undefined. Only other modes index values and calendarsOrScales by the set number j.
        if (par.mode == Parameter.REPLACED_LITERAL) {
          wire.setParameter(par.values.get(0));
        }
        else if (par.mode == Parameter.DEFAULT_PARAMETER) {
          wire.setUndefined();
        } else if (par.calendarsOrScales.get(j) == null ) {
					// Stream values are written through sendStream with the parameter's index
					// rather than placed on the wire directly.
					if (par.values.get(j) instanceof StreamWrapper) {
						wire.setParameter(sendStream(i, (StreamWrapper)
								par.values.get(j)));
					} else {
            // When the statement has no stream parameters, the overload that receives the output
            // stream and connection is used, and the message count it returns replaces the running
            // value, which Update later sends with.
            if (!this.hasStreamParameters())
              messageCount = wire.setParameter(
              output.outputStream, connection, messageCount,
              par.values.get(j));
            else wire.setParameter(par.values.get(j));
          }
				} else
					wire.setParameter(par.values.get(j), par.calendarsOrScales.get(j));
			}
		}
    return messageCount;
	}
    

	/* Set a parameter to SQL NULL.
	 */
  public void setNull(int i, int jdbcType) throws SQLException
  {
    setGeneric(i, null);
  }

	/* Set a parameter to a Java boolean value.
	 */
  public void setBoolean(int i, boolean x) throws SQLException
  {
    setGeneric(i, Boolean.valueOf(x));
  }

	/* Set a parameter to a Java byte value; it is bound as a Short.
	 */
  public void setByte(int i, byte x) throws SQLException
  {
    // The byte is widened to a short, so negative bytes keep their sign.
    setGeneric(i,new Short((short)x));
  }

	/* Set a parameter to a Java short value.
	 */
  public void setShort(int i, short x) throws SQLException
  {
    setGeneric(i,new Short(x));
  }

  public void setInt(int i, int x) throws SQLException
  {
    setGeneric(i,new Integer(x));
  }

	/* Set a parameter to a Java long value.
	 */
  public void setLong(int i, long x) throws SQLException
  {
    setGeneric(i, new Long(x));
  }

	/* Set a parameter to a Java float value.
	 */
  public void setFloat(int i, float x) throws SQLException
  {
            setGeneric(i,new Float(x));
  }

	/* Set a parameter to a Java double value.
	 */
  public void setDouble(int i, double x) throws SQLException
  {
    setGeneric(i,new Double(x));
  }

	/* Set a parameter to a java.math.BigDecimal value.
	 */
  public void setBigDecimal(int i, BigDecimal x) throws SQLException
  {
    setGeneric(i,x);
  }

	/* Set a parameter to a Java String value. Strings longer than 10000
	 * characters are sent as a character stream.
	 */
  public void setString(int i, String x) throws SQLException
  {
    if (x == null) {
      setGeneric(i, null);
      return;
    }
    // For example, a 10001-character string is bound as a StringReader with length 10001, while
    // one of exactly 10000 characters is bound directly.
    if (x.length() > 10000) 
      setCharacterStream(i, new StringReader(x),x.length());
    else
      setGeneric(i, x);
  }

	/* Set a parameter to a Java array of bytes. For LONGVARBINARY
	 * parameters, arrays longer than 10000 bytes are sent as a binary stream.
	 */
  public void setBytes(int i, byte[] x) throws SQLException
  {
    // A LONGVARCHAR target is refused before the null check, so even a null array throws for it.
    if (getParameterTypeAbsolute(i) == Types.LONGVARCHAR) {
      throw new SQLException("Unsupported type conversion: byte[] to java.sql.Types.LONGVARCHAR", "S1000");
    }
    if (getParameterTypeAbsolute(i) == Types.LONGVARBINARY) {
      if (x == null) {
        setGeneric(i, null);
        return;
      }
      // Only LONGVARBINARY targets switch to a stream; arrays of any length for other types are
      // bound as they are.
      if (x.length > 10000)
        setBinaryStream(i, new ByteArrayInputStream(x), x.length);
      else setGeneric(i, x);
    } else setGeneric(i, x);
  }

	/* Set a parameter to a java.sql.Date value.
	 */
  public void setDate(int i, Date x) throws SQLException
  {
    setGeneric(i, x);
  }

	/* Set a parameter to a java.sql.Time value.
	 */
  public void setTime(int i, Time x) throws SQLException
  {
    setGeneric(i, x);
  }

	/*
	 * Set a parameter to a java.sql.Timestamp value.
	 */
  public void setTimestamp(int i, Timestamp x) throws SQLException
  {
    setGeneric(i, x);
  }

	/*
	 * Set a parameter to an input stream containing ASCII characters.
	 */
  public void setAsciiStream(int i, InputStream x, int length)
    throws SQLException
  {
    if (x == null) {
      setGeneric(i, null);
      return;
    }  
    // Where the stream supports marking, its current position is marked with a read limit of 0
    // before it is wrapped.
    if (x.markSupported()) x.mark(0);
    setGeneric(i,new StreamWrapper(x,Stream.ASCII_INPUT_STREAM,length));
  }
    
	/**
	 * This api is no longer supported.
	 * @deprecated
	 */
  @Deprecated
  public void setUnicodeStream(int i, InputStream x, int length)
    throws SQLException
  {
    throw new SQLException("This api is no longer supported.", "S1000");
  }

	/*
	 * Set a parameter to an input stream containing bytes.
	 */
  public void setBinaryStream(int i, InputStream x, int length)
    throws SQLException
  {
    if (x == null) {
      setGeneric(i, null);
      return;
    }  
    // Null is checked first, so a null stream is still accepted for a LONGVARCHAR parameter.
    if (getParameterTypeAbsolute(i) == Types.LONGVARCHAR) {
      throw new SQLException("Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR", "S1000");
    }
    if (x.markSupported()) x.mark(0);
    setGeneric(i,new StreamWrapper(x,Stream.BINARY_INPUT_STREAM,length));
  }

	/*
	 * Releases the current parameter values; does nothing while
	 * batched parameter sets are pending.
	 */
  public synchronized void clearParameters() throws SQLException
  {
    // Values are released only when no batched sets are pending, so batched values survive until
    // they are sent.
    if (parameterSets < 1) {
      for (int i = 0; i < parameters.size();i++)
        this.unbindParameter(i);  
      parameterSets = 0;
    }
  }

	/*
	 * Ignores the target type and delegates to setObject(int, Object).
	 */
  public void setObject(int i, Object x, int targetJdbcType)
    throws SQLException
  {
    setObject(i,x);
  }

	/*
	 * For NUMERIC and DECIMAL targets the scale is bound together with
	 * the value; other targets delegate to setObject(int, Object). */
  public void setObject(int i, Object x, int targetJdbcType, int scale)
    throws SQLException
  {
    // Null binds SQL NULL without looking at the target type or scale.
    if (x == null) {
      setGeneric(i, null);
      return;
    }
    // For NUMERIC and DECIMAL the scale is carried as the calendarOrScale value of the binding. For other
    // targets the scale is dropped.
    if (targetJdbcType == Types.NUMERIC || targetJdbcType == Types.DECIMAL)
      setGeneric(i, x, new Integer(scale));
    else
      setObject(i, x);
  }

	/*
	 * Binds an object according to the parameter's SQL type.
   * For LONGVARCHAR and LONGVARBINARY parameters, Strings, byte arrays,
   * InputStreams, Readers (LONGVARCHAR only) and Clobs (LONGVARCHAR only)
   * are accepted. STRUCT parameters take a CacheStruct.
	 */
  public synchronized void setObject(int i, Object x)
    throws SQLException
  {
    if (x == null) {
      setGeneric(i, null);
      return;
    }
    // The type comes from the prepared parameter information, not from the Java class of x.
    int jdbcType = getParameterTypeAbsolute(i);
         if ((jdbcType == Types.LONGVARCHAR)
           || (jdbcType == Types.LONGVARBINARY)) { 
      if (x instanceof String) { 
        // Strings over 10000 characters become a StringReader with length -1, for LONGVARBINARY
        // targets as well as LONGVARCHAR ones.
        if (((String) x).length() > 10000)
          setCharacterStream(i, new StringReader((String)x), -1);
        else setGeneric(i, x);
      }else if (x instanceof byte[]) {
        if (((byte[])x).length > 10000)
          setBinaryStream(i, new ByteArrayInputStream(
             (byte[])x), ((byte[])x).length);
        else setGeneric(i, x);
      } else if (x instanceof InputStream) {
        // Input streams are treated as ASCII text for LONGVARCHAR targets and as raw bytes
        // otherwise, both with length -1.
        if (jdbcType == Types.LONGVARCHAR)
          setAsciiStream(i, (InputStream)x, -1);
        else setBinaryStream(i, (InputStream)x, -1);
      } else if (x instanceof Reader && jdbcType == Types.LONGVARCHAR) {
        setCharacterStream(i, (Reader) x, -1);
      } else if ((x instanceof Clob) && jdbcType == Types.LONGVARCHAR) {
        setClob(i, (Clob) x);
      } else {
          throw new SQLException("Unsupported type conversion: "
          + x.getClass().getName() + " to java.sql.Types.LONGVARCHAR or java.sql.Types.LONGVARBINARY.", "S1000");
      }
    } else if (jdbcType == Types.STRUCT) {
      try {
        // The cast happens inside the try, so a value that is not a CacheStruct is reported as an
        // invalid STRUCT, with the cause attached.
        SysList serial = (SysList) ((CacheStruct)x).serialize();
        SysList list = new SysList();
        // leading 1 followed by the serialized struct
        list.set(1);
        list.set(serial);
        setGeneric(i,list);
      } catch (Exception e) {
        SQLException ex = new SQLException(
          "Invalid value for STRUCT.","S1000");
        ex.initCause(e);
        throw ex;
      }
    } else {
      setGeneric(i, x);
    }
  }
  
	/*
	 * Executes the statement; returns true if the result is a ResultSet.
	 */
  public synchronized boolean execute() throws SQLException
  {
   if (closed)
    throw new SQLException("This Statement object is closed.","08003");
   if (connection == null || connection.isClosed() )
    throw new SQLException("Connection not open.","08003");
	// The flag records that the generic execute path is running, whereas executeQuery and
	// executeUpdate clear it.
	genericExecuteCalled = true;
    if (multipleResultSets) 
      return executeMultipleResultSets(true);
    // Only QUERY and PREPARED_CALL_QUERY go through Query here; every other type, including
    // DIRECT_CALL_QUERY, goes through Update and reports an update count.
    if (statementType == QUERY || statementType == PREPARED_CALL_QUERY) {
    Query();
    updateCnt = -1;
    return true;
    } else {
      Update();
      if (parameterSets == 0)
        updateCnt = input.wire.getInt();
      return false;
    }
  }

  public boolean execute(String sql) throws SQLException
  {
    throw new SQLException(
        "execute(String sql) form not allowed.", "S1000");
  }
  	/*
	 * Internal use 
	 * Prepare the statement on the server side
	 */
  synchronized void prepare(String sql)
    throws SQLException
  {
    // Previous server state is cleaned up first, so re-preparing one object does not keep the old
    // statement's parameters or cursor.
    cleanUp();
    preparse(sql);
    prepareInternal();
  }
  
  synchronized void prepare(String sql,int statementType, long paramCount)
                               throws SQLException
{
  cleanUp();
  preparse(sql,statementType,paramCount);
  prepareInternal();
}

    private synchronized void prepareInternal()throws SQLException
{
    // Statements of type CALLWITHRESULT are refused because output parameters cannot be registered
    // on a plain prepared statement.
    if (statementType == CALLWITHRESULT) {
        throw new SQLException("No output parameters allowed.");
    }
    if (statementType == CALL) {
      // A cached entry for the same SQL text skips preparing the stored procedure on the server.
      if (!getCachedInfo(sqlText)) prepareStoredProcedure();
       return;
    }
    if (statementType == SQL_DIALECT) {
      prepareDialect();
      return;
    }
    // DDL statements are never looked up in the cache, and the end of this method never adds them
    // to it either, so they are sent to the server on each prepare.
    if (statementType != DDL_ALTER_DROP 
        && statementType != DDL_OTHER)
        if (getCachedInfo(sqlText)) return;
    // A new server cursor number is taken only when the cache did not supply the statement's info.
    serverCursorNumber = connection.getServerCursorNumber();
    synchronized (connection.messageCount) {    
      output.wire.writeHeader(serverCursorNumber, CacheConnection.PREPARE);
      output.wire.setSQLText(sqlText);
      if (connection.protocolVersion >= 45)
        output.wire.append(additionalParameterInfo);
      output.send(connection.messageCount.getCount());
      input.readHeader(serverCursorNumber, 0, 0);
      // For queries the reply carries column descriptions before parameter descriptions, so they
      // must be read in that order.
      if (statementType == QUERY) {
        columnInfo(input.wire);
        parameterInfo(input.wire);
      }
      else parameterInfo(input.wire);
    }
   if (statementType == QUERY) {
      // Only forward-only queries are added to the cache, with the flag true; scrollable queries
      // are prepared again each time.
      if (resultSetType == ResultSet.TYPE_FORWARD_ONLY)
        connection.addCachedPrepare(this,true);
   } else if (statementType != DDL_ALTER_DROP && statementType != DDL_OTHER)
         //Add prepare to cache
        connection.addCachedPrepare(this,false);
}

  //Sends DIALECT command through a dialect channel
  private synchronized void prepareDialect()
  throws SQLException
{
  serverCursorNumber = connection.getServerCursorNumber();
  synchronized (connection.messageCount) {    
    output.wire.writeHeader(serverCursorNumber,
                            CacheConnection.PREPARE_DIALECT);
    // The dialect name is sent before the SQL text.
    output.wire.set(sqlDialect);
    output.wire.set(sqlText);
    output.send(connection.messageCount.getCount());
    input.readHeader(serverCursorNumber, 0, 0);
    // The server reports the parameter count first; one empty Parameter is added per reported
    // parameter before readParameterData fills them in.
    int parameterCount = input.wire.getInt();
    for(int i=0;i<parameterCount;i++)
      parameters.add(new Parameter());
    readParameterData(input.wire,parameterCount,false);
    // Marking the statement as returning multiple result sets sends execute() through
    // executeMultipleResultSets and makes executeUpdate refuse it.
    multipleResultSets = true;   
  }
}

  private synchronized void setGeneric(int i,Object o) throws SQLException
  {
    // When exec parameters exist, the value is only recorded on the ExecParameter, and Query or
    // Update binds it later. This overload leaves that ExecParameter's calendarOrScale unchanged.
    if (execParams != null) {
      ExecParameter execParam = getExecParam(i);
      execParam.value = o;
      execParam.mode = Parameter.INPUT;
      execParam.bound = true;
      return;
    }
    setGeneric(i, o, null);
  }
  private void setGeneric(int i,Object o,Object calendarOrScale)
    throws SQLException
  {
    if (execParams != null) {
      ExecParameter execParam = getExecParam(i);
      execParam.value = o;
      execParam.mode = Parameter.INPUT;
      execParam.bound = true;
      execParam.calendarOrScale = calendarOrScale;
      return;
    }
    // The value goes into the slot for the current batch set (parameterSets), at the absolute
    // index that getAbsoluteParameterIndex maps i to.
    synchronized (parameters) {
      parameters.get(getAbsoluteParameterIndex(i)).bind(o, calendarOrScale, parameterSets);
    }
  }
  void validateParameters()
    throws SQLException
  {
    // The mismatch flag only raises an error for positional parameters; with named parameters it
    // is ignored.
    if (this.parameterListMismatchException && !this.namedParameters) {
      throw new SQLException("Parameter list mismatch.", "07001", 7001);
    }
    int i = 0;
    // When the return value is ignored, parameter 0 is skipped by the unbound check.
    if (hasReturnValue == IGNORE_RETURN_VALUE) i= 1;
    for (;i<parameters.size();i++) {
      Parameter parameter = parameters.get(i);
      // With named parameters an unbound parameter becomes a default parameter, which
      // writePSUpdateParameters sends as undefined; with positional parameters it is an error.
      if (Parameter.UNKNOWN == parameter.mode) {
        if (!namedParameters) { 
          throw new SQLException("Not all parameters bound/registered.",
                                 "07001", 7001);
        }
        else parameter.mode = Parameter.DEFAULT_PARAMETER;       
      }
    }
  }

  public synchronized void setDefault(int i)
        throws SQLException {
    // Marks the parameter so it is sent as undefined; the index goes through the same absolute
    // mapping as the setters.
    parameters.get(getAbsoluteParameterIndex(i)).mode = Parameter.DEFAULT_PARAMETER;        
  }


  public synchronized void addBatch( ) throws SQLException
  {
    if (closed)
      throw new SQLException("This Statement object is closed","08003");
    // The counter is raised before the checks, so it stays raised when one of them throws.
    parameterSets++;
    for (int i = 0; i < parameters.size();i++ ) {
      Parameter par = parameters.get(i);
      if (par.mode == Parameter.REPLACED_LITERAL) continue;
      // A parameter that is exactly one value short reuses its previous set's value and calendar
      // or scale. For example, after the first addBatch a parameter holds 1 value; if it is not
      // set again, the second addBatch sees 1 + 1 == 2 and copies it. A parameter that is short in
      // the first set, or two or more values short, throws.
      if (par.values.size() != parameterSets)  {
        if (parameterSets == 1 || ((par.values.size() +1) != parameterSets))
          throw new SQLException("Not all parameters bound for this addBatch.",
                                 "S1000");
        //use last set of values
        par.calendarsOrScales.add(par.calendarsOrScales.get(par.values.size()-1));
        par.values.add(par.values.get(par.values.size()-1));
      }
    }
  }

  public void addBatch(String sql) throws SQLException 
  {
    throw new SQLException("addBatch(String sql) form not allowed.",
                                "S1000");
  }

  public void setCharacterStream(int i, Reader r, int length) 
   throws SQLException
  { 
    if (r == null) {
      setGeneric(i, null);
      return;
    }
    setGeneric(i, new StreamWrapper(r, 
      Stream.READER, length));
  }
   
  public void setBlob (int i, Blob x) throws SQLException
  { 
    if (x == null) {
      setGeneric(i, null);
      return;
    }
    // Null is accepted for any type; a non-null Blob is only accepted for LONGVARBINARY parameters
    // and is sent as its binary stream.
    if (getParameterTypeAbsolute(i) != Types.LONGVARBINARY)
      throw new SQLException("Restricted data type attribute violation.",
        "07006", 7006);
    // The Blob length is cast to int, so the stream path handles at most Integer.MAX_VALUE as its
    // length.
    setBinaryStream(i, x.getBinaryStream(), (int)x.length());
  }

  public void setClob (int i, Clob x) throws SQLException
  { 
    if (x == null) {
      setGeneric(i, null);
      return;
    }
    // A non-null Clob is only accepted for LONGVARCHAR parameters and is sent as its character
    // stream with its length cast to int.
    if (getParameterTypeAbsolute(i) != Types.LONGVARCHAR)
      throw new SQLException("Restricted data type attribute violation.",
        "07006", 7006);
    setCharacterStream(i, x.getCharacterStream(),(int)x.length());
  }

  public void setRef (int i, Ref x) throws SQLException
  {
    throw new SQLException("Not supported.","IM001");  
  }
  public void setArray (int i, Array x) throws SQLException
  {
    throw new SQLException("Not supported.","IM001");  
  }

  /*
	 * Returns the result set metadata for this statement.
	 */
  public synchronized ResultSetMetaData getMetaData() throws SQLException
  {
    // The metadata object is built from this statement each time it is called.
    return new CacheResultSetMetaData(this);
  }

  public void setDate(int i, java.sql.Date x, java.util.Calendar cal)
                      throws SQLException {
     setGeneric(i, x, cal);  
  }

  public void setTime(int i, java.sql.Time x, java.util.Calendar cal)
                      throws SQLException {
   setGeneric(i, x, cal);  
  }

  public void setTimestamp(int i, java.sql.Timestamp x,
                           java.util.Calendar cal) throws SQLException {
   setGeneric(i, x, cal);   
  }
	
  public void setNull(int paramIndex, int sqlType, String typeName) 
    throws SQLException {
    setGeneric(paramIndex, null); 
  }
  
  public void setURL(int i, java.net.URL x) throws  SQLException{
   throw new SQLException("Not supported","IM001");
  }

	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		// Parameter metadata wraps this statement's own parameter list.
		return new CacheParameterMetaData(parameters);
	}

	public void setNString(int parameterIndex, String value)
			throws SQLException {
		// The N-variants only check that the server is Unicode and then use the ordinary character
		// path.
		if (!connection.connectionInfo.isUnicodeServer)
			throw new SQLException("Not connected to Unicode server.");
		setString(parameterIndex, value);
	}

	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		if (!connection.connectionInfo.isUnicodeServer)
			throw new SQLException("Not connected to Unicode server.");
		setCharacterStream(parameterIndex, value, length);
	}

	public void setClob(int i, Reader reader, long length) throws SQLException {
		if (reader == null) {
			setGeneric(i, null);
			return;
		}
		// Null is bound before the type check, so a null reader is accepted for any parameter
		// type.
		if (getParameterTypeAbsolute(i) != Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation.",
					"07006", 7006);
		setCharacterStream(i, reader, length);
	}

	public void setBlob(int i, InputStream inputStream, long length)
			throws SQLException {
		if (inputStream == null) {
			setGeneric(i, null);
			return;
		}
		if (getParameterTypeAbsolute(i) != Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation.",
					"07006", 7006);
		setBinaryStream(i, inputStream, length);
	}

	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		if (!connection.connectionInfo.isUnicodeServer)
			throw new SQLException("Not connected to Unicode server.");
		setClob(parameterIndex, reader, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		// Lengths beyond int range fall back to the stream's available() count; if that is 0, or
		// available() throws and leaves it at 0, the call fails. For example, a length of
		// 3,000,000,000 with 500 bytes available binds the stream with length 500.
		if (length > Integer.MAX_VALUE) {
			int available = 0;
			try {
				available = x.available();
			}catch (Exception e) {};
			if (available == 0 || available > Integer.MAX_VALUE) {
				throw new SQLException("Stream too long: " + length);
			} else 
				length = available;
		}
		setAsciiStream(parameterIndex,x,(int) length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		if (length > Integer.MAX_VALUE) {
			int available = 0;
			try {
				available = x.available();
			}catch (Exception e) {};
			if (available == 0 || available > Integer.MAX_VALUE) {
				throw new SQLException("Stream too long: " + length);
			} else 
				length = available;
		}
		setBinaryStream(parameterIndex,x,(int) length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		// Unlike the stream variants above, a reader gives no available() count, so an oversized
		// length fails at once.
		if (length > Integer.MAX_VALUE) {
			throw new SQLException("Stream too long: " + length);
		}
		setCharacterStream(parameterIndex,reader,(int) length);	
	}

	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		// The overloads without a length pass -1, the same length setObject uses for streams it
		// forwards.
		setAsciiStream(parameterIndex,x,-1);	
	}

	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		setBinaryStream(parameterIndex,x,-1);	
	}

	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		setCharacterStream(parameterIndex,reader,-1);	
	}

	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		if (!connection.connectionInfo.isUnicodeServer)
			throw new SQLException("Not connected to Unicode server.");
		setCharacterStream(parameterIndex,value);	
	}

	public void setClob(int i, Reader reader) throws SQLException {
		if (reader == null) {
			setGeneric(i, null);
			return;
		}
		if (getParameterTypeAbsolute(i) != Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation.",
					"07006", 7006);
		setCharacterStream(i, reader);
	}

	public void setBlob(int i, InputStream inputStream) throws SQLException {
		if (inputStream == null) {
			setGeneric(i, null);
			return;
		}
		if (getParameterTypeAbsolute(i) != Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation.",
					"07006", 7006);
		setBinaryStream(i, inputStream);
	}

	public void setNClob(int parameterIndex, Reader reader)
			throws SQLException {
		if (!connection.connectionInfo.isUnicodeServer)
			throw new SQLException("Not connected to Unicode server.");
		setClob(parameterIndex,reader);	
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
      throw new SQLException("Not supported","IM001");	
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		if (!connection.connectionInfo.isUnicodeServer)
			throw new SQLException("Not connected to Unicode server");
		// NClob is a Clob, so the Clob overload's LONGVARCHAR check and null handling apply once
		// the Unicode check passes.
		setClob(parameterIndex,value);		
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
      throw new SQLException("Not supported","IM001");		
	}  
    
}
