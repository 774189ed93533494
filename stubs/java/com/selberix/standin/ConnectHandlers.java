// A stand-in for the database server, for tests and tries: the connection-level messages
// handshake, connect, disconnect and error text.
package com.selberix.standin;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** HS, CN, DC and OE (protocol.md 1.5.3, 4, 5.1). */
final class ConnectHandlers {

	/** The protocol version the stand-in speaks (the driver's own, CacheConnection.PROTOCOL_VERSION). */
	static final int PROTOCOL = 49;

	private static final AtomicInteger JOBS = new AtomicInteger(1000);

	private ConnectHandlers() {
	}

	static void register(Map<String, Handler> handlers) {
		handlers.put("HS", ConnectHandlers::handshake);
		handlers.put("CN", ConnectHandlers::connect);
		handlers.put("DC", ConnectHandlers::disconnect);
		handlers.put("OE", ConnectHandlers::serverError);
	}

	/** Body: the client's protocol as a raw 2-byte int. Reply: protocol, Unicode flag, encoding. */
	static void handshake(Session s, Message m) throws Exception {
		int client = m.items().raw2();
		s.reply(new Wire.Out().raw2(Math.min(client, PROTOCOL)).raw2(1).str("UNICODE"));
	}

	/**
	 * Body: namespace, user, password (both obfuscated, CacheConnection.encodew), then client
	 * facts, autocommit (1 on, 2 off) and isolation (0 read uncommitted, 1 read committed). A wrong
	 * user or password is refused with error 417 and a message; otherwise the namespace's HSQLDB
	 * database is opened (made if new).
	 */
	static void connect(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		String namespace = in.str();
		String user = decode(in.str());
		String password = decode(in.str());
		for (int i = 0; i < 6; i++) {
			in.next(); // OS user, machine, application, OS, client address, event class
		}
		boolean autoCommit = in.integer() == 1;
		// a refused login carries its text in the reply, which the client reads as it is
		String refused = !s.server.user.equals(user) || !s.server.password.equals(password) ? "Access Denied"
				: namespace == null || namespace.isEmpty() ? "Namespace missing" : null;
		if (refused != null) {
			s.lastError = refused;
			s.reply(417, new Wire.Out().str(refused));
			s.open = false;
			return;
		}
		Connection db = StandIn.openDatabase(s.server.databaseUrl(namespace));
		db.setAutoCommit(autoCommit);
		s.db = db;
		s.namespace = namespace;
		s.reply(new Wire.Out()
				.str("Stand-in server HSQLDB " + db.getMetaData().getDatabaseProductVersion())
				.integer(1)   // delimited identifiers: "..." names a column or table
				.integer(0)   // not used by the driver
				.integer(0)   // isolation levels: both
				.str(String.valueOf(JOBS.incrementAndGet()))
				.integer(0)); // empty string handling, not used by the driver
	}

	/** Reverses CacheConnection.encodew: per char, the low byte rotated and shifted back. */
	static String decode(String s) {
		if (s == null) {
			return "";
		}
		int n = s.length();
		char[] plain = new char[n];
		for (int k = 0; k < n; k++) {
			int c = s.charAt(k);
			int b = c & 0xFF;
			int d = ((b << 3) | (b >> 5)) & 0xFF;
			plain[n - 1 - k] = (char)((((d - k) & 0xFF) ^ 0xA7) | (c & 0xFF00));
		}
		return new String(plain);
	}

	/** No reply; the session ends. */
	static void disconnect(Session s, Message m) {
		s.open = false;
	}

	/** Body: the error code. Reply (always error 0): the text of the last error. */
	static void serverError(Session s, Message m) throws Exception {
		s.reply(new Wire.Out().str(s.lastError));
	}
}
