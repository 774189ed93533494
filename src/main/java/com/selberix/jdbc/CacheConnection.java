package com.selberix.jdbc;

import com.selberix.jgss.GSSSocket;
import com.selberix.jsse.SSLSocketFactory;
import com.selberix.util.MachineInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * JDBC Connection that talks to the server with two-letter command headers over one socket. Every
 * request/reply pair is sent inside synchronized(messageCount) so that two threads never
 * interleave messages on the shared streams.
 */
public final class CacheConnection extends CacheWrapper implements Connection {

	// Limit this cache to 50 entries, and statements with input values
	// are not cached
	private static final int PRE_PREPARSE_CACHE_MAX_SIZE = 50;

	public LogFileStream logFile = null;

	// CachedPrepares and server cursor numbers
	Map<Integer, CacheConnection.CachedPrepare> cachedPrepares = null;
	/**
	 * Cursor numbers start at 1 because the counter is incremented before use. A recycled number
	 * of -1 means none is waiting.
	 */
	int nextServerCursorNumber = 0;
	int recycledServerCursorNumber = -1;

	// Input and output messages
	InStream inMessage = null;
	OutStream outMessage = null;

	// Connection details
	String serverVersion;
	int delimitedIds = 0;
	String url = null;
	String user = null;
	MessageCount messageCount;
	InputStream inputStream;
	OutputStream outputStream;
	int protocolVersion;
	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	int supportedIsolationLevels;
	ConnectionInfo connectionInfo;

	// ConnectionEventHandling objects
	CachePooledConnection pooled = null;

	// Prearsed SQL
	Map<String, CacheConnection.CachedSQL> prePreparseCache;

	// Various specifics for Cache JDBC driver
	private String cacheJobNumber = "-1";
	private Socket socket = null;
	private String password = null;
	private boolean closed = true;
	private boolean autoCommit = true;
	private boolean isReadOnly = false;
	private List<CacheStatement> statementPool;
	private List<CacheStatement> preparedStatementPool;
	private List<CacheStatement> callableStatementPool;
	private SQLWarning warnings = null; 

	// Security Level
	private int securityLevel;
	private String principalName;
	private String sslConfigName;
	private String keyRecoveryPassword;

	private RegisteredDatabases registeredDatabases = null;
	
	private Map<String, Savepoint> savepoints = new HashMap<>();
	private int savepointId = 0;
	
	private Properties clientInfo;
	
	private int sqlDialect = SQL_DIALECT_DEFAULT;

	/**
	 * The protocol version this client proposes. The server may answer with a lower one, and
	 * anything below 39 is refused in connect.
	 */
	static final int PROTOCOL_VERSION = 49;
	
	/**
	 * Also used as the lock for each request/reply exchange. getCount pre-increments, so the first
	 * message is numbered 1.
	 */
	final static class MessageCount {

		int count = 0;
		

		final synchronized int getCount() {
			return ++count;
		}
	}

	final static class CachedSQL {

		int hasReturnValue;
		int statementType;
		String sqlText;
		List<CacheStatement.Parameter> parameters;
		int resultSetConcurrency;
		SysList additionalParameterInfo;
		

		CachedSQL(CacheStatement stmt) {
			hasReturnValue = stmt.hasReturnValue;
			statementType = stmt.statementType;
			sqlText = stmt.sqlText;
			resultSetConcurrency = stmt.resultSetConcurrency;
			parameters = stmt.saveParameterInfo();
			additionalParameterInfo = stmt.additionalParameterInfo.cloneMe();
		}
	}

	/**
	 * Client-side record of a statement prepared on the server, keyed by its cursor number. A
	 * non-null ownedBy marks the cursor as in use and keeps updateCache from evicting it.
	 */
	final static class CachedPrepare {

		int serverCursorNumber;
		Statement ownedBy;
		String sqlText;
		List<CacheStatement.Parameter> parameters;
		List<CacheStatement.Column> columns;
		int statementType;
		int hasReturnValue;
		SysList additionalParameterInfo;
		boolean multipleResultSets;
		

		CachedPrepare(CacheStatement stmt, boolean setOwner) {
			sqlText = stmt.sqlText;
			serverCursorNumber = stmt.serverCursorNumber;
			if (setOwner) {
				ownedBy = stmt;
			} else {
				ownedBy = null;
			}
			if (stmt.columns != null) {
				// The column list is copied into a new list, so later changes to stmt.columns do
				// not alter the cached list. The Column objects themselves are shared.
				columns = new ArrayList<CacheStatement.Column>(stmt.columns);
			}
			parameters = stmt.saveParameterInfo();
			statementType = stmt.statementType;
			hasReturnValue = stmt.hasReturnValue;
			additionalParameterInfo = stmt.additionalParameterInfo.cloneMe();
			multipleResultSets = stmt.multipleResultSets;
		}
		
