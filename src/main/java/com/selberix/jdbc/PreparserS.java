package com.selberix.jdbc;

import java.sql.SQLException;

class PreparserS extends Preparser {

    PreparserS(String sql, boolean delIds, int addRID)
    {
        super(sql, delIds, addRID);
    }

    public void preparse()  throws SQLException
    {
        try {
            // PreparserA holds static state, so setting options, parsing and reading results must
            // happen under one lock.
            synchronized (PreparserS.class) {
                PreparserA.setDelimId(delimitedIds);
                PreparserA.setAddRowID(addRowID);
                PreparserA.parse(input, false);
				statementType = PreparserA.getStatementType();
                paramCount = PreparserA.getParamCount();
				parameters = PreparserA.getParameters();
                execParams = PreparserA.getexecParams();
				// The same SysList is reused and cleared on later preparses, so earlier callers
				// see its contents change.
				if (paraminfo == null)
					paraminfo = (SysList)SysListProxy.createSysList();
                else
                    paraminfo.clearList();
                // parameter info is only sent for statement types 1 to 4
                if ((statementType == SELECT || statementType == INSERT || statementType == DELETE || statementType == UPDATE) && parameters != null) {
                    paraminfo.set(parameters.size());
					paraminfo.append(PreparserA.getParamInfo());
                }
                else
                    paraminfo.set(0);
                // If parsing did not complete, the SQL is sent unchanged.
                if (PreparserA.isParsed())
                    output = PreparserA.getOutput();
                else
                    output = input;
                optionName = PreparserA.getOptionName();
                optionValue = PreparserA.getOptionValue();
            }
        }
        catch (SQLException ex) {
            // Resets PreparserA so a failed parse leaves no partial result for the next statement;
            // under the same lock, so another thread's parse is not reset halfway.
            synchronized (PreparserS.class) {
                PreparserA.initResult();
            }
            throw ex;
        }
    }

}
