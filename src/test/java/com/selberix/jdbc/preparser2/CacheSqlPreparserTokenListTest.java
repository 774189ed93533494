/*
 * Checks the token list from CacheSqlPreparserTokenList.createList by printing each token as its
 * kind name and its text. The kind names are looked up by reflection in
 * CacheSqlPreParserConstants.
 */
package com.selberix.jdbc.preparser2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import org.junit.jupiter.api.Test;

class CacheSqlPreparserTokenListTest {

	/** "KIND text" of every token in the list, joined by " | ". */
	private static String scan(String sql) throws Exception {
		Map<Integer, String> names = new HashMap<>();
		// Only int constants at or above EOS count as token kinds; if two constants share a value,
		// one name overwrites the other in the map.
		for (Field f : CacheSqlPreParserConstants.class.getFields())
			if (f.getType() == int.class && f.getInt(null) >= CacheSqlPreParserConstants.EOS)
				names.put(f.getInt(null), f.getName());
		StringJoiner out = new StringJoiner(" | ");
		for (Object o : CacheSqlPreparserTokenList.createList(sql))
			out.add(names.get(((Token) o).kind) + " " + o);
		return out.toString();
	}

	@Test
	void splitsStatementsIntoKindsAndTexts() throws Exception {
		// Keywords keep their input case and comments are dropped. ORDER  BY stays one token with
		// its double space, doubled quotes stay inside their literals, and 42-1.5E3 splits into an
		// integer, a minus and a floating-point literal.
		assertEquals("TT_SELECT sElEcT | ID Name | COMMA , | STRING_LITERAL_REQ_PROCESS 'O''Brien' | COMMA ,"
				+ " | DOUBLE_QUOTE_STRING_LITERAL \"a\"\"b\" | COMMA , | INTEGER_LITERAL 42 | MINUS - | FLOATING_POINT_LITERAL 1.5E3"
				+ " | COMMA , | TT_CAST cast | LPAREN ( | ID x | ID AS | DATATYPE VarChar (10) | RPAREN ) | TT_FROM From | ID t"
				+ " | TT_WHERE where | ID x | EQ = | QMARK ? | AND and | ID d | NE <> | DATE_LITERAL {d '2024-01-31'}"
				+ " | TT_ORDER ORDER  BY | INTEGER_LITERAL 1",
				scan("sElEcT Name, 'O''Brien', \"a\"\"b\", 42-1.5E3, cast(x AS VarChar (10)) From t -- skipped 'x\n"
						+ "where x = ? and d <> {d '2024-01-31'} /* skipped */ ORDER  BY 1"));
		// the unterminated literal runs to the end and is the last token
		assertEquals("TT_UPDATE UPDATE | ID t | TT_SET SET | ID s | EQ = | BAD_SINGLE_QOUTE_STRING_LITERAL 'no, end",
				scan("UPDATE t SET s = 'no, end"));
	}
}
