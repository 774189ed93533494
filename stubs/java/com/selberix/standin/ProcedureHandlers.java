// A stand-in for the database server, for tests and tries: stored procedures and functions (calls
// prepared or direct, their output values and result sets, result sets handed out by reference)
// and the statements of the SQL dialects, run by HSQLDB.
package com.selberix.standin;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * SP, DS, SU, SQ, MS, MR, SF, MD and FR (protocol.md 3.2, 3.6, 3.7, 5.3, 5.5), PD and DD (5.4).
 * <p>
 * The client names a routine by what its preparser leaves of the call (`p`, `s.p`); unquoted
 * names are taken in upper case, as HSQLDB keeps them. SPMETA comes from HSQLDB's own metadata:
 * the kind of routine and its DYNAMIC RESULT SETS from INFORMATION_SCHEMA.ROUTINES, the parameters
 * (name, mode, type, precision, scale, nullability) from DatabaseMetaData.getProcedureColumns,
 * a function's kind from getFunctions and its return type from its prepared call. Kinds (T):
 * <ul>
 * <li>a procedure: 0, its OUT and INOUT values in OUTVALUES, then the update count;
 * <li>a procedure that declares DYNAMIC RESULT SETS: -1 (several results), as the columns of its
 * result sets are known only once it has run; the client runs it with MS and walks on with MR;
 * <li>a function: 2, the return value first in OUTVALUES;
 * <li>a function RETURNS TABLE: 1, a result set whose columns are those of its prepared call.
 * </ul>
 * A parameter declared with the distinct type RESULTSET (CREATE TYPE RESULTSET AS VARCHAR(n)) is
 * reported as the client's result-set type (-51): it gets a reference (oref) to one of the result
 * sets the procedure returns, in their order, and the client fetches that with FR. Those result
 * sets are copied out, so a reference lasts as long as the session.
 * <p>
 * Dialect statements (connection property dialect: 1 mssql, 2 sybase) are prepared with HSQLDB's
 * MSS syntax mode on (HSQLDB has no Sybase mode; MSS serves both). The mode belongs to the whole
 * database: it is switched on from a second connection just while the statement is prepared, so
 * that no transaction of the session is committed by it.
 */
final class ProcedureHandlers {

