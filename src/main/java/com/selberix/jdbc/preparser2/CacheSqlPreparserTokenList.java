/*
 * Splits a SQL string into an ArrayList of Token objects using one shared token manager. It stops
 * at the end-of-statement token, which is left out of the list.
 */
package com.selberix.jdbc.preparser2;

import java.util.ArrayList;

public class CacheSqlPreparserTokenList {
    private static CacheSqlPreParserTokenManager  tokenManager = null;

    public static ArrayList createList(String buffer) {
        ArrayList list = new ArrayList();

        // The token manager and the Token pool are static, so this lock keeps concurrent calls
        // from interleaving in them.
        synchronized(CacheSqlPreparserTokenList.class){
            SimpleCharStream s = new SimpleCharStream(buffer);
            if (tokenManager == null) {
                tokenManager = new CacheSqlPreParserTokenManager(s);
            } else {
                tokenManager.ReInit(s);
                // Resetting the pool reuses the same Token objects, so lists returned by earlier
                // calls see their tokens overwritten.
                Token.reinit();
            }
            // The pool grows instead of wrapping back to slot 0, which would otherwise reuse slots
            // after 32 tokens.
            Token.setExpandable(true);
            Token token = null;
            while (true) {
                token = tokenManager.getNextToken();
                if (token.kind == CacheSqlPreParserConstants.EOS) break;
                // an error token ends the list; it is added as its last element
                if ((token.kind == CacheSqlPreParserConstants.BAD_DOUBLE_QUOTE_STRING_LITERAL)
                        | (token.kind == CacheSqlPreParserConstants.BAD_SINGLE_QOUTE_STRING_LITERAL)) {
                    list.add(token);
                    break;
                }
                list.add(token);
            }
            return list;
        }
    }
}
