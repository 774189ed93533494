/*
 * Checks connecting and plain Statement use against a StandIn server started once for the class
 * and closed after all tests. Logins go through DriverManager with Properties, through URL
 * parameters and through CacheDataSource, with refused passwords as well. Other tests cover
 * updates and queries with their counts, a forward-only result set that reads each column type
 * across several fetches and reports column metadata, and server errors that leave the connection
 * usable. A relay that splits every reply header checks that the driver's reads stay in step. Each
 * test builds its own table, so tests share no rows.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.standin.StandIn;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Connecting, and plain Statements against the stand-in server (rows come in blocks of 5). */
@Timeout(60)
class ConnectAndStatementTest {

	static StandIn server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// With blocks of 5, the 24-row ALLTYPES query spans five fetches: 5, 5, 5, 5 and 4 rows.
		server = new StandIn(0, "tester", "secret", 5).start();
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/ISSUE6";
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** URL credentials: CacheDriver keeps the last ones it parsed, so every test names them. */
	static Connection connect() throws SQLException {
		return DriverManager.getConnection(url + "?username=tester&password=secret");
	}

	@Test
	void connectsAndRefusesAWrongPassword() throws Exception {
		Properties p = new Properties();
		p.setProperty("user", "tester");
		p.setProperty("password", "secret");
		// The Properties path uses the keys user and password, while the URL uses username and
		// password.
		Connection c = DriverManager.getConnection(url, p);
		assertFalse(c.isClosed());
		c.close();
		assertTrue(c.isClosed());

		try (Connection c2 = connect()) {
			assertFalse(c2.isClosed());
		}
		SQLException refused = assertThrows(SQLException.class,
				() -> DriverManager.getConnection(url + "?username=tester&password=wrong"));
		// A wrong password ends the login with a message ending in Access Denied and SQLState
		// 08S01.
		assertTrue(refused.getMessage().endsWith(": Access Denied"), refused.getMessage());
		assertEquals("08S01", refused.getSQLState());

		// The data source builds the same connection from server, port, database and credentials
		// set one by one.
		CacheDataSource ds = new CacheDataSource();
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(server.getPort());
		ds.setDatabaseName("ISSUE6");
		ds.setUser("tester");
		ds.setPassword("secret");
		try (Connection c3 = ds.getConnection()) {
			assertFalse(c3.isClosed());
		}
		// Changing the password on the same data source makes the next getConnection fail, so its
		// settings are read on each call.
		ds.setPassword("wrong");
		assertThrows(SQLException.class, ds::getConnection);
	}

	@Test
	void statementsUpdateAndQuery() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// DDL gives an update count of 0.
			assertEquals(0, st.executeUpdate("CREATE TABLE PEOPLE (ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL, AGE INT)"));
			assertEquals(1, st.executeUpdate("INSERT INTO PEOPLE (ID, NAME, AGE) VALUES (1, 'Ann', 30)"));
			// the same text with other literals runs again on the server's cached statement
			assertEquals(1, st.executeUpdate("INSERT INTO PEOPLE (ID, NAME, AGE) VALUES (2, 'Bob', 41)"));
			assertEquals(1, st.executeUpdate("INSERT INTO PEOPLE (ID, NAME, AGE) VALUES (3, 'Cy', 52)"));
			// Only Bob (41) and Cy (52) are above 35, so 2 rows change and Bob becomes 42.
			assertEquals(2, st.executeUpdate("UPDATE PEOPLE SET AGE = AGE + 1 WHERE AGE > 35"));
			assertEquals(1, st.executeUpdate("DELETE FROM PEOPLE WHERE ID = 3"));

			try (ResultSet rs = st.executeQuery("SELECT NAME, AGE FROM PEOPLE WHERE ID = 2")) {
				assertTrue(rs.next());
				assertEquals("Bob", rs.getString(1));
				assertEquals(42, rs.getInt("AGE"));
				assertFalse(rs.next());
			}
			try (ResultSet rs = st.executeQuery("SELECT NAME, AGE FROM PEOPLE WHERE ID = 1")) {
				assertTrue(rs.next());
				assertEquals("Ann", rs.getString("NAME"));
				assertFalse(rs.next());
			}

