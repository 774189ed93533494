/*
 * Answers the JDBC metadata questions of one connection in two ways. Most methods return fixed
 * values, or read what the connection holds (serverVersion, delimitedIds,
 * supportedIsolationLevels, url, user) and driver facts from VersionInfo. The catalog calls build
 * a request with start, which opens a new forward-only, read-only CacheStatement and writes the
 * header and String arguments. Some then add integer items before send writes the message and
 * reads the reply's header and column metadata while holding the connection's messageCount lock.
 * The rows are then read by the CacheResultSet that send wraps around that statement.
 */
package com.selberix.jdbc;

import com.selberix.util.VersionInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Metadata of a connection. The facts come from the connect reply (server version, delimited
 * identifiers, isolation levels), from VersionInfo and from what the driver itself does; the
 * catalog calls are asked of the server with the JDBC_* messages and come back as result sets.
 * <p>
 * A catalog request has header id 0 and carries the arguments of the JDBC method in their order:
 * each String as a string item (null as the NULL item), each int and boolean as an integer item
 * (true = 1, false = 0), a String[] or int[] as the integer count (-1 for null) followed by that
 * many string or integer items. The reply holds the column metadata and then all rows, like a query
 * result; error 100 means that no more rows follow.
 */
public class CacheDatabaseMetaData extends CacheWrapper implements DatabaseMetaData {

	// Keywords of the driver's SQL preparser that are not SQL:2003 keywords
	private static final String SQL_KEYWORDS = "%CHECKPRIV,%CONTAINS,%CONTAINSTERM,%SQLUPPER,%STARTSWITH,LOCK,TOP,UNLOCK,USE";

	/**
	 * The connection every answer is read from and every catalog request is sent on; it is set
	 * once by the constructor, and its fields are read at call time, so values such as
	 * serverVersion are those the connection holds when the method runs.
	 */
	private CacheConnection connection;

	CacheDatabaseMetaData(CacheConnection conn) {
		connection = conn;
	}

	/**
	 * start a catalog request on a statement of its own and write the String arguments
	 */
	private CacheStatement start(byte[] code, String... args) throws SQLException {
		// The closed check comes before any statement is created, so a catalog call on a closed
		// connection fails with SQLState 08003 before anything is written.
		if (connection.isClosed()) {
			throw new SQLException("Connection not open", "08003");
		}
		// Each catalog call gets a statement of its own rather than one of the caller's, so its
		// cursor number and input list serve only the result set built on it.
		CacheStatement statement = new CacheStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
		// Only the String arguments are written here, in the order given; callers with int,
		// boolean or array arguments write those items after start returns and before send, which
		// keeps the order the server reads them in.
		statement.output.wire.writeHeader(0, code);
		for (String arg : args) {
			statement.output.wire.set(arg);
		}
		return statement;
	}

	/**
	 * send the request and read its reply as the statement's result set
	 */
	private ResultSet send(CacheStatement statement) throws SQLException {
		// Sending and reading the reply both happen under the connection's messageCount lock, so
		// no other thread's message on this connection can get between this request and its reply;
		// getCount supplies the count sent with the message.
		synchronized(connection.messageCount) {
			statement.output.send(connection.messageCount.getCount());
			// ALLOW_ERROR_100 lets readHeader hand back error 100 as its return value instead of
			// failing; since that code means the reply already holds every row, fetchDone is set
			// so the result set does not ask the server for more.
			int error = statement.input.readHeader(0, 0, CacheConnection.ALLOW_ERROR_100);
			if (error == CacheConnection.ALLOW_ERROR_100) {
				statement.fetchDone = true;
			}
			// The column metadata is read here, still inside the lock, so the input list is left
			// on the first row, where the CacheResultSet constructor expects it.
			statement.columnInfo(statement.input.wire);
		}
		return new CacheResultSet(statement);
	}

	/**
	 * Shortcut for catalog calls whose arguments are all Strings: start and send with nothing
	 * written in between.
	 */
	private ResultSet request(byte[] code, String... args) throws SQLException {
		return send(start(code, args));
	}

