// A stand-in for the database server, for tests and tries: listens on a loopback TCP port, speaks
// the driver's wire protocol and lets an in-memory HSQLDB database per namespace do the SQL work.
package com.selberix.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The listener, its settings and main.
 * <p>
 * Settings: port (0 = any free one), the user and password it accepts, rows per reply block (0 =
 * as many as fit in about 32000 bytes) and a trace of the messages on stderr. From a shell:
 * <pre>
 * java -cp CLASSES:hsqldb.jar com.selberix.standin.StandIn [port [user [password]]]
 * </pre>
 * or with -Dstandin.port=, -Dstandin.user=, -Dstandin.password=, -Dstandin.blockRows=,
 * -Dstandin.trace=true. Defaults: port 1972, user _SYSTEM, password SYS.
 * <p>
 * Message handlers: each area class puts its codes into HANDLERS in its static register method,
 * called from the one block below.
 */
public final class StandIn implements AutoCloseable {

	static final Map<String, Handler> HANDLERS = new HashMap<>();

	static {
		ConnectHandlers.register(HANDLERS);
		SqlHandlers.register(HANDLERS);
		TransactionHandlers.register(HANDLERS);
		MetaDataHandlers.register(HANDLERS);
		ServiceHandlers.register(HANDLERS);
		QuickHandlers.register(HANDLERS);
		PreparedHandlers.register(HANDLERS);
		StreamHandlers.register(HANDLERS);
		ScrollHandlers.register(HANDLERS);
		ProcedureHandlers.register(HANDLERS);
	}

	final String user;
	final String password;
	final int blockRows;
	final boolean trace;
	private final int requestedPort;
	private ServerSocket listener;
	/** TLS or Kerberos on the connections (SecureTransport); null = plain. */
	SecureTransport security;
	private final Set<Session> sessions = new HashSet<>();
	private final Set<String> databases = new HashSet<>();
	/** Namespaces that 'CI' lists besides those clients have opened: -Dstandin.namespaces=A,B (default USER). */
	public final Set<String> namespaces = new ConcurrentSkipListSet<>(Arrays.asList(System.getProperty("standin.namespaces", "USER").split(",")));
	/** When set, two-factor login is on and 'SEND_TWO_FACTOR_TOKEN' must carry this token: -Dstandin.twoFactorToken=. */
	public volatile String twoFactorToken = System.getProperty("standin.twoFactorToken");

	public StandIn(int port, String user, String password, int blockRows) {
		this.requestedPort = port;
		this.user = user;
		this.password = password;
		this.blockRows = blockRows;
		this.trace = Boolean.getBoolean("standin.trace");
	}

	/** Settings from the arguments [port [user [password]]], else the system properties, else the defaults. */
	public static StandIn fromSettings(String... args) {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "1972"));
		String user = args.length > 1 ? args[1] : System.getProperty("standin.user", "_SYSTEM");
		String password = args.length > 2 ? args[2] : System.getProperty("standin.password", "SYS");
		return new StandIn(port, user, password, Integer.getInteger("standin.blockRows", 0));
	}

	/** Opens the port on the loopback address and accepts clients on a background thread. */
	public synchronized StandIn start() throws IOException {
		listener = security == null ? new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress())
				: security.listen(requestedPort, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "stand-in listener " + getPort());
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Secures the connections (TLS or Kerberos); call before start. */
	public StandIn secure(SecureTransport transport) {
		security = transport;
		return this;
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = listener.accept();
				Session session = new Session(this, socket);
				synchronized (this) {
					sessions.add(session);
				}
				Thread t = new Thread(session, "stand-in session " + socket.getPort());
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// the listener was closed
		}
	}

	/**
	 * The HSQLDB database of a namespace, made in MVCC mode: other connections read the committed
	 * rows while a transaction is open, instead of waiting for its locks.
	 */
	synchronized String databaseUrl(String namespace) {
		databases.add(namespace);
		// A mem: database lives only in this process. Each namespace starts empty, and what
		// clients stored is gone after close sends SHUTDOWN or the process ends. The server's
		// namespaces, unlike these, outlast any one run.
		return "jdbc:hsqldb:mem:" + namespace + ";hsqldb.tx=mvcc";
	}

	/** The namespaces 'CI' lists: the configured ones and every one clients have opened. */
	synchronized Set<String> allNamespaces() {
		Set<String> all = new TreeSet<>(namespaces);
		all.addAll(databases);
		all.remove("");
		return all;
	}

	/**
	 * A connection to an HSQLDB database, from HSQLDB's driver itself: DriverManager would also
	 * ask the driver under test, which is busy connecting to this server in the same process.
	 */
	static Connection openDatabase(String url) throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", "SA");
		p.setProperty("password", "");
		return org.hsqldb.jdbc.JDBCDriver.getConnection(url, p);
	}

	synchronized void ended(Session session) {
		sessions.remove(session);
	}

	/**
	 * Drops the server cursors of every session, as a server does that runs short of them: the
	 * client's next PQ/PU on one of them is answered with 404.
	 */
	public synchronized void dropCursors() {
		for (Session s : sessions) {
			s.cursors.values().removeIf(c -> {
				c.close();
				return true;
			});
		}
	}

	/** The number of server cursors the sessions hold. */
	public synchronized int cursorCount() {
		int n = 0;
		for (Session s : sessions) {
			n += s.cursors.size();
		}
		return n;
	}

	/** Closes the port and every session, and shuts the namespaces' databases down. */
	@Override
	public void close() throws IOException {
		Set<Session> open;
		Set<String> names;
		synchronized (this) {
			listener.close();
			open = new HashSet<>(sessions);
			names = new HashSet<>(databases);
		}
		for (Session s : open) {
			s.socket.close();
		}
		for (String ns : names) {
			try (Connection c = openDatabase("jdbc:hsqldb:mem:" + ns);
					Statement st = c.createStatement()) {
				st.execute("SHUTDOWN");
			} catch (SQLException e) {
				// already down
			}
		}
	}

	public static void main(String[] args) throws Exception {
		StandIn server = fromSettings(args).start();
		System.out.println("Stand-in server listening on 127.0.0.1:" + server.getPort()
				+ " (user " + server.user + ")");
		Thread.currentThread().join();
	}
}
