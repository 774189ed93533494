package com.selberix.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.standin.SecureTransport;
import com.selberix.standin.StandIn;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kerberos connections (security levels 1-3) through a KDC in this process to a stand-in that
 * accepts the context with the service's key from a keytab the KDC exports.
 */
@Timeout(120)
class KerberosTest {

	static final String SERVICE = "cache/localhost@EXAMPLE.COM";

	@TempDir
	static Path dir;
	static SimpleKdcServer kdc;
	static StandIn server;
	static String url;
	static String oldKrb5Conf;

	@BeforeAll
	static void start() throws Exception {
		oldKrb5Conf = System.getProperty("java.security.krb5.conf");
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir.toFile());
		kdc.init(); // writes krb5.conf there and points java.security.krb5.conf at it
		kdc.start();
		kdc.createPrincipal("alice", "alice-pw");
		File keytab = dir.resolve("service.keytab").toFile();
		kdc.createAndExportPrincipals(keytab, "cache/localhost");
		// what a login configuration file gives the driver's login (GSSSocket)
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// refreshKrb5Config makes the login module read krb5.conf again, which kdc.init
				// has just pointed elsewhere; other login names get no entries.
				return name.equals("com.sun.security.jgss.initiate") ? new AppConfigurationEntry[] {
					new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
							AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true"))
				} : null;
			}
		});
		server = new StandIn(0, "alice", "alice-pw", 0).secure(SecureTransport.kerberos(SERVICE, keytab)).start();
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/ISSUE15GSS";
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		kdc.stop();
		// Removes this login configuration, so later tests in the same JVM do not use it.
		Configuration.setConfiguration(null);
		if (oldKrb5Conf == null) {
			System.clearProperty("java.security.krb5.conf");
		} else {
			System.setProperty("java.security.krb5.conf", oldKrb5Conf);
		}
	}

	static Connection connect(int level, String password, String service) throws SQLException {
		Properties p = new Properties();
		p.setProperty("connection security level", String.valueOf(level));
		p.setProperty("service principal name", service);
		return DriverManager.getConnection(url + "?username=alice&password=" + password, p);
	}

	@Test
	void queriesRunAtEachLevel() throws Exception {
		// more than one transport fragment each way, so wrapped tokens are split and joined
		String big = "abcdefghij".repeat(5000);
		for (int level = 1; level <= 3; level++) {
			try (Connection c = connect(level, "alice-pw", SERVICE);
					PreparedStatement ps = c.prepareStatement("SELECT CAST(? AS VARCHAR(60000)) FROM (VALUES (0))")) {
				ps.setString(1, big + level);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(big + level, rs.getString(1));
				}
			}
		}
	}

	@Test
	void wrongPasswordOrUnknownServiceIsRefused() {
		// A wrong password fails at login (LoginException), an unknown service when the context is
		// made (GSSException); both give SQL state 08S01.
		SQLException e = assertThrows(SQLException.class, () -> connect(3, "wrong", SERVICE));
		assertEquals("08S01", e.getSQLState());
		assertTrue(e.getMessage().contains("LoginException"), e.getMessage());
		e = assertThrows(SQLException.class, () -> connect(1, "alice-pw", "other/localhost@EXAMPLE.COM"));
		assertEquals("08S01", e.getSQLState());
		assertTrue(e.getMessage().contains("GSSException"), e.getMessage());
	}

	@Test
	@Timeout(value = 20, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void writeAndCloseDoNotWaitForABlockedRead() throws Exception {
		GSSSocket s = new GSSSocket("127.0.0.1", server.getPort(), SERVICE, GSSSocket.CONFIDENTIALITY, "alice", "alice-pw");
		InputStream in = s.getInputStream();
		Thread reader = new Thread(() -> {
			try {
				in.read(); // the stand-in waits for the login, so this blocks until the close
			} catch (Exception e) {
				// closed under it
			}
		});
		reader.start();
		// Waits until the reader is inside receiveToken, so the write and close below happen while
		// a read is blocked. If that method is renamed, this loop runs until the timeout.
		while (Arrays.stream(reader.getStackTrace()).noneMatch(f -> f.getMethodName().equals("receiveToken"))) {
			Thread.sleep(10);
		}
		OutputStream out = s.getOutputStream();
		out.write(1);
		out.flush();
		// The close must wake the blocked reader, or join never returns.
		s.close();
		reader.join();
	}
}
