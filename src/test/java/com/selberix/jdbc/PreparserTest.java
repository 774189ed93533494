/*
 * Tests the SQL preparser obtained from PreparserInterface.createPreparser. Literals and ? markers
 * become numbered :%qpar placeholders with typed parameters, and each statement gets a
 * StatementTypes kind. Malformed SQL raises SQLException with a fixed message. The last test runs
 * failing and succeeding parses on two threads at once to show that a failure does not leak into
 * the other parse.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selberix.jdbc.preparser2.StatementTypes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

class PreparserTest {

	private static PreparserInterface preparse(String sql) throws SQLException {
		// The false and 0 arguments are passed as given; every test reads results only after
		// preparse() has run.
		PreparserInterface p = PreparserInterface.createPreparser(sql, false, 0);
		p.preparse();
		return p;
	}

	private static List<String> params(PreparserInterface p) {
		List<String> out = new ArrayList<>();
		for (Object o : p.getParameters()) {
			StatementTypes.Parameter par = (StatementTypes.Parameter) o;
			// Renders each parameter as type:value, for example c:30 for the literal 30 and ?:?
			// for a JDBC marker, so a whole list compares as strings.
			out.add(par.type + ":" + par.value);
		}
		return out;
	}

	@Test
	void literalsBecomeParametersAndStatementsAreClassified() throws SQLException {
		PreparserInterface p = preparse("SELECT Name FROM t WHERE Age > 30 AND Name = 'O''Hara' AND x = ?");
		assertEquals(StatementTypes.SELECT, p.getStatementType());
		// Placeholders are numbered from 1 in source order, with ? included; the doubled quote in
		// 'O''Hara' is undone in the parameter value.
		assertEquals("SELECT Name FROM t WHERE Age > :%qpar(1) AND Name = :%qpar(2) AND x = :%qpar(3)", p.getPreparsedSQL());
		assertEquals(3, p.getParametersCount());
		assertEquals(List.of("c:30", "c:O'Hara", "?:?"), params(p));

		p = preparse("INSERT INTO t (a, b) VALUES (1.5, 'x')");
		assertEquals(StatementTypes.INSERT, p.getStatementType());
		// The output is rebuilt from tokens, which is why spaces appear around the parentheses and
		// commas that the input lacked.
		assertEquals("INSERT INTO t ( a , b ) VALUES ( :%qpar(1) , :%qpar(2) )", p.getPreparsedSQL());
		assertEquals(List.of("c:1.5", "c:x"), params(p));

		p = preparse("{? = call p(?, 5)}");
		assertEquals(StatementTypes.CALLWITHRESULT, p.getStatementType());
		// For the {? = call ...} escape, only the procedure name stays in the SQL; the return
		// marker, the ? argument and 5 all become parameters, in that order.
		assertEquals("p", p.getPreparsedSQL());
		assertEquals(List.of("?:?", "?:?", "c:5"), params(p));

		p = preparse("EXEC p @a = 1");
		assertEquals(StatementTypes.CALL, p.getStatementType());
		ExecParameter a = p.getExecParams().get(0);
		assertEquals("a", a.name);
		// EXEC arguments go to getExecParams, with the name stripped of @ and the value as a
		// number.
		assertEquals(1, a.value);

		assertEquals(StatementTypes.DDL_OTHER, preparse("SET OPTION X = 1").getStatementType());
		assertEquals(StatementTypes.STREAMS_ON, preparse("SET OPTION BLOB_SUPPORT EQUAL ONE").getStatementType());
		// Keywords match regardless of case, so the lower-case option line is still recognised.
		assertEquals(StatementTypes.ASYNC_COMMIT, preparse("set option synchronous_commit equal zero").getStatementType());
	}

	@Test
	void unmatchedQuoteIsAnError() {
		SQLException e = assertThrows(SQLException.class, () -> preparse("select 'abc"));
		// The position is a zero-based index: "select " is 7 characters, so the opening quote sits
		// at index 7.
		assertEquals("unmatched single quote in position 7", e.getMessage());
		assertEquals("'{' encountered at the beginning of the statement",
				assertThrows(SQLException.class, () -> preparse("{ select 1 }")).getMessage());
	}

	/** A failing parse on one thread leaves another thread's parse, running at the same time, whole. */
	@Test
	void failedParseDoesNotDisturbAnotherThreadsParse() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// Keeps parsing a statement that always fails until the main loop ends, so failures
		// overlap many of the 20000 parses.
		Thread failing = new Thread(() -> {
			while (!done.get())
				assertThrows(SQLException.class, () -> preparse("select 'abc"));
		});
		failing.start();
		try {
			for (int i = 0; i < 20000; i++) {
				PreparserInterface p = preparse("SELECT a FROM t WHERE b = 5 AND c = ?");
				// Each successful parse must keep its own placeholder numbering and parameter
				// count, whatever the other thread is doing.
				assertEquals("SELECT a FROM t WHERE b = :%qpar(1) AND c = :%qpar(2)", p.getPreparsedSQL());
				assertEquals(2, p.getParametersCount());
			}
		} finally {
			// done is set in finally, so the failing thread stops even if an assertion here
			// throws; join then waits for it to end.
			done.set(true);
			failing.join();
		}
	}
}
