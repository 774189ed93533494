// A stand-in for the database server, for tests and tries: the catalog messages behind
// DatabaseMetaData (CacheDatabaseMetaData's JDBC_* requests), answered from HSQLDB's own metadata of
// the namespace's database.
package com.selberix.standin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * PR PC TA SC CA TT CO CP TP BR VC PK IK EK CR TI II UT SY SL AT CF FN FC. The body holds the
 * arguments of the JDBC method in its order: a String as a string item (the NULL item for null), an
 * int or boolean as an integer (true = 1), a String[] or int[] as a count (-1 for null) and that
 * many items. Each is handed to the same call of HSQLDB's DatabaseMetaData (but CF lists the
 * stand-in's own client info properties). Reply (error 100, as
 * every row is in it): COLMETA of the columns the JDBC specification gives for the call, then the
 * rows; columns HSQLDB adds behind those are left out.
 */
final class MetaDataHandlers {

	/** One DatabaseMetaData call, its arguments read off the request body. */
	private interface Call {
		ResultSet call(DatabaseMetaData md, Wire.In in) throws SQLException;
	}

	private MetaDataHandlers() {
	}

	static void register(Map<String, Handler> handlers) {
		put(handlers, "PR", "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME - - - REMARKS PROCEDURE_TYPE SPECIFIC_NAME",
				(md, in) -> md.getProcedures(in.str(), in.str(), in.str()));
		put(handlers, "PC", "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE DATA_TYPE TYPE_NAME"
				+ " PRECISION LENGTH SCALE RADIX NULLABLE REMARKS COLUMN_DEF SQL_DATA_TYPE SQL_DATETIME_SUB"
				+ " CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE SPECIFIC_NAME",
				(md, in) -> md.getProcedureColumns(in.str(), in.str(), in.str(), in.str()));
		put(handlers, "TA", "TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM TYPE_NAME"
				+ " SELF_REFERENCING_COL_NAME REF_GENERATION",
				(md, in) -> md.getTables(in.str(), in.str(), in.str(), strings(in)));
		put(handlers, "SC", "TABLE_SCHEM TABLE_CATALOG",
				(md, in) -> md.getSchemas(in.str(), in.str()));
		put(handlers, "CA", "TABLE_CAT", (md, in) -> md.getCatalogs());
		put(handlers, "TT", "TABLE_TYPE", (md, in) -> md.getTableTypes());
		put(handlers, "CO", "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE TYPE_NAME COLUMN_SIZE BUFFER_LENGTH"
				+ " DECIMAL_DIGITS NUM_PREC_RADIX NULLABLE REMARKS COLUMN_DEF SQL_DATA_TYPE SQL_DATETIME_SUB"
				+ " CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE"
				+ " SOURCE_DATA_TYPE IS_AUTOINCREMENT IS_GENERATEDCOLUMN",
				(md, in) -> md.getColumns(in.str(), in.str(), in.str(), in.str()));
		put(handlers, "CP", "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE",
				(md, in) -> md.getColumnPrivileges(in.str(), in.str(), in.str(), in.str()));
		put(handlers, "TP", "TABLE_CAT TABLE_SCHEM TABLE_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE",
				(md, in) -> md.getTablePrivileges(in.str(), in.str(), in.str()));
		String rowId = "SCOPE COLUMN_NAME DATA_TYPE TYPE_NAME COLUMN_SIZE BUFFER_LENGTH DECIMAL_DIGITS PSEUDO_COLUMN";
		put(handlers, "BR", rowId,
				(md, in) -> md.getBestRowIdentifier(in.str(), in.str(), in.str(), in.integer(), in.integer() != 0));
		put(handlers, "VC", rowId,
				(md, in) -> md.getVersionColumns(in.str(), in.str(), in.str()));
		put(handlers, "PK", "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ PK_NAME",
				(md, in) -> md.getPrimaryKeys(in.str(), in.str(), in.str()));
		String keys = "PKTABLE_CAT PKTABLE_SCHEM PKTABLE_NAME PKCOLUMN_NAME FKTABLE_CAT FKTABLE_SCHEM FKTABLE_NAME"
				+ " FKCOLUMN_NAME KEY_SEQ UPDATE_RULE DELETE_RULE FK_NAME PK_NAME DEFERRABILITY";
		put(handlers, "IK", keys, (md, in) -> md.getImportedKeys(in.str(), in.str(), in.str()));
		put(handlers, "EK", keys, (md, in) -> md.getExportedKeys(in.str(), in.str(), in.str()));
		put(handlers, "CR", keys,
				(md, in) -> md.getCrossReference(in.str(), in.str(), in.str(), in.str(), in.str(), in.str()));
		put(handlers, "TI", "TYPE_NAME DATA_TYPE PRECISION LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE"
				+ " CASE_SENSITIVE SEARCHABLE UNSIGNED_ATTRIBUTE FIXED_PREC_SCALE AUTO_INCREMENT LOCAL_TYPE_NAME"
				+ " MINIMUM_SCALE MAXIMUM_SCALE SQL_DATA_TYPE SQL_DATETIME_SUB NUM_PREC_RADIX",
				(md, in) -> md.getTypeInfo());
		put(handlers, "II", "TABLE_CAT TABLE_SCHEM TABLE_NAME NON_UNIQUE INDEX_QUALIFIER INDEX_NAME TYPE"
				+ " ORDINAL_POSITION COLUMN_NAME ASC_OR_DESC CARDINALITY PAGES FILTER_CONDITION",
				(md, in) -> md.getIndexInfo(in.str(), in.str(), in.str(), in.integer() != 0, in.integer() != 0));
		put(handlers, "UT", "TYPE_CAT TYPE_SCHEM TYPE_NAME CLASS_NAME DATA_TYPE REMARKS BASE_TYPE",
				(md, in) -> md.getUDTs(in.str(), in.str(), in.str(), ints(in)));
		put(handlers, "SY", "TYPE_CAT TYPE_SCHEM TYPE_NAME SUPERTYPE_CAT SUPERTYPE_SCHEM SUPERTYPE_NAME",
				(md, in) -> md.getSuperTypes(in.str(), in.str(), in.str()));
		put(handlers, "SL", "TABLE_CAT TABLE_SCHEM TABLE_NAME SUPERTABLE_NAME",
				(md, in) -> md.getSuperTables(in.str(), in.str(), in.str()));
		put(handlers, "AT", "TYPE_CAT TYPE_SCHEM TYPE_NAME ATTR_NAME DATA_TYPE ATTR_TYPE_NAME ATTR_SIZE DECIMAL_DIGITS"
				+ " NUM_PREC_RADIX NULLABLE REMARKS ATTR_DEF SQL_DATA_TYPE SQL_DATETIME_SUB CHAR_OCTET_LENGTH"
				+ " ORDINAL_POSITION IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE",
				(md, in) -> md.getAttributes(in.str(), in.str(), in.str(), in.str()));
		put(handlers, "CF", "NAME MAX_LEN DEFAULT_VALUE DESCRIPTION",
				(md, in) -> clientInfoProperties(md.getConnection()));
		put(handlers, "FN", "FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME REMARKS FUNCTION_TYPE SPECIFIC_NAME",
				(md, in) -> md.getFunctions(in.str(), in.str(), in.str()));
		put(handlers, "FC", "FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME COLUMN_NAME COLUMN_TYPE DATA_TYPE TYPE_NAME"
				+ " PRECISION LENGTH SCALE RADIX NULLABLE REMARKS CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE"
				+ " SPECIFIC_NAME",
				(md, in) -> md.getFunctionColumns(in.str(), in.str(), in.str(), in.str()));
	}

