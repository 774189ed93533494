// A stand-in for the database server, for tests and tries: the messages that run a plain
// Statement's SQL (direct query and update, their cached re-execution, fetching rows, closing).
package com.selberix.standin;

import java.util.List;
import java.util.Map;

/** DQ, DU, PQ, PU, FD, CC and CU (protocol.md 5.2, 6.2, 6.3; FD and CC as CacheResultSet sends them). */
final class SqlHandlers {

	private SqlHandlers() {
	}

	static void register(Map<String, Handler> handlers) {
		handlers.put("DQ", SqlHandlers::directQuery);
		handlers.put("DU", SqlHandlers::directUpdate);
		handlers.put("PQ", SqlHandlers::preparedQuery);
		handlers.put("PU", SqlHandlers::preparedUpdate);
		handlers.put("FD", SqlHandlers::fetch);
		handlers.put("CC", SqlHandlers::closeCursor);
		handlers.put("CU", SqlHandlers::closeStatement);
	}

	/** Prepares the SQL as cursor number id, in place of any cursor the number named before. */
	static Cursor newCursor(Session s, int id, String text, int slots) throws Exception {
		Cursor old = s.cursors.remove(id);
		if (old != null) {
			old.close();
		}
		s.sql = text;
		Cursor c = new Cursor(s.db, text, slots);
		s.cursors.put(id, c);
		return c;
	}

	/** PARAMINFO (protocol.md 3.3): a count, then kind and format per slot; the count. */
	static int readParamInfo(Wire.In in) {
		int k = in.integer();
		for (int i = 0; i < k; i++) {
			in.integer();
			in.integer();
		}
		return k;
	}

	/** A query to run (DQ, PQ, DX, EX): its cursor, the first parameter set, the timeout and max rows. */
	record Run(Cursor cursor, Wire.Item[] values, int timeout, int maxRows) {
	}

	/** DQ and DX. Body: SQL, PARAMINFO, PARAMS, timeout, max rows; the SQL becomes the cursor. */
	static Run direct(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		String text = in.sqlText();
		readParamInfo(in);
		Wire.Item[] values = Cursor.readParameterSets(in).get(0);
		int timeout = in.integer();
		int maxRows = in.integer();
		return new Run(newCursor(s, m.id, text, values.length), values, timeout, maxRows);
	}

	/** PQ and EX, a cached query run again. Body: PARAMS, timeout, max rows; null, after the 404 reply of cached, if the cursor is unknown. */
	static Run rerun(Session s, Message m) throws Exception {
		Cursor c = cached(s, m);
		if (c == null) {
			return null;
		}
		Wire.In in = m.items();
		return new Run(c, Cursor.readParameterSets(in).get(0), in.integer(), in.integer());
	}

	/** The cursor the request names, its SQL now the session's; null, after a reply with error 404, if it is unknown. */
	static Cursor cached(Session s, Message m) throws Exception {
		Cursor c = s.cursors.get(m.id);
		if (c == null) {
			s.reply(404, null);
		} else {
			s.sql = c.text;
		}
		return c;
	}

	/**
	 * Body as direct. Reply 1: COLMETA PARMETA; reply 2: the first block of rows, error 100 if it
	 * holds the last row.
	 */
	static void directQuery(Session s, Message m) throws Exception {
		Run r = direct(s, m);
		Cursor c = r.cursor();
		c.query(r.values(), r.timeout(), r.maxRows());
		Wire.Out meta = new Wire.Out();
		c.writeColumns(meta);
		c.writeParameters(meta);
		Wire.Out rows = new Wire.Out();
		boolean last = c.writeRows(rows, s.server.blockRows);
		s.reply(meta);
		s.reply(last ? 100 : 0, rows);
	}

	/**
	 * Body: SQL, PARAMINFO, generated-key column, 0, PARAMS. Reply: PARMETA, a count per set
	 * (Session.replyCounts).
	 */
	static void directUpdate(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		String text = in.sqlText();
		readParamInfo(in);
		String keyColumn = in.str();
		in.next(); // 0
		List<Wire.Item[]> sets = Cursor.readParameterSets(in);
		Cursor c = newCursor(s, m.id, text, sets.get(0).length);
		int[] counts = c.update(sets, keyColumn);
		Wire.Out out = new Wire.Out();
		c.writeParameters(out);
		for (int n : counts) {
			out.integer(n);
		}
		s.replyCounts(c.failure, out);
	}

	/** Body as rerun. Reply: the first block of rows; error 404 if the cursor is unknown. */
	static void preparedQuery(Session s, Message m) throws Exception {
		Run r = rerun(s, m);
		if (r == null) {
			return;
		}
		r.cursor().query(r.values(), r.timeout(), r.maxRows());
		Wire.Out rows = new Wire.Out();
		boolean last = r.cursor().writeRows(rows, s.server.blockRows);
		s.reply(last ? 100 : 0, rows);
	}

	/**
	 * A cached update run again. Body: generated-key column, 0, PARAMS. Reply: a count per set
	 * (Session.replyCounts); error 404 if the cursor is unknown.
	 */
	static void preparedUpdate(Session s, Message m) throws Exception {
		Cursor c = cached(s, m);
		if (c == null) {
			return;
		}
		Wire.In in = m.items();
		String keyColumn = in.str();
		in.next(); // 0
		Wire.Out out = new Wire.Out();
		for (int n : c.update(Cursor.readParameterSets(in), keyColumn)) {
			out.integer(n);
		}
		s.replyCounts(c.failure, out);
	}

	/**
	 * Body: the fetch size (0 = the server's block size). Reply: the next block of rows of the
	 * cursor's query, error 100 if it holds the last row.
	 */
	static void fetch(Session s, Message m) throws Exception {
		int fetchSize = m.items().integer();
		Cursor c = s.cursors.get(m.id);
		Wire.Out rows = new Wire.Out();
		boolean last = c == null || c.writeRows(rows, fetchSize > 0 ? fetchSize : s.server.blockRows);
		s.reply(last ? 100 : 0, rows);
	}

	/** No reply: the rows not fetched are dropped; the statement stays for a later PQ. */
	static void closeCursor(Session s, Message m) {
		Cursor c = s.cursors.get(m.id);
		if (c != null) {
			c.closeRows();
		}
	}

	/** No reply: the cursor is dropped. */
	static void closeStatement(Session s, Message m) {
		Cursor c = s.cursors.remove(m.id);
		if (c != null) {
			c.close();
		}
	}
}
