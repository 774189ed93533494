/*
 * Abstract contract for a SQL preparser: preparse must run first, then the getters read its
 * results. createPreparser always builds a PreparserS and does not read USE_PREPARSER_S.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser2.StatementTypes;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

abstract public class PreparserInterface implements StatementTypes {

    public static Boolean USE_PREPARSER_S = null;

    /**
     * Both flags are passed to the new preparser unchanged.
     */
    public static PreparserInterface createPreparser(String sql, boolean delIds, int addRID)
    {
      return new PreparserS(sql, delIds, addRID);
    }

    abstract public void preparse() throws SQLException;

    abstract public int getStatementType();
    abstract public String getOptionName();
    abstract public String getOptionValue();
    abstract public int getParametersCount();
    abstract public String getPreparsedSQL();
    abstract public List getParameters();

    abstract public SysList getParamInfo();

    abstract public ArrayList<ExecParameter> getExecParams();

    abstract public Parameter getParameter(int i);
}
