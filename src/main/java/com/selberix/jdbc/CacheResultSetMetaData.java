/*
 * Answers JDBC column metadata for a statement's result set by checking the 1-based column index
 * against the statement's column list, then either asking the statement or working the answer out
 * from the column's java.sql.Types code. Three static helpers turn a type code into signedness, a
 * type name and a Java class name. Every per-column method runs the range check first, so a bad
 * index raises SQLException state S1002 before the statement is touched. Only the statement
 * reference is kept, so answers follow whatever statement.columns holds at call time.
 */
package com.selberix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class CacheResultSetMetaData extends CacheWrapper implements ResultSetMetaData {

    private CacheStatement statement;

    CacheResultSetMetaData(CacheStatement stmt)
    throws SQLException {
        statement = stmt;
    }

    /**
     * Valid indexes run from 1 to columns.size(); with 3 columns, both 0 and 4 throw with vendor
     * code 463.
     */
    private void checkColumnRange( int column ) throws SQLException {
        if (column > 0 && column <= statement.columns.size()) return;
        throw new SQLException("Invalid column number.", "S1002", 463);
    }

    /**
     * The count comes straight from the statement's column list, so an empty list yields 0 and
     * every per-column call then fails the range check.
     */
    public synchronized int getColumnCount() throws SQLException {
        return statement.columns.size();
    }


    public boolean isAutoIncrement( int column )
	   throws SQLException {
        checkColumnRange(column);
        return statement.isAutoIncrement(column);
    }

    public boolean isCaseSensitive( int column )
	   throws SQLException {
        checkColumnRange(column);
        return statement.isCaseSensitive( column);
    }

    public synchronized boolean isCurrency( int column )
	   throws SQLException   {
        checkColumnRange(column);
        // Protocol versions above 40 ask the statement; at 40 or below only NUMERIC counts as
        // currency, so a DECIMAL column reports false there.
        if ( statement.connection.protocolVersion > 40)
            return statement.isCurrency(column);
        else
            // older protocols: NUMERIC columns are treated as currency
            return statement.getColumnType(column) == Types.NUMERIC;
    }


    public synchronized int isNullable( int column )
	   throws SQLException {
        checkColumnRange(column);
        return statement.getColumnNullable(column);
    }

    public synchronized boolean isSigned( int column )
	   throws SQLException       {
        checkColumnRange(column);
        return signedType(statement.getColumnType(column));
    }

    public synchronized int getColumnDisplaySize( int column )
	   throws SQLException   {
        checkColumnRange(column);
        // Fixed widths for integer types equal the length of their most negative value with its
        // sign: TINYINT -128 is 4, SMALLINT -32768 is 6, INTEGER -2147483648 is 11, BIGINT
        // -9223372036854775808 is 20.
        switch ( statement.getColumnType(column) ) {
        case Types.BIT:             // -7
            return 5;
        case Types.TINYINT:		// -6
            return 4;
        case Types.SMALLINT:		// 5
            return 6;
        case Types.INTEGER:			// 4
            return 11;
            case Types.BIGINT:             //-5
                return 20;
        case Types.NUMERIC:			// 2
        case Types.DECIMAL:			// 3
                                // Exact numerics add 2 to the precision, so a precision-10 column
                                // reports a width of 12.
                                return statement.getColumnPrecision(column) + 2;
        case Types.REAL:			// 7
            return 13;
        case Types.FLOAT:			// 6
        case Types.DOUBLE:			// 8
            return 22;
        // DATE 10 matches the yyyy-mm-dd form and TIME 8 matches hh:mm:ss; TIMESTAMP 19 allows no
        // fractional seconds.
        case Types.DATE:			// 91
            return 10;
        case Types.TIME:			// 92
            return 8;
        case Types.TIMESTAMP:		// 93
            return 19;
        default:
            // Any type not listed, such as CHAR or VARCHAR, reports its precision as its display
            // width.
            return statement.getColumnPrecision(column);
        }
    }


    public synchronized String getColumnLabel( int column )
	   throws SQLException    {
        checkColumnRange(column);
        return statement.getColumnLabel(column);
    }


    public synchronized String getColumnName( int column )
	   throws SQLException {
        checkColumnRange(column);
        return statement.getColumnName(column);
    }


    public String getSchemaName( int column )
	   throws SQLException {
        checkColumnRange(column);
        return statement.getColumnSchemaName(column);
    }



    public synchronized int getPrecision( int column )
	   throws SQLException {
        checkColumnRange(column);
        return statement.getColumnPrecision(column);
    }

    public synchronized int getScale( int column )
	   throws SQLException {
        checkColumnRange(column);
        return statement.getColumnScale(column);
    }


    public synchronized String getTableName( int column )
	   throws SQLException {
        checkColumnRange(column);
        return statement.getColumnTableName(column);
    }

    public String getCatalogName( int column )
	   throws SQLException {
        checkColumnRange(column);
        // The catalog is always the empty string, but only after the index passes the range check.
        return "";
    }


    public synchronized int getColumnType( int column )
	   throws SQLException       {
        checkColumnRange(column);
        return statement.getColumnType(column);
    }


    public synchronized String getColumnTypeName( int column )
	   throws SQLException {
        checkColumnRange(column);
        // Type codes missing from typeName's switch come back as "UNKNOWN TYPE" rather than an
        // error.
        return typeName(statement.getColumnType(column));
    }

    public boolean isReadOnly( int column )
	   throws SQLException        {
        checkColumnRange(column);
        return statement.isReadOnly(column);
    }

    public boolean isSearchable( int column )
	   throws SQLException {
        checkColumnRange(column);
        // Only LONGVARCHAR and LONGVARBINARY report not searchable; every other type, including
        // binary and date types, reports true.
        switch ( statement.getColumnType(column) ) {
        case Types.LONGVARCHAR:
        case Types.LONGVARBINARY:
            return false;
        default:
            return true;
        }
    }

    public boolean isWritable( int column )
	   throws SQLException       {
        checkColumnRange(column);
        // isWritable and isDefinitelyWritable both just negate isReadOnly, so the two always give
        // the same answer.
        return !(statement.isReadOnly(column));
    }

    public boolean isDefinitelyWritable( int column )
	   throws SQLException {
        checkColumnRange(column);
        return !(statement.isReadOnly(column));
    }

    public synchronized String getColumnClassName( int column )
	   throws SQLException {
        checkColumnRange(column);
        return className(statement.getColumnType(column));
    }

    /**
     * BIT, the character types and the date and time types all fall to the default and count as
     * unsigned.
     */
    static boolean signedType( int type ) {
        switch ( type ) {
        case Types.NUMERIC: 		// 2
        case Types.DECIMAL: 		// 3
        case Types.TINYINT: 		// -6
        case Types.SMALLINT: 		// 5
        case Types.INTEGER: 		// 4
        case Types.BIGINT: 		// -5
        case Types.FLOAT: 		// 6
        case Types.REAL: 		// 7
        case Types.DOUBLE: 		// 8
            return true;
        default: return false;
        }
    }

    /**
     * The switch covers the same codes as className apart from the fallback; any other code,
     * including types such as BLOB or CLOB, gets the placeholder name.
     */
    static String typeName( int type ) {
        switch ( type ) {
        case Types.BIT:
            return "BIT";
        case Types.TINYINT:
            return "TINYINT";
        case Types.SMALLINT:
            return "SMALLINT";
        case Types.INTEGER:
            return "INTEGER";
        case Types.BIGINT:
            return "BIGINT";
        case Types.NUMERIC:
            return "NUMERIC";
        case Types.DECIMAL:
            return "DECIMAL";
        case Types.REAL:
            return "REAL";
        case Types.FLOAT:
            return "FLOAT";
        case Types.DOUBLE:
            return "DOUBLE";
        case Types.DATE:
            return "DATE";
        case Types.TIME:
            return "TIME";
        case Types.TIMESTAMP:
            return "TIMESTAMP";
        case Types.CHAR:
            return "CHAR";
        case Types.VARCHAR:
            return "VARCHAR";
        case Types.LONGVARCHAR:
            return "LONGVARCHAR";
        case Types.VARBINARY:
            return "VARBINARY";
        case Types.LONGVARBINARY:
            return "LONGVARBINARY";
        case Types.BINARY:
            return "BINARY";
        default:
            return "UNKNOWN TYPE";
        }
    }

    /**
     * Binary types map to "[B", the JVM class name of byte[]; TINYINT and SMALLINT share Integer
     * with INTEGER, and unlisted types fall back to java.lang.String.
     */
    static String className( int type ) {
        switch ( type ) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return "java.lang.String";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return "[B";
        case Types.NUMERIC:
        case Types.DECIMAL:
            return "java.math.BigDecimal";
        case Types.BIT:
            return "java.lang.Boolean";
        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            return "java.lang.Integer";
        case Types.BIGINT:
            return "java.lang.Long";
        case Types.REAL:
            return "java.lang.Float";
        case Types.FLOAT:
        case Types.DOUBLE:
            return "java.lang.Double";
        case Types.DATE:
            return "java.sql.Date";
        case Types.TIME:
            return "java.sql.Time";
        case Types.TIMESTAMP:
            return "java.sql.Timestamp";
        default: return "java.lang.String";
        }
    }
}
