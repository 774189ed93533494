package com.selberix.jdbc.preparser2;

import java.util.ArrayList;

public class CacheSqlPreparserTokenList {

	private static CacheSqlPreParserTokenManager tokenManager = null;

	// the token manager is created once and reinitialized for each buffer
	public static ArrayList createList(String buffer) {
		// The list is built outside the lock, so each call returns its own list even though the
		// token manager is shared.
		ArrayList list = new ArrayList();

		// One static token manager serves every caller, so reinit and tokenizing must happen under
		// the class lock.
		synchronized (CacheSqlPreparserTokenList.class) {

			SimpleCharStream s = new SimpleCharStream(buffer);

			if (tokenManager == null) {
				tokenManager = new CacheSqlPreParserTokenManager(s);
			} else {
				tokenManager.ReInit(s);
				Token.reinit();
			}

			Token.setExpandable(true);

			Token token = null;
			while (true) {
				token = tokenManager.getNextToken();
				// Kind 12 ends the loop without being added to the list.
				if (token.kind == CacheSqlPreParserConstants.EOS)
					break;

				// tokens of kind 111 or 122 end the list and are kept in it
				if (token.kind == 111
						| token.kind == 122) {
					list.add(token);
					break;
				}

				list.add(token);
			}
		}
		return list;
	}
}