		/**
		 * Two statements match on the same SQL text and equal extra parameter info. The cursor
		 * number is not compared, so a match means the SQL is already cached under some cursor.
		 */
		public boolean matches(CacheStatement stmt) {
			if (stmt.sqlText.equals(sqlText)) {
				if (CacheStatement.compareParInfoString(additionalParameterInfo,stmt.additionalParameterInfo)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Explicit user and password arguments take precedence over the properties. Levels 1 to 3
	 * require a service principal name, and level 10 reads the SSL settings. A log file that
	 * cannot be opened turns logging off without error.
	 */
	CacheConnection(String jdbcUrl, String host, int port, String database, String logFileName, String eventClass, boolean nodelay, Properties props, String userName, String passwd) throws SQLException {
		init();
		url = jdbcUrl;
		String sec = props.getProperty("connection security level");
		if (sec != null) {
			securityLevel = Integer.parseInt(sec);
			if (securityLevel > 0 && securityLevel < 4) {
				principalName = props.getProperty("service principal name");
				if (principalName == null) {
					throw new SQLException("No Service Principal Name: Connection Security Level is: " + securityLevel);  
				}
	    	} else if (securityLevel == 10) {
	    		sslConfigName = props.getProperty("SSL configuration name");
	    		keyRecoveryPassword = props.getProperty("key recovery password");
	    	}
		}
		if (userName != null) {
			user = userName;
		} else {
			user = props.getProperty("user");
		}
		if (passwd != null) {
			password = passwd;
		} else {
			password = props.getProperty("password");
		}
		if (logFileName != null) {
			try {
				logFile = new LogFileStream(logFileName);
			} catch (IOException ex) {
				logFile = null;
			}
		}
		if (!closed) {
			return;
		}
		isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		connect(host, port, database, eventClass, DriverManager.getLoginTimeout(), nodelay, props);
	}

	/**
	 * Passes null properties to connect, so the isolation level comes only from the data source
	 * default.
	 */
	CacheConnection(CacheDataSource dataSource, String userName, String pass, CachePooledConnection pooledConnection) throws SQLException {
		init();
		securityLevel = dataSource.getConnectionSecurityLevel();
		if (securityLevel > 0 && securityLevel < 4) {
			principalName = dataSource.getServicePrincipalName();
			if (principalName == null) {
				throw new SQLException("No Service Principal Name: Connection Security Level is: " + securityLevel);  
			}
    	} else if (securityLevel == 10) {
    		sslConfigName = dataSource.getSSLConfigurationName();
    		keyRecoveryPassword = dataSource.getKeyRecoveryPassword();
    	}
		url = dataSource.getURL();
		user = userName;
		password = pass;
		pooled = pooledConnection;
		PrintWriter pw = dataSource.getLogWriter();
		if (pw != null) {
			try {
				logFile = new LogFileStream(pw);
			} catch (IOException ex) {
				logFile = null;
			}
		}
		isolationLevel = dataSource.getDefaultTransactionIsolation();
		connect(dataSource.getServerName(), dataSource.getPortNumber(), dataSource.getDatabaseName(),
				dataSource.getEventClass(), dataSource.getLoginTimeout(), dataSource.getNodelay(), null);
	}

	/**
	 * Create a connection over already open streams and socket<p>
	 *
	 * @param in		InStream to use
	 * @param out		OutStream to use
	 * @param sock		socket to use
	 * @param port		server listening port
	 */
	public CacheConnection(Object in, Object out, Object sock, String dbName, int port, int protocol, Object logStream) throws Exception {
		init();
		if (protocolVersion > protocol) {
			protocolVersion = protocol;
		}
		closed = false;
		isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		socket = (Socket)sock;
		InetAddress inetAddress = socket.getLocalAddress();
		String ip = inetAddress.getHostAddress();
		if(inetAddress instanceof Inet6Address) {
			url = "jdbc:Cache://" + "[" + ip + "]" + ":" + port + "/" + dbName;
		} else {
			url = "jdbc:Cache://" + ip + ":" + port + "/" + dbName;
		}
		logFile = (LogFileStream)logStream;
		user = "_SYSTEM";
		password = "SYS";
		inputStream = ((InStream)in).inputStream;
		outputStream = ((OutStream)out).outputStream;
		inMessage = (InStream)in;
		outMessage = (OutStream)out;
	}
	
	/**
	 * Add a CachedSQL to the pre-preparse cache if there is room for it
	 */
	void addPrePreparseCache(String sql, CacheStatement stmt) {
		// A full cache takes no new entries and evicts nothing, even for SQL it already holds.
		if (prePreparseCache.size() >= PRE_PREPARSE_CACHE_MAX_SIZE) {
			// Nothing to do -- cache full
		} else if (stmt.execParams != null) {
			// Nothing to do -- caching of SQL statements with input values is not supported
		} else {
			prePreparseCache.put(sql, new CacheConnection.CachedSQL(stmt));
		}
	}
	
	/**
	 * Every constructor calls this first, before reading any settings, since it resets the
	 * security fields and creates the pools and caches.
	 */
	private void init() {
        protocolVersion = PROTOCOL_VERSION;
        securityLevel = 0;
        principalName = null;
        sslConfigName = null;
        keyRecoveryPassword = null;
		statementPool = new ArrayList<CacheStatement>();
		preparedStatementPool = new ArrayList<CacheStatement>();	
		callableStatementPool = new ArrayList<CacheStatement>();
		cachedPrepares = new ConcurrentHashMap<Integer, CacheConnection.CachedPrepare>();
		messageCount = new MessageCount();
		prePreparseCache = new ConcurrentHashMap<String, CacheConnection.CachedSQL>();
		clientInfo = new Properties();
	}
	
	/**
	 * create a Statement object
	 * <p>
	 * @return Statement
	 */
	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * create a PreparedStatement object for sending parameterized statements to the server
	 * <p>
	 * @param sql	the SQL statement to be sent to the server
	 * @return PreparedStatement
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * create a CallableStatement for executing stored procedures.
	 * <p>
	 * eg:
	 *   {CallableStatement cs = conn.prepareCall("{call VDEM.TESTPROC(?, ?)}");}
	 * <p>
	 * @param sql	the SQL statement to be sent to the server
	 * @return CallableStatement
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * configure a prepared statement (from the pool) to be a "parameterized update only Prepared Statement"
	 * create  a completely new one if the pool is empty.<br>
	 */
	public PreparedStatement prepareStatement(String sql, long paramCount) throws SQLException {
		CachePreparedStatement ps = (CachePreparedStatement)prepareStatement(sql, 2, paramCount);
		ps.statementType = 2;
		return ps;
	}

	/**
	 * Reuses a pooled statement when there is one. The result is always forward-only and
	 * read-only.
	 */
	public PreparedStatement prepareStatement(String sql, int statementType, long paramCount) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		CachePreparedStatement stmt = (CachePreparedStatement)getStatement(preparedStatementPool, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (stmt == null) {
			return new CachePreparedStatement(this, ResultSet.TYPE_FORWARD_ONLY, sql, statementType, paramCount);
		} else {
			stmt.prepare(sql, statementType, paramCount);
		}
		return stmt;
	}

	/**
	 * configure a Callable statement (from the pool) to be "parameterized update only"
	 * create  a completely new one if the pool is empty.<br>
	 */
	public CallableStatement prepareCall(String sql, int statementType, long paramCount) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		CacheCallableStatement stmt = (CacheCallableStatement)getStatement(callableStatementPool, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (stmt == null) {
			return new CacheCallableStatement(this, sql, statementType, paramCount);
		} else {
			stmt.prepare(sql, statementType, paramCount);
		}
		return stmt;
	}

	/**
	 * return the sql query unchanged
	 * <p>
	 * @param query	sql string to convert to native syntax
	 * @return String
	 */
	public String nativeSQL(String query) throws SQLException {
		return query;
	}

	/**
	 * turn autocommit on or off
	 * <p>
	 * @param enableAutoCommit	allows auto commit to be turned off  
	 *							in order test transactions
	 */
	public synchronized void setAutoCommit(boolean enableAutoCommit) throws SQLException {
		// The local flag changes before the message is sent. Turning autocommit on releases all
		// savepoints first. No reply is read for this message.
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		autoCommit = enableAutoCommit;
		synchronized(messageCount) {
			if (autoCommit) {
				releaseSavepoints();
				outMessage.wire.writeHeader(AUTOCOMMIT_ON);
			} else {
				outMessage.wire.writeHeader(AUTOCOMMIT_OFF);
			}
			outMessage.send(messageCount.getCount());
		}
	}

	/**
	 * get the current autocommit status.
	 * <p>
	 * @return boolean true if auto commit is on, else false
	 */
	public synchronized boolean getAutoCommit() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return autoCommit;
	}

	/**
	 * commit any statements sent to the server since the last commit or rollback.
	 * <p>
	 */
	public void commit() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		synchronized(messageCount) {
			outMessage.wire.writeHeader(COMMIT);
			outMessage.send(messageCount.getCount());
			// Savepoints are released only after the acknowledgement has been read.
			inMessage.readHeader(0, 0, ALLOW_ERROR_0); // Ack
			releaseSavepoints();
		}
	}

	/**
	 * rollback any statements sent to the server since the last commit or rollback.
	 * <p>
	 */
	public void rollback() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		synchronized(messageCount) {
			outMessage.wire.writeHeader(ROLLBACK);
			outMessage.send(messageCount.getCount());
			inMessage.readHeader(0, 0, ALLOW_ERROR_0); // Ack
			releaseSavepoints();
		}
	}

	/**
	 * close the connection and return any unused server side processes.
	 */
	public synchronized void close() throws SQLException {
		// Calling close more than once is harmless. A pooled connection is handed back through the
		// pool and is not marked closed here.
		if (closed) {
			return;
		} 
		if (pooled != null) {
			closePooledConnection();
			return;
		}
		// onClose may close this connection itself, which the reentrant lock allows, so closed is
		// checked again before the disconnect.
		if (registeredDatabases != null) {
			registeredDatabases.onClose();
			if (closed) {
				return;
			}
		}
		// closed is set before the disconnect is sent so that any nested close returns early.
		// DISCONNECT gets no reply, and a failure closing the socket is ignored.
		closed = true;
		cachedPrepares = null; // free the hashtable
		synchronized(messageCount) {
			outMessage.wire.writeHeader(DISCONNECT);
			outMessage.send(messageCount.getCount());
		}
		try {
			socket.close();
		} catch (Exception e) {}
		socket = null;
		if (logFile != null) {
			logFile.close();
			logFile = null;
		}
		outMessage = null;
		inMessage = null;
		clientInfo = null;
	}

	/**
	 * return the connection status.
	 * <p>
	 * @return boolean true if the connection is closed, else false
	 */
	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * return the database metaData object for the connection
	 * <p>
	 * @return DatabaseMetaData
	 */
	public synchronized DatabaseMetaData getMetaData() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return new CacheDatabaseMetaData(this);
	}

