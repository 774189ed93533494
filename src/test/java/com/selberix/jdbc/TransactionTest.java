/*
 * Runs JDBC transaction calls through DriverManager against one StandIn server started before all
 * tests, often with a second connection to show what another session sees.
 * CacheConnection.inTransaction reports whether work is pending, and the tests read it directly. A
 * savepoint's private statement field is read by reflection to check that the statement is closed
 * when the savepoint ends. The tests that write rows create their own tables, TX and SP.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.standin.StandIn;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Autocommit, commit, rollback, isolation levels and savepoints against the stand-in server. The
 * timeout runs apart: a reader waiting for another connection's locks would block in a socket read.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TransactionTest {

	static StandIn server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		server = new StandIn(0, "tester", "secret", 0).start();
		// Credentials travel as URL query parameters; every connection in these tests uses this
		// URL unless properties are added.
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/ISSUE11?username=tester&password=secret";
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static int count(Connection c, String table) throws SQLException {
		// table is concatenated into the SQL, so callers pass only fixed names.
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	/** Work under autocommit off is seen by another connection only after commit; rollback drops it. */
	@Test
	void commitRollbackAndAutoCommit() throws Exception {
		try (Connection c = DriverManager.getConnection(url); Connection other = DriverManager.getConnection(url);
				Statement st = c.createStatement()) {
			CacheConnection cc = (CacheConnection)c;
			st.executeUpdate("CREATE TABLE TX (ID INT)");
			c.setAutoCommit(false);
			assertFalse(c.getAutoCommit());
			// Turning autocommit off does not start a transaction; the first change does.
			assertFalse(cc.inTransaction());
			st.executeUpdate("INSERT INTO TX VALUES (1)");
			assertTrue(cc.inTransaction());
			// The uncommitted insert is invisible to the other connection until commit.
			assertEquals(0, count(other, "TX"));
			c.commit();
			assertFalse(cc.inTransaction());
			assertEquals(1, count(other, "TX"));

			st.executeUpdate("DELETE FROM TX");
			// The delete is seen by its own connection, and rollback restores the one committed
			// row.
			assertEquals(0, count(c, "TX"));
			c.rollback();
			assertFalse(cc.inTransaction());
			assertEquals(1, count(c, "TX"));

			st.executeUpdate("INSERT INTO TX VALUES (2)");
			// Switching autocommit back on commits the pending insert of 2, which is why the other
			// connection then counts 2 rows.
			c.setAutoCommit(true);
			assertTrue(c.getAutoCommit());
			assertFalse(cc.inTransaction()); // 'AN' gets no reply: wait for it with a round trip
			assertEquals(2, count(other, "TX"));
			st.executeUpdate("INSERT INTO TX VALUES (3)");
			// Under autocommit, each insert is visible to the other connection at once.
			assertEquals(3, count(other, "TX"));
		}
	}

	/** The two levels the server offers are taken (no reply read, so the next request must still match); others are refused. */
	@Test
	void isolationLevels() throws Exception {
		try (Connection c = DriverManager.getConnection(url)) {
			assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, c.getTransactionIsolation());
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
			// SERIALIZABLE is refused with error code 460, and the level stays READ_COMMITTED.
			SQLException e = assertThrows(SQLException.class, () -> c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE));
			assertEquals(460, e.getErrorCode());
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
			c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, c.getTransactionIsolation());
			assertTrue(count(c, "INFORMATION_SCHEMA.SCHEMATA") > 0);
		}
		Properties p = new Properties();
		// The level can also be set at connect time by naming the Connection constant as the
		// property value.
		p.setProperty("TransactionIsolationLevel", "TRANSACTION_READ_COMMITTED");
		try (Connection c = DriverManager.getConnection(url, p)) {
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
		}
	}

	/** Rolling back to a savepoint undoes only the later work; a released savepoint is refused. */
	@Test
	void savepoints() throws Exception {
		try (Connection c = DriverManager.getConnection(url); Connection other = DriverManager.getConnection(url);
				Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE SP (ID INT)");
			// Under autocommit, setSavepoint is refused.
			assertThrows(SQLException.class, c::setSavepoint);
			c.setAutoCommit(false);
			st.executeUpdate("INSERT INTO SP VALUES (1)");
			Savepoint first = c.setSavepoint();
			// An unnamed savepoint has an id, starting at 1, and no name; a named one has a name
			// and no id, and each getter throws for the missing value.
			assertEquals(1, first.getSavepointId());
			assertThrows(SQLException.class, first::getSavepointName);
			st.executeUpdate("INSERT INTO SP VALUES (2)");
			Savepoint named = c.setSavepoint("AFTER2");
			assertEquals("AFTER2", named.getSavepointName());
			assertThrows(SQLException.class, named::getSavepointId);
			st.executeUpdate("INSERT INTO SP VALUES (3)");

			// Rolling back to AFTER2 undoes only row 3; rolling back to first then also undoes row
			// 2, leaving row 1 and the transaction still open.
			c.rollback(named);
			assertEquals(2, count(c, "SP"));
			c.rollback(first);
			assertEquals(1, count(c, "SP"));
			assertTrue(((CacheConnection)c).inTransaction());

			// the statement the savepoint ran on is closed with it
			Field own = CacheSavepoint.class.getDeclaredField("statement");
			// The field is private, so it must be made accessible before it is read.
			own.setAccessible(true);
			Statement spStatement = (Statement)own.get(first);
			c.releaseSavepoint(first);
			assertTrue(spStatement.isClosed());
			// A released savepoint can be neither rolled back to nor released again; the later
			// commit makes the remaining row visible to the other connection.
			assertThrows(SQLException.class, () -> c.rollback(first));
			assertThrows(SQLException.class, () -> c.releaseSavepoint(first));
			c.commit();
			assertEquals(1, count(other, "SP"));
		}
	}

	/** Another connection's savepoint is refused by one that set none; a transaction's end drops its savepoints. */
	@Test
	void savepointsOfOtherConnectionsAndEndedTransactions() throws Exception {
		try (Connection c = DriverManager.getConnection(url); Connection other = DriverManager.getConnection(url)) {
			c.setAutoCommit(false);
			other.setAutoCommit(false);
			Savepoint a = c.setSavepoint("A");
			// Savepoint a belongs to c, so other, which set none, rejects it with this exact
			// message.
			assertEquals("Savepoint does not exist", assertThrows(SQLException.class, () -> other.rollback(a)).getMessage());
			assertThrows(SQLException.class, () -> other.releaseSavepoint(a));
			Field own = CacheSavepoint.class.getDeclaredField("statement");
			own.setAccessible(true);
			Statement aStatement = (Statement)own.get(a);
			// Commit ends the transaction and closes the statement behind savepoint A.
			c.commit();
			assertTrue(aStatement.isClosed());
			// Setting A again after each way of ending a transaction (commit, rollback, and
			// autocommit on then off) must not throw.
			c.setSavepoint("A");
			c.rollback();
			c.setSavepoint("A");
			c.setAutoCommit(true);
			c.setAutoCommit(false);
			c.setSavepoint("A");
		}
	}
}
