package com.selberix.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import com.selberix.jdbc.CacheStatement.Parameter;

/**
 * Describes the parameters of a prepared statement from its parameter list. Literals that the
 * preparser replaced by parameters are not counted, so the numbering is the one the caller uses
 * with the setters.
 */
public class CacheParameterMetaData extends CacheWrapper implements ParameterMetaData {

    private List<Parameter> parameters;

    CacheParameterMetaData(List<Parameter> params) {
        parameters = params;
    }

    /**
     * Maps a 1-based parameter number to its descriptor, skipping replaced literals.
     */
    private Parameter getParameter( int param ) throws SQLException {
        synchronized (parameters) {
            int k = 0;
            for (int j = 0; j < parameters.size(); j++) {
                Parameter par = parameters.get(j);
                if (par.mode == Parameter.REPLACED_LITERAL)
                    continue;
                if (++k == param)
                    return par;
            }
        }
        throw new SQLException("Invalid parameter number: " + param, "S1093", 466);
    }

    public int getParameterCount() throws SQLException {
        int count = 0;
        synchronized (parameters) {
            for (int j = 0; j < parameters.size(); j++)
                if (parameters.get(j).mode != Parameter.REPLACED_LITERAL)
                    count++;
        }
        return count;
    }

    public int isNullable( int param ) throws SQLException {
        // The server's codes 0, 1 and 2 are the JDBC no-nulls, nullable and unknown values.
        return getParameter(param).nullable;
    }

    public boolean isSigned( int param ) throws SQLException {
        switch ( getParameter(param).type ) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return true;
        default: return false;
        }
    }

    public int getPrecision( int param ) throws SQLException {
        return getParameter(param).precision;
    }

    public int getScale( int param ) throws SQLException {
        return getParameter(param).scale;
    }

    public int getParameterType( int param ) throws SQLException {
        return getParameter(param).type;
    }

    public String getParameterTypeName( int param ) throws SQLException {
        switch ( getParameter(param).type ) {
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

    public String getParameterClassName( int param ) throws SQLException {
        switch ( getParameter(param).type ) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return "java.lang.String";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return "byte[]";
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

    public int getParameterMode( int param ) throws SQLException {
        switch ( getParameter(param).mode ) {
        case Parameter.INPUT:
        case Parameter.DEFAULT_PARAMETER:   // an input that takes its default value
            return parameterModeIn;
        case Parameter.INPUT_OUTPUT:
            return parameterModeInOut;
        case Parameter.OUTPUT:
            return parameterModeOut;
        default:
            return parameterModeUnknown;
        }
    }
}