	/**
	 * select read only or read/write mode for the connection.
	 * <p>
	 * @param readOnly	true - connection to be read only
	 *					false - connection is read / write (the default)
	 */
	public synchronized void setReadOnly(boolean readOnly) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		isReadOnly = readOnly;
	}

	/**
	 * return the read only state of the connection
	 * <p>
	 * @return boolean
	 */
	public synchronized boolean isReadOnly() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return isReadOnly;
	}

	/**
	 * set connection to the supplied catalogue. This is a not supported function
	 * <p>
	 * @param catalog
	 */
	public void setCatalog(String catalog) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
	}

	/**
	 * return the current database catalog. This is a not supported function
	 * <p>
	 * @return null
	 */
	public String getCatalog() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return null;
	}

	/**
	 * set the transaction isolation level
	 * <p>
	 * @param	level
	 */
	public synchronized void setTransactionIsolation(int level) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Asking for the current level sends nothing. A supportedIsolationLevels value of 1 means
		// the server accepts only read uncommitted.
		if (isolationLevel == level) {
			return;
		}
		// Cache only supports read_uncommitted or read_committed
		if (Connection.TRANSACTION_NONE == level ||
				Connection.TRANSACTION_REPEATABLE_READ == level ||
				Connection.TRANSACTION_SERIALIZABLE == level) {
			throw new SQLException("Unsupported isolation level " + level, "S1000", 460);
		} else if (supportedIsolationLevels == 1) { // Cache doesn't support this isolation level
			if (Connection.TRANSACTION_READ_COMMITTED == level) {
				throw new SQLException("Unsupported isolation level " + level, "S1000", 460);
			}
		}
		synchronized(messageCount) {
			// Anything that passes the checks above and is not READ_UNCOMMITTED is sent as
			// READ_COMMITTED. The new level is stored only after the message has been sent.
			if (level == Connection.TRANSACTION_READ_UNCOMMITTED) {
				outMessage.wire.writeHeader(READ_UNCOMMITTED);
			} else {
				outMessage.wire.writeHeader(READ_COMMITTED);
			}
			outMessage.send(messageCount.getCount());
		}
		isolationLevel = level;
	}

	/**
	 * return the current transaction isolation level
	 * <p>
	 * @return int
	 */
	public synchronized int getTransactionIsolation() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return isolationLevel;
	}

	/**
	 * return the first SQLWarning from calls on the Connection.
	 * <p>
	 * @return SQLWarning
	 */
	public SQLWarning getWarnings() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return warnings;
	}

	/**
	 * clear all the warnings associated with the Connection Warning chain
	 * <p>
	 */
	public void clearWarnings() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		warnings = null;
	}

	// Command types written by client to request some server action
	static final byte HANDSHAKE[] = {'H', 'S'};
	static final byte CONNECT[] = {'C', 'N'};
	static final byte DISCONNECT[] = {'D', 'C'};
	static final byte PREPARE[] = {'P', 'P'};
	static final byte DIRECT_UPDATE[] = {'D', 'U'};
	static final byte DIRECT_QUERY[] = {'D', 'Q'};
	static final byte DIRECT_STORED_PROCEDURE[] = {'D', 'S'};
	static final byte PREPARE_DIALECT[] = {'P', 'D'};
	static final byte DIRECT_EXECUTE_DIALECT[] = {'D', 'D'};
	static final byte PREPARED_UPDATE_EXECUTE[] = {'P', 'U'};
	static final byte PREPARED_QUERY_EXECUTE[] = {'P', 'Q'};
	static final byte FETCH_DATA[] = {'F', 'D'};
	static final byte CLOSE_CURSOR[] = {'C', 'C'};
	static final byte PREPARE_STORED_PROCEDURE[] = {'S', 'P'};
	static final byte STORED_PROCEDURE_UPDATE_EXECUTE[] = {'S', 'U'};
	static final byte STORED_PROCEDURE_QUERY_EXECUTE[] = {'S', 'Q'};
	static final byte STORED_PROCEDURE_FETCH_DATA[] = {'S', 'F'};
	static final byte EXECUTE_MULTIPLE_RESULT_SETS[] = {'M', 'S'};
	static final byte MULTIPLE_RESULT_SETS_FETCH_DATA[] = {'M', 'D'};
	static final byte GET_MORE_RESULTS[] = {'M', 'R'};
	static final byte GET_STREAM_SIZE[] = {'S', 'S'};
	static final byte OPEN_STREAM[] = {'O', 'S'};
	static final byte READ_STREAM[] = {'J', 'S'};
	static final byte STORE_BINARY_STREAM[] = {'S', 'B'};
	static final byte STORE_CHARACTER_STREAM[] = {'S', 'M'};
	static final byte STREAM_GET_BYTES[] = {'G', 'B'};
	static final byte STREAM_SET_BYTES[] = {'S', 'Z'};
	static final byte STREAM_TRUNCATE[] = {'S', 'X'};
	static final byte STREAM_GET_POSITION[] = {'G', 'P'};
	static final byte CLOSE_STREAM[] = { 'C', 'S' };
	static final byte STREAM_RELEASE_READ_LOCK[] = {'R', 'L'};
	static final byte GET_CACHE_RESULT_SET_OBJECT[] = { 'F', 'R' };
	static final byte GET_STRUCT_OBJECT[] = { 'F', 'S' };
	static final byte COMMIT[] = {'T', 'C'};
	static final byte ROLLBACK[] = {'T', 'R'};
	static final byte READ_COMMITTED[] = {'R', 'C'};
	static final byte READ_UNCOMMITTED[] = {'R', 'U'};
	static final byte AUTOCOMMIT_OFF[] = {'A', 'F'};
	static final byte AUTOCOMMIT_ON[] = {'A', 'N'};
	static final byte TOGGLE_SYNCHRONOUS_COMMIT[] = {'T', 'S'};
	static final byte GET_AUTO_GENERATED_KEYS[] = {'G', 'G'};
	static final byte IN_TRANSACTION[] = {'I', 'T'};
	static final byte JDBC_BESTROWID[] = {'B', 'R'};
	static final byte JDBC_CATALOGS[] = {'C', 'A'};
	static final byte JDBC_COLUMNPRIV[] = {'C', 'P'};
	static final byte JDBC_COLUMNS[] = {'C', 'O'};
	static final byte JDBC_CROSSREFERENCE[] = {'C', 'R'};
	static final byte JDBC_EXPORTEDKEYS[] = {'E', 'K'};
	static final byte JDBC_IMPORTEDKEYS[] = {'I', 'K'};
	static final byte JDBC_INDEXINFO[] = {'I', 'I'};
	static final byte JDBC_PRIMARYKEYS[] = {'P', 'K'};
	static final byte JDBC_PROCEDURECOL[] = {'P', 'C'};
	static final byte JDBC_PROCEDURES[] = {'P', 'R'};
	static final byte JDBC_SCHEMAS[] = {'S', 'C'};
	static final byte JDBC_TABLEPRIV[] = {'T', 'P'};
	static final byte JDBC_TABLES[] = {'T', 'A'};
	static final byte JDBC_TABLETYPES[] = {'T', 'T'};
	static final byte JDBC_TYPEINFO[] = {'T', 'I'};
	static final byte JDBC_VERSIONCOL[] = {'V', 'C'};
	static final byte JDBC_UDTS[] = {'U', 'T'};
    static final byte JDBC_SUPER_TYPES[] = {'S', 'Y'};
    static final byte JDBC_SUPER_TABLES[] = {'S', 'L'};
    static final byte JDBC_GET_ATTRIBUTES[] = {'A', 'T'};
    static final byte JDBC_GET_FUNCTION_COLUMNS[] = {'F', 'C'};
    static final byte JDBC_GET_FUNCTIONS[] = {'F', 'N'};
    static final byte JDBC_CLIENT_INFO_PROPERTIES[] = {'C', 'F'};
    static final byte SET_CLIENT_INFO_PROPERTIES[] = {'C', 'G'};
    static final byte EXECUTE_STATIC_CURSOR[] = {'E', 'X'};
    static final byte DIRECT_STATIC_CURSOR[] = {'D', 'X'};
    static final byte FETCH_STATIC_CURSOR[] = {'F', 'X'};
    static final byte UPDATE_CACHE[] = {'U', 'C'};	
    static final byte RESET_CONNECTION[] = {'R', 'N'};
	static final byte GET_SERVER_ERROR[] = {'O', 'E'};
	static final byte EXECUTE_STATEMENT_BATCH[] = {'E', 'B'};
	static final byte CLOSE_STATEMENT[] = {'C', 'U'};
	static final byte QUICK_LOAD[] = {'Q', 'L'};
	static final byte QUICK_CHILD_TABLE_LOAD[] = {'Q', 'Z'};
	static final byte QUICK_CHILD_TABLE_CREATE[] = {'Q', 'X'};
	static final byte QUICK_CHILD_TABLE_REMOVE[] = {'Q', 'K'};
	static final byte QUICK_STORE[] = {'Q', 'S'};
	static final byte QUICK_CREATE[] = {'Q', 'C'};
	static final byte QUICK_REMOVE[] = {'Q', 'R'};
	static final byte QUICK_FIND_ROWID_BY_PK[] = {'Q', '1'};
   	static final byte QUICK_FIND_ROWID_BY_CONSTRAINT[] = {'Q', '2'};
	static final byte QUICK_FIND_PK_BY_CONSTRAINT[] = {'Q', '3'};
	static final byte QUICK_REMOVE_BY_PK[] = {'Q', '4'};
	static final byte QUICK_CREATE_BY_PK[] = {'Q', '5'};
	static final byte QUICK_STORE_BY_PK[] = {'Q', '6'};
	static final byte QUICK_LOAD_BY_PK[] = {'Q', '7'};
	static final byte QUICK_GET_CHILDREN_PKS[] = {'Q', 'B'};
	static final byte QUICK_FIND_PK_BY_ROWID[] = {'Q', 'E'};
	static final byte QUICK_BULK_LOAD[] = { 'Q', 'M' };
	static final byte QUICK_BULK_CREATE[] = { 'Q', 'N' };
	static final byte QUICK_BULK_STORE[] = { 'Q', 'O' };
	static final byte QUICK_BULK_SAVE_BY_PK[] = { 'Q', 'W' };
	static final byte QUICK_QUERY[] = {'Q', 'Q'};
	static final byte QUICK_JPA_FLUSH[] = {'Q', 'F'};
	static final byte QUICK_CHILD_TABLE_REMOVE_BY_PK[] = { 'Q', '8' };
	static final byte QUICK_CHILD_TABLE_CREATE_BY_PK[] = { 'Q', '9' };
	static final byte QUICK_CHILD_TABLE_LOAD_BY_PK[] = { 'Q', 'A' };
	static final byte QUICK_GET_CHILDREN_PKS_BY_PK[] = { 'Q', 'D' };
	static final byte GET_CACHE_INFO[] = {'C', 'I'};
	static final byte PING[] = {'P', 'G'};
	static final byte PING_TWO[] = {'P','2'};
	static final byte COMPARE_TIMESTAMP[] = { 'C', 'V' };
	static final byte SEND_TWO_FACTOR_TOKEN[] = { '2','F' };
	static final byte IS_TWO_FACTOR_ENABLED[] = { '2','E' };
	static final byte XEP_STORE[] = { 'X','S' };
	static final byte XEP_FUNCTION[] = { 'X','F' };
	static final byte XEP_GET_OBJECT[] = { 'X','O' };
	static final byte XEP_EXISTS[] = { 'X','E' };

	// Stored prepares limits
	static final int MAX_CACHE_SIZE = 500;
	static final int ITEMS_TO_REMOVE = 100;
	static final int MAX_STATEMENT_POOL_SIZE = 40;

	// Values used to specify if an error is allowed or not allowed
	static final int ALLOW_ERROR_0 = 0;
	static final int ALLOW_ERROR_100 = 100;
	static final int ALLOW_ERROR_403 = 403;
	static final int ALLOW_ERROR_404 = 404;
	static final int ALLOW_ERROR_417 = 417;
	/**
	 * This is not a server code but a flag for processError meaning both 100 and 404 are accepted
	 * (100 + 404 = 504).
	 */
	static final int ALLOW_ERRORS_100_AND_404 = 504;

	//SQL Dialect Values
	static final int SQL_DIALECT_DEFAULT = 0;
	static final int SQL_DIALECT_MSSQL = 1;
	static final int SQL_DIALECT_SYBASE = 2;
	
	// Simple encoding used to obscure user names and passwords sent to the server
	private byte[] encode(int len, byte[] input) {
		int i = 167;
		int j = 0;
		byte[] out = new byte[len];
		while (len-- > 0) {
			int d = (((input[j++] ^ i) & 0xFF) + len) & 0xFF;
			out[len] = (byte)((d << 5) | (d >> 3));
		}
		return out;
	}


    /**
     * Character form of encode: only the low byte of each char is changed, the high byte is kept
     * as is, and the order is reversed. An empty string returns null; connect only calls this for
     * a non-empty user name or password.
     */
    private String encodew(String s)
    {
    	int k = 167;
    	int i = 0;
    	int j = s.length();
    	char[] inChars = s.toCharArray();
    	char[] outChars = new char[j];
    	while(j-- > 0) 
    	{
    		int high = inChars[i];
    		int d = ((inChars[i++] ^ k) & 255) + j & 255;
    		outChars[j] = (char)(high & 65280 | (d << 5 | d >> 3) & 255);
    	}
    	if(i == 0)
    		return null;
    	return new String(outChars);
    }




	/**
	 * Get the query timeout for the connection
	 */
	int getQueryTimeout() throws SQLException {
		// The socket timeout is kept in milliseconds, and integer division truncates it: 2500 ms
		// reads back as 2 seconds. 0 means no timeout.
		try {
			return socket.getSoTimeout() / 1000;
		} catch (SocketException se) {
			throw new SQLException("Communication link failure: " + se.getMessage(), "08S01", 461);
		}
	}

	/**
	 * Set the query timeout for the connection
	 */
	void setQueryTimeout(int seconds) throws SQLException {
		// seconds * 1000 must fit in an int, so seconds has to stay at or below 2,147,483.
		try {
			synchronized(socket) {
				socket.setSoTimeout(seconds * 1000);
			}
		} catch (SocketException se) {
			throw new SQLException("Communication link failure: " + se.getMessage(), "08S01", 461);
		}
	}

	/**
	 * Set socket options requested by the URL props
	 */
	private void configureSocket(Properties p) throws SQLException {
		// Only the URL constructor passes properties. The data source path passes null and keeps
		// the defaults set in connect. Boolean.valueOf treats any value other than "true"
		// (ignoring case) as false. A non-numeric buffer size becomes an 08S01 SQLException.
		if (p == null) {
			return;
		}
		try {
			String option = p.getProperty("TCP_NODELAY");
			if (option != null) {
				socket.setTcpNoDelay(Boolean.valueOf(option).booleanValue());
			}
			option = p.getProperty("SO_SNDBUF");
			if (option != null) {
				socket.setSendBufferSize(Integer.parseInt(option));
			}
			option = p.getProperty("SO_RCVBUF");
			if (option != null) {
				socket.setReceiveBufferSize(Integer.parseInt(option));
			}
		} catch (Exception ex) {
			throw new SQLException("Bad socket option: " + ex.getMessage(), "08S01", 461);
		}
	}

	/**
	 * The class is loaded by name, so builds without it still work for every host other than
	 * "SPCHOST". The factory method is static, which is why invoke gets a null target.
	 */
	private Socket constructNewLCBJNISocket(String host, Integer port, String namespace, String user, String password, String exeName) throws SQLException {
		Class<?> lcbjniSocket;
		try {
			lcbjniSocket = Class.forName("com.selberix.internal.lcbjni.LCBJNISocket");
			Method m = lcbjniSocket.getMethod("getLCBJNISocket", new Class[] {String.class, Integer.class, String.class, String.class, String.class, String.class});
			return (Socket) m.invoke(null, new Object[] {host, port, namespace, user, password, exeName});
		} catch (ClassNotFoundException x) {
			throw new SQLException("No LCBJNI Socket Factory class is available in your classpath");
		} catch (NoSuchMethodException x) {
			throw new SQLException(x.getMessage());
		} catch (IllegalAccessException x) {
			throw new SQLException(x.getMessage());
		} catch (InvocationTargetException x) {
			throw new SQLException(x.getMessage());
		}
	}


	/**
	 * connect to the cache server and do the handshake<br>
	 * <p>
	 * @param	host	server host
	 * @param	port	server port
	 * @param	database	server namespace
	 * @param	eventClass	event class sent to the server
	 * @param	timeout	socket timeout (in seconds)
	 * @param	nodelay	true if socket is set to nodelay
	 */
	private synchronized void connect(String host, int port, String database, String eventClass, int timeout, boolean nodelay, Properties prop) throws SQLException {
		// Null credentials become empty strings, and empty strings are sent below as the null
		// marker.
		if (user == null) {
			user = "";
		}
		if (password == null) {
			password = "";
		}

		// Set the transaction level
		if (prop != null) {
			// The property can only raise the isolation level to read committed. Any other value
			// keeps the level chosen by the constructor.
			String option = prop.getProperty("TransactionIsolationLevel");
			if (option != null)
			{
				if (option.equals("TRANSACTION_READ_COMMITTED"))
				{
					this.isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
				}
			}

			//Set the sql dialect
			option = prop.getProperty("dialect");
			if (option != null)
			{
				if (option.equals("sybase"))
				{
					this.sqlDialect = SQL_DIALECT_SYBASE;
				}
				else if (option.equals("mssql"))
				{
					this.sqlDialect = SQL_DIALECT_MSSQL;
				}

				//else keep the default value (0)
			}
		}

		try {
            // Create Socket
            if (securityLevel == 0) {
    			if (host.equals("SPCHOST")) {
    				socket = constructNewLCBJNISocket(host, port, database, user, password, MachineInfo.getExeName());
    			}
    			else {
        			socket = new Socket(host, port);
    			}
            } else if (securityLevel > 0 && securityLevel < 4) {
            	socket = new GSSSocket(host, port, principalName, securityLevel, user, password);
            } else if (securityLevel == 10) {
            	SSLSocketFactory sf = new SSLSocketFactory(sslConfigName, keyRecoveryPassword);
            	socket = sf.createSocket(host, port);
            }

            // The login timeout applies only while connecting. A timeout of 0 means no limit for
            // the socket.
            socket.setSoTimeout(timeout * 1000); // timeout is in seconds
            socket.setTcpNoDelay(nodelay);
        	// These defaults are set before configureSocket, so TCP_NODELAY, SO_SNDBUF and
        	// SO_RCVBUF from the properties override them.
        	socket.setSendBufferSize(32768);
        	configureSocket(prop);

        	// Set up IO streams
        	outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			outMessage = new OutStream(this);
			inMessage = new InStream(this);

			synchronized(messageCount) {
				// The handshake proposes this client's protocol version. The version the server
				// returns replaces it and decides which optional fields are read later
				// (sqlEmptyString above 41, recycled cursors from 44, two-factor from 48).
				outMessage.wire.writeHeader(HANDSHAKE);
				outMessage.wire.set2ByteInt(protocolVersion);
				outMessage.send(messageCount.getCount());

				// 417 is allowed here so that the server's reason can be read and rethrown, rather
				// than handled by the usual server-error path.
				int failed = inMessage.readHeader(0, 0, ALLOW_ERROR_417);
				if (failed == ALLOW_ERROR_417) {
					throw new SQLException(inMessage.wire.getString(), "08S01", 461); // Comm link failure	
				}
				protocolVersion = inMessage.wire.get2ByteInt();
				if (protocolVersion < 39) { // not supported by this driver
					throw new SQLException("Protocol mismatch; only protocols >= 39 supported", "08S01", 461); // Comm link failure
				}
				// The reply fields must be read in this order: version, Unicode flag (1 means
				// Unicode), server encoding.
				boolean isUnicode = (inMessage.wire.get2ByteInt() == 1);
				String serverLocale = inMessage.wire.readServerEncoding();
				connectionInfo = new ConnectionInfo(protocolVersion, serverLocale, isUnicode);
				// Both wires must get the connection info before CONNECT is built, since the user
				// name and password encoding below depends on isUnicode and serverLocale.
				inMessage.wire.setConnectionInfo(connectionInfo);
				outMessage.wire.setConnectionInfo(connectionInfo);
			
				// Handshake succeeded, finish the connection
				outMessage.wire.writeHeader(CONNECT);
				outMessage.wire.set(database);
				if (user == null || user.length() == 0) {
					outMessage.wire.setNull();
				} else {
					if (isUnicode) {
						outMessage.wire.set(encodew(user));
					} else {
						byte[] userBytes = user.getBytes(serverLocale);
						outMessage.wire.set(encode(userBytes.length, userBytes));
					}
				}
				if (password == null || password.length() == 0) {
					outMessage.wire.setNull();
				} else {
					if (isUnicode) {
						outMessage.wire.set(encodew(password));
					} else {
						byte[] passwordBytes = password.getBytes(serverLocale);
						outMessage.wire.set(encode(passwordBytes.length, passwordBytes));
					}
				}
				String userName = MachineInfo.getUserName();
				String machineName = MachineInfo.getMachineName();
				String applicationName = MachineInfo.getExeName();
				String hostIP = socket.getLocalAddress().getHostAddress();
				// The same client details are kept locally as client info. getClientInfo returns
				// them, and setClientInfo only accepts these names plus UserInfo.
				clientInfo.put("ApplicationName", applicationName);
				clientInfo.put("ClientHostname",hostIP);
				clientInfo.put("ClientUser", userName);
				clientInfo.put("MachineName", machineName);
				outMessage.wire.set(userName);
				outMessage.wire.set(machineName);
				outMessage.wire.set(applicationName);
				outMessage.wire.set(MachineInfo.getOSInfo());
				outMessage.wire.set(hostIP);
				outMessage.wire.set(eventClass);

				// Autocommit is sent as 1 for on and 2 for off. Isolation is sent as 0 for read
				// uncommitted and 1 for anything else.
				if (autoCommit) {
					outMessage.wire.set(1);
				} else {
					outMessage.wire.set(2);
				}
				if (isolationLevel == Connection.TRANSACTION_READ_UNCOMMITTED) {
					outMessage.wire.set(0);
				} else {
					outMessage.wire.set(1);
				}
				outMessage.send(messageCount.getCount());
				failed = inMessage.readHeader(0, 0, ALLOW_ERROR_417);
				if (failed == ALLOW_ERROR_417) {
					throw new SQLException(inMessage.wire.getString(), "08S01", 461); // Comm link failure	
				}
				// Reply fields are read positionally. Adding or dropping a read shifts every later
				// field.
				serverVersion = inMessage.wire.getString();
				delimitedIds = inMessage.wire.getInt();
				inMessage.wire.getInt(); // unused value, must still be read to keep the protocol in step
				supportedIsolationLevels = inMessage.wire.getInt();
				cacheJobNumber = inMessage.wire.getString();
				if (logFile != null) {
					logFile.setJobID(cacheJobNumber);
				}
				if (protocolVersion > 41) {
					connectionInfo.sqlEmptyString = inMessage.wire.getInt();
				}
			}

			// The connection counts as open only after the CONNECT reply has been read in full.
			// The login timeout used during the handshake is then cleared.
			closed = false;
			socket.setSoTimeout(0); // set timeout back to infinite
		} catch (Exception e) {
			try {
				socket.close();
			} catch (Exception ee) { /* not much to do about that! */ }
			throw new SQLException("[Cache JDBC] Communication link failure: " + e.getMessage(), "08S01", 461);
		}
	}

	public boolean isServerUnicode() {
        return connectionInfo.isUnicodeServer;
	}

	public String getServerLocale() {
        return connectionInfo.serverLocale;
	}

	/**
	 * The wires keep the object they were given in connect, so the object stored by
	 * setConnectionInfo does not reach them.
	 */
	public ConnectionInfo getConnectionInfo() {
		return (ConnectionInfo)connectionInfo.clone();
	}
	
	public void setConnectionInfo(ConnectionInfo info) {
		this.connectionInfo = info;
	}

	/**
	 * check to see if this statement is appropriate to be added to the cache
	 * if so add it to the cache and remove stale statements if the cache is full
	 * <p>
	 *
	 * @param stmt	Statement to be added to the cache
	 * @param setOwner	mark the cursor caller owned
	 */
	void addCachedPrepare(CacheStatement stmt, boolean setOwner) throws SQLException {
		// Statements that are not poolable, are longer than 5000 characters, or carry input values
		// are never cached. Entries are keyed by server cursor number, so a second put under the
		// same number replaces the first.
		if (!stmt.poolable || stmt.sqlText.length() > 5000) {
			return;
		}
		if (stmt.execParams != null) {
			return;
		}
		for (Integer key : cachedPrepares.keySet()) {
			CachedPrepare cp = cachedPrepares.get(key);
			if (cp.matches(stmt)) {
				return;
			}
		}
		// Eviction runs before the put, so a cache holding 500 entries drops up to 100 unowned
		// ones and then takes the new entry.
		if (cachedPrepares.size() >= MAX_CACHE_SIZE) {
			updateCache();
		}
		cachedPrepares.put(stmt.serverCursorNumber, new CachedPrepare(stmt, setOwner));
	}

	/**
	 * check to see if this statement is appropriate to be added to the cache
	 * if so add it to the cache
	 * <p>
	 *
	 * @param stmt	Statement to be added to the cache
	 */
	void addCachedPrepareNoUpdate(CacheStatement stmt, boolean setOwner) throws SQLException {
		// Unlike addCachedPrepare, this neither skips statements with input values nor evicts, so
		// the cache can grow past MAX_CACHE_SIZE here.
		if (!stmt.poolable || stmt.sqlText.length() > 5000) {
			return;
		}
		for (Integer key : cachedPrepares.keySet()) {
			CachedPrepare cp = cachedPrepares.get(key);
			if (cp.matches(stmt)) {
				return;
			}
		}
		cachedPrepares.put(stmt.serverCursorNumber, new CachedPrepare(stmt, setOwner));
	}

	/**
	 * remove at most ITEMS_TO_REMOVE unowned entries from the cache
	 * and tell the server to release their cursors.
	 * <p>
	 */
	void updateCache() throws SQLException {
		// Removes at most ITEMS_TO_REMOVE entries and skips those with an owner. If every entry is
		// owned, nothing is removed and the cache grows past MAX_CACHE_SIZE on the next put.
		int cursorNumbers[] = null;
		int count;
		Iterator<Integer> iter = cachedPrepares.keySet().iterator();  
		if (!iter.hasNext()) { // Nothing to do
			return;
		}
		cursorNumbers = new int[ITEMS_TO_REMOVE];
		count = 0;
		while (iter.hasNext()) {
			Object key = iter.next();
			CacheConnection.CachedPrepare element = cachedPrepares.get(key);
			if (element.ownedBy != null) {
				continue;
			}
			cursorNumbers[count] = element.serverCursorNumber;
			count++;
			// Removing through the iterator is allowed because cachedPrepares is a
			// ConcurrentHashMap, created in init.
			iter.remove();
			if (count == ITEMS_TO_REMOVE) {
				break;
			}
		}
		if (count == 0) { // everything is in use
			return;
		}
		// The server is told about the dropped cursors only after they have left the local map,
		// and this message gets no reply.
		synchronized(messageCount) {
			outMessage.wire.writeHeader(UPDATE_CACHE);
			outMessage.wire.set(count);
			for (int j = 0; j < count; j++) {
				outMessage.wire.set(cursorNumbers[j]);
			}
			outMessage.send(messageCount.getCount());
		}
	}

	/**
	 * clear the cache off the client<br>
	 * This method can handle sending a message back if the
	 * send flag is true. It can also be flaged no not send the
	 * list of cursor ids to be closed <p>
	 *
	 * @param send Whtether or not to send the cursor ids
	 */
	void clearCache(boolean send) throws SQLException {
		CacheConnection.CachedPrepare element = null;

		int size = cachedPrepares.size();
		if (size == 0) {
			return;
		}

		Iterator<Integer> iter = cachedPrepares.keySet().iterator();
		if (send) {
			synchronized(messageCount) {
				outMessage.wire.writeHeader(UPDATE_CACHE);
				outMessage.wire.set(size);
				while (iter.hasNext()) {
					Integer key = iter.next();
					element = cachedPrepares.get(key);
					outMessage.wire.set(element.serverCursorNumber);
					iter.remove();
				}
				outMessage.send(messageCount.getCount());
			}
		} else {
			while(iter.hasNext()) {
				iter.next();
				iter.remove();
			}
		}
	}

	/**
	 * throw a server error exception with a given code and append any additional message from the server.
	 * <p>
	 * @param rc	return code from cacheClient
	 */
	void getServerError(int rc) throws SQLException {
		// While closed, for example during the handshake in connect, there is no channel to ask,
		// so a fixed local text is used. Once open, the server is asked for its message. Either
		// way the original rc is kept as the vendor code, and this method always throws.
		String state = getSQLState(rc);
		if (closed) {
			switch (rc) {
				case 98:
					throw new SQLException("License Violation", state, rc);
				case 99:
					throw new SQLException("Privilege Violation", state, rc);
				case 112:
					throw new SQLException("Access violation", state, rc);
				case 400:
					throw new SQLException("Fatal error occurred", state, rc);
				case 401:
					throw new SQLException("Fatal Connection error", state, rc);
				case 402:
					throw new SQLException("Invalid Username/Password", state, rc);
				case 405:
					throw new SQLException("Unable to read from communication device", state, rc);
				case 406:
					throw new SQLException("Unable to Write to Server", state, rc);
				case 407:
					throw new SQLException("Unable to Write to Server Master", state, rc);
				case 408:
					throw new SQLException("Unable to start server", state, rc);
				case 409:
					throw new SQLException("Invalid server function", state, rc);
				case 410:
					throw new SQLException("Invalid Directory", state, rc);
				case 450:
					throw new SQLException("Unable to send client message", state, rc);
				case 451:
					throw new SQLException("Unable to receive server message", state, rc);
				case 452:
					throw new SQLException("Message sequencing error", state, rc);
				case 453:
					throw new SQLException("Error in User Initialization Code", state, rc);
				case 460:
					throw new SQLException("General error", state, rc);
				case 461:
					throw new SQLException("Communication link failure", state, rc);
				case 462:
					throw new SQLException("Memory allocation failure", state, rc);
				case 464:
					throw new SQLException("Function sequence error", state, rc);
				case 469: {
					throw new SQLException("Driver not capable", state, rc);
				}
				default:
					throw new SQLException("General error", state, rc);
			}
		} else {
			synchronized(messageCount) {
				outMessage.wire.writeHeader(GET_SERVER_ERROR);
				outMessage.wire.set(rc);
				outMessage.send(messageCount.getCount());
				int err = inMessage.readHeader(0, 0, ALLOW_ERROR_0);
				// Do not swallow the original error code
				if (err != ALLOW_ERROR_0) {
					throw new SQLException("General error", state, rc);
				} 
				throw new SQLException(inMessage.wire.getString(), state, rc);
			}
		}
	}

	private static String getSQLState(int rc) {
		switch (rc) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 25:
			case 26:
			case 27:
			case 28:
			case 32:
			case 34:
			case 35:
			case 36:
			case 37:
			case 41:
			case 42:
			case 51:
			case 53:
			case 56:
			case 58:
			case 59:
			case 60:
			case 61: {
				return "37000";
			}
			case 30:
			case 33:
			case 39: {
				return "S0002";
			}
			case 31: {
				return "S0022";
			}
			case 62: {
				return "21S01";
			}
			case 103: {
				return "34000";
			}
			case 104:
			case 108: {
				return "23000";
			}
			case 402: {
				return "28000";
			}
			case 413:
			case 452:
			case 461: {
				return "08S01";
			}
			case 450: {
				return "S1T00";
			}
			case 462: {
				return "S1001";
			}
			case 463: {
				return "S1002";
			}
			case 464: {
				return "S1010";
			}
			case 465: {
				return "S1090";
			}
			case 466: {
				return "S1093";
			}
			case 467: {
				return "S1097";
			}
			case 468: {
				return "S1106";
			}
			case 469: {
				return "S1C00";
			}
			case 470: {
				return "01S02";
			}
			case 471: {
				return "3C000";
			}
			case 1004: {
				return "01004";
			}
			case 1031: {
				return "42000";
			}
			case 7001: {
				return "07001";
			}
			case 7006: {
				return "07006";
			}
			case 22003: {
				return "22003";
			}
			case 22005: {
				return "22005";
			}
			case 22008: {
				return "22008";
			}
			case 24000: {
				return "24000";
			}
		}
		return "S1000";
	}

	/**
	 * returns the Cache job that is attached to this thread.
	 * <p>
	 * @return String
	 */
	public String getCacheJobID() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return cacheJobNumber;
	}
	
	/**
	 * set the Cache job number
	 * <p>
	 * @param jobNumber
	 */
	public void setCacheJobID(String jobNumber) throws SQLException {
		this.cacheJobNumber = jobNumber;
	}

	/**
	 * send a custom message and return the byte array response.
	 * <p>
	 * @param messageName	the name of the message (2 bytes)
	 * @param arg	the byte array (relies entirely on the intended receiver to understand it)
	 * @return byte[]
	 */
	public byte[] sendCustomMessage(byte[] messageName, byte[] arg) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		synchronized(messageCount) {
			try {
				outMessage.wire.writeHeader(messageName);
				outMessage.wire.setRawBytes(arg);
				outMessage.send(messageCount.getCount());

				// Any nonzero reply code becomes an SQLException with state "00000" and that code
				// as the vendor code.
				int err = inMessage.readHeader(0, InStream.BYTE_STREAM, ALLOW_ERROR_0);
				if (err != ALLOW_ERROR_0) {
				    throw new SQLException("Error fetching raw byte array", "00000", err);
				}
				return inMessage.getRawBytes();
			} catch (IOException ioe) {
				throw new SQLException("Communication error: " + ioe.getMessage(), "08S01", 461); // comm link failure
			} catch (SQLException sqlex) { 
				throw sqlex; // let SQLExceptions propagate unchanged
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new SQLException("sendCustomeMessage: " + ex.getMessage());
			}
		}
	}

	/**
	 * notify connection class of intent to register a database. This
	 * instance is notified when the connection is closed.
	 *
	 * @return	RegisteredDatabases
	 */
	public RegisteredDatabases registerDatabase() {
		if (registeredDatabases == null) {
			registeredDatabases = new RegisteredDatabases();
		}
		return registeredDatabases;
	}

	/**
	 * true if the cached prepare for this cursor exists and is owned by
	 * the given statement.
	 *
	 * @param scn CursorId to be tested
	 * @param stmt Statement asking the question
	 */
	boolean isOwner(int scn, Statement stmt) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		CachedPrepare cp = cachedPrepares.get(new Integer(scn));
		return (cp != null && stmt == cp.ownedBy);
	}

	/**
	 * is this cursor absent from the cache
	 */
	boolean noOwner(int scn) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return (null == cachedPrepares.get(new Integer(scn)));
	}

	/**
	 * Clear ownership of the cached prepare if the given
	 * statement owns it.
	 *
	 * @param scn CursorId to be tested
	 * @param stmt Statement closing the cursor
	 */
	void markAsNotBeingExecuted(int scn, Statement stmt) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		CachedPrepare cp =  cachedPrepares.get(new Integer(scn));
		// Only the current owner can release the cursor, so a stale call from another statement
		// has no effect.
		if (cp != null && stmt == cp.ownedBy) {
			cp.ownedBy = null;
		}
	}

	// Mark this prepare as owned by this statement
	void markAsBeingExecuted(int scn, Statement stmt) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		CachedPrepare cp =  cachedPrepares.get(new Integer(scn));
		// A cursor is claimed only while it is free. A statement never takes over a cursor another
		// statement owns.
		if (cp != null && null == cp.ownedBy) {
			cp.ownedBy = stmt;
		}
	}
	
	/**
	 * pool a statement after use
	 * <p>
	 * @param stmt	the parameterized query
	 */
	void poolStatement(CacheStatement stmt) {
		// Each pool must hold only its own kind, because the prepare methods cast whatever they
		// take out of it. When a pool is full, the statement is dropped and its streams are
		// nulled.
		List<CacheStatement> pool = statementPool; // Statement
		if (stmt instanceof CacheCallableStatement) {
			pool = callableStatementPool;
		} else if (stmt instanceof CachePreparedStatement) {
			pool = preparedStatementPool;
		}
		synchronized(pool) {
			if (pool.size() >= MAX_STATEMENT_POOL_SIZE) {
				stmt.input = null;
				stmt.output = null;
			} else {
				pool.add(stmt);
			}
		}
    }

	/**
	 * Physically close the physical connection to the data source
	 * (for connection event handling) <p>
	 */
	private synchronized void closePooledConnection() throws SQLException {
		pooled.release();
	}

	/**
	 * create a QuickStatement object - this can be used if the normal jdbc API 
	 * is not required.
	 * 
	 * @return QuickStatement
	 */
	public QuickStatement createQuickStatement() throws SQLException {
		return new QuickStatement(this);
	}
	
	/**
	 * fetch a statement from the pool
	 * <p>
	 * @return	Statement
	 */
	private Statement getStatement(List<CacheStatement> statementPool, int resultSetType, int resultSetConcurrency) {
		// Takes the first pooled statement and resets its per-use state. A cursor number of 0
		// shows that it holds no server cursor yet.
		synchronized(statementPool) {
			if (statementPool.isEmpty()) {
				return null;
			} 
			CacheStatement stmt = statementPool.get(0);
			stmt.resultSetType = resultSetType;
			stmt.closed = false;
			stmt.poolable = true;
			stmt.resultSetConcurrency = resultSetConcurrency;
			stmt.serverCursorNumber = 0;
			statementPool.remove(stmt);
			return stmt;
		}
	}

	/**
	 * process server message errors (or not !). If the allowError is -1
	 * before this method is called then the caller MUST process the 
	 * returned error code themselves. If ALLOW_ERROR_100 equals the 
	 * errorCode return 100 and leave the parameters alone. If ALLOW_ERROR_404 
	 * equals the errorCode return 404 and leave the parameters alone.<br>
	 * If allowError equals -1 return the error code<br>
	 * otherwise fetch the server error and throw an exception.<br>
	 * 
	 * @param error Error received from server
	 * @param allowError Error that is allowable
	 */
	int processError(int error, int allowError) throws SQLException {
		// Each allowed code is returned only when the caller asked for it, and 504 stands for "100
		// or 404". Error 404 with allowError 504 returns 404. Error 100 with allowError 404 falls
		// through to getServerError. Any error with allowError -1 is returned to the caller as is.
		if (error == ALLOW_ERROR_100 && (allowError == ALLOW_ERROR_100 || allowError == ALLOW_ERRORS_100_AND_404)) {
			return ALLOW_ERROR_100;
		}
		if (error == ALLOW_ERROR_403 && allowError == ALLOW_ERROR_403) {
			return ALLOW_ERROR_403;
		}
		if (error == ALLOW_ERROR_417 && allowError == ALLOW_ERROR_417) {
			return ALLOW_ERROR_417;
		}
		if (error == ALLOW_ERROR_404 && (allowError == ALLOW_ERROR_404 || allowError == ALLOW_ERRORS_100_AND_404)) {
			return ALLOW_ERROR_404;
		}
		if (allowError == -1) {
			return error;
		}
		// getServerError throws on every path, so the return below only satisfies the compiler.
		getServerError(error);
		return error;
	}

	/**
	 * Add a warning to the chain<br>
	 * The warnings instance variable is syncronized<br>
	 * 
	 * @param warning
	 */
	private void addWarning(SQLWarning warning) {
		// The first warning becomes the head of the chain, and each later one is appended with
		// setNextWarning.
		if (warnings == null) {
			warnings = warning;
		} else {
			synchronized(warnings) {
				warnings.setNextWarning(warning);
			}
		}
	}

	/**
	 * Get the out MEssage 
	 * 
	 * @return Object
	 */
	public Object getOutMessage() {
		return this.outMessage;
	}

	/**
	 * Get the In Messsage 
	 * 
	 * @return Object
	 */
	public Object getInMessage() {
		return this.inMessage;
	}
	
	
	/**
	 * returns if the connection is in a Transaction.
	 * <p>
	 * @return boolean
	 */
	public boolean inTransaction() throws SQLException {
		// The protocol is checked before the open state. The reply code is the answer itself, so
		// -1 lets any code through: 0 means no transaction is active, anything else means one is.
		if (this.protocolVersion < 41) {
			throw new SQLException ("Not supported for protocol < 41","IM001");
		}
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		boolean inTransaction;
		synchronized(messageCount) {
			outMessage.wire.writeHeader(IN_TRANSACTION);
			outMessage.send(messageCount.getCount());
			int error = this.inMessage.readHeader(0,0,-1);
			inTransaction = error != 0; //0 means not in Transaction
		}
		return inTransaction;	
	}