	/** The distinct type of the parameters that hand out a result set by reference. */
	static final String RESULT_SET_TYPE = "RESULTSET";
	/** The client's JDBC type of such parameters (CacheCallableStatement.RESULT_SET_TYPE). */
	private static final int CLIENT_RESULT_SET = -51;
	/**
	 * The server error for a call with a wrong number of arguments: 1, whose SQLState the client
	 * makes 37000 (syntax error or access violation). 7001 (07001) cannot be sent, its low byte
	 * being 89 (Session.reply).
	 */
	private static final int WRONG_ARGUMENTS = 1;
	private static final Pattern DYNAMIC = Pattern.compile("\\bDYNAMIC\\s+RESULT\\s+SETS\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
	/** Held while a database is in MSS syntax mode for a dialect statement. */
	private static final Object SYNTAX = new Object();
	private static final Map<Session, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	private ProcedureHandlers() {
	}

	static void register(Map<String, Handler> handlers) {
		handlers.put("SP", ProcedureHandlers::prepare);
		handlers.put("DS", ProcedureHandlers::direct);
		handlers.put("SU", ProcedureHandlers::update);
		handlers.put("SQ", ProcedureHandlers::query);
		handlers.put("MS", ProcedureHandlers::multiple);
		handlers.put("MR", ProcedureHandlers::moreResults);
		handlers.put("SF", SqlHandlers::fetch);
		handlers.put("MD", SqlHandlers::fetch);
		handlers.put("FR", ProcedureHandlers::resultSetObject);
		handlers.put("PD", ProcedureHandlers::prepareDialect);
		handlers.put("DD", ProcedureHandlers::directDialect);
	}

	/** What a session keeps here: its prepared calls and dialect statements, and its orefs. */
	private static final class State {
		final Map<Integer, Call> calls = new HashMap<>();
		final Map<Integer, Cursor> dialects = new HashMap<>();
		final Map<String, Cursor> orefs = new HashMap<>();
	}

	private static State state(Session s) {
		return STATES.computeIfAbsent(s, k -> new State());
	}

	/** A parameter, or the return value, of a routine. */
	private static final class Param {
		String name;
		/** DatabaseMetaData.procedureColumnIn, InOut, Out or Return. */
		int mode;
		int type;
		int precision;
		int scale;
		int nullable;
		/** Declared with the type RESULTSET: hands out a result set by reference. */
		boolean resultSet;

		boolean isOut() {
			return mode == DatabaseMetaData.procedureColumnInOut || mode == DatabaseMetaData.procedureColumnOut;
		}

		void write(Wire.Out out) {
			out.integer(resultSet ? CLIENT_RESULT_SET : type).integer(precision).integer(scale).integer(nullable)
					.str(name).integer(mode);
		}
	}

	/** A routine prepared for the calls on one cursor number, and what its last run gave. */
	private static final class Call {
		final List<Param> params = new ArrayList<>();
		/** The return value of a function; null for a procedure. */
		Param returns;
		/** A function RETURNS TABLE: the query of its rows. */
		Cursor table;
		/** Result sets the procedure declares. */
		int dynamic;
		/** The HSQLDB call: a CallableStatement for a procedure. */
		PreparedStatement statement;

		Object returned;
		Object[] out;
		int updateCount;
		/** Result sets of the last run not yet sent (MS sends the first, MR the next). */
		final Deque<ResultSet> results = new ArrayDeque<>();

		/** SPMETA's T (protocol.md 3.6). */
		int kind() {
			if (table != null) {
				return 1;
			}
			if (returns != null) {
				return 2;
			}
			int byReference = 0;
			for (Param p : params) {
				if (p.resultSet) {
					byReference++;
				}
			}
			return dynamic > byReference ? -1 : 0;
		}

		/** The arguments of a parameter set, the return-value slot left out; null if they do not fit. */
		Wire.Item[] arguments(Wire.Item[] set) {
			if (set.length == params.size()) {
				return set;
			}
			if (returns != null && set.length == params.size() + 1) {
				Wire.Item[] args = new Wire.Item[params.size()];
				System.arraycopy(set, 1, args, 0, args.length);
				return args;
			}
			return null;
		}

		void clearResults() {
			for (ResultSet rs : results) {
				try {
					rs.close();
				} catch (SQLException e) {
					// nothing to tell
				}
			}
			results.clear();
		}

		void close() {
			clearResults();
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				// nothing to tell
			}
			if (table != null) {
				table.close();
			}
		}
	}

	/**
	 * Body: the routine's name. Reply: SPMETA. A routine that does not exist is refused with the
	 * error of an object not found.
	 */
	static void prepare(Session s, Message m) throws Exception {
		Call c = newCall(s, m.id, m.items().str());
		Wire.Out out = new Wire.Out();
		writeMeta(out, c);
		s.reply(out);
	}

	/**
	 * Body: name, scroll, timeout, max rows, SPPARAMS. Reply 1: SPMETA, then (unless T < 0, when
	 * the client goes on with MS) OUTVALUES and for T even the update count; for T odd reply 2
	 * holds the rows.
	 */
	static void direct(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		String name = in.str();
		in.integer(); // scroll-insensitive
		int timeout = in.integer();
		int maxRows = in.integer();
		Wire.Item[] set = Cursor.readParameterSets(in).get(0);
		Call c = newCall(s, m.id, name);
		Wire.Item[] args = arguments(s, c, set);
		if (args == null) {
			return;
		}
		Wire.Out out = new Wire.Out();
		writeMeta(out, c);
		int kind = c.kind();
		if (kind >= 0) {
			run(s, c, args, timeout, maxRows);
			writeOutValues(out, c);
			if (kind % 2 == 0) {
				out.integer(c.updateCount);
			}
		}
		s.reply(out);
		if (kind == 1) {
			Wire.Out rows = new Wire.Out();
			s.reply(c.table.writeRows(rows, s.server.blockRows) ? 100 : 0, rows);
		}
	}

	/**
	 * A prepared call without rows. Body: 0, 0, max rows, SPPARAMS (one set, or the sets of a
	 * batch). Reply: OUTVALUES (of the last set), then an update count per set; 404 if the cursor
	 * is unknown (the client then calls with DS).
	 */
	static void update(Session s, Message m) throws Exception {
		Call c = state(s).calls.get(m.id);
		if (c == null) {
			s.reply(404, null);
			return;
		}
		Wire.In in = m.items();
		in.integer();
		in.integer();
		int maxRows = in.integer();
		List<Wire.Item[]> sets = Cursor.readParameterSets(in);
		int[] counts = new int[sets.size()];
		for (int i = 0; i < counts.length; i++) {
			Wire.Item[] args = arguments(s, c, sets.get(i));
			if (args == null) {
				return;
			}
			run(s, c, args, 0, maxRows);
			counts[i] = c.updateCount;
		}
		Wire.Out out = new Wire.Out();
		writeOutValues(out, c);
		for (int n : counts) {
			out.integer(n);
		}
		s.reply(out);
	}