	/**
	 * the n-th number (0 = first) of the dotted version number in the server's version string,
	 * 0 if there is none
	 */
	private int serverVersionNumber(int n) {
		// A missing version string gives 0 for every n, as does a string without any digits.
		String version = connection.serverVersion;
		if (version == null) {
			return 0;
		}
		int i = 0;
		// Skips the leading words, so for a string such as "DB 12.4.1" the scan starts at the '1'
		// of "12".
		while (i < version.length() && !Character.isDigit(version.charAt(i))) {
			i++;
		}
		while (true) {
			int start = i;
			// Reads one run of digits; with "DB 12.4.1" and n = 1 the first pass reads "12", finds
			// the dot and steps past it, and the second pass reads "4" and returns 4.
			while (i < version.length() && Character.isDigit(version.charAt(i))) {
				i++;
			}
			// No digit where a number should start, as after "12.x", gives 0.
			if (start == i) {
				return 0;
			}
			if (n == 0) {
				return Integer.parseInt(version.substring(start, i));
			}
			// A further number needs a dot with at least one character after it; "DB 12." and "DB
			// 12" with n = 1 both give 0 here.
			if (i + 1 >= version.length() || version.charAt(i) != '.') {
				return 0;
			}
			i++;
			n--;
		}
	}

	// What the connection knows

	public Connection getConnection() throws SQLException {
		// Returns the connection this metadata was made from.
		return connection;
	}

	public String getURL() throws SQLException {
		// The url and user are the values the connection holds; no request goes to the server for
		// them.
		return connection.url;
	}

	public String getUserName() throws SQLException {
		return connection.user;
	}

	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	/**
	 * the words of the server's version string before its version number
	 */
	public String getDatabaseProductName() throws SQLException {
		String version = connection.serverVersion;
		// Without a version string there is no product name either, so null is returned.
		if (version == null) {
			return null;
		}
		int i = 0;
		// Same leading scan as serverVersionNumber, stopping at the first digit.
		while (i < version.length() && !Character.isDigit(version.charAt(i))) {
			i++;
		}
		String name = version.substring(0, i).trim();
		// When the string starts with a digit, or has only blanks before it, the trimmed name is
		// empty and the whole version string is returned instead: "DB 12.4" gives "DB", "12.4"
		// gives "12.4".
		return name.length() > 0 ? name : version;
	}

	public String getDatabaseProductVersion() throws SQLException {
		return connection.serverVersion;
	}

	public int getDatabaseMajorVersion() throws SQLException {
		// Major and minor versions are the first and second numbers of the server's version
		// string, each 0 when the string does not have it.
		return serverVersionNumber(0);
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return serverVersionNumber(1);
	}

	public String getDriverName() throws SQLException {
		// The fully qualified name of the driver class serves as the driver name.
		return CacheDriver.class.getName();
	}

	public String getDriverVersion() throws SQLException {
		// The driver's version string and numbers come from VersionInfo, not from the server.
		return VersionInfo.getClientVersion();
	}

	public int getDriverMajorVersion() {
		return VersionInfo.getMajorVersion();
	}

	public int getDriverMinorVersion() {
		return VersionInfo.getMinorVersion();
	}

	public int getJDBCMajorVersion() throws SQLException {
		return VersionInfo.getJDBCMajorVersion();
	}

	public int getJDBCMinorVersion() throws SQLException {
		return VersionInfo.getJDBCMinorVersion();
	}

	/**
	 * a double quote when the server reported delimited identifiers at connect, else a space
	 * (the preparser then takes "..." as a string literal)
	 */
	public String getIdentifierQuoteString() throws SQLException {
		// Only the value 1 counts as delimited identifiers; any other value gives the space, which
		// JDBC reads as identifier quoting not being supported.
		return connection.delimitedIds == 1 ? "\"" : " ";
	}

	public String getSQLKeywords() throws SQLException {
		// The keyword list is the constant of this class; the server is not asked.
		return SQL_KEYWORDS;
	}

	// Transactions: READ_UNCOMMITTED (the default) and READ_COMMITTED unless the server said it has
	// only one level (CacheConnection.setTransactionIsolation)

