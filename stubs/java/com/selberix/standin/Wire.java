// A stand-in for the database server, for tests and tries: the list items that message bodies are
// made of (protocol.md section 2), read by In and written by Out.
package com.selberix.standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Arrays;

final class Wire {

	static final int ASCII = 1;
	static final int UNICODE = 2;
	static final int POSINT = 4;
	static final int NEGINT = 5;
	static final int POSNUM = 6;
	static final int NEGNUM = 7;
	static final int DOUBLE = 8;

	private Wire() {
	}

	/** One item as received: its type and data bytes; undefined items have type -1. */
	static final class Item {
		final int type;
		final byte[] data;

		Item(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}

		boolean isUndefined() {
			return type == -1;
		}

		boolean isNull() {
			return type == -1 || (type == ASCII && data.length == 0);
		}

		/** ASCII items are Latin-1 text (a single NUL byte is the empty string); UNICODE items UTF-16LE. */
		String asString() {
			if (isNull()) {
				return null;
			}
			switch (type) {
				case ASCII:
					if (data.length == 1 && data[0] == 0) {
						return "";
					}
					return new String(data, StandardCharsets.ISO_8859_1);
				case UNICODE:
					return new String(data, StandardCharsets.UTF_16LE);
				case DOUBLE:
					return String.valueOf(asDouble());
				default:
					return asNumber().toString();
			}
		}

		byte[] asBytes() {
			if (isNull()) {
				return null;
			}
			if (data.length == 1 && data[0] == 0) {
				return new byte[0];
			}
			return data;
		}

		long asLong() {
			return asNumber().longValue();
		}

		int asInt() {
			return asNumber().intValue();
		}

		double asDouble() {
			long bits = 0;
			for (int i = 7; i >= 0; i--) {
				bits = (bits << 8) | (data[i] & 0xFF);
			}
			return Double.longBitsToDouble(bits);
		}

		/** The number an integer or decimal item holds. */
		BigDecimal asNumber() {
			switch (type) {
				case POSINT:
				case NEGINT:
					return new BigDecimal(integer(data, 0, type == NEGINT));
				case POSNUM:
				case NEGNUM:
					return new BigDecimal(integer(data, 1, type == NEGNUM), -data[0]);
				case DOUBLE:
					return BigDecimal.valueOf(asDouble());
				default:
					return new BigDecimal(asString().trim());
			}
		}

		/** The value as the Java object a parameter of the given JDBC type is bound with. */
		Object toJava(int sqlType) {
			if (isNull()) {
				return null;
			}
			switch (type) {
				case ASCII:
					if (sqlType == Types.BINARY || sqlType == Types.VARBINARY
							|| sqlType == Types.LONGVARBINARY || sqlType == Types.BLOB) {
						return asBytes();
					}
					return asString();
				case UNICODE:
					return asString();
				case DOUBLE:
					return asDouble();
				case POSINT:
				case NEGINT:
					BigInteger i = integer(data, 0, type == NEGINT);
					return i.bitLength() < 64 ? (Object)i.longValue() : new BigDecimal(i);
				default:
					return asNumber();
			}
		}

		private static BigInteger integer(byte[] b, int from, boolean negative) {
			byte[] be = new byte[b.length - from + 1];
			be[0] = negative ? (byte)0xFF : 0;
			for (int i = from; i < b.length; i++) {
				be[b.length - i] = b[i];
			}
			return new BigInteger(be);
		}
	}

	/** Reads items (and the raw integers of a few messages) from a message body. */
	static final class In {
		private final byte[] b;
		private int pos;

		In(byte[] body) {
			b = body;
		}

		boolean atEnd() {
			return pos >= b.length;
		}

		int raw2() {
			int v = (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8);
			pos += 2;
			return v;
		}

		int raw4() {
			int v = raw2();
			return v | (raw2() << 16);
		}

		/** The bytes after what was read so far: the raw data at the end of SB, SM and SZ. */
		byte[] rest() {
			byte[] r = Arrays.copyOfRange(b, pos, b.length);
			pos = b.length;
			return r;
		}

