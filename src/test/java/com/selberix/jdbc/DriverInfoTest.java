/*
 * Checks the registered CacheDriver: the URLs it accepts, the versions it reports through
 * VersionInfo, its property list, and that each URL is parsed afresh. It also covers the SPCHOST
 * host name and the log file named in a URL or set on a CacheDataSource. A StandIn server is
 * started once for the class. assertLogged checks what each log file must hold for one connection.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.standin.StandIn;
import com.selberix.util.VersionInfo;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Driver and version info, the SPCHOST host name and the wire-traffic log file. */
@Timeout(60)
class DriverInfoTest {

	static StandIn server;
	static String hostPort;
	static final String CREDENTIALS = "?username=tester&password=secret";

	@BeforeAll
	static void start() throws Exception {
		server = new StandIn(0, "tester", "secret", 5).start();
		hostPort = ":" + server.getPort() + "/ISSUE14";
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void acceptsUrlsAndReportsOneVersion() throws Exception {
		// getDriver finds the driver that accepts this URL without connecting, so the host need
		// not exist.
		Driver d = DriverManager.getDriver("jdbc:Cache://host:1972/USER");
		assertTrue(d.acceptsURL("jdbc:Cache://host:1972/USER"));
		assertTrue(d.acceptsURL("jdbc:Cache://[::1]:1972/USER/log.txt:Ev:false:true?username=a&password=b"));
		// The prefix is case-sensitive, and both port and namespace are required. An IPv6 host
		// must sit in closed brackets followed directly by ':'.
		assertFalse(d.acceptsURL("jdbc:cache://host:1972/USER"));
		assertFalse(d.acceptsURL("jdbc:Cache://host/USER"));
		assertFalse(d.acceptsURL("jdbc:Cache://host:1972"));
		assertFalse(d.acceptsURL("jdbc:Cache://[::1:1972/USER"));
		assertFalse(d.acceptsURL("jdbc:Cache://[::1]1972/USER"));
		// A port that is not a number makes acceptsURL throw NumberFormatException instead of
		// returning false.
		assertThrows(NumberFormatException.class, () -> d.acceptsURL("jdbc:Cache://host:port/USER"));
		assertTrue(d instanceof CacheDriver);

		assertEquals(VersionInfo.getMajorVersion(), d.getMajorVersion());
		assertEquals(VersionInfo.getMinorVersion(), d.getMinorVersion());
		assertEquals(d.getMajorVersion() + "." + d.getMinorVersion() + "." + VersionInfo.getPatchNumber() + "."
				+ VersionInfo.getBuildNumber(), VersionInfo.getClientVersion());
		assertEquals(VersionInfo.getJDBCMajorVersion() + "." + VersionInfo.getJDBCMinorVersion(), VersionInfo.getJDBCVersion());
		assertTrue(d.jdbcCompliant());

		DriverPropertyInfo[] info = d.getPropertyInfo("jdbc:Cache://host:1972/USER", new Properties());
		// Eleven properties, user first. The first two are required, and the last, dialect, is
		// not.
		assertEquals(11, info.length);
		assertEquals("user", info[0].name);
		assertTrue(info[0].required && info[1].required);
		assertFalse(info[10].required);
		assertEquals("dialect", info[10].name);
	}

	/** The registered driver parses each URL from the defaults: no credentials or TLS of an earlier URL. */
	@Test
	void eachUrlStartsFromTheDefaults() throws Exception {
		String url = "jdbc:Cache://127.0.0.1" + hostPort;
		DriverManager.getConnection(url + CREDENTIALS).close();
		// Without the query, the credentials come only from the arguments, so the wrong password
		// fails even though the previous URL named the right one.
		assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "tester", "wrong"));
		// getDriver parses the suffixed URL without connecting. The plain connection after it must
		// still succeed, so nothing from that parse may carry over.
		DriverManager.getDriver(url + "/:::true");
		DriverManager.getConnection(url, "tester", "secret").close();
	}

	@Test
	void spchostReachesTheLocalServerThroughTheReplacementSocket() throws Exception {
		// With host SPCHOST, the query runs against the same local server through the replacement
		// socket class and yields 42.
		String url = "jdbc:Cache://SPCHOST" + hostPort + CREDENTIALS;
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT 6 * 7 FROM (VALUES(0))")) {
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		}

		// the driver's classes alone, without the replacement class on the class path
		URL classes = CacheDriver.class.getProtectionDomain().getCodeSource().getLocation();
		// The loader sees only the driver's code location, with the platform loader as parent, so
		// classes from the test class path are hidden. The driver is created by reflection and
		// called directly, not through DriverManager.
		try (URLClassLoader alone = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
			Driver d = (Driver) alone.loadClass(CacheDriver.class.getName()).getDeclaredConstructor().newInstance();
			SQLException e = assertThrows(SQLException.class, () -> d.connect(url, new Properties()));
			assertTrue(e.getMessage().contains("No LCBJNI Socket Factory class is available in your classpath"), e.getMessage());
		}
	}

	/** The header from VersionInfo, then each message as rows of 14 bytes with their ASCII, under the job number. */
	@Test
	void logFileFromUrlOrDataSourceGetsHeaderAndMessages(@TempDir Path dir) throws Exception {
		Path urlLog = dir.resolve("url.log");
		String job;
		// The log path follows the namespace after a '/' in the URL.
		try (Connection c = DriverManager.getConnection("jdbc:Cache://127.0.0.1" + hostPort + "/" + urlLog + CREDENTIALS);
				Statement st = c.createStatement()) {
			st.executeQuery("SELECT 1 FROM (VALUES(0))").close();
			job = ((CacheConnection) c).getCacheJobID();
		}
		String log = Files.readString(urlLog);
		assertLogged(log, job);
		assertTrue(log.contains("Received: [Job number = " + job + "]"), log);
		// The message sent under the connection's job has code DQ, and the SELECT text appears in
		// the lines after it.
		assertTrue(log.matches("(?s).*Sent: \\[Job number = " + job + "\\]\\R[ 0-9]+ .{12}DQ\\R.*SELECT.*"), log);

		Path dsLog = dir.resolve("ds.log");
		CacheDataSource ds = new CacheDataSource();
		ds.setURL("jdbc:Cache://127.0.0.1" + hostPort);
		ds.setUser("tester");
		ds.setPassword("secret");
		ds.setLogFile(dsLog.toString());
		// After each connection the file ends with that connection's messages, so the second
		// connection appends to the same file.
		for (int n = 0; n < 2; n++) { // each connection writes to the data source's log
			try (Connection c = ds.getConnection()) {
				job = ((CacheConnection) c).getCacheJobID();
			}
			assertLogged(Files.readString(dsLog), job);
		}

		// setLogFile rejects a path in a missing directory with SQLException.
		assertThrows(SQLException.class, () -> ds.setLogFile(dir.resolve("no/dir/x.log").toString()));
		// a URL log file that cannot be opened is skipped
		try (Connection c = DriverManager.getConnection("jdbc:Cache://127.0.0.1" + hostPort + "/" + dir.resolve("no/dir/x.log") + CREDENTIALS)) {
			assertFalse(c.isClosed());
		}
	}

	/**
	 * The header lines name the jar, client and JDBC versions, with tabs around each label. Then
	 * comes the handshake, sent before any job number is known and so shown as -1.
	 */
	private static void assertLogged(String log, String job) {
		assertTrue(log.contains("\tJar File Name:\t" + VersionInfo.getJarFileName()), log);
		assertTrue(log.contains("\tClient Version:\t" + VersionInfo.getClientVersion()), log);
		assertTrue(log.contains("\tJDBC Version:\t" + VersionInfo.getJDBCVersion()), log);
		// the handshake: length 2, message 1, code HS, body protocol 49
		assertTrue(log.matches("(?s).*Sent: \\[Job number = -1\\]\\R  2   0   0   0   1   0   0   0   0   0   0   0  72  83 +\\.{12}HS\\R 49   0 .*"), log);
		// matches needs the whole log to fit, and \s* allows only trailing whitespace, so the DC
		// message under the given job must be the last one written.
		assertTrue(log.matches("(?s).*Sent: \\[Job number = " + job + "\\]\\R[ 0-9]+ .{12}DC\\s*"), log);
	}
}
