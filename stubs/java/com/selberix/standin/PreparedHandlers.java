// A stand-in for the database server, for tests and tries: the messages of prepared statements
// and the server cursors the client caches (prepare, statement batch, generated keys, the
// client's cache update).
package com.selberix.standin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * PP, EB, GG and UC (protocol.md 5.1, 5.2). A prepared statement runs with PQ/PU and is closed
 * with CU (SqlHandlers); a cursor the server has dropped (UC, StandIn.dropCursors) is answered
 * with 404 there, and the client then sends the statement again with its text.
 */
final class PreparedHandlers {

	/** The client asks for rows (PP replies COLMETA) when the statement starts with SELECT. */
	private static final Pattern QUERY = Pattern.compile("\\s*SELECT\\b", Pattern.CASE_INSENSITIVE);

	private PreparedHandlers() {
	}

	static void register(Map<String, Handler> handlers) {
		handlers.put("PP", PreparedHandlers::prepare);
		handlers.put("EB", PreparedHandlers::batch);
		handlers.put("GG", PreparedHandlers::generatedKeys);
		handlers.put("UC", PreparedHandlers::updateCache);
	}

	/**
	 * Body: SQL, PARAMINFO (missing when the client did not preparse the SQL). Reply: COLMETA
	 * PARMETA for a query, else PARMETA.
	 */
	static void prepare(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		String text = in.sqlText();
		int slots = in.atEnd() ? 0 : SqlHandlers.readParamInfo(in);
		Cursor c = SqlHandlers.newCursor(s, m.id, text, slots);
		Wire.Out out = new Wire.Out();
		if (QUERY.matcher(text).lookingAt()) {
			c.writeColumns(out);
		}
		c.writeParameters(out);
		s.reply(out);
	}

	/**
	 * Body: raw4(N), 0, then N times SQL and PARAMS. Reply: a count per statement. The first
	 * statement that fails and those after it (not run) count -3, and the reply carries its error.
	 */
	static void batch(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		int n = in.raw4();
		in.next(); // 0
		Wire.Out out = new Wire.Out();
		SQLException failure = null;
		for (int i = 0; i < n; i++) {
			String text = in.sqlText();
			List<Wire.Item[]> sets = Cursor.readParameterSets(in);
			if (failure != null) {
				out.integer(-3);
				continue;
			}
			s.sql = text;
			Cursor c = null;
			try {
				c = new Cursor(s.db, text, sets.get(0).length);
				out.integer(c.update(sets)[0]);
			} catch (SQLException e) {
				failure = e;
				out.integer(-3);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		s.replyCounts(failure, out);
	}

	/**
	 * No body; the cursor of the last update. Reply (always error 100): COLMETA and all rows of
	 * the keys it generated, or nothing when it asked for none.
	 */
	static void generatedKeys(Session s, Message m) throws Exception {
		Cursor c = s.cursors.get(m.id);
		ResultSet keys = c == null ? null : c.generatedKeys();
		Wire.Out out = new Wire.Out();
		if (keys != null) {
			Cursor k = new Cursor(keys);
			k.writeColumns(out);
			while (!k.writeRows(out, 0)) {
				// all rows go in this reply
			}
			k.close();
		}
		s.reply(100, out);
	}

	/** Body: a count, then the cursor numbers the client has forgotten. No reply: they are dropped. */
	static void updateCache(Session s, Message m) {
		Wire.In in = m.items();
		int n = in.integer();
		for (int i = 0; i < n; i++) {
			Cursor c = s.cursors.remove(in.integer());
			if (c != null) {
				c.close();
			}
		}
	}
}
