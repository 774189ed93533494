/*
 * Checks connection pooling against one StandIn server that all tests share; it is started before
 * the first test and closed after the last. Each test builds a fresh data source through
 * dataSource() and drives the pool only through the data source and pooled-connection calls.
 * selectOne runs a one-row query to prove that a handed-out connection still talks to the server.
 * The tests cover reuse of a closed connection, refusal and waiting at the maximum pool size, and
 * the close event a pooled connection sends to its listeners.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.standin.StandIn;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** CacheConnectionPoolDataSource, CachePooledConnection and the driver's ConnectionPoolManager. */
@Timeout(60)
class PoolingTest {

	/**
	 * Shared by every test; each data source reads its port through getPort.
	 */
	static StandIn server;

	@BeforeAll
	static void start() throws Exception {
		server = new StandIn(0, "tester", "secret", 5).start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** Each data source has its own pool. */
	static CacheConnectionPoolDataSource dataSource() {
		CacheConnectionPoolDataSource ds = new CacheConnectionPoolDataSource();
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(server.getPort());
		ds.setDatabaseName("ISSUE14POOL");
		ds.setUser("tester");
		ds.setPassword("secret");
		return ds;
	}

	static int selectOne(Connection c) throws SQLException {
		// The VALUES(0) derived table yields exactly one row, so the single rs.next() must be true
		// and column 1 holds the constant 1.
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT 1 FROM (VALUES(0))")) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	@Test
	void closedConnectionGoesBackToThePoolAndIsReused() throws Exception {
		CacheConnectionPoolDataSource ds = dataSource();
		Connection first = ds.getConnection();
		assertEquals(1, selectOne(first));
		// Closing a pooled logical connection returns it to the pool instead of ending it, so the
		// idle count becomes 1 and isClosed stays false.
		first.close();
		assertEquals(1, ds.getPoolCount());
		assertFalse(first.isClosed());

		Connection again = ds.getConnection();
		// The pool hands back the same Connection object, and taking it leaves the pool empty.
		assertSame(first, again);
		assertEquals(0, ds.getPoolCount());
		assertEquals(1, selectOne(again));
		// another user does not match the idle connection
		again.close();
		// A failing getConnection with these credentials leaves the count at 1, so the idle
		// connection was neither handed out nor dropped by the attempt.
		assertThrows(SQLException.class, () -> ds.getConnection("tester", "wrong"));
		assertEquals(1, ds.getPoolCount());
		// restartConnectionPool empties the pool and closes its idle connections, which is why
		// first now reports closed and the next getConnection returns a different object.
		ds.restartConnectionPool();
		assertEquals(0, ds.getPoolCount());
		assertTrue(first.isClosed());
		try (Connection fresh = ds.getConnection()) {
			assertNotSame(first, fresh);
			assertEquals(1, selectOne(fresh));
		}
	}

	@Test
	void maxPoolSizeRefusesAfterTheWaitTimeout() throws Exception {
		CacheConnectionPoolDataSource ds = dataSource();
		ds.setMaxPoolSize(1);
		Connection only = ds.getConnection();
		// With one connection out, a maximum of 1 and no wait timeout set, the second request is
		// refused with a message naming the limit.
		SQLException e = assertThrows(SQLException.class, ds::getConnection);
		assertTrue(e.getMessage().contains("max pool size exceeded"), e.getMessage());

		ds.setConnectionWaitTimeout(1);
		long start = System.nanoTime();
		assertThrows(SQLException.class, ds::getPooledConnection);
		// A timeout of 1 acts as seconds here: the refusal comes only after at least 1_000_000_000
		// ns have passed.
		assertTrue(System.nanoTime() - start >= 1_000_000_000L);
		// closed by another thread during the wait, it is handed out as soon as it is back
		ds.setConnectionWaitTimeout(5);
		// The helper thread closes only after 300 ms, so the getConnection below must wait, then
		// receive that same object well inside the 5-second timeout (checked as under 4 s).
		new Thread(() -> assertDoesNotThrow(() -> { Thread.sleep(300); only.close(); })).start();
		start = System.nanoTime();
		assertSame(only, ds.getConnection());
		assertTrue(System.nanoTime() - start < 4_000_000_000L);
		ds.restartConnectionPool();
	}

	@Test
	void listenerHearsTheCloseAndClosingThePooledConnectionEndsIt() throws Exception {
		CacheConnectionPoolDataSource ds = dataSource();
		PooledConnection pc = ds.getPooledConnection();
		List<ConnectionEvent> closed = new ArrayList<>();
		// connectionErrorOccurred is left empty; only close events are recorded.
		pc.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent event) {
				closed.add(event);
			}

			public void connectionErrorOccurred(ConnectionEvent event) {
			}
		});
		Connection c = pc.getConnection();
		assertEquals(1, selectOne(c));
		// Closing the logical connection fires connectionClosed once, with the PooledConnection
		// itself as the event source.
		c.close();
		assertEquals(1, closed.size());
		assertSame(pc, closed.get(0).getSource());

		// Closing the PooledConnection ends it: the logical connection handed out earlier reports
		// closed, and pc refuses to give another.
		pc.close();
		assertTrue(c.isClosed());
		assertThrows(SQLException.class, pc::getConnection);
	}
}