			assertFalse(st.execute("UPDATE PEOPLE SET AGE = 31 WHERE ID = 1"));
			assertEquals(1, st.getUpdateCount());
			// After an update, execute returns false, the count is 1 and there is no result set;
			// after a query the count is -1.
			assertNull(st.getResultSet());
			// COUNT gives 2, Ann and Bob, since Cy was deleted.
			assertTrue(st.execute("SELECT COUNT(*) FROM PEOPLE"));
			assertEquals(-1, st.getUpdateCount());
			try (ResultSet rs = st.getResultSet()) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
		}
	}

	@Test
	void forwardOnlyResultSetReadsEveryTypeAcrossFetches() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE ALLTYPES (ID INT PRIMARY KEY, S VARCHAR(30), I INT, L BIGINT, D DOUBLE,"
					+ " N DECIMAL(10,2) NOT NULL, B BOOLEAN, BIN VARBINARY(8), DT DATE, TM TIME, TS TIMESTAMP)");
			// Row i holds i*10, i*10000000000 (beyond int range, hence getLong), i.5, i.25,
			// evenness as a boolean, two bytes, January day i+1 (2 to 24), seconds i+10 (11 to 33)
			// and a timestamp with half a second.
			for (int i = 1; i <= 23; i++) {
				assertEquals(1, st.executeUpdate("INSERT INTO ALLTYPES VALUES (" + i + ", 'row " + i + "', " + (i * 10)
						+ ", " + (i * 10000000000L) + ", " + i + ".5, " + i + ".25, " + (i % 2 == 0) + ", HEXTORAW('01FF'), DATE '2024-01-" + String.format("%02d", i + 1)
						+ "', TIME '10:20:" + (i + 10) + "', TIMESTAMP '2024-01-15 10:20:30.5')"));
			}
			// Row 24 sets only ID and N, which is NOT NULL, so every other column reads as SQL
			// NULL.
			st.executeUpdate("INSERT INTO ALLTYPES (ID, N) VALUES (24, 0)");

			try (ResultSet rs = st.executeQuery("SELECT * FROM ALLTYPES ORDER BY ID")) {
				for (int i = 1; i <= 23; i++) {
					assertTrue(rs.next());
					assertEquals(i, rs.getInt(1));
					assertEquals("row " + i, rs.getString("S"));
					assertEquals(i * 10, rs.getInt("I"));
					assertEquals(i * 10000000000L, rs.getLong(4));
					assertEquals(i + 0.5, rs.getDouble("D"));
					assertEquals(new BigDecimal(i + ".25"), rs.getBigDecimal("N"));
					assertEquals(i % 2 == 0, rs.getBoolean(7));
					assertArrayEquals(new byte[] {1, (byte)0xFF}, rs.getBytes("BIN"));
					assertEquals(Date.valueOf(String.format("2024-01-%02d", i + 1)), rs.getDate("DT"));
					assertEquals(Time.valueOf("10:20:" + (i + 10)), rs.getTime(10));
					assertEquals(Timestamp.valueOf("2024-01-15 10:20:30.5"), rs.getTimestamp("TS"));
					assertFalse(rs.wasNull());
				}
				assertTrue(rs.next());
				assertNull(rs.getString("S"));
				assertTrue(rs.wasNull());
				// getInt of a NULL gives 0, and wasNull tells it apart from a stored 0.
				assertEquals(0, rs.getInt("I"));
				assertTrue(rs.wasNull());
				assertNull(rs.getDate("DT"));
				assertNull(rs.getBytes("BIN"));
				// N holds a real 0, so wasNull stays false.
				assertEquals(0, rs.getBigDecimal("N").signum());
				assertFalse(rs.wasNull());
				assertFalse(rs.next());
			}

			// closed early (the server drops the rows not fetched), then run again from the first row
			try (ResultSet rs = st.executeQuery("SELECT ID FROM ALLTYPES WHERE ID > 1 ORDER BY ID")) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
			// A second statement reads one row of the same query and is closed while its result
			// set is open; the run from st below must still return every row.
			Statement other = c.createStatement();
			ResultSet open = other.executeQuery("SELECT ID FROM ALLTYPES WHERE ID > 1 ORDER BY ID");
			assertTrue(open.next());
			other.close();
			try (ResultSet rs = st.executeQuery("SELECT ID FROM ALLTYPES WHERE ID > 2 ORDER BY ID")) {
				int n = 0;
				while (rs.next()) {
					assertEquals(n + 3, rs.getInt(1));
					n++;
				}
				// IDs 3 to 24 give 22 rows, each n + 3.
				assertEquals(22, n);
			}

			try (ResultSet rs = st.executeQuery("SELECT ID, S AS TEXT, N FROM ALLTYPES WHERE ID < 3")) {
				assertEquals(2, rs.findColumn("TEXT"));
				ResultSetMetaData md = rs.getMetaData();
				assertEquals(3, md.getColumnCount());
				// getColumnName gives the column S, getColumnLabel the alias TEXT; findColumn
				// above took the label.
				assertEquals("S", md.getColumnName(2));
				assertEquals("TEXT", md.getColumnLabel(2));
				assertEquals(Types.VARCHAR, md.getColumnType(2));
				assertEquals(30, md.getPrecision(2));
				assertEquals(Types.DECIMAL, md.getColumnType(3));
				assertEquals(10, md.getPrecision(3));
				assertEquals(2, md.getScale(3));
				// ID, the primary key, is never null; S may be.
				assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
				assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
				assertEquals("ALLTYPES", md.getTableName(1));
			}
		}
	}

	@Test
	void serverErrorsKeepTheConnection() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE UNIQ (ID INT PRIMARY KEY)");
			st.executeUpdate("INSERT INTO UNIQ VALUES (1)");

			// An unknown table gives SQLState S0002 and names the table in the message.
			SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM NO_SUCH_TABLE"));
			assertTrue(e.getMessage().contains("NO_SUCH_TABLE"), e.getMessage());
			assertEquals("S0002", e.getSQLState());
			// Repeating ID 1 breaks the primary key: SQLState 23000.
			e = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO UNIQ VALUES (1)"));
			assertTrue(e.getMessage().contains("unique constraint"), e.getMessage());
			assertEquals("23000", e.getSQLState());
			// A misspelled keyword is a syntax error: SQLState 37000.
			e = assertThrows(SQLException.class, () -> st.executeUpdate("CREATE TABEL T2 (ID INT)"));
			assertEquals("37000", e.getSQLState());

			// The connection still works after the three errors, and the failed insert left one
			// row.
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM UNIQ")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
			}
		}
	}

	/** Through a peer that hands each reply header over in two pieces, a pause between them. */
	@Test
	void headersSplitAcrossReadsKeepTheStreamInStep() throws Exception {
		// ServerSocket(0) takes a free port; the driver connects to this relay, which forwards to
		// the server.
		try (ServerSocket relay = new ServerSocket(0)) {
			Thread pump = new Thread(() -> {
				// Accepts one client, then opens the server connection; both sockets close when
				// the loop ends.
				try (Socket client = relay.accept(); Socket db = new Socket("127.0.0.1", server.getPort())) {
					// Copies client requests to the server unchanged, and shuts down output toward
					// the server once the client's stream ends.
					new Thread(() -> {
						try {
							client.getInputStream().transferTo(db.getOutputStream());
							db.shutdownOutput();
						} catch (IOException e) {
							// closed
						}
					}).start();
					DataInputStream in = new DataInputStream(db.getInputStream());
					OutputStream out = client.getOutputStream();
					// Each reply starts with a 14-byte header whose first four bytes, read
					// little-endian, give the length of the body that follows.
					byte[] h = new byte[14];
					// The loop ends only by an exception, when the server closes the session and
					// readFully reaches end of stream.
					while (true) {
						in.readFully(h);
						// Only 3 header bytes go first, then a 50 ms pause before the other 11, so
						// the test passes only if the driver keeps reading until all 14 arrive.
						out.write(h, 0, 3);
						out.flush();
						Thread.sleep(50);
						out.write(h, 3, 11);
						out.write(in.readNBytes(ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt()));
						out.flush();
					}
				} catch (IOException | InterruptedException e) {
					// the stand-in closed the session
				}
			});
			pump.start();
			try (Connection c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + relay.getLocalPort() + "/ISSUE6?username=tester&password=secret");
					Statement st = c.createStatement()) {
				// Exactly one 14-byte header, the size the relay reads; the test expects error
				// code 0 and an empty reply.
				byte[] ping = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'P', 'G'};
				assertEquals(0, ((CacheConnection) c).xepCallError(ping, 0));
				assertEquals(0, ((CacheConnection) c).xepCallReturn(ping, 0).length);
				// A query after the two calls shows the stream is still in step: 6 * 7 = 42.
				try (ResultSet rs = st.executeQuery("SELECT 6 * 7 FROM (VALUES(0))")) {
					assertTrue(rs.next());
					assertEquals(42, rs.getInt(1));
				}
			}
		}
	}
}
