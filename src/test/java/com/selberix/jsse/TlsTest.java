package com.selberix.jsse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.jdbc.CacheDriver;
import com.selberix.standin.SecureTransport;
import com.selberix.standin.StandIn;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS connections (security level 10) to a stand-in that enables two AES suites of TLS 1.3 and
 * trusts one client certificate. The key stores are made by keytool at run time; a key store also serves as
 * the other side's trust store (JSSE trusts the certificate of its key entry).
 */
@Timeout(120)
class TlsTest {

	@TempDir
	static Path dir;
	static StandIn server;
	static String url;
	static String oldConfigFile;

	@BeforeAll
	static void start() throws Exception {
		File serverKeys = keyStore("server", "server");
		File clientKeys = keyStore("client", "client");
		// another key under the client's name: the client offers it, the server does not trust it
		keyStore("stranger", "client");
		Path config = dir.resolve("SSLConfig.properties");
		Files.writeString(config, String.join("\n",
				"protocol=TLSv1.3",
				"cipherSuites=TLS_AES_128_GCM_SHA256",
				"trustStore=" + serverKeys,
				"trustStoreType=PKCS12",
				"trustStorePassword=changeit",
				"keyStoreType=PKCS12",
				"keyStorePassword=changeit",
				"name.1=Client",
				"keyStore.1=" + clientKeys,
				"name.2=Stranger",
				"keyStore.2=" + dir.resolve("stranger.p12"),
				"name.3=Weak",
				"cipherSuites.3=TLS_CHACHA20_POLY1305_SHA256", ""));
		// setProperty returns the previous value, which stop puts back.
		oldConfigFile = System.setProperty("com.selberix.SSLConfigFile", config.toString());
		server = new StandIn(0, "tester", "secret", 0)
				.secure(SecureTransport.tls(serverKeys, "changeit", clientKeys, "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384"))
				.start();
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/ISSUE15TLS";
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		if (oldConfigFile == null) {
			System.clearProperty("com.selberix.SSLConfigFile");
		} else {
			System.setProperty("com.selberix.SSLConfigFile", oldConfigFile);
		}
	}

	static File keyStore(String name, String cn) throws Exception {
		File f = dir.resolve(name + ".p12").toFile();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", "CN=" + cn, "-validity", "2",
				"-storetype", "PKCS12", "-keystore", f.toString(), "-storepass", "changeit")
				.redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), output);
		return f;
	}

	/** The key store made by keyStore, as a JKS store. */
	static File jks(String name) throws Exception {
		File f = dir.resolve(name + ".jks").toFile();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-importkeystore", "-srckeystore", dir.resolve(name + ".p12").toString(), "-srcstorepass", "changeit",
				"-destkeystore", f.toString(), "-deststoretype", "JKS", "-deststorepass", "changeit")
				.redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), output);
		return f;
	}

	static Connection connect(String configName, String keyPassword) throws SQLException {
		Properties p = new Properties();
		p.setProperty("connection security level", "10");
		p.setProperty("SSL configuration name", configName);
		p.setProperty("key recovery password", keyPassword);
		return DriverManager.getConnection(url + "?username=tester&password=secret", p);
	}

	static int query(Connection c) throws SQLException {
		// The connection is a try resource too, so query also closes the connection it is given.
		try (c; ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_USERS")) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	@Test
	void queriesRunOverTlsByUrlFlagAndByNamedConfiguration() throws Exception {
		// ":true" after log file, event class and nodelay asks for TLS with the default configuration;
		// a driver of its own, as the registered one would keep level 10 for later URLs
		Connection c = new CacheDriver().connect(url + "/:::true?username=tester&password=secret", null);
		assertTrue(query(c) > 0);
		// the named entry adds the client's key, unlocked by the key recovery password
		assertTrue(query(connect("Client", "changeit")) > 0);
	}

	@Test
	void configurationWithoutCipherSuitesOrStorePasswordsConnects() throws Exception {
		// JKS stores (the default type) load without their passwords; the JDK's default suites apply
		Path config = dir.resolve("Plain.properties");
		Files.writeString(config, String.join("\n",
				"trustStore=" + jks("server"),
				"name.1=Client",
				"keyStore.1=" + jks("client"), ""));
		// The property is read again at each connect; finally restores the shared file for the
		// other tests.
		System.setProperty("com.selberix.SSLConfigFile", config.toString());
		try {
			assertTrue(query(connect("Client", "changeit")) > 0);
		} finally {
			System.setProperty("com.selberix.SSLConfigFile", dir.resolve("SSLConfig.properties").toString());
		}
	}

	@Test
	void refusedConfigurationsGiveTheConnectError() {
		for (String name : new String[] {"Stranger", "Weak"}) {
			// Both failures come from the handshake and show as a communication link failure with
			// SQL state 08S01.
			SQLException e = assertThrows(SQLException.class, () -> query(connect(name, "changeit")), name);
			assertEquals("08S01", e.getSQLState());
			assertTrue(e.getMessage().startsWith("[Cache JDBC] Communication link failure"), e.getMessage());
		}
		// An unknown configuration name fails before any connection is tried, and the error names
		// it.
		SQLException e = assertThrows(SQLException.class, () -> connect("Nope", "changeit"));
		assertTrue(e.getMessage().contains("configuration Nope not found"), e.getMessage());
	}
}