		Item next() {
			if (atEnd()) {
				throw new IllegalStateException("no more items in the message");
			}
			int len = b[pos] & 0xFF;
			int start;
			if (len == 1) {
				pos++;
				return new Item(-1, new byte[0]);
			} else if (len == 0) {
				len = (b[pos + 1] & 0xFF) | ((b[pos + 2] & 0xFF) << 8);
				start = pos + 3;
				if (len == 0) {
					len = (b[pos + 3] & 0xFF) | ((b[pos + 4] & 0xFF) << 8) | ((b[pos + 5] & 0xFF) << 16) | ((b[pos + 6] & 0xFF) << 24);
					start = pos + 7;
				}
			} else {
				len = len - 1;
				start = pos + 1;
			}
			// len counts the type byte and the data
			pos = start + len;
			return new Item(b[start], Arrays.copyOfRange(b, start + 1, start + len));
		}

		String str() {
			return next().asString();
		}

		int integer() {
			return next().asInt();
		}

		/** SQL text: a count of chunks, then the chunks (protocol.md 2.6). */
		String sqlText() {
			int chunks = integer();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < chunks; i++) {
				String s = str();
				if (s != null) {
					sb.append(s);
				}
			}
			return sb.toString();
		}
	}

	/** Writes items into a reply body. */
	static final class Out {
		private byte[] b = new byte[256];
		private int len;

		int size() {
			return len;
		}

		byte[] bytes() {
			return Arrays.copyOf(b, len);
		}

		private void room(int n) {
			if (len + n > b.length) {
				b = Arrays.copyOf(b, Math.max(b.length * 2, len + n));
			}
		}

		private void put(int v) {
			room(1);
			b[len++] = (byte)v;
		}

		Out raw2(int v) {
			put(v);
			put(v >> 8);
			return this;
		}

		Out raw4(int v) {
			raw2(v);
			return raw2(v >> 16);
		}

		/** Raw data, not an item (the replies of JS and GB). */
		Out raw(byte[] data) {
			room(data.length);
			System.arraycopy(data, 0, b, len, data.length);
			len += data.length;
			return this;
		}

		private Out item(int type, byte[] data, int n) {
			int p = n + 1;
			room(p + 7);
			if (p <= 254) {
				put(p + 1);
			} else if (p <= 65535) {
				put(0);
				raw2(p);
			} else {
				put(0);
				raw2(0);
				raw4(p);
			}
			put(type);
			System.arraycopy(data, 0, b, len, n);
			len += n;
			return this;
		}

		Out undefined() {
			put(1);
			return this;
		}

		Out nul() {
			put(2);
			put(ASCII);
			return this;
		}

		Out str(String s) {
			if (s == null) {
				return nul();
			}
			if (s.isEmpty()) {
				return item(ASCII, new byte[] {0}, 1);
			}
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) > 0xFF) {
					byte[] u = s.getBytes(StandardCharsets.UTF_16LE);
					return item(UNICODE, u, u.length);
				}
			}
			byte[] a = s.getBytes(StandardCharsets.ISO_8859_1);
			return item(ASCII, a, a.length);
		}

		Out bytes(byte[] v) {
			if (v == null) {
				return nul();
			}
			if (v.length == 0) {
				return item(ASCII, new byte[] {0}, 1);
			}
			return item(ASCII, v, v.length);
		}

		Out integer(long v) {
			return item(v < 0 ? NEGINT : POSINT, v);
		}

		/** Integer data: little-endian, high bytes that the sign implies (0x00 or 0xFF) dropped. */
		private Out item(int type, long v) {
			byte[] d = new byte[8];
			int n = 0;
			long fill = v < 0 ? -1 : 0;
			while (v != fill) {
				d[n++] = (byte)v;
				v >>= 8;
			}
			return item(type, d, n);
		}

		Out dbl(double v) {
			byte[] d = new byte[8];
			long bits = Double.doubleToRawLongBits(v);
			for (int i = 0; i < 8; i++) {
				d[i] = (byte)(bits >> (8 * i));
			}
			return item(DOUBLE, d, 8);
		}

		/** A decimal as an integer, as exponent and mantissa, or as text when it is too large. */
		Out decimal(BigDecimal v) {
			if (v == null) {
				return nul();
			}
			BigInteger m = v.unscaledValue();
			if (m.bitLength() >= 64 || v.scale() > 128 || v.scale() < -127) {
				return str(v.toPlainString());
			}
			if (v.scale() == 0) {
				return integer(m.longValue());
			}
			long mv = m.longValue();
			long fill = mv < 0 ? -1 : 0;
			byte[] d = new byte[9];
			d[0] = (byte)-v.scale();
			int n = 1;
			while (mv != fill) {
				d[n++] = (byte)mv;
				mv >>= 8;
			}
			return item(fill < 0 ? NEGNUM : POSNUM, d, n);
		}
	}
}
