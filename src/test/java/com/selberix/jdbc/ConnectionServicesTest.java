/*
 * Exercises a CacheConnection's services against a StandIn server that is started once for the
 * class with the extra namespace SAMPLES. The services covered are namespace listing, ping and
 * validity, client info, connection facts and warnings, two-factor login, close listeners and
 * custom messages. Most tests open their own connections through connect, so state left on one
 * connection does not reach another test. Tests that need a different peer create and close their
 * own: an unreachable server, a two-factor server or a raw socket.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.standin.StandIn;
import com.selberix.util.MachineInfo;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The services of a connection against the stand-in server: namespaces, ping, client info, two-factor login, hooks, custom messages. */
@Timeout(60)
class ConnectionServicesTest {

	/**
	 * Shared by every test; started in start and closed in stop, so no test may close it.
	 */
	static StandIn server;

	@BeforeAll
	static void start() throws Exception {
		// The port is read back through getPort rather than fixed. The user and password here are
		// the ones every URL and getNamespaces call in this class passes.
		server = new StandIn(0, "tester", "secret", 0);
		// Added to the names this server reports, which listsNamespaces expects next to ISSUE16
		// and USER.
		server.namespaces.add("SAMPLES");
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Connects to namespace ISSUE16 on the given server's port with the class's credentials. The
	 * cast exposes the driver's own calls and throws ClassCastException if DriverManager picked
	 * another driver.
	 */
	static CacheConnection connect(StandIn to) throws SQLException {
		return (CacheConnection)DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + to.getPort()
				+ "/ISSUE16?username=tester&password=secret");
	}

	@Test
	void listsNamespaces() throws Exception {
		// A connection to ISSUE16 is opened and closed before the lookup. The expected list then
		// holds ISSUE16 in sorted order with SAMPLES and USER.
		connect(server).close();
		assertArrayEquals(new String[] {"ISSUE16", "SAMPLES", "USER"},
				CacheConnection.getNamespaces("127.0.0.1", server.getPort(), "tester", "secret", null));
		// A wrong password must make the lookup throw rather than return a list.
		assertThrows(Exception.class, () -> CacheConnection.getNamespaces("127.0.0.1", server.getPort(), "tester", "wrong", null));
	}