	/**
	 * A prepared call that returns rows (a table function). Body: scroll, timeout, max rows,
	 * SPPARAMS. Reply 1: OUTVALUES; reply 2: the first block of rows. Never 404: the client would
	 * read the output values twice.
	 */
	static void query(Session s, Message m) throws Exception {
		Call c = state(s).calls.get(m.id);
		if (c == null || c.table == null) {
			s.replyError(400, "No prepared call that returns rows on cursor " + m.id);
			return;
		}
		Wire.In in = m.items();
		in.integer();
		int timeout = in.integer();
		int maxRows = in.integer();
		Wire.Item[] args = arguments(s, c, Cursor.readParameterSets(in).get(0));
		if (args == null) {
			return;
		}
		run(s, c, args, timeout, maxRows);
		Wire.Out out = new Wire.Out();
		writeOutValues(out, c);
		Wire.Out rows = new Wire.Out();
		boolean last = c.table.writeRows(rows, s.server.blockRows);
		s.reply(out);
		s.reply(last ? 100 : 0, rows);
	}

	/**
	 * Runs a call with several results, or a prepared dialect statement. Body: scroll, timeout,
	 * then SPPARAMS (PARAMS for a dialect statement). Reply: OUTVALUES (not for a dialect
	 * statement), then the first result: an update count, or -1, COLMETA and the first block of
	 * its rows (error 100 when that holds the last row).
	 */
	static void multiple(Session s, Message m) throws Exception {
		State st = state(s);
		Wire.In in = m.items();
		in.integer();
		int timeout = in.integer();
		Cursor dialect = st.dialects.get(m.id);
		if (dialect != null) {
			Wire.Out out = new Wire.Out();
			s.sql = dialect.text;
			boolean last = runDialect(s, dialect, Cursor.readParameterSets(in), timeout, 0, out);
			s.reply(last ? 100 : 0, out);
			return;
		}
		Call c = st.calls.get(m.id);
		if (c == null) {
			s.replyError(400, "No prepared call on cursor " + m.id);
			return;
		}
		Wire.Item[] args = arguments(s, c, Cursor.readParameterSets(in).get(0));
		if (args == null) {
			return;
		}
		run(s, c, args, timeout, 0);
		Wire.Out out = new Wire.Out();
		writeOutValues(out, c);
		if (c.results.isEmpty()) {
			out.integer(c.updateCount);
			s.reply(100, out);
			return;
		}
		s.reply(nextResult(s, m.id, c, out) ? 100 : 0, out);
	}

	/**
	 * Body: what to do with the current result (its rows are closed either way). Reply: -1, COLMETA and
	 * the first rows of the next result set (error 100 when that holds the last row), or -2 when
	 * there is none: no result set and no update count.
	 */
	static void moreResults(Session s, Message m) throws Exception {
		Call c = state(s).calls.get(m.id);
		Cursor current = s.cursors.get(m.id);
		if (current != null && c != null && current == c.table) {
			current.closeRows();
		} else if (current != null) {
			s.cursors.remove(m.id);
			current.close();
		}
		Wire.Out out = new Wire.Out();
		if (c == null || c.results.isEmpty()) {
			s.reply(100, out.integer(-2));
			return;
		}
		s.reply(nextResult(s, m.id, c, out) ? 100 : 0, out);
	}

	/**
	 * A result set handed out by reference. Body: the oref, then 0 to open it (reply: COLMETA
	 * and the first rows) or 1 for the next rows (reply: rows). Error 100 when the last row is sent.
	 */
	static void resultSetObject(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		String oref = in.str();
		boolean open = in.integer() == 0;
		Cursor c = state(s).orefs.get(oref);
		if (c == null) {
			s.replyError(400, "No result set object " + oref);
			return;
		}
		Wire.Out out = new Wire.Out();
		if (open) {
			c.writeColumns(out);
		}
		s.reply(c.writeRows(out, s.server.blockRows) ? 100 : 0, out);
	}

