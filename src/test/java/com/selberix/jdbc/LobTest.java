/*
 * Stores seeded random binary and text values in table LOBS on a StandIn server. Tests then read
 * them as Blob, Clob and NClob, write stream parameters, edit values in place and write them back,
 * upload through StreamHelper, and check failures. start inserts rows 1 to 3 once. Tests that
 * write use their own IDs (10 to 12, 20), so the shared rows keep the values the reading tests
 * expect. Blob and Clob positions are 1-based, so byte i of BIN is at position i + 1.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.standin.StandIn;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Blob, Clob and NClob values and stream parameters: the server's stream objects behind BLOB and
 * CLOB columns (rows 1-3: large values, a part of them, NULL).
 */
@Timeout(60)
class LobTest {

	/**
	 * Started once in start; url points at namespace ISSUE12 with the class's credentials.
	 */
	static StandIn server;
	static String url;
	/** Larger than one 32000-byte message fragment. */
	static final byte[] BIN = new byte[100_000];
	/**
	 * 60000 lowercase letters, so the text is the same in ASCII and UTF-8 and getAsciiStream
	 * output can be compared with it.
	 */
	static String text;

	@BeforeAll
	static void start() throws Exception {
		server = new StandIn(0, "tester", "secret", 0).start();
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/ISSUE12?username=tester&password=secret";
		// The fixed seed 12 gives the same BIN and text on every run, so a failure can be
		// repeated.
		Random r = new Random(12);
		r.nextBytes(BIN);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 60_000; i++) {
			sb.append((char)('a' + r.nextInt(26)));
		}
		text = sb.toString();
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE LOBS (ID INT PRIMARY KEY, B BLOB, C CLOB)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO LOBS VALUES (?, ?, ?)");
			// large values go as streams, small ones inline
			insert(ps, 1, BIN, text);
			// Row 2 holds BIN[50000..50010) and characters 30000 to 30011 of text. Searches in row
			// 1 therefore find them at positions 50001 and 30001.
			insert(ps, 2, Arrays.copyOfRange(BIN, 50_000, 50_010), text.substring(30_000, 30_012));
			insert(ps, 3, null, null);
		}
	}

	/**
	 * Binds one row and expects exactly one inserted. Row 3's expected NULLs come from passing
	 * null here.
	 */
	static void insert(PreparedStatement ps, int id, byte[] b, String s) throws SQLException {
		ps.setInt(1, id);
		ps.setBytes(2, b);
		ps.setString(3, s);
		assertEquals(1, ps.executeUpdate());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Reads the reader to its end and returns everything read.
	 */
	static String read(Reader r) throws IOException {
		StringWriter w = new StringWriter();
		r.transferTo(w);
		return w.toString();
	}

	@Test
	void readsLobColumns() throws Exception {
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT B, C FROM LOBS WHERE ID IN (1, 2) ORDER BY ID");
			assertTrue(rs.next());
			// b, t and n come from row 1 but are used after the cursor moved to row 2, so they
			// must not depend on the current row.
			Blob b = rs.getBlob(1);
			Clob t = rs.getClob(2);
			NClob n = rs.getNClob("C");
			assertTrue(rs.next());
			Blob bPart = rs.getBlob(1);
			Clob tPart = rs.getClob(2);

			assertEquals(BIN.length, b.length());
			assertArrayEquals(BIN, b.getBytes(1, BIN.length));
			// Position 70001 is index 70000, so five bytes from there equal BIN[70000..70005).
			assertArrayEquals(Arrays.copyOfRange(BIN, 70_000, 70_005), b.getBytes(70_001, 5));
			// Searching from position 2 finds row 2's ten bytes at 50001, since they were copied
			// from index 50000.
			assertEquals(50_001, b.position(bPart.getBytes(1, 10), 2));
			// Passing the Blob itself searches for all its bytes, found at the same place.
			assertEquals(50_001, b.position(bPart, 1));
			try (InputStream in = b.getBinaryStream()) {
				assertArrayEquals(BIN, in.readAllBytes());
			}
			// A second getBinaryStream starts again from the first byte.
			assertArrayEquals(BIN, b.getBinaryStream().readAllBytes());

			assertEquals(text.length(), t.length());
			assertEquals(text.substring(0, 7), t.getSubString(1, 7));
			assertEquals(30_001, t.position(text.substring(30_000, 30_012), 1));
			// A search that starts exactly at the match still finds it.
			assertEquals(30_001, t.position(tPart, 30_001));
			assertEquals(text, read(t.getCharacterStream()));
			assertEquals(text, new String(t.getAsciiStream().readAllBytes(), StandardCharsets.US_ASCII));
			assertEquals(text, n.getSubString(1, (int)n.length()));

			// Each column is read by a different getter, so every getter is checked on the large
			// row-1 values.
			rs = st.executeQuery("SELECT B, C, B, C, C FROM LOBS WHERE ID = 1");
			assertTrue(rs.next());
			assertArrayEquals(BIN, rs.getBinaryStream(1).readAllBytes());
			assertEquals(text, read(rs.getCharacterStream(2)));
			assertArrayEquals(BIN, rs.getBytes(3));
			assertEquals(text, rs.getString(4));
			assertEquals(text, new String(rs.getAsciiStream(5).readAllBytes(), StandardCharsets.US_ASCII));

			rs = st.executeQuery("SELECT B, C FROM LOBS WHERE ID = 3");
			assertTrue(rs.next());
			assertNull(rs.getBlob(1));
			// wasNull reports the NULL just read by getBlob.
			assertTrue(rs.wasNull());
			assertNull(rs.getClob(2));
		}
	}

	@Test
	void writesLobParameters() throws Exception {
		byte[] small = {1, 2, 0, (byte)0xFF};
		try (Connection c = DriverManager.getConnection(url)) {
			PreparedStatement ps = c.prepareStatement("INSERT INTO LOBS VALUES (?, ?, ?)");
			ps.setInt(1, 10);
			// Without a length, the whole stream is stored; the later rows pass the length
			// explicitly.
			ps.setBinaryStream(2, new ByteArrayInputStream(BIN));
			ps.setCharacterStream(3, new StringReader(text));
			ps.executeUpdate();
			ps.setInt(1, 11);
			ps.setBlob(2, new ByteArrayInputStream(small), small.length);
			ps.setClob(3, new StringReader("a clob"), 6);
			ps.executeUpdate();
			ps.setInt(1, 12);
			ps.setBinaryStream(2, new ByteArrayInputStream(small), small.length);
			ps.setAsciiStream(3, new ByteArrayInputStream("ascii".getBytes(StandardCharsets.US_ASCII)), 5);
			ps.executeUpdate();

			// Rows come back in ID order, matching the order of expected.
			ResultSet rs = c.createStatement().executeQuery("SELECT ID, B, C FROM LOBS WHERE ID >= 10 ORDER BY ID");
			Object[][] expected = {{BIN, text}, {small, "a clob"}, {small, "ascii"}};
			for (Object[] row : expected) {
				assertTrue(rs.next());
				assertArrayEquals((byte[])row[0], rs.getBytes(2));
				assertEquals(row[1], rs.getString(3));
			}
		}
	}

	@Test
	void changesLobsReadFromARowAndWritesThemBack() throws Exception {
		try (Connection c = DriverManager.getConnection(url)) {
			PreparedStatement ps = c.prepareStatement("INSERT INTO LOBS VALUES (20, ?, ?)");
			ps.setBytes(1, "0123456789".getBytes(StandardCharsets.US_ASCII));
			ps.setString(2, "Hello there");
			ps.executeUpdate();
			ResultSet rs = c.createStatement().executeQuery("SELECT B, C FROM LOBS WHERE ID = 20");
			assertTrue(rs.next());
			Blob b = rs.getBlob(1);
			Clob t = rs.getClob(2);

			// setBytes returns the count written. Position 3 overwrites "23", giving "01xy456789".
			assertEquals(2, b.setBytes(3, "xy".getBytes(StandardCharsets.US_ASCII)));
			// Offset 1 and length 2 take "ab" from "-ab-" and write it at position 5:
			// "01xyab6789".
			assertEquals(2, b.setBytes(5, "-ab-".getBytes(StandardCharsets.US_ASCII), 1, 2));
			// Position 11 is one past the end, so the three bytes are appended: 10 + 3 = 13.
			b.setBytes(11, "END".getBytes(StandardCharsets.US_ASCII));
			assertEquals(13, b.length());
			// The flush writes 'A' at position 1, giving "A1xyab6789END". truncate(12) then drops
			// the last byte, leaving "A1xyab6789EN".
			OutputStream os = b.setBinaryStream(1);
			os.write('A');
			os.flush();
			b.truncate(12);
			assertEquals(12, b.length());
			// a flush before any write sends nothing; close sends what is still buffered
			os = b.setBinaryStream(11);
			os.flush();
			// "en" replaces "EN" at positions 11 and 12, giving "A1xyab6789en".
			os.write("en".getBytes(StandardCharsets.US_ASCII));
			os.close();

			// "Hello there" becomes "Jello there". Then é at character 2 gives "Jéllo there",
			// though é takes two bytes in UTF-8.
			t.setString(1, "J");
			// character counts and offsets, the text sent as UTF-8
			t.setString(2, "\u00e9");
			// Offset 1 and length 5 take "THÈRE" and write it over "there" from character 7.
			t.setString(7, "-TH\u00c8RE-", 1, 5);
			// The writer starts at character 12, one past the end, and appends ", world" for 18
			// characters. truncate(16) then cuts the last two.
			Writer w = t.setCharacterStream(12);
			w.write(", world");
			w.flush();
			t.truncate(16);
			// Asking for 100 characters returns only the 16 there are.
			assertEquals("J\u00e9llo TH\u00c8RE, wor", t.getSubString(1, 100));

			PreparedStatement up = c.prepareStatement("UPDATE LOBS SET B = ?, C = ? WHERE ID = 20");
			// The edited Blob and Clob are bound directly, so the update stores their current
			// content.
			up.setBlob(1, b);
			up.setClob(2, t);
			assertEquals(1, up.executeUpdate());
			rs = c.createStatement().executeQuery("SELECT B, C FROM LOBS WHERE ID = 20");
			assertTrue(rs.next());
			assertEquals("A1xyab6789en", new String(rs.getBytes(1), StandardCharsets.US_ASCII));
			assertEquals("J\u00e9llo TH\u00c8RE, wor", rs.getString(2));
		}
	}

	@Test
	void streamHelperUploadsIntoAServerStreamByItsReference() throws Exception {
		try (Connection c = DriverManager.getConnection(url)) {
			CacheConnection cc = (CacheConnection)c;
			ResultSet rs = c.createStatement().executeQuery("SELECT B, C FROM LOBS WHERE ID = 2");
			assertTrue(rs.next());
			// A RealStream's handle holds the server's reference as bytes. StreamHelper takes it
			// as a string, CacheInputStream as bytes.
			String blobRef = new String((byte[])((RealStream)rs.getBlob(1)).streamHandle);
			String clobRef = new String((byte[])((RealStream)rs.getClob(2)).streamHandle);

			// Both uploads add to the existing content. The 10-byte blob gets 7 and 8 as bytes 11
			// and 12; the 12-character clob gets "+more" after its end.
			StreamHelper.sendBinaryStream(cc, blobRef, new ByteArrayInputStream(new byte[] {7, 8}), 2);
			StreamHelper.sendCharacterStream(cc, clobRef, new StringReader("+more"), 5);
			byte[] bytes = Arrays.copyOfRange(BIN, 50_000, 50_012);
			bytes[10] = 7;
			bytes[11] = 8;
			// The last argument is 1 for the binary stream and 0 for the character one. The
			// character stream's bytes are compared as ASCII.
			assertArrayEquals(bytes, new CacheInputStream(cc, blobRef.getBytes(), 1).readAllBytes());
			assertEquals(text.substring(30_000, 30_012) + "+more",
					new String(new CacheInputStream(cc, clobRef.getBytes(), 0).readAllBytes(), StandardCharsets.US_ASCII));
		}
	}

	@Test
	void closedStreamsAndPositionsPastTheEndFail() throws Exception {
		try (Connection c = DriverManager.getConnection(url)) {
			ResultSet rs = c.createStatement().executeQuery("SELECT B, C FROM LOBS WHERE ID = 2");
			assertTrue(rs.next());
			Blob b = rs.getBlob(1);
			Clob t = rs.getClob(2);
			InputStream in = b.getBinaryStream();
			in.close();
			// Reading from a closed stream throws IOException.
			assertThrows(IOException.class, in::read);

			// Row 2's blob has 10 bytes, so reading at position 11 returns null rather than
			// throwing. Writing at 12, two past the end, throws, as does truncating to 11, more
			// than the length.
			assertNull(b.getBytes(11, 1));
			assertThrows(SQLException.class, () -> b.setBytes(12, new byte[] {1}));
			assertThrows(SQLException.class, () -> b.truncate(11));
			// Starting at 2 skips the match at 1, and the test expects no later match.
			assertEquals(-1, t.position(t.getSubString(1, 3), 2));

			// After free, the Clob throws on use.
			t.free();
			assertThrows(SQLException.class, () -> t.getSubString(1, 1));
			// the server dropped the freed stream, which the row refers to
			assertThrows(SQLException.class, () -> rs.getClob(2));
		}
	}
}