	/**
	 * The handler of a code: the call's result, cut to the named columns (in this order; "-" takes
	 * the column at that place, a column the specification leaves unnamed).
	 */
	private static void put(Map<String, Handler> handlers, String code, String columns, Call call) {
		String[] names = columns.split(" ");
		handlers.put(code, (s, m) -> {
			try (ResultSet rs = call.call(s.db.getMetaData(), m.items())) {
				s.reply(100, write(rs, names));
			}
		});
	}

	/**
	 * The client info properties that 'CG' takes (ServiceHandlers.CLIENT_INFO) by name: no limit to
	 * the length of a value, no default, no description.
	 */
	private static ResultSet clientInfoProperties(Connection db) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement("SELECT CAST(C1 AS VARCHAR(128)) NAME, 2147483647 MAX_LEN,"
				+ " CAST(NULL AS VARCHAR(1)) DEFAULT_VALUE, CAST(NULL AS VARCHAR(1)) DESCRIPTION"
				+ " FROM UNNEST(CAST(? AS VARCHAR(128) ARRAY)) ORDER BY NAME")) {
			ps.setArray(1, db.createArrayOf("VARCHAR", ServiceHandlers.CLIENT_INFO.values().toArray()));
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.populate(ps.executeQuery());
			return rows;
		}
	}

	/** A String[] argument: a count, -1 for null, then the strings. */
	private static String[] strings(Wire.In in) {
		int n = in.integer();
		if (n < 0) {
			return null;
		}
		String[] a = new String[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.str();
		}
		return a;
	}

	/** An int[] argument: a count, -1 for null, then the integers. */
	private static int[] ints(Wire.In in) {
		int n = in.integer();
		if (n < 0) {
			return null;
		}
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.integer();
		}
		return a;
	}

	/** COLMETA (protocol.md 3.4) of the named columns, then every row of them. */
	private static Wire.Out write(ResultSet rs, String[] names) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int[] at = new int[names.length];
		int[] types = new int[names.length];
		Wire.Out out = new Wire.Out().integer(names.length);
		for (int i = 0; i < names.length; i++) {
			at[i] = names[i].equals("-") ? i + 1 : rs.findColumn(names[i]);
			types[i] = md.getColumnType(at[i]);
			String name = names[i].equals("-") ? md.getColumnLabel(at[i]) : names[i];
			char[] flags = new char[12];
			flags[1] = (char)(md.isCaseSensitive(at[i]) ? 1 : 0);
			flags[3] = 1; // read only
			out.str(name).integer(types[i]).integer(md.getPrecision(at[i])).integer(md.getScale(at[i]))
					.integer(md.isNullable(at[i])).str(name).str(md.getTableName(at[i]))
					.str(md.getSchemaName(at[i])).str(md.getCatalogName(at[i])).str(new String(flags));
		}
		while (rs.next()) {
			for (int i = 0; i < names.length; i++) {
				Cursor.writeValue(out, rs, at[i], types[i]);
			}
		}
		return out;
	}
}
