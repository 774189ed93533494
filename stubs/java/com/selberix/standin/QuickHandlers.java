// A stand-in for the database server, for tests and tries: the QuickStatement messages (QUICK_*),
// which load, create, store and remove a table's rows as lists of values, answered with SQL on the
// namespace's HSQLDB database.
package com.selberix.standin;

import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * QL QM QS QO QW QC QN QR QX QK QZ Q1-Q9 QA QB QD QE QQ QF (protocol.md 5.7, 6.11; CU is
 * SqlHandlers' close). The conventions the stand-in keeps:
 * <ul>
 * <li><b>Class/table</b>: the messages name a table by schema and table name; that is the HSQLDB
 * table of that schema and name, matched exactly or else ignoring case (an empty schema is the
 * connection's current one). The quick query names it as one class name "Schema.Table".</li>
 * <li><b>Row ID</b>: the table's column named ID (any case); new rows get it from HSQLDB
 * (GENERATED ... AS IDENTITY, or a default), and it is sent back as the new row's ID.</li>
 * <li><b>Fields</b>: every other column, in column order. A row is sent as one item per field;
 * VALUES (what QuickStatement writes from a Vector: a count, then the values) set the first fields
 * in order, an undefined item (UNCHANGED_OBJECT) leaves a field as it is (or to its default on
 * create). The "Object" variants of the methods must carry the same VALUES in their list.</li>
 * <li><b>Primary key</b>: the columns of the table's PRIMARY KEY constraint (which may be ID
 * itself), in key order; a key list is one nested list of their values. A constraint named in
 * Q2/Q3 is a UNIQUE or PRIMARY KEY constraint of that name (any case).</li>
 * <li><b>Child table</b>: a table whose foreign key (the first that HSQLDB reports, if it has
 * several) refers to its parent; the child messages name the child table and give the parent by
 * the referenced value (parent ID) or by the parent's primary key. Its fields leave out the
 * parent reference; a child row is sent as a nested list [ID, fields...]. Rows are removed with
 * their parent by the foreign key's own rule (ON DELETE CASCADE).</li>
 * <li><b>Bulk records</b> (QN, QO, QW, also the Batch and BulkStream chunks): a count, then that
 * many nested lists: the fields (QN, QW), or the row ID then the fields (QO).</li>
 * <li>A row-addressed message whose row is not there is answered with error 100 (the driver turns
 * it into null or "Row not found"; where it allows no 100, into an SQLException). The lock mode
 * is not used: HSQLDB locks as it does.</li>
 * </ul>
 */
final class QuickHandlers {

	/** IDs of bulk-create chunks sent so far, per session and QuickStatement, until the last chunk. */
	private static final Map<Session, Map<Integer, Wire.Out>> PENDING = Collections.synchronizedMap(new WeakHashMap<>());

	private QuickHandlers() {
	}

	static void register(Map<String, Handler> handlers) {
		handlers.put("QL", guarded(QuickHandlers::load));
		handlers.put("QM", guarded(QuickHandlers::bulkLoad));
		handlers.put("QS", guarded(QuickHandlers::store));
		handlers.put("QO", guarded(QuickHandlers::bulkStore));
		handlers.put("QW", guarded(QuickHandlers::bulkSaveByKey));
		handlers.put("QC", guarded(QuickHandlers::create));
		handlers.put("QN", guarded(QuickHandlers::bulkCreate));
		handlers.put("QR", guarded(QuickHandlers::remove));
		handlers.put("QX", guarded(QuickHandlers::childInsert));
		handlers.put("QK", guarded(QuickHandlers::childRemove));
		handlers.put("QZ", guarded(QuickHandlers::childLoad));
		handlers.put("Q1", guarded(QuickHandlers::findIdByKey));
		handlers.put("Q2", guarded(QuickHandlers::findIdByConstraint));
		handlers.put("Q3", guarded(QuickHandlers::findKeyByConstraint));
		handlers.put("Q4", guarded(QuickHandlers::removeByKey));
		handlers.put("Q5", guarded(QuickHandlers::createByKey));
		handlers.put("Q6", guarded(QuickHandlers::storeByKey));
		handlers.put("Q7", guarded(QuickHandlers::loadByKey));
		handlers.put("Q8", guarded(QuickHandlers::childRemoveByKey));
		handlers.put("Q9", guarded(QuickHandlers::childInsertByKey));
		handlers.put("QA", guarded(QuickHandlers::childLoadByKey));
		handlers.put("QB", guarded(QuickHandlers::childKeys));
		handlers.put("QD", guarded(QuickHandlers::childKeysByKey));
		handlers.put("QE", guarded(QuickHandlers::findKeyById));
		handlers.put("QQ", guarded(QuickHandlers::query));
		handlers.put("QF", guarded(QuickHandlers::jpaFlush));
	}

	/** A request the stand-in refuses, with the server error code to send. */
	private static final class Refusal extends Exception {
		final int code;

		Refusal(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	private static Handler guarded(Handler h) {
		return (s, m) -> {
			try {
				h.handle(s, m);
			} catch (Refusal r) {
				s.replyError(r.code, r.getMessage());
			}
		};
	}

	// ---- messages by row ID ----

	/** QL: schema, table, ID, lock. Reply: the fields; 100 if no such row. */
	static void load(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRow(out, t.fields(false), t.idWhere(), in.next()) ? 0 : 100, out);
	}

	/** QM: schema, table, list of IDs, lock. Reply: per ID a nested list of its fields (null if none); 100 if none is there. */
	static void bulkLoad(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.In ids = nested(in.next());
		Wire.Out out = new Wire.Out();
		boolean any = false;
		while (!ids.atEnd()) {
			Wire.Out row = new Wire.Out();
			if (t.writeRow(row, t.fields(false), t.idWhere(), ids.next())) {
				any = true;
				nest(out, row);
			} else {
				out.nul();
			}
		}
		s.reply(any ? 0 : 100, out);
	}

	/** QS: schema, table, ID, lock, VALUES. Reply: empty; 100 if no such row. */
	static void store(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Item id = in.next();
		in.next(); // lock
		s.reply(t.update(t.fields(false), values(in), t.idWhere(), id) > 0 ? 0 : 100, null);
	}

	/** QO: schema, table, lock, records [ID, fields...]. Reply: per record the rows stored (1, or 0 if none). */
	static void bulkStore(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		in.next(); // lock
		Wire.Out out = new Wire.Out();
		for (Wire.In record : records(in)) {
			Wire.Item id = record.next();
			out.integer(t.update(t.fields(false), rest(record), t.idWhere(), id));
		}
		s.reply(out);
	}

	/**
	 * QW: schema, table, lock, records [fields...]. Each record updates the row with the primary
	 * key its fields hold, or makes a new row. Reply: per record the row's ID.
	 */
	static void bulkSaveByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		in.next(); // lock
		int[] fields = t.fields(false);
		Wire.Out out = new Wire.Out();
		for (Wire.In record : records(in)) {
			List<Wire.Item> values = rest(record);
			Wire.Item[] key = new Wire.Item[t.key.length];
			for (int k = 0; k < key.length; k++) {
				int at = indexOf(fields, t.key[k]);
				if (at < 0 || at >= values.size() || values.get(at).isUndefined()) {
					throw new Refusal(400, "Record has no value for key field " + t.columns[t.key[k]]);
				}
				key[k] = values.get(at);
			}
			if (t.update(fields, values, t.where(t.key), key) == 0) {
				t.insert(out, fields, values, -1, null);
			} else {
				t.writeRow(out, new int[] {t.id}, t.where(t.key), key);
			}
		}
		s.reply(out);
	}

	/** QC: schema, table, lock, VALUES. Reply: the new row's ID. */
	static void create(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		in.next(); // lock
		Wire.Out out = new Wire.Out();
		t.insert(out, t.fields(false), values(in), -1, null);
		s.reply(out);
	}

	/**
	 * QN: schema, table, lock, records [fields...]. Reply: the new rows' IDs. A BulkStream sends
	 * several such chunks (bit 31 on all but the last); each is answered, the last with the IDs of
	 * all of them.
	 */
	static void bulkCreate(Session s, Message m) throws Exception {
		Map<Integer, Wire.Out> pending = PENDING.computeIfAbsent(s, k -> new HashMap<>());
		Wire.Out ids = pending.computeIfAbsent(m.id, k -> new Wire.Out());
		try {
			Wire.In in = m.items();
			Table t = Table.of(s, in.str(), in.str());
			in.next(); // lock
			for (Wire.In record : records(in)) {
				t.insert(ids, t.fields(false), rest(record), -1, null);
			}
		} catch (Exception e) {
			pending.remove(m.id);
			throw e;
		}
		if (m.more) {
			s.reply(null);
		} else {
			pending.remove(m.id);
			s.reply(ids);
		}
	}

	/** QR: schema, table, ID, lock. Reply: empty; 100 if no such row. */
	static void remove(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		s.reply(t.delete(t.idWhere(), in.next()) > 0 ? 0 : 100, null);
	}

	// ---- child tables ----

	/** QX: schema, child table, parent ID, lock, VALUES. Reply: the new child row's ID. */
	static void childInsert(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Item parent = in.next();
		in.next(); // lock
		t.parent();
		Wire.Out out = new Wire.Out();
		t.insert(out, t.fields(true), values(in), t.parentRef[0], parent);
		s.reply(out);
	}

	/** Q9: schema, child table, parent key, lock, VALUES. Reply: the new child row's ID. */
	static void childInsertByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Item[] key = list(in.next());
		in.next(); // lock
		Table p = t.parent();
		Wire.Out ref = new Wire.Out();
		if (!p.writeRow(ref, new int[] {p.index(t.parentColumn)}, p.where(p.key), key)) {
			throw new Refusal(100, "Parent row not found");
		}
		Wire.Out out = new Wire.Out();
		t.insert(out, t.fields(true), values(in), t.parentRef[0], new Wire.In(ref.bytes()).next());
		s.reply(out);
	}

	/** QK: schema, child table, parent ID, lock. Reply: empty. */
	static void childRemove(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		t.delete(t.byParent(), in.next());
		s.reply(null);
	}

	/** Q8: schema, child table, parent key, lock. Reply: empty. */
	static void childRemoveByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Item[] key = list(in.next());
		t.delete(t.byParentKey(), key);
		s.reply(null);
	}

	/** QZ: schema, child table, parent ID, lock. Reply: per child row [ID, fields...]; 100 if none. */
	static void childLoad(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRows(out, withId(t, t.fields(true)), t.byParent(), in.next()) ? 0 : 100, out);
	}

	/** QA: schema, child table, parent key, lock. Reply: as QZ. */
	static void childLoadByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Item[] key = list(in.next());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRows(out, withId(t, t.fields(true)), t.byParentKey(), key) ? 0 : 100, out);
	}

	/** QB: schema, child table, parent ID, lock. Reply: per child row [ID, key...]; 100 if none. */
	static void childKeys(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRows(out, withId(t, t.key), t.byParent(), in.next()) ? 0 : 100, out);
	}

	/** QD: schema, child table, parent key, lock. Reply: as QB. */
	static void childKeysByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Item[] key = list(in.next());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRows(out, withId(t, t.key), t.byParentKey(), key) ? 0 : 100, out);
	}

	// ---- messages by primary key or constraint ----

	/** Q1: schema, table, key. Reply: the row's ID; 100 if none. */
	static void findIdByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRow(out, new int[] {t.id}, t.where(t.key), list(in.next())) ? 0 : 100, out);
	}

	/** Q2: schema, table, constraint, its values. Reply: the row's ID; 100 if none. */
	static void findIdByConstraint(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		int[] columns = t.constraint(in.str());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRow(out, new int[] {t.id}, t.where(columns), list(in.next())) ? 0 : 100, out);
	}

	/** Q3: schema, table, constraint, its values. Reply: the row's primary key; 100 if none. */
	static void findKeyByConstraint(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		int[] columns = t.constraint(in.str());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRow(out, t.key, t.where(columns), list(in.next())) ? 0 : 100, out);
	}

	/** QE: schema, table, ID. Reply: the row's primary key; 100 if none. */
	static void findKeyById(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRow(out, t.key, t.idWhere(), in.next()) ? 0 : 100, out);
	}

	/** Q7: schema, table, key, lock. Reply: the fields; 100 if none. */
	static void loadByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Out out = new Wire.Out();
		s.reply(t.writeRow(out, t.fields(false), t.where(t.key), list(in.next())) ? 0 : 100, out);
	}

	/** Q6: schema, table, key, lock, VALUES. Reply: empty; 100 (an error to the driver) if no such row. */
	static void storeByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		Wire.Item[] key = list(in.next());
		in.next(); // lock
		if (t.update(t.fields(false), values(in), t.where(t.key), key) == 0) {
			throw new Refusal(100, "Row not found");
		}
		s.reply(null);
	}

	/** Q4: schema, table, key, lock. Reply: empty; 100 (an error to the driver) if no such row. */
	static void removeByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		if (t.delete(t.where(t.key), list(in.next())) == 0) {
			throw new Refusal(100, "Row not found");
		}
		s.reply(null);
	}

	/** Q5: schema, table, lock, VALUES. Reply: the new row's primary key. */
	static void createByKey(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Table t = Table.of(s, in.str(), in.str());
		in.next(); // lock
		Wire.Out id = new Wire.Out();
		t.insert(id, t.fields(false), values(in), -1, null);
		Wire.Out out = new Wire.Out();
		t.writeRow(out, t.key, t.idWhere(), new Wire.In(id.bytes()).next());
		s.reply(out);
	}

	// ---- quick query, JPA flush ----

	/**
	 * QQ: query type, condition, class name "Schema.Table", most rows (0 = all), 0, then the
	 * condition's ? values. The condition is SQL on the table's columns (empty = every row).
	 * Reply, rows in ID order: type 0 one nested list [ID, fields...] per row, type 1 one ID per row.
	 */
	static void query(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		int type = in.integer();
		String condition = in.str();
		String className = in.str();
		int most = in.integer();
		in.next(); // 0
		if (type != 0 && type != 1) {
			throw new Refusal(400, "Unknown quick query type " + type);
		}
		int dot = className == null ? -1 : className.lastIndexOf('.');
		Table t = Table.of(s, dot < 0 ? null : className.substring(0, dot), className.substring(dot + 1));
		int[] columns = type == 0 ? withId(t, t.fields(false)) : new int[] {t.id};
		String sql = "SELECT " + t.list(columns) + " FROM " + t.ref
				+ (condition == null || condition.trim().isEmpty() ? "" : " WHERE " + condition) + " ORDER BY " + q(t.columns[t.id]);
		s.sql = sql;
		Wire.Out out = new Wire.Out();
		try (PreparedStatement ps = s.db.prepareStatement(sql)) {
			ParameterMetaData pm = ps.getParameterMetaData();
			for (int i = 1; i <= pm.getParameterCount(); i++) {
				bind(ps, i, in.atEnd() ? new Wire.Item(-1, new byte[0]) : in.next(), pm.getParameterType(i));
			}
			ps.setMaxRows(Math.max(most, 0));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (type == 0) {
						Wire.Out row = new Wire.Out();
						t.writeValues(row, rs, columns);
						nest(out, row);
					} else {
						t.writeValues(out, rs, columns);
					}
				}
			}
		}
		s.reply(out);
	}

	/**
	 * QF: entries until the end of the body: "QS" schema table ID lock VALUES, "QC" schema table
	 * lock VALUES, "QX" schema table parentID lock VALUES. Reply: per entry the rows it changed.
	 */
	static void jpaFlush(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Wire.Out out = new Wire.Out();
		while (!in.atEnd()) {
			String tag = in.str();
			Table t = Table.of(s, in.str(), in.str());
			Wire.Out ignored = new Wire.Out();
			if ("QS".equals(tag)) {
				Wire.Item id = in.next();
				in.next(); // lock
				out.integer(t.update(t.fields(false), values(in), t.idWhere(), id));
			} else if ("QC".equals(tag)) {
				in.next(); // lock
				out.integer(t.insert(ignored, t.fields(false), values(in), -1, null));
			} else if ("QX".equals(tag)) {
				Wire.Item parent = in.next();
				in.next(); // lock
				t.parent();
				out.integer(t.insert(ignored, t.fields(true), values(in), t.parentRef[0], parent));
			} else {
				throw new Refusal(400, "Unknown JPA flush entry " + tag);
			}
		}
		s.reply(out);
	}

	// ---- lists ----

	/** VALUES: a count, then the values. */
	static List<Wire.Item> values(Wire.In in) {
		int n = in.integer();
		List<Wire.Item> v = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			v.add(in.next());
		}
		return v;
	}

	/** The items of a nested list. */
	static Wire.In nested(Wire.Item item) {
		return new Wire.In(item.isNull() ? new byte[0] : item.data);
	}

	static Wire.Item[] list(Wire.Item item) {
		return rest(nested(item)).toArray(new Wire.Item[0]);
	}

	static List<Wire.Item> rest(Wire.In in) {
		List<Wire.Item> v = new ArrayList<>();
		while (!in.atEnd()) {
			v.add(in.next());
		}
		return v;
	}

	/** Bulk records: a count, then that many nested lists. */
	static List<Wire.In> records(Wire.In in) {
		int n = in.integer();
		List<Wire.In> r = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			r.add(nested(in.next()));
		}
		return r;
	}

	/** Writes a nested list (an empty one as null). */
	static void nest(Wire.Out out, Wire.Out inner) {
		if (inner.size() == 0) {
			out.nul();
		} else {
			out.bytes(inner.bytes());
		}
	}

	static int[] withId(Table t, int[] columns) {
		int[] c = new int[columns.length + 1];
		c[0] = t.id;
		System.arraycopy(columns, 0, c, 1, columns.length);
		return c;
	}

	static int indexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	static String q(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** Binds a received value to a parameter of the given JDBC type (an undefined item as null, a stream handle as its content). */
	static void bind(PreparedStatement ps, int i, Wire.Item v, int type) throws SQLException {
		Object o = StreamHandlers.parameter(ps.getConnection(), v, type, v.toJava(type));
		if (o == null) {
			ps.setNull(i, type);
		} else if (type == Types.BOOLEAN || type == Types.BIT) {
			ps.setBoolean(i, o instanceof Number ? ((Number)o).intValue() != 0
					: "1".equals(o) || "true".equalsIgnoreCase(String.valueOf(o)));
		} else {
			ps.setObject(i, o);
		}
	}

	/** An SQL condition with ? values, and the JDBC types they are bound as. */
	record Condition(String sql, int[] types) {
	}

	/** The table a message names, with its columns, ID, primary key and (for child tables) parent reference. */
	static final class Table {
		final String schema;
		final String name;
		final String ref;
		final String[] columns;
		final int[] types;
		final int id;
		final int[] key;
		/** The parent reference's columns, the parent table and the column it refers to; set by parent(). */
		int[] parentRef;
		String parentSchema;
		String parentTable;
		String parentColumn;
		private Table parent;
		private final Session session;

		private Table(Session s, String schema, String name) throws Exception {
			session = s;
			this.schema = schema;
			this.name = name;
			ref = q(schema) + "." + q(name);
			try (PreparedStatement ps = s.db.prepareStatement("SELECT * FROM " + ref + " WHERE 1 = 0")) {
				ResultSetMetaData md = ps.getMetaData();
				columns = new String[md.getColumnCount()];
				types = new int[columns.length];
				int found = -1;
				for (int i = 0; i < columns.length; i++) {
					columns[i] = md.getColumnName(i + 1);
					types[i] = md.getColumnType(i + 1);
					if (columns[i].equalsIgnoreCase("ID")) {
						found = i;
					}
				}
				if (found < 0) {
					throw new Refusal(400, "Table " + schema + "." + name + " has no ID column");
				}
				id = found;
			}
			List<Integer> k = new ArrayList<>();
			try (ResultSet rs = s.db.getMetaData().getPrimaryKeys(null, schema, name)) {
				List<String[]> seq = new ArrayList<>();
				while (rs.next()) {
					seq.add(new String[] {String.format("%05d", rs.getInt("KEY_SEQ")), rs.getString("COLUMN_NAME")});
				}
				seq.sort((a, b) -> a[0].compareTo(b[0]));
				for (String[] c : seq) {
					k.add(index(c[1]));
				}
			}
			key = k.stream().mapToInt(Integer::intValue).toArray();
		}

		/** The table named by schema and name (exact, else ignoring case); 30 if there is none. */
		static Table of(Session s, String schema, String name) throws Exception {
			if (schema == null || schema.isEmpty()) {
				schema = s.db.getSchema();
			}
			String sql = "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'"
					+ " AND UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?)";
			String[] found = null;
			try (PreparedStatement ps = s.db.prepareStatement(sql)) {
				ps.setString(1, schema);
				ps.setString(2, name);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String[] t = {rs.getString(1), rs.getString(2)};
						if (found == null || (t[0].equals(schema) && t[1].equals(name))) {
							found = t;
						}
					}
				}
			}
			if (found == null) {
				throw new Refusal(30, "Table '" + schema + "." + name + "' not found");
			}
			return new Table(s, found[0], found[1]);
		}

		int index(String column) throws Refusal {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].equals(column)) {
					return i;
				}
			}
			throw new Refusal(31, "Column " + column + " not found in " + schema + "." + name);
		}

		/** The field columns: all but ID (and for a child table, its parent reference). */
		int[] fields(boolean child) throws Exception {
			if (child) {
				parent();
			}
			int[] f = new int[columns.length];
			int n = 0;
			for (int i = 0; i < columns.length; i++) {
				if (i != id && !(child && indexOf(parentRef, i) >= 0)) {
					f[n++] = i;
				}
			}
			return Arrays.copyOf(f, n);
		}

		/** Finds the parent reference (the foreign key) and returns the parent table. */
		Table parent() throws Exception {
			if (parent != null) {
				return parent;
			}
			List<String[]> fk = new ArrayList<>();
			DatabaseMetaData dm = session.db.getMetaData();
			try (ResultSet rs = dm.getImportedKeys(null, schema, name)) {
				String first = null;
				while (rs.next()) {
					if (first == null) {
						first = rs.getString("FK_NAME");
					}
					if (first.equals(rs.getString("FK_NAME"))) {
						fk.add(new String[] {rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_SCHEM"),
								rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")});
					}
				}
			}
			if (fk.size() != 1) {
				throw new Refusal(400, "Table " + schema + "." + name
						+ (fk.isEmpty() ? " has no parent reference (foreign key)" : " refers to its parent by more than one column"));
			}
			parentRef = new int[] {index(fk.get(0)[0])};
			parentSchema = fk.get(0)[1];
			parentTable = fk.get(0)[2];
			parentColumn = fk.get(0)[3];
			parent = new Table(session, parentSchema, parentTable);
			return parent;
		}

		/** The condition "the parent reference is the given value". */
		Condition byParent() throws Exception {
			parent();
			return where(parentRef);
		}

		/** The condition "the parent reference is that of the parent with the given primary key". */
		Condition byParentKey() throws Exception {
			Table p = parent();
			Condition k = p.where(p.key);
			return new Condition(q(columns[parentRef[0]]) + " IN (SELECT " + q(parentColumn) + " FROM " + p.ref + " WHERE " + k.sql() + ")", k.types());
		}

		/** The constraint's columns in order: a UNIQUE or PRIMARY KEY constraint of this table of that name (any case). */
		int[] constraint(String constraint) throws Exception {
			String sql = "SELECT K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C"
					+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_SCHEMA = C.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME"
					+ " WHERE C.TABLE_SCHEMA = ? AND C.TABLE_NAME = ? AND UPPER(C.CONSTRAINT_NAME) = UPPER(?)"
					+ " AND C.CONSTRAINT_TYPE IN ('UNIQUE', 'PRIMARY KEY') ORDER BY K.ORDINAL_POSITION";
			List<Integer> c = new ArrayList<>();
			try (PreparedStatement ps = session.db.prepareStatement(sql)) {
				ps.setString(1, schema);
				ps.setString(2, name);
				ps.setString(3, constraint);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						c.add(index(rs.getString(1)));
					}
				}
			}
			if (c.isEmpty()) {
				throw new Refusal(400, "No unique constraint " + constraint + " on " + schema + "." + name);
			}
			return c.stream().mapToInt(Integer::intValue).toArray();
		}

		Condition idWhere() {
			return where(new int[] {id});
		}

		/** "c1 = ? AND c2 = ?" for the columns, whose values are bound in that order, as the columns' types. */
		Condition where(int[] cols) {
			StringBuilder sb = new StringBuilder();
			for (int c : cols) {
				sb.append(sb.length() == 0 ? "" : " AND ").append(q(columns[c])).append(" = ?");
			}
			return new Condition(sb.toString(), typesOf(cols));
		}

		String list(int[] cols) {
			StringBuilder sb = new StringBuilder();
			for (int c : cols) {
				sb.append(sb.length() == 0 ? "" : ", ").append(q(columns[c]));
			}
			return sb.toString();
		}

		int[] typesOf(int[] cols) {
			int[] t = new int[cols.length];
			for (int i = 0; i < cols.length; i++) {
				t[i] = types[cols[i]];
			}
			return t;
		}

		private PreparedStatement prepare(String sql) throws SQLException {
			session.sql = sql;
			return session.db.prepareStatement(sql);
		}

		private static void bindCondition(PreparedStatement ps, int from, Condition condition, Wire.Item... values) throws Exception {
			int[] t = condition.types();
			if (values.length != t.length) {
				throw new Refusal(400, "Expected " + t.length + " key values, got " + values.length);
			}
			for (int i = 0; i < t.length; i++) {
				bind(ps, from + i, values[i], t[i]);
			}
		}

		/** Writes the columns of the first row that meets the condition; false if none. */
		boolean writeRow(Wire.Out out, int[] cols, Condition condition, Wire.Item... values) throws Exception {
			try (PreparedStatement ps = prepare("SELECT " + list(cols) + " FROM " + ref + " WHERE " + condition.sql())) {
				bindCondition(ps, 1, condition, values);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						return false;
					}
					writeValues(out, rs, cols);
					return true;
				}
			}
		}

		/** Writes each row that meets the condition as a nested list of the columns, in ID order; false if none. */
		boolean writeRows(Wire.Out out, int[] cols, Condition condition, Wire.Item... values) throws Exception {
			boolean any = false;
			try (PreparedStatement ps = prepare("SELECT " + list(cols) + " FROM " + ref + " WHERE " + condition.sql() + " ORDER BY " + q(columns[id]))) {
				bindCondition(ps, 1, condition, values);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Wire.Out row = new Wire.Out();
						writeValues(row, rs, cols);
						nest(out, row);
						any = true;
					}
				}
			}
			return any;
		}

		/** Sets the fields from the values (undefined ones kept) in the rows that meet the condition; the rows changed. */
		int update(int[] fields, List<Wire.Item> values, Condition condition, Wire.Item... key) throws Exception {
			if (values.size() > fields.length) {
				throw new Refusal(400, schema + "." + name + " has " + fields.length + " fields, got " + values.size() + " values");
			}
			List<Integer> set = new ArrayList<>();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < values.size(); i++) {
				if (!values.get(i).isUndefined()) {
					sb.append(set.isEmpty() ? "" : ", ").append(q(columns[fields[i]])).append(" = ?");
					set.add(i);
				}
			}
			if (set.isEmpty()) {
				// nothing to change: the count of rows that are there
				return writeRow(new Wire.Out(), new int[] {id}, condition, key) ? 1 : 0;
			}
			try (PreparedStatement ps = prepare("UPDATE " + ref + " SET " + sb + " WHERE " + condition.sql())) {
				int n = 1;
				for (int i : set) {
					bind(ps, n++, values.get(i), types[fields[i]]);
				}
				bindCondition(ps, n, condition, key);
				return ps.executeUpdate();
			}
		}

		/**
		 * Inserts a row with the fields from the values (undefined ones left to their default) and,
		 * for a child row, the parent reference; writes the new ID to out. The rows inserted (1).
		 */
		int insert(Wire.Out out, int[] fields, List<Wire.Item> values, int parentColumnIndex, Wire.Item parent) throws Exception {
			if (values.size() > fields.length) {
				throw new Refusal(400, schema + "." + name + " has " + fields.length + " fields, got " + values.size() + " values");
			}
			List<Integer> cols = new ArrayList<>();
			List<Wire.Item> vals = new ArrayList<>();
			if (parentColumnIndex >= 0) {
				cols.add(parentColumnIndex);
				vals.add(parent);
			}
			for (int i = 0; i < values.size(); i++) {
				if (!values.get(i).isUndefined()) {
					cols.add(fields[i]);
					vals.add(values.get(i));
				}
			}
			int[] c = cols.stream().mapToInt(Integer::intValue).toArray();
			String sql = c.length == 0 ? "INSERT INTO " + ref + " DEFAULT VALUES"
					: "INSERT INTO " + ref + " (" + list(c) + ") VALUES (" + "?, ".repeat(c.length - 1) + "?)";
			session.sql = sql;
			try (PreparedStatement ps = session.db.prepareStatement(sql, new String[] {columns[id]})) {
				for (int i = 0; i < c.length; i++) {
					bind(ps, i + 1, vals.get(i), types[c[i]]);
				}
				int n = ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					keys.next();
					Cursor.writeValue(out, keys, 1, types[id]);
				}
				return n;
			}
		}

		/** Deletes the rows that meet the condition; the rows deleted. */
		int delete(Condition condition, Wire.Item... values) throws Exception {
			try (PreparedStatement ps = prepare("DELETE FROM " + ref + " WHERE " + condition.sql())) {
				bindCondition(ps, 1, condition, values);
				return ps.executeUpdate();
			}
		}

		void writeValues(Wire.Out out, ResultSet rs, int[] cols) throws SQLException {
			for (int i = 0; i < cols.length; i++) {
				Cursor.writeValue(out, rs, i + 1, types[cols[i]]);
			}
		}
	}
}
