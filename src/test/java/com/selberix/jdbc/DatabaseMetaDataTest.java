/*
 * Checks DatabaseMetaData from a connection to a StandIn server. It covers fixed facts such as
 * user and quote string, and the catalog calls answered from schema MDT, which start builds once.
 * The helper column reads one column of a result set into a list and closes the set, so most
 * checks compare whole lists in row order. describesTablesKeysAndProcedures walks the catalog
 * calls over tables, keys, routines and a type. patternsAndFiltersNarrowTheRows shows how patterns
 * and filters select rows, using names built to tell '_' from '%'.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.standin.StandIn;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Connection.getMetaData(): the facts, and the catalog calls the stand-in answers from its database. */
@Timeout(60)
class DatabaseMetaDataTest {

	/**
	 * Started once for the class and closed in stop.
	 */
	static StandIn server;
	/**
	 * Names namespace ISSUE10 with the credentials; each test opens its own connection with it.
	 */
	static String url;

	@BeforeAll
	static void start() throws Exception {
		server = new StandIn(0, "tester", "secret", 5).start();
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/ISSUE10?username=tester&password=secret";
		// The schema is built through a plain Statement on a connection closed before any test
		// runs. Every object below is one the metadata calls later report.
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE SCHEMA MDT");
			// NAME is NOT NULL with length 40, which getColumns reports as columnNoNulls and
			// COLUMN_SIZE 40.
			st.executeUpdate("CREATE TABLE MDT.PARENT (ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL)");
			// The named constraint CHILD_PARENT is the foreign key that getImportedKeys,
			// getExportedKeys and getCrossReference report.
			st.executeUpdate("CREATE TABLE MDT.CHILD (ID INT PRIMARY KEY, PARENT_ID INT,"
					+ " CONSTRAINT CHILD_PARENT FOREIGN KEY (PARENT_ID) REFERENCES MDT.PARENT (ID))");
			// ORDERS, ORDER_LINES, the view ORDERX and the column ORDERXID feed the pattern tests.
			// ORDER_ matches ORDERS and ORDERX but not the longer ORDER_LINES, and ORDER_ID also
			// matches ORDERXID.
			st.executeUpdate("CREATE TABLE MDT.ORDERS (ORDER_ID INT, ORDERXID INT, NOTE VARCHAR(10))");
			st.executeUpdate("CREATE TABLE MDT.ORDER_LINES (ORDER_ID INT, LINE INT)");
			st.executeUpdate("CREATE VIEW MDT.ORDERX AS SELECT ORDER_ID FROM MDT.ORDERS");
			// MONEY is a distinct type over DECIMAL, seen by getUDTs and getSuperTypes.
			st.executeUpdate("CREATE TYPE MDT.MONEY AS DECIMAL(10,2)");
			// One procedure and one function, so getProcedures and getFunctions can each be shown
			// to list only their own kind.
			st.executeUpdate("CREATE PROCEDURE MDT.BUMP(IN X INT, OUT Y INT) SET Y = X + 1");
			st.executeUpdate("CREATE FUNCTION MDT.TWICE(X INT) RETURNS INT RETURN X * 2");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** The values of one column, row by row; the result set is closed. */
	static List<String> column(ResultSet rs, String name) throws SQLException {
		// An empty list means the set had no rows. try (rs) closes the set even if a getString
		// fails.
		List<String> values = new ArrayList<>();
		try (rs) {
			while (rs.next()) {
				values.add(rs.getString(name));
			}
		}
		return values;
	}

	@Test
	void describesTablesKeysAndProcedures() throws Exception {
		try (Connection c = DriverManager.getConnection(url)) {
			DatabaseMetaData md = c.getMetaData();
			assertEquals("tester", md.getUserName());
			assertEquals("\"", md.getIdentifierQuoteString());
			// The version starts with the product name, a space, then major and minor versions
			// each followed by a dot; product P with 2 and 1 gives "P 2.1.". The version string is
			// the failure message.
			String version = md.getDatabaseProductVersion();
			assertTrue(version.startsWith(md.getDatabaseProductName() + " " + md.getDatabaseMajorVersion() + "."
					+ md.getDatabaseMinorVersion() + "."), version);

			// Type TABLE leaves out the view ORDERX; the names come back sorted.
			assertEquals(List.of("CHILD", "ORDERS", "ORDER_LINES", "PARENT"),
					column(md.getTables(null, "MDT", "%", new String[] {"TABLE"}), "TABLE_NAME"));
			assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains("MDT"));

			try (ResultSet rs = md.getColumns(null, "MDT", "PARENT", null)) {
				// 24 is the column count JDBC gives getColumns. Only PARENT's two columns come
				// back, in ordinal order.
				assertEquals(24, rs.getMetaData().getColumnCount());
				assertTrue(rs.next());
				assertEquals("ID", rs.getString("COLUMN_NAME"));
				assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
				assertTrue(rs.next());
				assertEquals("NAME", rs.getString("COLUMN_NAME"));
				assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
				assertEquals(40, rs.getInt("COLUMN_SIZE"));
				assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
				assertEquals(2, rs.getInt("ORDINAL_POSITION"));
				assertFalse(rs.next());
			}
			assertEquals(List.of("ID"), column(md.getPrimaryKeys(null, "MDT", "CHILD"), "COLUMN_NAME"));
			// bestRowTransaction on PARENT names its primary key column.
			assertEquals(List.of("ID"), column(md.getBestRowIdentifier(null, "MDT", "PARENT",
					DatabaseMetaData.bestRowTransaction, false), "COLUMN_NAME"));

			try (ResultSet rs = md.getImportedKeys(null, "MDT", "CHILD")) {
				// 14 columns, as JDBC specifies. The key has one column, so KEY_SEQ is 1 and there
				// is no second row.
				assertEquals(14, rs.getMetaData().getColumnCount());
				assertTrue(rs.next());
				assertEquals("PARENT", rs.getString("PKTABLE_NAME"));
				assertEquals("ID", rs.getString("PKCOLUMN_NAME"));
				assertEquals("PARENT_ID", rs.getString("FKCOLUMN_NAME"));
				assertEquals("CHILD_PARENT", rs.getString("FK_NAME"));
				assertEquals(1, rs.getInt("KEY_SEQ"));
				assertFalse(rs.next());
			}
			assertEquals(List.of("CHILD"), column(md.getExportedKeys(null, "MDT", "PARENT"), "FKTABLE_NAME"));
			assertEquals(List.of("CHILD_PARENT"), column(md.getCrossReference(null, "MDT", "PARENT", null, "MDT", "CHILD"), "FK_NAME"));

			try (ResultSet rs = md.getIndexInfo(null, "MDT", "PARENT", true, false)) {
				// unique = true limits rows to unique indexes, and the primary key's column ID
				// comes first.
				assertEquals(13, rs.getMetaData().getColumnCount());
				assertTrue(rs.next());
				assertEquals("ID", rs.getString("COLUMN_NAME"));
				assertFalse(rs.getBoolean("NON_UNIQUE"));
			}

			// Lists BUMP but not the function TWICE.
			assertEquals(List.of("BUMP"), column(md.getProcedures(null, "MDT", null), "PROCEDURE_NAME"));
			// Parameters come in declaration order with their IN and OUT modes.
			try (ResultSet rs = md.getProcedureColumns(null, "MDT", "BUMP", null)) {
				assertTrue(rs.next());
				assertEquals("X", rs.getString("COLUMN_NAME"));
				assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
				assertTrue(rs.next());
				assertEquals("Y", rs.getString("COLUMN_NAME"));
				assertEquals(DatabaseMetaData.procedureColumnOut, rs.getInt("COLUMN_TYPE"));
				assertFalse(rs.next());
			}
			assertEquals(List.of("TWICE"), column(md.getFunctions(null, "MDT", "%"), "FUNCTION_NAME"));
			assertTrue(column(md.getFunctionColumns(null, "MDT", "TWICE", null), "COLUMN_NAME").contains("X"));

			assertTrue(column(md.getTypeInfo(), "TYPE_NAME").contains("INTEGER"));
			assertTrue(column(md.getTableTypes(), "TABLE_TYPE").contains("VIEW"));
			// The column pattern NAME keeps ID out. The list may repeat NAME once per privilege,
			// so it is compared as a set.
			assertEquals(Set.of("NAME"), Set.copyOf(column(md.getColumnPrivileges(null, "MDT", "PARENT", "NAME"), "COLUMN_NAME")));
			assertTrue(column(md.getTablePrivileges(null, "MDT", "PARENT"), "PRIVILEGE").contains("SELECT"));
			// the calls a browser makes that find nothing in this schema still answer with the specified columns
			ResultSet[] empty = {md.getVersionColumns(null, "MDT", "PARENT"), md.getSuperTables(null, "MDT", "%"),
					md.getAttributes(null, "MDT", "%", "%")};
			// The widths JDBC gives getVersionColumns, getSuperTables and getAttributes, in the
			// order of the array.
			int[] widths = {8, 4, 21};
			for (int i = 0; i < empty.length; i++) {
				assertEquals(widths[i], empty[i].getMetaData().getColumnCount());
				assertFalse(empty[i].next());
				empty[i].close();
			}
			try (ResultSet rs = md.getSuperTypes(null, "MDT", "%")) {
				assertEquals(6, rs.getMetaData().getColumnCount());
				assertTrue(rs.next());
				assertEquals("MONEY", rs.getString("TYPE_NAME"));
				assertEquals("DECIMAL", rs.getString("SUPERTYPE_NAME"));
			}
			// The four names leave out MachineName, which a connection still accepts and keeps
			// through setClientInfo.
			assertEquals(List.of("ApplicationName", "ClientHostname", "ClientUser", "UserInfo"), column(md.getClientInfoProperties(), "NAME"));
			// Only the column count is checked.
			assertEquals(1, md.getCatalogs().getMetaData().getColumnCount());
		}
	}