/**
 * PreparedStatement with the extra functionality required by 
 * generated keys <p>
 */
	private PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, String autoGeneratedKeyColumn) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		CachePreparedStatement stmt = (CachePreparedStatement)getStatement(preparedStatementPool, resultSetType, resultSetConcurrency);
		if (stmt == null) {
			stmt = new CachePreparedStatement(this, resultSetType, resultSetConcurrency, sql, autoGeneratedKeyColumn);
		} else {
			stmt.autoGeneratedKeyColumn = autoGeneratedKeyColumn;
			stmt.prepare(sql);
		}
		return stmt;
	}
	
	public int getProtocolVersion() {
		return protocolVersion;
	}
	/** 
	 * returns CacheResultSet.<p>
	 * 
	 * @param oref Oref id of the ResultSet to return
	 * @return a CacheResultSet
	 */
	public synchronized ResultSet getCacheResultSet(String oref) throws SQLException {
		// Uses a fresh statement with its own streams. Error 100 means no rows, but the column
		// info is still read so that the result set has metadata.
		CacheStatement statement = new CacheStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
		synchronized(messageCount) {
			statement.output.wire.writeHeader(0, GET_CACHE_RESULT_SET_OBJECT);
			statement.output.wire.set(oref);
			statement.output.wire.set(0);
			statement.output.send(messageCount.getCount());

			int error = statement.input.readHeader(0, 0, ALLOW_ERROR_100);
			if (error == ALLOW_ERROR_100) {
				statement.fetchDone = true;
			}
			statement.columnInfo(statement.input.wire);
		}
		return new CacheResultSet(statement, oref);
	}

	/** 
	 * ping the server<p>
	 * 
	 * @return time in seconds that the pings took
	 */
	public float ping(int times) throws SQLException {
		// Elapsed seconds for all the round trips together; with times of 0 or less no message is
		// sent.
		long start = System.currentTimeMillis();
		for (int i = 0; i < times; i++) {
			synchronized(messageCount) {
				outMessage.wire.writeHeader(PING);
				outMessage.send(messageCount.getCount());
				inMessage.readHeader(0, 0, ALLOW_ERROR_0);
			}
		}
		return ((System.currentTimeMillis() - start) / 1000f);
	}
	
	public float ping(int flavor, int itemSize, int itemCount, int itemType, int times, boolean nodelay, int reserved) throws SQLException {
		try{
			// The no-delay setting stays on the socket after the ping.
			socket.setTcpNoDelay(nodelay);
		} catch (Exception ex) {}
		String item = "";
		for (int j = 0; j < itemSize; j++) {
			item += "x";
		}
		long start = System.currentTimeMillis();
		for (int i = 0; i < times; i++) {
			synchronized(messageCount) {
				outMessage.wire.writeHeader(PING_TWO);
				outMessage.wire.set(flavor);
				outMessage.wire.set(reserved);
				outMessage.wire.set(itemType);
				// With itemType 0, a count and that many copies of the item are sent; otherwise
				// the size and a single item are sent.
				if (itemType == 0) {
					outMessage.wire.set(itemCount);
					for (int k = 0; k < itemCount; k++) {
						outMessage.wire.set(item);
					}
				} else {
					outMessage.wire.set(itemSize);
					outMessage.wire.set(item);
				}
				outMessage.send(messageCount.getCount());
				inMessage.readHeader(0, 0, ALLOW_ERROR_0);
				// Flavor 3 replies carry an item count and, for itemType 0, that many strings. All
				// of them are read so that the stream stays aligned for the next message.
				if (flavor == 3) {
					int resItems = inMessage.wire.getInt();
					if (itemType == 0) {
						for (int j = 0; j < resItems; j++) {
							inMessage.wire.getString();
						}
					}
				}
			}
		}
		return ((System.currentTimeMillis() - start) / 1000f);
	}	

	/** 
	 * get a list of namespaces for  server<p>
	 */
	static public String[] getNamespaces(String host, int port, String username, String password, String logFileName) throws Exception {
		// Uses its own short-lived socket. The log file and the socket are closed even when the
		// request fails.
		LogFileStream logFile = null;
		Socket socket = new Socket(host, port);
		try {
			if (logFileName != null && !logFileName.equals("")) {
				logFile = new LogFileStream(logFileName);
			}
			OutStream output = new OutStream(socket.getOutputStream(), logFile);
			InStream input = new InStream(socket.getInputStream(), logFile);
			return getNamespaces(input, output, username, password);
		} finally {
			if (logFile != null) {
				logFile.close();
			}
			socket.close();
		}
	}

	/** 
	 * given an existing conn to the system namespace, get a list of namespaces for the server<p>
	 */
        static public String[] getNamespaces(InStream input, OutStream output, String username, String password) throws Exception {

		// Runs with default connection info and message number 0, since no handshake has been done
		// on these streams.
		ConnectionInfo connectionInfo = new ConnectionInfo();
		input.wire.setConnectionInfo(connectionInfo);
		output.wire.setConnectionInfo(connectionInfo);

		output.wire.writeHeader(0, GET_CACHE_INFO);
		output.wire.set(username);
		output.wire.set(password);
		output.send(0);
		
		input.quickReadHeader();
		int namespaceCount = input.wire.getInt();
		String namespaces[] = new String[namespaceCount];
		for (int i = 0; i < namespaceCount; i++) {
			namespaces[i] = input.wire.getString();
		}
		return namespaces;
	}
	
	/**
	 * The count sent is the number of entries in info, not counting MachineName, which is not
	 * sent. Setting only MachineName sends a count of 0 and no pairs. Callers must pass only the
	 * five names handled here, or the count will not match the pairs written.
	 */
	private void sendSetClientInfo(Properties info) throws SQLException {
		synchronized(messageCount) {
			outMessage.wire.writeHeader(SET_CLIENT_INFO_PROPERTIES);
			// MachineName has no code on the server: it is kept here only and not counted
			outMessage.wire.set(info.size() - (info.containsKey("MachineName") ? 1 : 0));
			if (info.containsKey("ApplicationName")) {
				outMessage.wire.set(13);
				outMessage.wire.set(info.getProperty("ApplicationName"));
			}
			if (info.containsKey("ClientHostname")) {
				outMessage.wire.set(12);
				outMessage.wire.set(info.getProperty("ClientHostname"));
			}
			if (info.containsKey("ClientUser")) {
				outMessage.wire.set(11);
				outMessage.wire.set(info.getProperty("ClientUser"));
			}
			if (info.containsKey("UserInfo")) {
				outMessage.wire.set(20);
				outMessage.wire.set(info.getProperty("UserInfo"));
			}
			outMessage.send(messageCount.getCount());
			inMessage.readHeader(0, 0, ALLOW_ERROR_0);
		}
	}
	
	public void setSQLDialect(int dialect)
	{
		this.sqlDialect = dialect;
	}
	
	public int getSQLDialect()
	{
		return this.sqlDialect;
	}
	
	/**
	 * Records only values that differ from the current ones; a null value is stored as "". The
	 * local clientInfo is updated here, before the server is told.
	 */
	private void modifyClientInfo(String name, Properties properties, Properties info) {
		String oldValue,value;
		if (properties.containsKey(name)) {
			value = properties.getProperty(name);
			if (value == null) {
				value = "";
			}
			oldValue = clientInfo.getProperty(name);
			if (!value.equals(oldValue)) {
				clientInfo.put(name, value);
				info.put(name, value);
			}
		}
	}
	
	synchronized int getServerCursorNumber() {
		int cursorNumber;
		// A recycled number is handed out once and then cleared. Before protocol 44 recycled
		// numbers are ignored and the counter keeps rising.
		if (protocolVersion >= 44 && recycledServerCursorNumber != -1) {
			cursorNumber = recycledServerCursorNumber;
			recycledServerCursorNumber = -1;
		} else {
			nextServerCursorNumber++;
			cursorNumber = nextServerCursorNumber;
		}
		return cursorNumber;
	}
	
	public boolean isTwoFactorEnabled() throws Exception {
		if (protocolVersion < 48) {
			return false;
		}
		boolean enabled;
		synchronized(messageCount) {
			outMessage.wire.writeHeader(IS_TWO_FACTOR_ENABLED);
			outMessage.send(messageCount.getCount());
			inMessage.readHeader(0, 0, ALLOW_ERROR_0);
			enabled = inMessage.wire.getBoolean();
		}
		return enabled;
	}
	
	public void sendTwoFactorToken(String tokenName) throws Exception {
		if (protocolVersion < 48) {
			throw new Exception("Unsupported for protocol versions < 48");
		}
		synchronized(messageCount) {
			outMessage.wire.writeHeader(SEND_TWO_FACTOR_TOKEN);
			outMessage.wire.set(tokenName);
			outMessage.send(messageCount.getCount());
			inMessage.readHeader(0, 0, ALLOW_ERROR_0);
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Scroll-sensitive is downgraded to scroll-insensitive, with a warning added to the
		// connection.
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
			addWarning(new SQLWarning("createStatement called with TYPE_SCROLL_SENSITIVE which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
			resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
		CacheStatement stmt = (CacheStatement)getStatement(statementPool, resultSetType, resultSetConcurrency);
		if (stmt == null) {
			stmt = new CacheStatement(this, resultSetType, resultSetConcurrency, null);
		}
		return stmt;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
			addWarning(new SQLWarning("prepareStatement called with TYPE_SCROLL_SENSITIVE which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
			resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
		CachePreparedStatement stmt = (CachePreparedStatement)getStatement(preparedStatementPool, resultSetType, resultSetConcurrency);
		if (stmt == null) {
			return new CachePreparedStatement(this, resultSetType, resultSetConcurrency, sql, null);
		}
		stmt.prepare(sql);
		return stmt;
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Callable statements are always forward-only and read-only. Any other setting adds a
		// warning and is replaced.
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
			addWarning(new SQLWarning("prepareCall called with unsupported result set type: TYPE_FORWARD_ONLY used instead", "IM001"));
			resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		}
		if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
			addWarning(new SQLWarning("prepareCall called with CONCUR_UPDATABLE which is not supported: CONCUR_READ_ONLY used instead", "IM001"));
			resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		}
		CacheCallableStatement stmt = (CacheCallableStatement)getStatement(callableStatementPool, resultSetType, resultSetConcurrency);
		if (stmt == null) {
			return new CacheCallableStatement(this, sql);
		}
		stmt.prepare(sql);
		return stmt;
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	@Override
	public void setTypeMap(Map map) throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	@Override
	public int getHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		// Only CLOSE_CURSORS_AT_COMMIT is rejected. Other values are accepted and ignored, since
		// getHoldability always reports HOLD_CURSORS_OVER_COMMIT.
		if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability", "IM001");
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability", "IM001");
		}
		return createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability", "IM001");
		}
		return prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability", "IM001");
		}
		return prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int generatedKeys) throws SQLException {
		// "-1" asks for the generated key without naming a column. The other overloads pass a
		// single column index, as text, or a single column name.
		if (generatedKeys == Statement.RETURN_GENERATED_KEYS) {
			return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, "-1");
		}
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		// Exactly one key column is accepted, and an empty array is refused as well.
		if (columnIndexes.length != 1) {
			throw new SQLException("Only a single auto-generated key allowed", "IM001");
		}
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, Integer.toString(columnIndexes[0]));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		if (columnNames.length != 1) {
			throw new SQLException("Only a single auto-generated key allowed", "IM001");
		}
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, columnNames[0]);
	}

	/**
	 * A transaction's end drops its savepoints; each is released, so its statement is closed.
	 */
	private void releaseSavepoints() throws SQLException {
		// Each savepoint is released before the map is cleared.
		for (Savepoint s: savepoints.values()) ((CacheSavepoint)s).release();
		savepoints.clear();
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		// Savepoints are matched by identity. Removing during the key iteration is safe only
		// because the method returns immediately afterwards.
		for (String name: savepoints.keySet()) {
			if (savepoint == savepoints.get(name)) {
				savepoints.remove(name);
				((CacheSavepoint)savepoint).release();
				return;
			}
		}
		throw new SQLException("Savepoint does not exist/already released");
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		if (autoCommit) {
			throw new SQLException("Cannot set savepoint when autocommit is on");
		}
		String name;
		// Generated names are "SAV" + id + "PT", so the third one is "SAV3PT". The id goes up even
		// when the name is taken, and a user savepoint named "SAV4PT" makes the fourth generated
		// one fail. Named savepoints get the id -1.
		savepointId++;
		name = "SAV" + savepointId + "PT";
		if (savepoints.containsKey(name)) {
			throw new SQLException("Savepoint " + name + " already exists");
		}
		Savepoint savepoint = new CacheSavepoint(this, name, savepointId);
		savepoints.put(name, savepoint);
		return savepoint;
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		if (autoCommit) {
			throw new SQLException("Cannot set savepoint when autocommit is on");
		}
		if (savepoints.containsKey(name)) {
			throw new SQLException("Savepoint " + name + " already exists");
		}
		Savepoint savepoint = new CacheSavepoint(this, name, -1);
		savepoints.put(name, savepoint);
		return savepoint;
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		if (autoCommit) {
			throw new SQLException("Cannot rollback to savepoint when autocommit is on");
		}
		// The savepoint stays registered after a rollback to it.
		if (!savepoints.containsValue(savepoint)) {
			throw new SQLException("Savepoint does not exist");
		}
		((CacheSavepoint)savepoint).rollback();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		if (timeout < 0) {
			throw new SQLException("Timeout cannot be negative");
		}
		if (closed) {
			return false;
		}
		try {
			// A timeout of 0 waits without limit. On failure the method returns false and the
			// socket keeps this timeout, because the reset below is skipped.
			socket.setSoTimeout(timeout * 1000);
			synchronized (messageCount) {
				outMessage.wire.writeHeader(PING);
				outMessage.send(messageCount.getCount());
				inMessage.readHeader(0, 0, ALLOW_ERROR_0);
			}
			socket.setSoTimeout(0);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return (String)clientInfo.get(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Returns the live Properties object this connection updates, not a copy.
		return clientInfo;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	@Override
	public Clob createClob() throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		if (closed) {
			throw new SQLClientInfoException();
		}
		// Names other than the connection's known ones and UserInfo are ignored without error. The
		// local value changes only after the server has accepted it.
		if (!clientInfo.containsKey(name) && !name.equals("UserInfo")) {
			return;
		}
		if (value == null) {
			value = "";
		}
		String oldValue = clientInfo.getProperty(name);
		if (value.equals(oldValue)) {
			return;
		}
		Properties info = new Properties();
		info.put(name, value);
		try {
			sendSetClientInfo(info);
		} catch (Exception ex) {
			throw new SQLClientInfoException();
		}
		clientInfo.put(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		if (closed) {
			throw new SQLClientInfoException();
		}
		// An empty map returns early, but a map whose values are all unchanged still sends a
		// message with a count of 0.
		if (properties.isEmpty()) {
			return;
		}
		Properties info = new Properties();
		modifyClientInfo("ApplicationName", properties, info);
		modifyClientInfo("ClientHostname", properties, info);
		modifyClientInfo("ClientUser", properties, info);
		modifyClientInfo("MachineName", properties, info);
		modifyClientInfo("UserInfo", properties, info);
		try {
			sendSetClientInfo(info);
		} catch (Exception ex) {
			throw new SQLClientInfoException();
		}
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

    // Do not change "length" calculation (it has to be +14)
	public final int xepCallError(byte[] data, int length) throws Exception {
		// These XEP calls write straight to the raw stream, without the message counter or the
		// messageCount lock. data must hold at least length + 14 bytes.
		outMessage.outputStream.write(data, 0, length+14);
		outMessage.outputStream.flush();
		return inMessage.readHeaderXEP(false);
	}
	
    // Do not change "length" calculation (it has to be +14)
	public final byte[] xepCallReturn(byte[] data, int length) throws Exception {
		outMessage.outputStream.write(data, 0, length+14);
		outMessage.outputStream.flush();
		return inMessage.readBytesXEP();
	}
	
    // Do not change "length" calculation (it has to be +14)
	public final void xepCall(byte[] data, int length) throws Exception {
		outMessage.outputStream.write(data, 0, length+14);
		outMessage.outputStream.flush();
	}

	public final String getHostAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

    // UNSUPPORTED METHODS

	@Override
	public void abort(Executor executor) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	@Override
	public String getSchema() throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}
}
