/*
 * Round-trips values through SysList via SysListProxy. A list is filled with setters, turned into
 * bytes with toByteArray and getBinaryLength, and rebuilt by createSysList; getters then read the
 * items in order. The tests check typed read-back, number and string conversions, skipping a very
 * long item, building an output parameter list, decimal zero handling, and how writeStream limits
 * a stream copy.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SysListProxyTest {

	private static Object readBack(Object list) {
		// The 0 argument is passed as given; the rebuilt list gets a fresh ConnectionInfo, as the
		// written one did.
		return SysListProxy.createSysList(SysListProxy.toByteArray(list), SysListProxy.getBinaryLength(list), 0,
				new ConnectionInfo());
	}

	@Test
	void valuesWrittenAreReadBack() throws SQLException {
		Object l = SysListProxy.createSysList(new ConnectionInfo());
		SysListProxy.setInteger(l, 7);
		SysListProxy.setLong(l, -9876543210123L);
		SysListProxy.setInteger(l, -300);
		SysListProxy.setBigDecimal(l, new BigDecimal("-12.3450"));
		SysListProxy.setDouble(l, 1.5e-7);
		SysListProxy.setString(l, "plain");
		SysListProxy.setString(l, "Gr\u00fc\u00dfe \u2603");
		SysListProxy.setNull(l);
		SysListProxy.setByte(l, new byte[] {0, 1, (byte) 255});
		SysListProxy.setSQLDate(l, Date.valueOf("2024-01-31"));
		SysListProxy.setSQLTime(l, Time.valueOf("13:45:07"));
		SysListProxy.setSQLTimestamp(l, Timestamp.valueOf("2024-01-31 13:45:07.123456789"));

		Object r = readBack(l);
		// countItems is checked first, and rewind then resets the read position so the getters
		// start at item one.
		assertEquals(12, SysListProxy.countItems(r));
		SysListProxy.rewind(r);
		assertEquals(7, SysListProxy.getInteger(r));
		assertEquals(-9876543210123L, SysListProxy.getLong(r));
		assertEquals(-300, SysListProxy.getInteger(r));
		assertEquals(new BigDecimal("-12.3450"), SysListProxy.getBigDecimal(r));
		assertEquals(1.5e-7, SysListProxy.getDouble(r));
		assertEquals("plain", SysListProxy.getString(r));
		assertEquals("Gr\u00fc\u00dfe \u2603", SysListProxy.getString(r));
		// The null item reads back as a Java null through getObject.
		assertNull(SysListProxy.getObject(r));
		assertArrayEquals(new byte[] {0, 1, (byte) 255}, SysListProxy.getByte(r));
		assertEquals(Date.valueOf("2024-01-31"), SysListProxy.getSQLDate(r));
		assertEquals(Time.valueOf("13:45:07"), SysListProxy.getSQLTime(r));
		// The nanosecond part .123456789 survives the round trip.
		assertEquals(Timestamp.valueOf("2024-01-31 13:45:07.123456789"), SysListProxy.getSQLTimestamp(r));
		assertTrue(SysListProxy.atEnd(r));
	}

	@Test
	void numbersConvertBetweenTypesAndOverflowIsAnError() throws SQLException {
		Object l = SysListProxy.createSysList(new ConnectionInfo());
		SysListProxy.setBigDecimal(l, new BigDecimal("12.75"));
		SysListProxy.setLong(l, 70000);
		SysListProxy.setString(l, "-4.5e2");
		Object r = readBack(l);
		// Items are read as other types than they were written: decimal 12.75 as a string, long
		// 70000 as an int, and string -4.5e2 as the double -450.0.
		assertEquals("12.75", SysListProxy.getString(r));
		assertEquals(70000, SysListProxy.getInteger(r));
		assertEquals(-450.0, SysListProxy.getDouble(r));
		SysListProxy.rewind(r);
		// After rewind, decimal 12.75 read as an int truncates to 12. The next item, 70000, is
		// above the short maximum of 32767, so getShort throws.
		assertEquals(12, SysListProxy.getInteger(r));
		assertThrows(SQLException.class, () -> SysListProxy.getShort(r));
	}

	@Test
	void movesToTheEndPastAnItemOver65535Bytes() throws SQLException {
		Object l = SysListProxy.createSysList(new ConnectionInfo());
		// One item longer than 65535 bytes; moveToEnd must still step over it and over the integer
		// after it to reach the end.
		char[] big = new char[70000];
		Arrays.fill(big, 'x');
		SysListProxy.setString(l, new String(big));
		SysListProxy.setInteger(l, 5);
		SysList r = (SysList) readBack(l);
		r.moveToEnd();
		assertTrue(SysListProxy.atEnd(r));
	}

	@Test
	void outputParameterListTakesANullReturnValueFirst() throws SQLException {
		Object l = SysListProxy.createSysList(new ConnectionInfo());
		SysListProxy.setInteger(l, 1);
		SysListProxy.setInteger(l, 2);
		SysList r = (SysList) readBack(l);
		r.getInt();
		r.getInt();
		// With both items already read, getOutputParameterList(0, 1) gives a list that starts with
		// a null and then holds the two ints.
		SysList out = r.getOutputParameterList(0, 1);
		SysListProxy.rewind(out);
		assertNull(SysListProxy.getObject(out));
		assertEquals(1, SysListProxy.getInteger(out));
		assertEquals(2, SysListProxy.getInteger(out));
	}

	@Test
	void decimalZeroWithAScaleIsFalseAndScalesToZero() throws SQLException {
		Object l = SysListProxy.createSysList(new ConnectionInfo());
		SysListProxy.setBigDecimal(l, new BigDecimal("0.00"));
		SysListProxy.setBigDecimal(l, new BigDecimal("46116860184273879.03")); // 8-byte mantissa
		SysList r = (SysList) readBack(l);
		// 0.00 reads as false despite its scale of 2, and the 8-byte-mantissa value, being
		// non-zero, reads as true.
		assertFalse(SysListProxy.getBoolean(r));
		assertTrue(SysListProxy.getBoolean(r));
		SysListProxy.rewind(r);
		// 0.00 must come back as plain zero with scale 0; the preemptive timeout ends the test if
		// scaling the zero does not finish within 10 seconds.
		assertEquals(BigDecimal.ZERO, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> r.getBigDecimalAutoScale()));
	}

	@Test
	void asciiStreamTakesOnlyTheLengthAskedFor() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[40000]);
		byte[] data = new byte[100000];
		// Of the 40000 bytes available, only the 33000 asked for are copied. The call returns that
		// count, writes it as a 4-byte int at offset 0, and leaves 7000 bytes unread in the
		// stream; the other arguments are passed as given.
		assertEquals(33000, SysList.writeStream(in, 0, Types.LONGVARCHAR, data, 33000, 4, 0, null));
		assertEquals(33000, SysList.read4ByteInt(data, 0));
		assertEquals(7000, in.available());
	}
}