	/** Body: dialect, SQL. Reply: PARMETA of the `?` markers; the client runs it with MS. */
	static void prepareDialect(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		in.integer();
		Cursor c = dialectCursor(s, m.id, in.str());
		state(s).dialects.put(m.id, c);
		Wire.Out out = new Wire.Out();
		c.writeParameters(out);
		s.reply(out);
	}

	/**
	 * Body: dialect, SQL, scroll, timeout, max rows. Reply: PARMETA, then an update count, or -1,
	 * COLMETA and the first rows (error 100 when they hold the last row).
	 */
	static void directDialect(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		in.integer();
		String text = in.str();
		in.integer();
		int timeout = in.integer();
		int maxRows = in.integer();
		Cursor c = dialectCursor(s, m.id, text);
		Wire.Out out = new Wire.Out();
		c.writeParameters(out);
		List<Wire.Item[]> none = new ArrayList<>();
		none.add(new Wire.Item[0]);
		boolean last = runDialect(s, c, none, timeout, maxRows, out);
		s.reply(last ? 100 : 0, out);
	}

	/** RESULTKIND and the rows of a dialect statement run; true when the last row is written. */
	private static boolean runDialect(Session s, Cursor c, List<Wire.Item[]> sets, int timeout, int maxRows, Wire.Out out)
			throws SQLException {
		if (c.columns == null) {
			out.integer(c.update(sets)[0]);
			return true;
		}
		c.query(sets.get(0), timeout, maxRows);
		out.integer(-1);
		c.writeColumns(out);
		return c.writeRows(out, s.server.blockRows);
	}

	/**
	 * Prepares the SQL of a dialect statement as the cursor number id, with the database in MSS
	 * syntax mode (put back as it was afterwards).
	 */
	private static Cursor dialectCursor(Session s, int id, String text) throws Exception {
		drop(s, id);
		synchronized (SYNTAX) {
			try (Connection admin = StandIn.openDatabase(s.server.databaseUrl(s.namespace));
					Statement setting = admin.createStatement()) {
				boolean was;
				try (ResultSet rs = setting.executeQuery("SELECT PROPERTY_VALUE FROM INFORMATION_SCHEMA.SYSTEM_PROPERTIES"
						+ " WHERE PROPERTY_NAME = 'sql.syntax_mss'")) {
					was = rs.next() && Boolean.parseBoolean(rs.getString(1));
				}
				if (was) {
					return SqlHandlers.newCursor(s, id, text, 0);
				}
				setting.execute("SET DATABASE SQL SYNTAX MSS TRUE");
				try {
					return SqlHandlers.newCursor(s, id, text, 0);
				} finally {
					setting.execute("SET DATABASE SQL SYNTAX MSS FALSE");
				}
			}
		}
	}

	/** The arguments of a parameter set (Call.arguments); null, after refusing the call, if they do not fit. */
	private static Wire.Item[] arguments(Session s, Call c, Wire.Item[] set) throws Exception {
		Wire.Item[] args = c.arguments(set);
		if (args == null) {
			s.replyError(WRONG_ARGUMENTS, "Wrong number of arguments: " + set.length + " given, the routine has " + c.params.size());
		}
		return args;
	}

	/** Drops the prepared call and the dialect statement that cursor number id named; the session's State. */
	private static State drop(Session s, int id) {
		State st = state(s);
		Call old = st.calls.remove(id);
		if (old != null) {
			old.close();
		}
		st.dialects.remove(id);
		return st;
	}

	/**
	 * Looks the routine up and prepares its call as the cursor number id, in place of what the
	 * number named before.
	 */
	private static Call newCall(Session s, int id, String text) throws SQLException {
		State st = drop(s, id);
		Cursor cursor = s.cursors.remove(id);
		if (cursor != null) {
			cursor.close();
		}
		Call c = lookUp(s.db, text);
		st.calls.put(id, c);
		if (c.table != null) {
			s.cursors.put(id, c.table);
		}
		return c;
	}

