package com.selberix.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Kerberos set-up program, run as its users run it: a JVM of its own with a Java 8 style
 * runtime layout (${java.home}/lib/security) and a user answering its prompts.
 */
@Timeout(180)
class ConfigureTest {

	@TempDir
	Path dir;
	Path home;
	List<Path> links = new ArrayList<>();

	@Test
	void configuresTheRuntimeAndTestsALogin() throws Exception {
		// kdc.init points java.security.krb5.conf at its work folder in this JVM, so the old value
		// is put back in finally.
		String oldKrb5Conf = System.getProperty("java.security.krb5.conf");
		home = dir.resolve("jre");
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir.toFile());
		kdc.init();
		kdc.start();
		try {
			kdc.createPrincipal("bob", "bob-pw");
			run(kdc.getKdcPort()); // TCP and UDP
		} finally {
			for (Path link : links) {
				Files.delete(link); // before the temporary folder goes, which would tell of each
			}
			kdc.stop();
			if (oldKrb5Conf == null) {
				System.clearProperty("java.security.krb5.conf");
			} else {
				System.setProperty("java.security.krb5.conf", oldKrb5Conf);
			}
		}
	}

	private void run(int kdcPort) throws Exception {
		// a runtime whose lib/security holds its security files (copies of this JDK's); the rest of
		// lib leads to this JDK's, and conf/security, where this JDK reads them, to lib/security:
		// the child JVM uses what Configure writes there as a Java 8 runtime would
		Path realHome = Path.of(System.getProperty("java.home"));
		Path security = Files.createDirectories(home.resolve("lib").resolve("security"));
		try (Stream<Path> entries = Files.list(realHome.resolve("lib"))) {
			// Every lib entry except security becomes a link into this JDK; the links are recorded
			// so that finally can delete them.
			for (Path e : (Iterable<Path>)entries::iterator) {
				if (!e.getFileName().toString().equals("security")) {
					links.add(Files.createSymbolicLink(home.resolve("lib").resolve(e.getFileName().toString()), e));
				}
			}
		}
		Path real = realHome.resolve("conf").resolve("security");
		// skip(1) leaves out the security folder itself; walk lists a folder before its contents,
		// so each folder is copied before its files.
		try (Stream<Path> files = Files.walk(real).skip(1)) {
			for (Path f : (Iterable<Path>)files::iterator) {
				Files.copy(f, security.resolve(real.relativize(f).toString()));
			}
		}
		Files.createSymbolicLink(Files.createDirectory(home.resolve("conf")).resolve("security"), security);
		Path krb5 = security.resolve("krb5.conf");
		// The existing krb5.conf is expected to turn up as krb5.conf.old once Configure replaces
		// it.
		Files.writeString(krb5, "# old\n");
		// the application's own login configuration stays
		Files.writeString(home.resolve("app.conf"), "");
		// With login.config.url.1 taken, Configure must add its own file as login.config.url.2.
		Files.writeString(security.resolve("java.security"), "\nlogin.config.url.1=file:${java.home}/app.conf\n",
				StandardOpenOption.APPEND);

		String out = configure(0, "Replace it?", "y", "Kerberos realm", "example.com", "Primary KDC", "localhost",
				"Additional KDC", "");
		assertTrue(out.contains("Re-run this class to test configuration."), out);
		assertTrue(Files.readString(security.resolve("java.security"))
				.contains("\nlogin.config.url.2=file:${java.home}/lib/security/iscLogin.conf"));
		String login = Files.readString(security.resolve("iscLogin.conf"));
		assertTrue(login.contains("com.sun.security.jgss.initiate {") && login.contains("iscTest {"), login);
		String conf = Files.readString(krb5);
		assertTrue(conf.contains("default_realm = EXAMPLE.COM") && conf.contains("EXAMPLE.COM = {")
				&& conf.contains("kdc = localhost\n"), conf);
		assertEquals("# old\n", Files.readString(security.resolve("krb5.conf.old")));

		// the KDC listens on a free port, not on 88: the administrator names it
		Files.writeString(krb5, conf.replace("kdc = localhost\n", "kdc = localhost:" + kdcPort + "\n"));
		// Exit code 0 when the login test succeeds, 1 when it fails with the wrong password.
		out = configure(0, "Replace it?", "", "username", "bob", "password", "bob-pw");
		assertTrue(out.contains("is properly configured.") && out.contains("Login test succeeded.")
				&& out.endsWith("Done!\n"), out);
		out = configure(1, "Replace it?", "", "username", "bob", "password", "wrong");
		assertTrue(out.contains("Login test failed."), out);
	}

	/** Runs Configure, answering each prompt when it shows; the output, once it has ended. */
	private String configure(int exitCode, String... promptsAndAnswers) throws Exception {
		// The child runs Configure from the same class folder or jar that this test loaded it
		// from.
		String classes = Path.of(Configure.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// The child runs this JDK's java binary, but with -Djava.home set to the made-up runtime,
		// so it reads and writes the files set up above.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.home=" + home, "-cp", classes, "com.selberix.jgss.Configure")
				.redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		OutputStream answers = p.getOutputStream();
		StringBuilder out = new StringBuilder();
		// Arguments come in pairs: read until the prompt shows or the output ends, then send the
		// answer and a newline. Searching from the length before the read keeps an earlier prompt
		// from matching again.
		for (int i = 0; i < promptsAndAnswers.length; i += 2) {
			int from = out.length();
			int c;
			while (out.indexOf(promptsAndAnswers[i], from) < 0 && (c = in.read()) >= 0) {
				out.append((char)c);
			}
			answers.write((promptsAndAnswers[i + 1] + "\n").getBytes());
			answers.flush();
		}
		// The rest of the output is read before waitFor, so the child cannot block on a full pipe.
		out.append(new String(in.readAllBytes()));
		assertEquals(exitCode, p.waitFor(), out.toString());
		return out.toString();
	}
}