	@Test
	void patternsAndFiltersNarrowTheRows() throws Exception {
		try (Connection c = DriverManager.getConnection(url)) {
			DatabaseMetaData md = c.getMetaData();
			// '_' is one character, '%' any run, null no filter
			assertEquals(List.of("ORDERS", "ORDERX"), column(md.getTables(null, "MDT", "ORDER_", null), "TABLE_NAME"));

			// ORDER_ID as a column pattern matches ORDERXID as well, since '_' matched 'X'.
			assertEquals(List.of("ORDER_ID", "ORDERXID"), column(md.getColumns(null, "MDT", "ORDERS", "ORDER_ID"), "COLUMN_NAME"));
			// MD% matches any schema starting with MD, and the list shows only MDT.
			assertEquals(List.of("MDT"), column(md.getSchemas(null, "MD%"), "TABLE_SCHEM"));

			// The type filter narrows by kind: MONEY is DISTINCT, so a STRUCT filter finds
			// nothing. Null for both the name pattern and the types applies no filter.
			assertEquals(List.of("MONEY"), column(md.getUDTs(null, "MDT", "%", new int[] {Types.DISTINCT}), "TYPE_NAME"));
			assertEquals(List.of(), column(md.getUDTs(null, "MDT", "%", new int[] {Types.STRUCT}), "TYPE_NAME"));
			assertEquals(List.of("MONEY"), column(md.getUDTs(null, "MDT", null, null), "TYPE_NAME"));
			// unique = false also lists the index behind the foreign key
			assertEquals(List.of("ID"), column(md.getIndexInfo(null, "MDT", "CHILD", true, true), "COLUMN_NAME"));
			// Both calls pass approximate = true; only unique changes between them.
			assertEquals(2, column(md.getIndexInfo(null, "MDT", "CHILD", false, true), "COLUMN_NAME").size());
		}
	}
}
