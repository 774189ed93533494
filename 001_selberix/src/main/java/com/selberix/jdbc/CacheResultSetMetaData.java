package com.selberix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** 
 * A class for retrieving metadata information about a ResultSet using JDBC.
 */
public class CacheResultSetMetaData
	extends com.selberix.jdbc.CacheWrapper
	implements ResultSetMetaData {
	private CacheStatement statement;

	/**
	 * Metadata is read live from the statement, so the columns reflect the statement's current
	 * state.
	 */
	CacheResultSetMetaData(CacheStatement stmt) throws SQLException {
		statement = stmt;
	}

	/**
	 * Return the column count.
	 * 
	 * @return The # of columns.
	 */
	public synchronized int getColumnCount() throws SQLException {
		return statement.columns.size();
	}

	/**
	 * Return <code>true</code> if the column is an auto-increment type.
	 * 
	 * @param column The column number.
	 * @return <code>true</code> if the column is an auto-increment type.
	 */
	public boolean isAutoIncrement(int column) throws SQLException {
		// Column numbers are 1-based, and anything outside 1..column count fails with SQLState
		// S1002.
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.isAutoIncrement(column);
	}

	/**
	 * Return <code>true</code> if the column is case sensitive.
	 * 
	 * @param column The column number.
	 * @return <code>true</code> if the column is case sensitive.
	 */
	public boolean isCaseSensitive(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.isCaseSensitive(column);
	}

	/**
	 * Return <code>true</code> if the column is a currency type.
	 * 
	 * @param column The column number.
	 * @return <code>true</code> if the column is a currency type.
	 */
	public synchronized boolean isCurrency(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		// Servers with protocol 40 or lower have no currency flag, so every NUMERIC column is
		// reported as currency.
		if (statement.connection.protocolVersion > 40)
			return statement.isCurrency(column);
		// Support the Cache "emulated" currency type.
		return(statement.getColumnType(column) == Types.NUMERIC);
	}

	/**
	 * Return column nullability information for a column.
	 * @param column The column number.
	 * @return The column nullability.
	 * @see #columnNoNulls
	 * @see #columnNullable
	 * @see #columnNullableUnknown
	 */
	public synchronized int isNullable(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.getColumnNullable(column);
	}

	/**
	 * Return <code>true</code> if the column is a signed, numeric type.
	 * @param column The column number.
	 * @return <code>true</code> if the column is a signed, numeric type.
	 */
	public synchronized boolean isSigned(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		// Only numeric types are signed; BIT and all non-numeric types report false.
		switch (statement.getColumnType(column)) {
			case Types.NUMERIC :
			case Types.DECIMAL :
			case Types.FLOAT :
			case Types.REAL :
			case Types.DOUBLE :
			case Types.BIGINT :
			case Types.TINYINT :
			case Types.SMALLINT :
			case Types.INTEGER :
				return true;
		}
		return false;
	}

	/**
	 * Return the expected column display size, in characters.
	 * @param column The column number.
	 * @return The display size.
	 */
	public synchronized int getColumnDisplaySize(int column)
		throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		// Fixed widths cover the longest text form, for example SMALLINT -32768 is 6 characters
		// and INTEGER -2147483648 is 11.
		switch (statement.getColumnType(column)) {
			case Types.BIT :
				return 5;
			case Types.TINYINT :
				return 4;
			case Types.SMALLINT :
				return 6;
			case Types.NUMERIC :
			case Types.DECIMAL :
				// Precision plus two leaves room for a sign and a decimal point, so precision 10
				// gives 12.
				return statement.getColumnPrecision(column) + 2;
			case Types.INTEGER :
				return 11;
			case Types.BIGINT :
				return 20;
			case Types.FLOAT :
			case Types.DOUBLE :
				return 22;
			case Types.REAL :
				return 13;
			case Types.TIMESTAMP :
				// 19 fits "yyyy-mm-dd hh:mm:ss" with no fractional seconds.
				return 19;
			case Types.DATE :
				return 10;
			case Types.TIME :
				return 8;
		}
		// Other types, such as character types, use their precision as the display width.
		return statement.getColumnPrecision(column);
	}

	/**
	 * Return the suggested column label.
	 * @param column The column number.
	 * @return The suggested column label.
	 */
	public synchronized String getColumnLabel(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.getColumnLabel(column);
	}

	/**
	 * Return column name.
	 * @param column The column number.
	 * @return The column name.
	 */
	public synchronized String getColumnName(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.getColumnName(column);
	}

	/**
	 * Return schema name of one table referenced by select statement.
	 * @param column The column number.
	 * @return The schema name.
	 */
	public String getSchemaName(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.getColumnSchemaName(column);
	}
	
	/**
	 * Return the specified column's precision.
	 * @param column The column number.
	 * @return The precision.
	 */
	public synchronized int getPrecision(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.getColumnPrecision(column);
	}

	/**
	 * Return the specified column's scale.
	 * @param column The column number.
	 * @return The column's scale.
	 */
	public synchronized int getScale(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.getColumnScale(column);
	}

	/**
	 * Return the column's table name.
	 * @param column The column number.
	 * @return The table name.
	 */
	public synchronized String getTableName(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.getColumnTableName(column);
	}

	/**
	 * Return the column's catalog name.
	 * @param column The column number.
	 * @return The catalog name.
	 */
	public String getCatalogName(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		// Cache does not support catalogs.
		return "";
	}

	/**
	 * Return the specified column's type as an SQLType.
	 * @param column The column number.
	 * @return An SQL type.
	 * @see CacheTypes
	 * @see java.sql.Types
	 */
	public synchronized int getColumnType(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.getColumnType(column);
	}

	/**
	 * Return the specified column's type as an SQL type name.
	 * @param column The column number.
	 * @return The column's SQL type name.
	 */
	public synchronized String getColumnTypeName(int column)
		throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		// Types not listed here come back as "UNKNOWN TYPE".
		switch (statement.getColumnType(column)) {
			case Types.BIGINT :
				return "BIGINT";
			case Types.CHAR :
				return "CHAR";
			case Types.BINARY :
				return "BINARY";
			case Types.VARBINARY :
				return "VARBINARY";
			case Types.BIT :
				return "BIT";
			case Types.TINYINT :
				return "TINYINT";
			case Types.VARCHAR :
				return "VARCHAR";
			case Types.DATE :
				return "DATE";
			case Types.TIME :
				return "TIME";
			case Types.TIMESTAMP :
				return "TIMESTAMP";
			case Types.NUMERIC :
				return "NUMERIC";
			case Types.DECIMAL :
				return "DECIMAL";
			case Types.INTEGER :
				return "INTEGER";
			case Types.SMALLINT :
				return "SMALLINT";
			case Types.REAL :
				return "REAL";
			case Types.FLOAT :
				return "FLOAT";
			case Types.DOUBLE :
				return "DOUBLE";
			case Types.LONGVARBINARY :
				return "LONGVARBINARY";
			case Types.LONGVARCHAR :
				return "LONGVARCHAR";
		}
		return "UNKNOWN TYPE";
	}

	/**
	 * Return <code>true</code> if the column is definitely read-only.
	 * @param column The column number.
	 * @return <code>true</code> if the column is definitely read-only.
	 */
	public boolean isReadOnly(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return statement.isReadOnly(column);
	}

	/**
	 * Return <code>true</code> if the column is searchable.
	 * @param column The column number.
	 * @return <code>true</code> if the column is searchable.
	 */
	public boolean isSearchable(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		// Long character and binary columns cannot be searched; every other type reports true.
		switch (statement.getColumnType(column)) {
			case Types.LONGVARBINARY :
			case Types.LONGVARCHAR :
				return false;
		}
		return true;
	}

	/**
	 * Return <code>true</code> if the column is writable.
	 * @param column The column number.
	 * @return <code>true</code> if the column is writable.
	 */
	public boolean isWritable(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		return !statement.isReadOnly(column);
	}

	/**
	 * Return <code>true</code> if writing a column will succeed.
	 * @param column The column number.
	 * @return <code>true</code> if writing a column will succeed.
	 */
	public boolean isDefinitelyWritable(int column) throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		// This gives the same answer as isWritable, since both depend only on the read-only flag.
		return !statement.isReadOnly(column);
	}

	/**
	 * Return the <code>Class</code> name to use to map a columns values.
	 * @param column The column number.
	 * @return The class name to use in <code>getObject()</code>.
	 */
	public synchronized String getColumnClassName(int column)
		throws SQLException {
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number", "S1002", 463);
		switch (statement.getColumnType(column)) {
			case Types.NUMERIC :
			case Types.DECIMAL :
				return "java.math.BigDecimal";
			case Types.BIT :
				return "java.lang.Boolean";
			case Types.BINARY :
			case Types.VARBINARY :
			case Types.LONGVARBINARY :
				// The class name is the JVM's name for byte[], which Class.forName loads.
				return "[B";
			case Types.TINYINT :
			case Types.INTEGER :
			case Types.SMALLINT :
				return "java.lang.Integer";
			case Types.BIGINT :
				return "java.lang.Long";
			case Types.REAL :
				return "java.lang.Float";
			case Types.FLOAT :
			case Types.DOUBLE :
				return "java.lang.Double";
			case Types.VARCHAR :
			case Types.LONGVARCHAR :
			case Types.CHAR :
				return "java.lang.String";
			case Types.DATE :
				return "java.sql.Date";
			case Types.TIME :
				return "java.sql.Time";
			case Types.TIMESTAMP :
				return "java.sql.Timestamp";
		}
		// Unmapped types fall back to String.
		return "java.lang.String";
	}
}
