// A stand-in for the database server, for tests and tries: the services of a connection (namespace
// list, ping, client info, two-factor login).
package com.selberix.standin;

import java.util.Map;
import java.util.Set;

/**
 * CI, PG, P2, CG, 2E and 2F (protocol.md 4.6, 5.1). A custom message (CacheConnection.sendCustomMessage)
 * is any of the codes the stand-in knows, sent with a body the caller built; an unknown code gets
 * the session's "no handler" error.
 */
final class ServiceHandlers {

	/** The client info properties 'CG' may set, by the code that precedes each value. */
	static final Map<Integer, String> CLIENT_INFO = Map.of(11, "ClientUser", 12, "ClientHostname",
			13, "ApplicationName", 20, "UserInfo");

	private ServiceHandlers() {
	}

	static void register(Map<String, Handler> handlers) {
		handlers.put("CI", ServiceHandlers::namespaces);
		handlers.put("PG", ServiceHandlers::ping);
		handlers.put("P2", ServiceHandlers::pingTwo);
		handlers.put("CG", ServiceHandlers::clientInfo);
		handlers.put("2E", ServiceHandlers::twoFactorEnabled);
		handlers.put("2F", ServiceHandlers::twoFactorToken);
	}

	/**
	 * The first and only message on its socket (no handshake): user and password in plain text.
	 * Reply: the count, then the namespaces (StandIn.allNamespaces). A wrong user or password gets
	 * error 402. Either way the session ends, as the client never closes this socket.
	 */
	static void namespaces(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		String user = in.str();
		String password = in.str();
		s.open = false;
		if (!s.server.user.equals(user) || !s.server.password.equals(password == null ? "" : password)) {
			s.replyError(402, "Access Denied");
			return;
		}
		Set<String> names = s.server.allNamespaces();
		Wire.Out out = new Wire.Out().integer(names.size());
		for (String name : names) {
			out.str(name);
		}
		s.reply(out);
	}

	/** No body; an empty reply. */
	static void ping(Session s, Message m) throws Exception {
		if (m.body.length != 0) {
			s.replyError(400, "PING has no body, got " + m.body.length + " bytes");
			return;
		}
		s.reply(null);
	}

	/**
	 * Body: flavor, reserved, item type, then for item type 0 a count and that many strings, else
	 * an item size and one string of that length. Flavor 3 asks for the same count or size and items
	 * back; other flavors get an empty reply.
	 */
	static void pingTwo(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		int flavor = in.integer();
		in.integer(); // reserved
		int itemType = in.integer();
		int n = in.integer();
		Wire.Out echo = new Wire.Out().integer(n);
		for (int i = 0; i < (itemType == 0 ? n : 1); i++) {
			if (in.atEnd()) {
				s.replyError(400, "PING_TWO announced " + n + " items, got " + i);
				return;
			}
			String item = in.str();
			if (itemType != 0 && item.length() != n) {
				s.replyError(400, "PING_TWO announced an item of " + n + " characters, got " + item.length());
				return;
			}
			echo.str(item);
		}
		if (!in.atEnd()) {
			s.replyError(400, "PING_TWO has more items than it announced");
			return;
		}
		s.reply(flavor == 3 ? echo : null);
	}

	/**
	 * Body: the count of properties, then per property its code (CLIENT_INFO) and value. The
	 * stand-in keeps no table of its processes, so the values are checked and acknowledged only.
	 */
	static void clientInfo(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		int count = in.integer();
		for (int i = 0; i < count; i++) {
			if (in.atEnd()) {
				s.replyError(400, "SET_CLIENT_INFO_PROPERTIES announced " + count + " properties, got " + i);
				return;
			}
			int code = in.integer();
			if (!CLIENT_INFO.containsKey(code) || in.atEnd()) {
				s.replyError(400, "SET_CLIENT_INFO_PROPERTIES: no property code " + code + " or no value for it");
				return;
			}
			in.next();
		}
		if (!in.atEnd()) {
			s.replyError(400, "SET_CLIENT_INFO_PROPERTIES has more items than the " + count + " properties it announced");
			return;
		}
		s.reply(null);
	}

	/** No body. Reply: 1 when two-factor login is on (StandIn.twoFactorToken set), else 0. */
	static void twoFactorEnabled(Session s, Message m) throws Exception {
		s.reply(new Wire.Out().integer(s.server.twoFactorToken == null ? 0 : 1));
	}

	/**
	 * Body: the token. An empty reply when it is StandIn.twoFactorToken, and the session takes all
	 * messages from then on (Session.dispatch); error 402 for another token, 464 when two-factor
	 * login is off.
	 */
	static void twoFactorToken(Session s, Message m) throws Exception {
		String expected = s.server.twoFactorToken;
		String token = m.items().str();
		if (expected == null) {
			s.replyError(464, "Two-factor login is not on");
		} else if (!expected.equals(token)) {
			s.replyError(402, "Two-factor token refused");
		} else {
			s.tokenAccepted = true;
			s.reply(null);
		}
	}
}
