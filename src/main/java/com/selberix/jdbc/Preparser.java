/*
 * Abstract base that stores the results of preparsing one SQL string: statement type, option name
 * and value, parameter count and list, rewritten SQL, a SysList of parameter info, and exec
 * parameters. Subclasses fill these fields in preparse, and the getters only return what that call
 * left; before it runs they are null or zero. It also holds one parser and one token manager
 * shared by every instance. init creates the parser once, and reInit points the shared parser at
 * new text.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser2.CacheSqlPreParser;
import com.selberix.jdbc.preparser2.CacheSqlPreParserTokenManager;
import com.selberix.jdbc.preparser2.SimpleCharStream;
import com.selberix.jdbc.preparser2.StatementTypes;

import java.util.ArrayList;
import java.util.List;

abstract class Preparser extends PreparserInterface {

    protected boolean delimitedIds;

    protected int addRowID;

    protected String input;

    protected int statementType;

    protected String optionName;

    protected String optionValue;

    protected int paramCount;
    protected List parameters;

    protected String output;
    protected SysList paraminfo;
    /**
     * This field is static, so all instances share one parser. reInit dereferences it, so it
     * throws NullPointerException unless init has created it first.
     */
    protected static CacheSqlPreParser parser = null;
    protected static boolean used;
    protected static CacheSqlPreParserTokenManager tokenManager = null;

    protected ArrayList<ExecParameter> execParams = null;

    @Override
    public ArrayList<ExecParameter> getExecParams() {
        return execParams;
    }


    Preparser(String sql, boolean delIds, int addRID)
    {
        delimitedIds = delIds;
        addRowID = addRID;
        input = sql;
    }

    private String getExceptionMessage(Throwable x) {
        return Thread.currentThread().getName() + ": "
            + x.getMessage() + ". Parsing statement: \""
            + input + "\"";
    }

    public int getStatementType() {
             return statementType;
    }
    public String getOptionName() {
             return optionName;
    }
    public String getOptionValue() {
             return optionValue;
    }
    public int getParametersCount() {
             return paramCount;
    }
    public String getPreparsedSQL() {
             return output;
    }
    public List getParameters() {
             return parameters;
    }

    public StatementTypes.Parameter getParameter(int i) {
             // Casts the stored element, so it throws if parameters is null or i is out of range.
             return (StatementTypes.Parameter)parameters.get(i);
    }

    public SysList getParamInfo() {
        return paraminfo;
    }

    private static void reInit(String buffer) {
        SimpleCharStream s = new SimpleCharStream(buffer);
        if (tokenManager == null)
            tokenManager = new CacheSqlPreParserTokenManager(s);
        else
            CacheSqlPreParserTokenManager.ReInit(s);
        parser.ReInit(tokenManager);
    }

    /**
     * Returns false and changes nothing if a parser already exists. The check and creation share
     * the class lock, so only one thread can create the parser.
     */
    private static boolean init(String buffer) {
        synchronized (Preparser.class) {
            if (parser != null)
                return false;

            SimpleCharStream s = new SimpleCharStream(buffer);
            if (tokenManager == null)
                tokenManager = new CacheSqlPreParserTokenManager(s);
            else
                CacheSqlPreParserTokenManager.ReInit(s);
            parser = new CacheSqlPreParser(tokenManager);
            used = false;
        }
        return true;
    }
}
