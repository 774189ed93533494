package com.selberix.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

import com.selberix.jdbc.CacheStatement.Parameter;

/**
 * Describes the parameters of a prepared statement from its parameter list. Literals that the
 * preparser replaced by parameters are not counted, so the numbering is the one the caller uses
 * with the setters.
 */
public class CacheParameterMetaData extends CacheWrapper implements ParameterMetaData {

    /**
     * This is the statement's own list, not a copy, so values bound later on the statement show up
     * here. Every read locks the list, as the statement does when it binds.
     */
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
                // Numbering skips replaced literals. For slots [INPUT, REPLACED_LITERAL, INPUT],
                // parameter 2 is the third slot. A number of 0 or below never matches.
                if (++k == param)
                    return par;
            }
        }
        // Reached for any number below 1 or above getParameterCount().
        throw new SQLException("Invalid parameter number: " + param, "S1093", 466);
    }

    public int getParameterCount() throws SQLException {
        // Counts with the same rule getParameter uses, so the valid numbers are exactly 1 to this
        // count.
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
        return CacheResultSetMetaData.signedType(getParameter(param).type);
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
        return CacheResultSetMetaData.typeName(getParameter(param).type);
    }

    public String getParameterClassName( int param ) throws SQLException {
        return CacheResultSetMetaData.className(getParameter(param).type);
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