	/** The routine the client names, from HSQLDB's metadata, with its HSQLDB call prepared. */
	private static Call lookUp(Connection db, String text) throws SQLException {
		List<String> parts = nameParts(text);
		String name = parts.get(parts.size() - 1);
		String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : db.getSchema();
		String specific = null;
		boolean function = false;
		Call c = new Call();
		try (PreparedStatement q = db.prepareStatement("SELECT SPECIFIC_NAME, ROUTINE_TYPE, ROUTINE_DEFINITION"
				+ " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ? ORDER BY SPECIFIC_NAME")) {
			q.setString(1, schema);
			q.setString(2, name);
			try (ResultSet rs = q.executeQuery()) {
				if (rs.next()) {
					specific = rs.getString(1);
					function = "FUNCTION".equals(rs.getString(2));
					Matcher dm = DYNAMIC.matcher(String.valueOf(rs.getString(3)));
					c.dynamic = dm.find() ? Integer.parseInt(dm.group(1)) : 0;
				}
			}
		}
		if (specific == null) {
			throw new SQLException("user lacks privilege or object not found: " + text, "42501");
		}
		DatabaseMetaData md = db.getMetaData();
		try (ResultSet rs = md.getProcedureColumns(null, schema, name, null)) {
			while (rs.next()) {
				if (!specific.equals(rs.getString("SPECIFIC_NAME"))) {
					continue;
				}
				Param p = new Param();
				p.name = rs.getString("COLUMN_NAME");
				p.mode = rs.getInt("COLUMN_TYPE");
				p.type = rs.getInt("DATA_TYPE");
				p.precision = rs.getInt("PRECISION");
				p.scale = rs.getInt("SCALE");
				p.nullable = rs.getInt("NULLABLE");
				c.params.add(p);
			}
		}
		try (PreparedStatement q = db.prepareStatement("SELECT ORDINAL_POSITION FROM INFORMATION_SCHEMA.PARAMETERS"
				+ " WHERE SPECIFIC_SCHEMA = ? AND SPECIFIC_NAME = ? AND UDT_NAME = ?")) {
			q.setString(1, schema);
			q.setString(2, specific);
			q.setString(3, RESULT_SET_TYPE);
			try (ResultSet rs = q.executeQuery()) {
				while (rs.next()) {
					c.params.get(rs.getInt(1) - 1).resultSet = true;
				}
			}
		}
		StringBuilder call = new StringBuilder(quote(schema)).append('.').append(quote(name)).append('(');
		for (int i = 0; i < c.params.size(); i++) {
			call.append(i == 0 ? "?" : ", ?");
		}
		call.append(')');
		if (!function) {
			c.statement = db.prepareCall("CALL " + call);
			return c;
		}
		boolean table = false;
		try (ResultSet rs = md.getFunctions(null, schema, name)) {
			while (rs.next()) {
				if (specific.equals(rs.getString("SPECIFIC_NAME"))) {
					table = rs.getInt("FUNCTION_TYPE") == DatabaseMetaData.functionReturnsTable;
				}
			}
		}
		if (table) {
			c.table = new Cursor(db, "SELECT * FROM TABLE(" + call + ")", c.params.size());
			return c;
		}
		c.statement = db.prepareStatement("CALL " + call);
		ResultSetMetaData rm = c.statement.getMetaData();
		Param r = new Param();
		r.name = rm.getColumnLabel(1);
		r.mode = DatabaseMetaData.procedureColumnReturn;
		r.type = rm.getColumnType(1);
		r.precision = rm.getPrecision(1);
		r.scale = rm.getScale(1);
		r.nullable = rm.isNullable(1);
		c.returns = r;
		return c;
	}

