/*
 * Runs the driver's stored-routine support against a StandIn server whose PERSON table and
 * routines are created once in start. It covers OUT and INOUT parameters read by index and by
 * name, function return slots, CALL and EXEC text through plain Statements, and routines that give
 * one or several result sets or a result set by reference. It also covers the mssql and sybase
 * dialects and the errors for unknown routines and wrong argument counts. Every test opens its own
 * connection with the credentials the server was started with. Rows 1 to 5 are the fixed data, and
 * tests that add rows at ID 10 and above delete them again, so counts such as NAME_COUNT('%') = 4
 * hold in any test order.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.standin.StandIn;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Stored procedures and functions, their result sets, and the SQL dialects (rows come in blocks of 2). */
@Timeout(60)
class CallableStatementTest {

	static StandIn server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// The last argument sets the fetch block size named in the class comment, so the five
		// PERSON rows come back over several fetches; the URL takes the port from getPort rather
		// than from the 0 passed here.
		server = new StandIn(0, "tester", "secret", 2).start();
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/ISSUE8";
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(20), BORN DATE, SEEN TIMESTAMP, WOKE TIME)");
			// Only Ann has a date, timestamp and time, for the typed OUT getters; row 5 has a NULL
			// name so null handling and LIKE counts can be checked.
			st.executeUpdate("INSERT INTO PERSON VALUES (1, 'Ann', DATE '1990-05-06', TIMESTAMP '2024-01-15 10:20:30', TIME '08:15:00'),"
					+ " (2, 'Bob', NULL, NULL, NULL), (3, 'Cy', NULL, NULL, NULL), (4, 'Di', NULL, NULL, NULL), (5, NULL, NULL, NULL, NULL)");
			// PERSON_INFO copies one row into five OUT parameters and doubles the INOUT BONUS, so
			// a BONUS of 21 comes back as 42.
			st.executeUpdate("CREATE PROCEDURE PERSON_INFO(IN PID INT, OUT PNAME VARCHAR(20), INOUT BONUS INT, OUT PBORN DATE,"
					+ " OUT PSEEN TIMESTAMP, OUT PAT TIME) READS SQL DATA BEGIN ATOMIC"
					+ " SELECT NAME, BORN, SEEN, WOKE INTO PNAME, PBORN, PSEEN, PAT FROM PERSON WHERE ID = PID; SET BONUS = BONUS * 2; END");
			// NAME_COUNT counts the names matching a LIKE pattern; the NULL name never matches, so
			// '%' gives 4 rather than 5.
			st.executeUpdate("CREATE FUNCTION NAME_COUNT(PATTERN VARCHAR(20)) RETURNS INT READS SQL DATA"
					+ " RETURN (SELECT COUNT(*) FROM PERSON WHERE NAME LIKE PATTERN)");
			st.executeUpdate("CREATE PROCEDURE ADD_PERSON(IN \"id\" INT, IN \"name\" VARCHAR(20)) MODIFIES SQL DATA"
					+ " INSERT INTO PERSON (ID, NAME) VALUES (\"id\", \"name\")");
			// PEOPLE_FROM and TWO_SETS stop below ID 10, so rows that other tests add never show
			// up in their result sets.
			st.executeUpdate("CREATE FUNCTION PEOPLE_FROM(FIRST INT) RETURNS TABLE(ID INT, NAME VARCHAR(20)) READS SQL DATA"
					+ " RETURN TABLE(SELECT ID, NAME FROM PERSON WHERE ID >= FIRST AND ID < 10)");
			st.executeUpdate("CREATE PROCEDURE TWO_SETS(IN FIRST INT) READS SQL DATA DYNAMIC RESULT SETS 2 BEGIN ATOMIC"
					+ " DECLARE C1 CURSOR WITH RETURN FOR SELECT ID, NAME FROM PERSON WHERE ID >= FIRST AND ID < 10 ORDER BY ID;"
					+ " DECLARE C2 CURSOR WITH RETURN FOR SELECT NAME FROM PERSON WHERE ID < FIRST ORDER BY ID; OPEN C1; OPEN C2; END");
			// OPEN_PEOPLE's first parameter has this RESULTSET type; resultSetsByReference reads
			// it as a result set by reference.
			st.executeUpdate("CREATE TYPE RESULTSET AS VARCHAR(40)");
			st.executeUpdate("CREATE PROCEDURE OPEN_PEOPLE(OUT R RESULTSET, IN FIRST INT) READS SQL DATA DYNAMIC RESULT SETS 1"
					+ " BEGIN ATOMIC DECLARE C1 CURSOR WITH RETURN FOR SELECT ID, NAME FROM PERSON WHERE ID >= FIRST AND ID < 10"
					+ " ORDER BY ID; OPEN C1; END");
			// MAYBE_SET opens its cursor only when OPENED is positive, so MAYBE_SET(0) returns no
			// result set.
			st.executeUpdate("CREATE PROCEDURE MAYBE_SET(IN OPENED INT) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
					+ " DECLARE C1 CURSOR WITH RETURN FOR SELECT ID FROM PERSON; IF OPENED > 0 THEN OPEN C1; END IF; END");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static Connection connect() throws SQLException {
		return DriverManager.getConnection(url + "?username=tester&password=secret");
	}

	/**
	 * Reads one column of every remaining row, with NULL as null, and closes the set, so a test
	 * can compare all rows with one list.
	 */
	static List<String> names(ResultSet rs, int column) throws SQLException {
		List<String> names = new ArrayList<>();
		while (rs.next()) {
			names.add(rs.getString(column));
		}
		rs.close();
		return names;
	}

	@Test
	void callableStatementInOutAndReturnValues() throws Exception {
		try (Connection c = connect()) {
			CallableStatement cs = c.prepareCall("{call PERSON_INFO(?, ?, ?, ?, ?, ?)}");
			cs.setInt(1, 1);
			cs.registerOutParameter(2, Types.VARCHAR);
			// Parameter 3 is INOUT, so it needs both an input value and a registered OUT type.
			cs.setInt(3, 21);
			cs.registerOutParameter(3, Types.INTEGER);
			cs.registerOutParameter(4, Types.DATE);
			cs.registerOutParameter(5, Types.TIMESTAMP);
			cs.registerOutParameter(6, Types.TIME);
			assertFalse(cs.execute());
			assertEquals("Ann", cs.getString(2));
			assertEquals(42, cs.getInt(3));
			assertEquals(Date.valueOf("1990-05-06"), cs.getDate(4));
			assertEquals(Timestamp.valueOf("2024-01-15 10:20:30"), cs.getTimestamp(5));
			assertEquals(Time.valueOf("08:15:00"), cs.getTime(6));
			// Lookup by name ignores case: "pname" finds PNAME.
			assertEquals("Ann", cs.getString("pname"));
			assertEquals(42, cs.getInt("BONUS"));
			assertEquals(Date.valueOf("1990-05-06"), cs.getDate("PBORN"));
			assertEquals(Timestamp.valueOf("2024-01-15 10:20:30"), cs.getTimestamp("PSEEN"));
			assertEquals(Time.valueOf("08:15:00"), cs.getTime("PAT"));
			// wasNull reflects only the last getter, here getTime of a non-null TIME.
			assertFalse(cs.wasNull());

			// Inputs can be set by name on the same statement; ID 5 has a NULL name, so getString
			// gives null and wasNull turns true, while BONUS 1 doubles to 2.
			cs.setInt("PID", 5);
			cs.setInt("BONUS", 1);
			cs.execute();
			assertNull(cs.getString(2));
			assertTrue(cs.wasNull());
			assertEquals(2, cs.getInt("BONUS"));
			assertFalse(cs.wasNull());

			// a literal before the markers: each getter takes the descriptor of its own parameter
			CallableStatement lit = c.prepareCall("{call PERSON_INFO(1, ?, ?, ?, ?, ?)}");
			lit.registerOutParameter(1, Types.VARCHAR);
			// With the literal first, index 2 is BONUS, the second marker: 5 doubles to 10, as
			// getObject(2) shows.
			lit.setInt(2, 5);
			lit.registerOutParameter(2, Types.INTEGER);
			lit.registerOutParameter(3, Types.DATE);
			lit.registerOutParameter(4, Types.TIMESTAMP);
			lit.registerOutParameter(5, Types.TIME);
			lit.execute();
			assertEquals("Ann", lit.getObject(1));
			assertEquals(10, lit.getObject(2));
			assertEquals(Date.valueOf("1990-05-06"), lit.getObject(3));

			// In the {? = call} form the return value is parameter 1 and the function's own
			// argument is parameter 2.
			CallableStatement f = c.prepareCall("{? = call NAME_COUNT(?)}");
			f.registerOutParameter(1, Types.INTEGER);
			// Of Ann, Bob, Cy and Di only Di holds an i, so the count is 1.
			f.setString(2, "%i%");
			f.execute();
			assertEquals(1, f.getInt(1));
			// The argument can also be set by its declared name PATTERN.
			f.setString("PATTERN", "%");
			f.execute();
			assertEquals(4, f.getInt(1));
		}
	}

	@Test
	void callAndExecThroughStatement() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// Three syntaxes reach the same procedure: CALL with literals, EXEC with @name = value
			// pairs, and EXEC with markers bound by the quoted names in ADD_PERSON's declaration.
			st.executeUpdate("call ADD_PERSON(10, 'Eve')");
			st.executeUpdate("EXEC ADD_PERSON @id = 11, @name = 'Fay'");
			CallableStatement cs = c.prepareCall("EXEC ADD_PERSON @id = ?, @name = ?");
			cs.setInt("id", 12);
			cs.setString("name", "Gus");
			cs.executeUpdate();
			assertEquals(Arrays.asList("Eve", "Fay", "Gus"), names(st.executeQuery("SELECT NAME FROM PERSON WHERE ID >= 10 ORDER BY ID"), 1));
			// Removes Eve, Fay and Gus again so NAME_COUNT and the other tests see rows 1 to 5
			// only.
			st.executeUpdate("DELETE FROM PERSON WHERE ID >= 10");
			// a function called without "? =": the second run takes the cached call, its return slot first
			assertFalse(st.execute("call NAME_COUNT('A%')"));
			assertFalse(st.execute("call NAME_COUNT('B%')"));
		}
	}

	@Test
	void procedureResultSets() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// IDs 2 to 5 give Bob, Cy, Di and the NULL name of row 5: four rows, so two fetches of
			// two.
			assertEquals(Arrays.asList("Bob", "Cy", "Di", null), names(st.executeQuery("call PEOPLE_FROM(2)"), 2));
			CallableStatement tf = c.prepareCall("{call PEOPLE_FROM(?)}");
			tf.setInt(1, 3);
			assertEquals(Arrays.asList("Cy", "Di", null), names(tf.executeQuery(), 2));
			// A table function yields a single result set.
			assertFalse(tf.getMoreResults());
			tf.setInt(1, 4);
			assertEquals(Arrays.asList("Di", null), names(tf.executeQuery(), 2));

			CallableStatement cs = c.prepareCall("{call TWO_SETS(?)}");
			cs.setInt(1, 3);
			// executeQuery returns the first of TWO_SETS' result sets, IDs 3 to 5.
			assertEquals(Arrays.asList("Cy", "Di", null), names(cs.executeQuery(), 2));
			// execute runs the call again; read by column 1, the first set gives the IDs as
			// strings, and getMoreResults moves to the second set, the names of IDs below 3.
			assertTrue(cs.execute());
			assertEquals(Arrays.asList("3", "4", "5"), names(cs.getResultSet(), 1));
			assertTrue(cs.getMoreResults());
			assertEquals(Arrays.asList("Ann", "Bob"), names(cs.getResultSet(), 1));
			assertFalse(cs.getMoreResults());
			// false from getMoreResults together with an update count of -1 is the JDBC sign that
			// no results remain.
			assertEquals(-1, cs.getUpdateCount());
			// an update count is the first result: there is no result set to read
			CallableStatement none = c.prepareCall("{call MAYBE_SET(0)}");
			assertFalse(none.execute());
			assertNull(none.getResultSet());
		}
	}

	@Test
	void resultSetsByReference() throws Exception {
		try (Connection c = connect()) {
			CallableStatement oc = c.prepareCall("{call OPEN_PEOPLE(?, ?)}");
			// -51 is registered as the type of the RESULTSET OUT parameter; with it, getObject
			// returns the open result set.
			oc.registerOutParameter(1, -51);
			oc.setInt(2, 2);
			oc.execute();
			assertEquals(Arrays.asList("Bob", "Cy", "Di", null), names((ResultSet)oc.getObject(1), 2));
			oc.setInt(2, 4);
			oc.execute();
			// getString gives the reference as text instead; the connection's getCacheResultSet
			// opens the set it names, here IDs 4 and 5.
			String oref = oc.getString(1);
			assertEquals(Arrays.asList("Di", null), names(((CacheConnection)c).getCacheResultSet(oref), 2));
		}
	}

	@Test
	void dialects() throws Exception {
		// Both dialects must accept the same CONVERT and TOP syntax.
		for (String dialect : new String[] {"mssql", "sybase"}) {
			Properties p = new Properties();
			p.setProperty("user", "tester");
			p.setProperty("password", "secret");
			p.setProperty("dialect", dialect);
			try (Connection c = DriverManager.getConnection(url, p); Statement st = c.createStatement()) {
				// CONVERT(INT, '12') + ID for ID 1 is 12 + 1 = 13.
				ResultSet rs = st.executeQuery("SELECT CONVERT(INT, '12') + ID FROM PERSON WHERE ID = 1");
				assertTrue(rs.next());
				assertEquals(13, rs.getInt(1));
				// TOP 3 after ID > 1 keeps IDs 2 to 4, and + joins the converted ID to the name,
				// so 2 and Bob give 2Bob.
				PreparedStatement ps = c.prepareStatement("SELECT TOP 3 CONVERT(VARCHAR(5), ID) + NAME FROM PERSON WHERE ID > ? ORDER BY ID");
				ps.setInt(1, 1);
				assertEquals(Arrays.asList("2Bob", "3Cy", "4Di"), names(ps.executeQuery(), 1));
			}
		}
	}

	@Test
	void missingProcedureAndWrongArguments() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// An unknown procedure already fails in prepareCall, before anything runs.
			assertThrows(SQLException.class, () -> c.prepareCall("{call NO_SUCH_PROC(?)}"));
			assertThrows(SQLException.class, () -> st.executeUpdate("call NO_SUCH_PROC(1)"));
			// ADD_PERSON takes two arguments, and passing one gives SQLState 37000; through a
			// Statement this fails at once, through a CallableStatement only at execute.
			SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("call ADD_PERSON(12)"));
			assertEquals("37000", e.getSQLState());
			CallableStatement cs = c.prepareCall("{call ADD_PERSON(?)}");
			cs.setInt(1, 12);
			e = assertThrows(SQLException.class, cs::execute);
			assertEquals("37000", e.getSQLState());
		}
	}

	@Test
	void execAndDialectUpdatesThroughExecute() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// EXEC through execute reports an update count, not a result set; the delete that
			// counts 1 confirms the row was added.
			assertFalse(st.execute("EXEC ADD_PERSON @id = 20, @name = 'Yul'"));
			assertEquals(1, st.executeUpdate("DELETE FROM PERSON WHERE ID = 20"));
		}
		Properties p = new Properties();
		p.setProperty("user", "tester");
		p.setProperty("password", "secret");
		p.setProperty("dialect", "mssql");
		try (Connection c = DriverManager.getConnection(url, p); Statement st = c.createStatement()) {
			assertEquals(1, st.executeUpdate("UPDATE PERSON SET NAME = NAME WHERE ID = 1"));
			// Under mssql, execute on an UPDATE gives false, and the update count covers IDs 1 and
			// 2.
			assertFalse(st.execute("UPDATE PERSON SET NAME = NAME WHERE ID < 3"));
			assertEquals(2, st.getUpdateCount());
			assertTrue(st.execute("SELECT NAME FROM PERSON WHERE ID = 1"));
			assertEquals(Arrays.asList("Ann"), names(st.getResultSet(), 1));
			// executeUpdate rejects a query with SQLState 24000.
			assertEquals("24000", assertThrows(SQLException.class, () -> st.executeUpdate("SELECT NAME FROM PERSON")).getSQLState());
		}
	}
}