	public boolean supportsTransactions() throws SQLException {
		return true;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		// READ_UNCOMMITTED is supported whatever the server reported.
		if (level == Connection.TRANSACTION_READ_UNCOMMITTED) {
			return true;
		}
		// READ_COMMITTED is refused only when the connect reply said the server has a single
		// level; every other level, such as REPEATABLE_READ, SERIALIZABLE or NONE, gives false.
		return level == Connection.TRANSACTION_READ_COMMITTED && connection.supportedIsolationLevels != 1;
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return true;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return true;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	public boolean supportsSavepoints() throws SQLException {
		return true;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	// Cursors are held over commit (the only holdability the connection takes) and rollback

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		// CLOSE_CURSORS_AT_COMMIT, or any other value, gives false.
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public int getResultSetHoldability() throws SQLException {
		// The answer comes from the connection at call time rather than a constant, so it follows
		// whatever holdability the connection reports.
		return connection.getHoldability();
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return true;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return true;
	}

	// Result sets: forward only and scroll insensitive (scroll sensitive is turned into that),
	// read only or updatable. Updates, deletes and inserts are not shown in an open result set
	// and rowUpdated/rowDeleted/rowInserted are always false.

	public boolean supportsResultSetType(int type) throws SQLException {
		// Only the two listed types count; TYPE_SCROLL_SENSITIVE gives false here.
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		// The concurrency is looked at only when the type itself is supported, so
		// (TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY) gives false.
		return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	// Statements

	public boolean supportsBatchUpdates() throws SQLException {
		return true;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return true;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return true;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return true;
	}

	/**
	 * getMoreResults(KEEP_CURRENT_RESULT) is not supported
	 */
	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return true;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return true;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return true;
	}

	public boolean supportsStatementPooling() throws SQLException {
		return true;
	}

	/**
	 * setCursorName does nothing
	 */
	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	/**
	 * Blob and Clob writes go to the server's stream
	 */
	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	public int getSQLStateType() throws SQLException {
		// sqlStateXOpen is the constant inherited from DatabaseMetaData, telling callers that
		// SQLState values follow the X/Open codes.
		return sqlStateXOpen;
	}

	// Catalogs are not supported (Connection.getCatalog is null); schemas are

	public String getCatalogTerm() throws SQLException {
		// Empty strings stand for no catalog term and no catalog separator.
		return "";
	}

	public String getCatalogSeparator() throws SQLException {
		return "";
	}

	public boolean isCatalogAtStart() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return true;
	}

	// Identifiers: stored as written, compared without regard to case; '%' may be part of a
	// name (the driver itself writes %ID)

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return true;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	public String getExtraNameCharacters() throws SQLException {
		return "%";
	}

	public String getSearchStringEscape() throws SQLException {
		// A backslash escapes '%' and '_' in the pattern arguments of the catalog calls, which go
		// to the server as the caller wrote them.
		return "\\";
	}

	// SQL the server takes: SQL-92 entry level (the driver claims JDBC compliance), outer joins
	// ({oj} escapes are part of the preparser's grammar). Escape functions ({fn}) are passed to
	// the server unchanged, so the driver knows no function names.

	public String getNumericFunctions() throws SQLException {
		return "";
	}

	public String getStringFunctions() throws SQLException {
		return "";
	}

	public String getSystemFunctions() throws SQLException {
		return "";
	}

	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	public boolean allProceduresAreCallable() throws SQLException {
		return false;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		// Sorting nulls low puts them first in ascending order and last in descending order; the
		// three other null-sort answers are false to match.
		return true;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	public boolean usesLocalFiles() throws SQLException {
		return false;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return true;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return true;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	public boolean supportsConvert() throws SQLException {
		return false;
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		// Every pair of types answers false, matching supportsConvert().
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return true;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return true;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return true;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return true;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return true;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return true;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return true;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return true;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return true;
	}

	public boolean supportsUnion() throws SQLException {
		return true;
	}

	public boolean supportsUnionAll() throws SQLException {
		return true;
	}

	// Limits: 0 = none or not known

	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	// Catalog calls, answered by the server

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		// As in every catalog call, the catalog argument is still sent although catalogs are not
		// supported; the server receives it as a String item like the others.
		return request(CacheConnection.JDBC_PROCEDURES, catalog, schemaPattern, procedureNamePattern);
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		return request(CacheConnection.JDBC_PROCEDURECOL, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		// The three Strings go first, then the type filter as a count followed by that many items.
		CacheStatement statement = start(CacheConnection.JDBC_TABLES, catalog, schemaPattern, tableNamePattern);
		if (types == null) {
			// A null types array is sent as count -1 with no items, while an empty array is sent
			// as count 0, so the server can tell "no filter" from "no types".
			statement.output.wire.set(-1);
		} else {
			// For types {"TABLE", "VIEW"} the message carries catalog, schemaPattern,
			// tableNamePattern, then 2, "TABLE", "VIEW".
			statement.output.wire.set(types.length);
			for (String type : types) {
				statement.output.wire.set(type);
			}
		}
		return send(statement);
	}

	public ResultSet getSchemas() throws SQLException {
		// The form without arguments sends two NULL items, the same request as getSchemas(null,
		// null).
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		return request(CacheConnection.JDBC_SCHEMAS, catalog, schemaPattern);
	}

	public ResultSet getCatalogs() throws SQLException {
		// Calls without arguments send just the header with their message code.
		return request(CacheConnection.JDBC_CATALOGS);
	}

	public ResultSet getTableTypes() throws SQLException {
		return request(CacheConnection.JDBC_TABLETYPES);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		return request(CacheConnection.JDBC_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		return request(CacheConnection.JDBC_COLUMNPRIV, catalog, schema, table, columnNamePattern);
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return request(CacheConnection.JDBC_TABLEPRIV, catalog, schemaPattern, tableNamePattern);
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		CacheStatement statement = start(CacheConnection.JDBC_BESTROWID, catalog, schema, table);
		// scope is written as an integer item and nullable as 1 or 0, after the catalog, schema
		// and table strings.
		statement.output.wire.set(scope);
		statement.output.wire.set(nullable);
		return send(statement);
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return request(CacheConnection.JDBC_VERSIONCOL, catalog, schema, table);
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return request(CacheConnection.JDBC_PRIMARYKEYS, catalog, schema, table);
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return request(CacheConnection.JDBC_IMPORTEDKEYS, catalog, schema, table);
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return request(CacheConnection.JDBC_EXPORTEDKEYS, catalog, schema, table);
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return request(CacheConnection.JDBC_CROSSREFERENCE, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
	}

	public ResultSet getTypeInfo() throws SQLException {
		return request(CacheConnection.JDBC_TYPEINFO);
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		CacheStatement statement = start(CacheConnection.JDBC_INDEXINFO, catalog, schema, table);
		// unique and approximate follow the three strings as integer items, each 1 or 0, in that
		// order.
		statement.output.wire.set(unique);
		statement.output.wire.set(approximate);
		return send(statement);
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		CacheStatement statement = start(CacheConnection.JDBC_UDTS, catalog, schemaPattern, typeNamePattern);
		// The int[] filter uses the same count-then-items layout as the String[] of getTables:
		// null gives -1, and an array {a, b} gives 2, a, b.
		if (types == null) {
			statement.output.wire.set(-1);
		} else {
			statement.output.wire.set(types.length);
			for (int type : types) {
				statement.output.wire.set(type);
			}
		}
		return send(statement);
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		return request(CacheConnection.JDBC_SUPER_TYPES, catalog, schemaPattern, typeNamePattern);
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return request(CacheConnection.JDBC_SUPER_TABLES, catalog, schemaPattern, tableNamePattern);
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		return request(CacheConnection.JDBC_GET_ATTRIBUTES, catalog, schemaPattern, typeNamePattern, attributeNamePattern);
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		return request(CacheConnection.JDBC_CLIENT_INFO_PROPERTIES);
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		return request(CacheConnection.JDBC_GET_FUNCTIONS, catalog, schemaPattern, functionNamePattern);
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		return request(CacheConnection.JDBC_GET_FUNCTION_COLUMNS, catalog, schemaPattern, functionNamePattern, columnNamePattern);
	}

	/**
	 * no message asks the server for pseudo columns
	 */
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		// Throws SQLState IM001 without touching the connection, whether it is open or closed.
		throw new SQLException("Not supported.", "IM001");
	}
}