	/** The parts of a qualified name; quoted parts as they are, the others in upper case. */
	private static List<String> nameParts(String text) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '"') {
				if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					part.append('"');
					i++;
				} else {
					quoted = !quoted;
					wasQuoted = true;
				}
			} else if (ch == '.' && !quoted) {
				parts.add(wasQuoted ? part.toString() : part.toString().trim().toUpperCase(Locale.ROOT));
				part.setLength(0);
				wasQuoted = false;
			} else {
				part.append(ch);
			}
		}
		parts.add(wasQuoted ? part.toString() : part.toString().trim().toUpperCase(Locale.ROOT));
		return parts;
	}

	private static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/**
	 * Runs the routine with the arguments: keeps the return value, the OUT and INOUT values, the
	 * update count and the result sets (those for RESULTSET parameters become orefs).
	 */
	private static void run(Session s, Call c, Wire.Item[] args, int timeout, int maxRows) throws SQLException {
		c.clearResults();
		c.out = new Object[c.params.size()];
		c.returned = null;
		c.updateCount = 0;
		if (c.table != null) {
			c.table.query(args, timeout, maxRows);
			return;
		}
		PreparedStatement st = c.statement;
		st.clearParameters();
		for (int i = 0; i < args.length; i++) {
			Param p = c.params.get(i);
			if (p.mode != DatabaseMetaData.procedureColumnOut) {
				Object v = args[i].toJava(p.type);
				if (v == null) {
					st.setNull(i + 1, p.type);
				} else {
					st.setObject(i + 1, v);
				}
			}
			if (p.isOut()) {
				((CallableStatement)st).registerOutParameter(i + 1, p.type);
			}
		}
		st.setQueryTimeout(timeout);
		st.setMaxRows(maxRows);
		if (c.returns != null) {
			try (ResultSet rs = st.executeQuery()) {
				c.returned = rs.next() ? rs.getObject(1) : null;
			}
			return;
		}
		List<ResultSet> sets = new ArrayList<>();
		boolean isSet = st.execute();
		boolean counted = false;
		while (true) {
			if (isSet) {
				sets.add(st.getResultSet());
			} else {
				int n = st.getUpdateCount();
				if (n == -1) {
					break;
				}
				if (!counted) {
					c.updateCount = n;
					counted = true;
				}
			}
			isSet = st.getMoreResults(Statement.KEEP_CURRENT_RESULT);
		}
		CallableStatement cs = (CallableStatement)st;
		int next = 0;
		for (int i = 0; i < c.out.length; i++) {
			Param p = c.params.get(i);
			if (p.resultSet && p.isOut()) {
				c.out[i] = next < sets.size() ? oref(s, sets.get(next++)) : null;
			} else if (p.isOut()) {
				c.out[i] = cs.getObject(i + 1);
			}
		}
		c.results.addAll(sets.subList(next, sets.size()));
	}

	/** Copies the result set out and hands out a reference to it for FR. */
	private static String oref(Session s, ResultSet rs) throws SQLException {
		CachedRowSet copy = RowSetProvider.newFactory().createCachedRowSet();
		copy.populate(rs);
		rs.close();
		State st = state(s);
		String oref = (st.orefs.size() + 1) + "@" + RESULT_SET_TYPE;
		st.orefs.put(oref, new Cursor(copy));
		return oref;
	}

	/** -1, COLMETA and the first rows of the next result set; true when the last row is written. */
	private static boolean nextResult(Session s, int id, Call c, Wire.Out out) throws SQLException {
		Cursor r = new Cursor(c.results.removeFirst());
		s.cursors.put(id, r);
		out.integer(-1);
		r.writeColumns(out);
		return r.writeRows(out, s.server.blockRows);
	}

	/** SPMETA (protocol.md 3.6): T, COLMETA for T odd, the return value and the parameters. */
	private static void writeMeta(Wire.Out out, Call c) throws SQLException {
		int kind = c.kind();
		out.integer(kind);
		if (kind == 1) {
			c.table.writeColumns(out);
		}
		out.integer(c.params.size() + (c.returns == null ? 0 : 1));
		if (c.returns != null) {
			c.returns.write(out);
		}
		for (Param p : c.params) {
			p.write(out);
		}
	}

	/** OUTVALUES (protocol.md 3.7): the return value, then an item per parameter (undefined for IN). */
	private static void writeOutValues(Wire.Out out, Call c) throws SQLException {
		if (c.returns != null) {
			writeValue(out, c.returned);
		}
		for (int i = 0; i < c.params.size(); i++) {
			if (c.params.get(i).isOut()) {
				writeValue(out, c.out[i]);
			} else {
				out.undefined();
			}
		}
	}

	private static void writeValue(Wire.Out out, Object v) throws SQLException {
		if (v == null) {
			out.nul();
		} else if (v instanceof Boolean) {
			out.integer((Boolean)v ? 1 : 0);
		} else if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			out.integer(((Number)v).longValue());
		} else if (v instanceof BigDecimal) {
			out.decimal((BigDecimal)v);
		} else if (v instanceof Double || v instanceof Float) {
			out.dbl(((Number)v).doubleValue());
		} else if (v instanceof byte[]) {
			out.bytes((byte[])v);
		} else if (v instanceof Clob) {
			out.str(((Clob)v).getSubString(1, (int)((Clob)v).length()));
		} else if (v instanceof Blob) {
			out.bytes(((Blob)v).getBytes(1, (int)((Blob)v).length()));
		} else {
			out.str(v.toString());
		}
	}
}
