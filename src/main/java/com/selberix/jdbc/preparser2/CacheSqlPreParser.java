package com.selberix.jdbc.preparser2;

/**
 * Parser bound to the shared token manager. Statements are split by CacheSqlPreparserTokenList,
 * so the parser only keeps the token manager it reads from.
 */
public class CacheSqlPreParser {
    private CacheSqlPreParserTokenManager token_source;

    public CacheSqlPreParser(CacheSqlPreParserTokenManager tm) {
        ReInit(tm);
    }

    /**
     * Only swaps the token manager. The manager's static read position is reset by the manager's
     * own ReInit.
     */
    public void ReInit(CacheSqlPreParserTokenManager tm) {
        token_source = tm;
    }
}