	@Test
	void namespaceLookupClosesItsSocket() throws Exception {
		// A bare ServerSocket plays the server, so the test sees the client's socket from the
		// other side and can check that the lookup closes it after the reply.
		try (ServerSocket listener = new ServerSocket(0)) {
			// The lookup blocks until the reply arrives, so it runs on its own thread while this
			// thread answers. lookup.get() then waits for its result and rethrows any failure
			// wrapped in ExecutionException.
			FutureTask<String[]> lookup = new FutureTask<>(
					() -> CacheConnection.getNamespaces("127.0.0.1", listener.getLocalPort(), "tester", "secret", null));
			new Thread(lookup).start();
			try (Socket s = listener.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] header = new byte[14];
				// Each request is a 14-byte header whose first four bytes give the body length,
				// read with SysList.read4ByteInt. The body is read in full and ignored, so the
				// stream sits after the request.
				in.readFully(header);
				in.readFully(new byte[SysList.read4ByteInt(header, 0)]);
				// the reply: no error, body int(0) (no namespaces)
				s.getOutputStream().write(new byte[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 4});
				assertEquals(0, lookup.get().length);
				// Without a timeout, a socket left open would block read until the class timeout.
				// With 5000 ms the read fails fast instead, and -1 means the client closed its
				// end.
				s.setSoTimeout(5000);
				assertEquals(-1, in.read());
			}
		}
	}

	@Test
	void pingsAndChecksValidity() throws Exception {
		CacheConnection c = connect(server);
		// The test only requires the value ping(3) returns to be non-negative.
		assertTrue(c.ping(3) >= 0);
		c.ping(3, 4, 3, 0, 2, true, 0);  // three strings echoed back
		c.ping(3, 4, 0, 1, 1, false, 0); // one string of 4 characters, its size echoed back
		c.ping(1, 0, 2, 0, 1, false, 0); // empty strings, no echo
		// A timeout of 2 seconds is accepted, while a negative one throws SQLException, as JDBC
		// requires of isValid.
		assertTrue(c.isValid(2));
		assertThrows(SQLException.class, () -> c.isValid(-1));
		c.close();
		// After close, isValid returns false instead of throwing.
		assertFalse(c.isValid(2));

		// A second server, closed under its open connection, shows that a lost peer also makes
		// isValid return false. start returns the StandIn itself, so the call can be chained.
		StandIn gone = new StandIn(0, "tester", "secret", 0).start();
		CacheConnection orphan = connect(gone);
		gone.close();
		assertFalse(orphan.isValid(2));
	}

	@Test
	void setsAndReadsClientInfo() throws Exception {
		CacheConnection c = connect(server);
		// Right after connect the driver fills the client info from the local process. The
		// executable and machine names come from MachineInfo, the host from the connection's
		// address, and the user from the user.name system property.
		Properties at = c.getClientInfo();
		assertEquals(MachineInfo.getExeName(), at.getProperty("ApplicationName"));
		assertEquals(c.getHostAddress(), at.getProperty("ClientHostname"));
		assertEquals(System.getProperty("user.name"), at.getProperty("ClientUser"));
		assertEquals(MachineInfo.getMachineName(), at.getProperty("MachineName"));

		c.setClientInfo("ApplicationName", "app16");
		c.setClientInfo("NoSuchProperty", "x");     // not a property of the driver: ignored
		c.setClientInfo("MachineName", "machine16"); // kept by the driver, not sent
		c.setClientInfo("UserInfo", "clerk-7");       // sent, though connect gives it no value
		assertEquals("clerk-7", c.getClientInfo("UserInfo"));
		Properties p = new Properties();
		p.setProperty("ClientUser", "user16");
		p.setProperty("UserInfo", "info16");
		p.setProperty("ApplicationName", "app16");
		// Setting from Properties changes only the names it holds: MachineName, set earlier and
		// absent from p, keeps machine16.
		c.setClientInfo(p);
		assertEquals("app16", c.getClientInfo("ApplicationName"));
		assertEquals("machine16", c.getClientInfo("MachineName"));
		assertEquals("user16", c.getClientInfo("ClientUser"));
		assertEquals("info16", c.getClientInfo("UserInfo"));
		// A name ignored on set reads back as null.
		assertNull(c.getClientInfo("NoSuchProperty"));
		c.close();
		// After close the setter throws SQLClientInfoException rather than a plain SQLException.
		assertThrows(SQLClientInfoException.class, () -> c.setClientInfo("ApplicationName", "late"));
	}

	@Test
	void reportsConnectionFactsAndWarnings() throws Exception {
		CacheConnection c = connect(server);
		CacheConnection d = connect(server);
		// The job ID is a decimal string and differs between two connections open at the same
		// time, so it tells connections apart.
		assertTrue(c.getCacheJobID().matches("\\d+"));
		assertNotEquals(c.getCacheJobID(), d.getCacheJobID());
		d.close();
		// The expected facts are the ones this StandIn server gives a connection: Unicode on,
		// locale ISO8859_1, protocol 49, and the address the URL named.
		assertTrue(c.isServerUnicode());
		assertEquals("ISO8859_1", c.getServerLocale());
		assertEquals(49, c.getProtocolVersion());
		assertEquals("127.0.0.1", c.getHostAddress());

		assertNull(c.getWarnings());
		// Each TYPE_SCROLL_SENSITIVE request adds one IM001 warning to the connection, and closing
		// the statement does not remove it. Two calls therefore leave a chain of exactly two
		// warnings.
		c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY).close();
		c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY).close();
		SQLWarning w = c.getWarnings();
		assertEquals("IM001", w.getSQLState());
		assertTrue(w.getMessage().contains("TYPE_SCROLL_SENSITIVE"));
		assertNull(w.getNextWarning().getNextWarning());
		c.clearWarnings();
		assertNull(c.getWarnings());
		c.close();
		// Once closed, getWarnings and getCacheJobID throw with SQLState 08003 instead of
		// returning the last values.
		assertEquals("08003", assertThrows(SQLException.class, c::getWarnings).getSQLState());
		assertEquals("08003", assertThrows(SQLException.class, c::getCacheJobID).getSQLState());
	}

	@Test
	void logsInWithTwoFactors() throws Exception {
		// On a server without a token, isTwoFactorEnabled is false and sending a token fails with
		// error code 464.
		try (CacheConnection plain = connect(server)) {
			assertFalse(plain.isTwoFactorEnabled());
			assertEquals(464, assertThrows(SQLException.class, () -> plain.sendTwoFactorToken("123456")).getErrorCode());
		}
		// The token is set on the server before it starts. Connecting then succeeds, but the
		// connection waits for the token.
		StandIn twoFactor = new StandIn(0, "tester", "secret", 0);
		twoFactor.twoFactorToken = "246810";
		twoFactor.start();
		// st is created before the token is sent and must still work after it, so statements made
		// while waiting are not spoiled.
		try (CacheConnection c = connect(twoFactor); Statement st = c.createStatement()) {
			assertTrue(c.isTwoFactorEnabled());
			String sql = "SELECT 1 FROM (VALUES(0))";
			try (Statement closed = c.createStatement()) {
				// Until the token is accepted, queries fail with error code 402.
				assertEquals(402, assertThrows(SQLException.class, () -> closed.executeQuery(sql)).getErrorCode());
			}
			// A local setting such as auto-commit can still be changed while the token is pending.
			c.setAutoCommit(false);
			// A wrong token gets code 402 with its own message and leaves the connection waiting,
			// as the next query shows.
			SQLException refused = assertThrows(SQLException.class, () -> c.sendTwoFactorToken("135791"));
			assertEquals(402, refused.getErrorCode());
			assertEquals("Two-factor token refused", refused.getMessage());
			assertEquals(402, assertThrows(SQLException.class, () -> st.executeQuery(sql)).getErrorCode());
			// The right token unlocks the connection: it tests valid, and the statement made
			// earlier now runs.
			c.sendTwoFactorToken("246810");
			assertTrue(c.isValid(2));
			assertTrue(st.executeQuery(sql).next());
		} finally {
			twoFactor.close();
		}
	}

	/**
	 * Counts onConnectionClosed calls in an AtomicInteger so a test can check how often the
	 * connection told it.
	 */
	static class Listener implements CacheConnectionListener {
		final AtomicInteger closings = new AtomicInteger();

		@Override
		public void onConnectionClosed() {
			closings.incrementAndGet();
		}
	}

	/**
	 * Both a close listener and an ObjectFactory, so one object shows that a registered factory is
	 * found and also told of the close. deserialize is never called here; only identity is
	 * checked.
	 */
	static class FactoryListener extends Listener implements ObjectFactory {
		@Override
		public Object deserialize(SysList wire) {
			return null;
		}
	}

	@Test
	void tellsRegisteredListenersOfTheClose() throws Exception {
		CacheConnection c = connect(server);
		Listener told = new Listener();
		Listener dropped = new Listener();
		// Listeners are added and removed through the RegisteredDatabases returned here; register
		// and unregister both return true in this test.
		RegisteredDatabases registered = c.registerDatabase();
		assertTrue(registered.register(told));
		assertTrue(registered.register(dropped));
		assertTrue(registered.unregister(dropped));
		// With no ObjectFactory registered, getObjectFactory throws an SQLException whose message
		// starts with No Object Factory.
		SQLException none = assertThrows(SQLException.class, () -> registered.getObjectFactory(c));
		assertTrue(none.getMessage().startsWith("No Object Factory"));
		FactoryListener factory = new FactoryListener();
		registered.register(factory);
		// A second registerDatabase call finds the factory registered through the first, so
		// registrations belong to the connection, not to the returned object.
		assertSame(factory, c.registerDatabase().getObjectFactory(c));
		c.close();
		// The second close must not tell listeners again. Each count stays at one, and the
		// unregistered listener is never told.
		c.close();
		assertEquals(1, told.closings.get());
		assertEquals(0, dropped.closings.get());
		assertEquals(1, factory.closings.get());

		// a listener may close the connection itself when told
		CacheConnection d = connect(server);
		// This listener closes d again from inside the close notification. The count of one shows
		// the nested close neither throws nor notifies again.
		Listener closer = new Listener() {
			@Override
			public void onConnectionClosed() {
				super.onConnectionClosed();
				try {
					d.close();
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		d.registerDatabase().register(closer);
		d.close();
		assertTrue(d.isClosed());
		assertEquals(1, closer.closings.get());
	}

	@Test
	void sendsCustomMessages() throws Exception {
		try (CacheConnection c = connect(server)) {
			// PING_TWO, flavor 3, item type 0, two strings: int(3) int(0) int(0) int(2) "ab" "cd"
			byte[] ask = {3, 4, 3, 2, 4, 2, 4, 3, 4, 2, 4, 1, 'a', 'b', 4, 1, 'c', 'd'};
			byte[] echo = {3, 4, 2, 4, 1, 'a', 'b', 4, 1, 'c', 'd'};
			// "P2" sends ask as the message body and returns the reply body, which echoes the two
			// strings.
			assertArrayEquals(echo, c.sendCustomMessage("P2".getBytes(), ask));
			// An empty body sent with code PG gets an empty reply.
			assertArrayEquals(new byte[0], c.sendCustomMessage("PG".getBytes(), new byte[0]));
			// An unknown code fails with error code 409 and a message naming the code in quotes,
			// and the connection stays usable afterwards.
			SQLException unknown = assertThrows(SQLException.class, () -> c.sendCustomMessage("zz".getBytes(), new byte[] {1}));
			assertEquals(409, unknown.getErrorCode());
			assertTrue(unknown.getMessage().contains("'zz'"));
			assertTrue(c.isValid(2));
		}
	}
}
