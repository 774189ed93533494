package com.selberix.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Number, date and text codecs for the list format.
 * <p>
 * A scaled number is a long or BigInteger mantissa with a base-10 exponent: its value is
 * mantissa * 10^exp, so 1.25 is mantissa 125 with exp -2 (the list stores exp as -scale).
 * Decimal text is always plain (no exponent), as BigDecimal.toPlainString gives it.
 */
public class ListUtil {

	/**
	 * POW10[i] is 10^i for i from 0 to 18. 10^18 is the largest power of ten a long holds, since
	 * 10^19 exceeds Long.MAX_VALUE.
	 */
	private static final long[] POW10 = new long[19];
	static {
		POW10[0] = 1L;
		for (int i = 1; i < POW10.length; i++)
			POW10[i] = POW10[i - 1] * 10L;
	}

	// Exponents read from text are clamped here; any value this large is far out of every range.
	private static final int MAX_TEXT_EXPONENT = 100000;

	// Plain text of a canonized number is kept only while its scale stays in this range, so a
	// literal like 1e999999 cannot blow up into a million characters.
	private static final int MAX_PLAIN_SCALE = 400;

	// Decoding tables (byte -> char) per 8-bit server locale, built on first use.
	private static final Map<String, char[]> localeTables = new HashMap<String, char[]>();

	////////////////////////////////////////
	// scaled numbers to text
	//

	public static String scaledDecimaltoString(int exp, BigInteger mantissa) {
		// A BigDecimal scale is the negated exponent. Mantissa 125 with exp -2 gives scale 2 and
		// "1.25"; exp 3 gives scale -3 and "125000".
		return new BigDecimal(mantissa, -exp).toPlainString();
	}

	public static String dblstr(int exp, long mantissa) {
		if (exp == 0)
			return Long.toString(mantissa);
		return BigDecimal.valueOf(mantissa, -exp).toPlainString();
	}

	public static String lngstr(long value) {
		return Long.toString(value);
	}

	public static String toString(BigDecimal value) {
		return value.toPlainString();
	}

	/**
	 * The BigDecimal of mantissa * 10^exp. A positive exponent gives scale 0 (1E+3 comes back as
	 * 1000); a negative one keeps its scale (mantissa 150, exp -2 gives 1.50).
	 */
	public static BigDecimal remainingPositiveScale(BigInteger mantissa, int exp) {
		BigDecimal value = new BigDecimal(mantissa, -exp);
		if (value.scale() < 0)
			value = value.setScale(0);
		return value;
	}

	////////////////////////////////////////
	// scaled numbers to Java numbers: the fraction is cut off (toward zero), as a cast does, and
	// a value outside the target type raises 22003
	//

	public static long dbllong(int exp, long mantissa) throws SQLException {
		// Division truncates toward zero: exp -2 with mantissa -199 gives -1. Any exp above 18
		// would need a factor over 10^19, which no nonzero long can take.
		if (mantissa == 0 || exp == 0)
			return mantissa;
		if (exp < 0) {
			// |mantissa| < 10^19, so 19 or more places leave nothing before the point
			if (exp < -18)
				return 0L;
			return mantissa / POW10[-exp];
		}
		if (exp > 18)
			throw outOfRange();
		try {
			return Math.multiplyExact(mantissa, POW10[exp]);
		} catch (ArithmeticException e) {
			throw outOfRange();
		}
	}

	public static int dblint(int exp, long mantissa) throws SQLException {
		long value = dbllong(exp, mantissa);
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw outOfRange();
		return (int) value;
	}

	public static short dblshort(int exp, long mantissa) throws SQLException {
		long value = dbllong(exp, mantissa);
		if (value < Short.MIN_VALUE || value > Short.MAX_VALUE)
			throw outOfRange();
		return (short) value;
	}

	public static byte dblbyte(int exp, long mantissa) throws SQLException {
		long value = dbllong(exp, mantissa);
		if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE)
			throw outOfRange();
		return (byte) value;
	}

	/**
	 * mantissa * 10^exp as the nearest double (the decimal text is rounded once, by the JDK).
	 */
	public static double dbl2dbl(int exp, long mantissa) {
		if (exp == 0 || mantissa == 0)
			return (double) mantissa;
		// The text form, for example "125E-2" for 1.25, gives one correctly rounded conversion.
		// Multiplying by a power of ten could round twice.
		return Double.parseDouble(Long.toString(mantissa) + 'E' + exp);
	}

	private static SQLException outOfRange() {
		return new SQLException("Numeric value out of range", "22003", 22003);
	}

	////////////////////////////////////////
	// numbers from text: [blanks][+|-]digits[.digits][(e|E)[+|-]digits][blanks],
	// where either side of the point may be empty but not both
	//

	/**
	 * Parses the number text in data[pos..pos+len). The mantissa (all digits, the point
	 * removed, signed) goes to mantissa[0]; the result is its exponent. For example "-1.25" gives
	 * -125 and returns -2. Digits past what a long holds are dropped (integer digits raise the
	 * exponent instead).
	 */
	public static int parsenumb(byte[] data, int pos, int len, long[] mantissa) throws SQLException {
		String text = numberText(data, pos, len);
		int n = text.length();
		int i = 0;
		boolean negative = false;
		// numberText guarantees at least one digit, so charAt(0) is in range.
		char c = text.charAt(0);
		if (c == '+' || c == '-') {
			negative = (c == '-');
			i++;
		}
		long m = 0;
		int exp = 0;
		boolean point = false;
		boolean full = false;
		for (; i < n; i++) {
			c = text.charAt(i);
			if (c == '.') {
				point = true;
				continue;
			}
			if (c == 'e' || c == 'E')
				break;
			int d = c - '0';
			// The test keeps m * 10 + d within Long.MAX_VALUE. Once a digit does not fit, all
			// later digits are dropped too, so m is always a prefix of the digits. For example,
			// "12345678901234567890" gives m 1234567890123456789 and exp 1.
			if (!full && m <= (Long.MAX_VALUE - d) / 10) {
				m = m * 10 + d;
				if (point)
					exp--;
			} else {
				// no room for this digit: an integer digit still counts as a power of ten,
				// fraction digits are dropped
				full = true;
				if (!point)
					exp++;
			}
		}
		if (i < n) { // exponent part
			i++;
			boolean negexp = false;
			// isNumber guarantees a digit after the 'e' and its optional sign, so these reads stay
			// in range.
			c = text.charAt(i);
			if (c == '+' || c == '-') {
				negexp = (c == '-');
				i++;
			}
			int e = 0;
			for (; i < n; i++) {
				// Digits past MAX_TEXT_EXPONENT are ignored, so e stays near a million and never
				// overflows int.
				if (e < MAX_TEXT_EXPONENT)
					e = e * 10 + (text.charAt(i) - '0');
			}
			exp += negexp ? -e : e;
		}
		// m never exceeds Long.MAX_VALUE, so the negation is exact. "-9223372036854775808" comes
		// back as -922337203685477580 with exp 1.
		mantissa[0] = negative ? -m : m;
		return exp;
	}

	/**
	 * Parses the number text in data[pos..pos+len) as a BigDecimal; like
	 * remainingPositiveScale, the scale is never below 0.
	 */
	public static BigDecimal parsedecb(byte[] data, int pos, int len) throws SQLException {
		BigDecimal value = new BigDecimal(numberText(data, pos, len));
		// "1E+3" parses with scale -3 and is returned as 1000 with scale 0.
		if (value.scale() < 0)
			value = value.setScale(0);
		return value;
	}

	/**
	 * Parses the number text in data[pos..pos+len) as the nearest double. NaN and [+|-]Infinity,
	 * as String.valueOf(double) writes them, are taken too.
	 */
	public static double parsedblb(byte[] data, int pos, int len) throws SQLException {
		String text = trimmed(data, pos, len);
		// These words are checked first because isNumber rejects them.
		if (text.equals("NaN") || text.equals("Infinity") || text.equals("+Infinity")
				|| text.equals("-Infinity"))
			return Double.parseDouble(text);
		// numberText runs first, so forms Double.parseDouble would take, such as "1d" or
		// hexadecimal, are rejected.
		return Double.parseDouble(numberText(data, pos, len));
	}

	private static String numberText(byte[] data, int pos, int len) throws SQLException {
		String text = trimmed(data, pos, len);
		if (!isNumber(text))
			throw new SQLException("Invalid number: '" + text + "'", "22008", 22008);
		return text;
	}

	private static String trimmed(byte[] data, int pos, int len) {
		int end = pos + len;
		pos = skipBlanks(data, pos, end);
		// Only space and tab are trimmed. An all-blank range gives "", which isNumber rejects.
		while (end > pos && isBlank(data[end - 1]))
			end--;
		char[] c = new char[end - pos];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) (data[pos + i] & 0xFF);
		return new String(c);
	}

	private static boolean isBlank(byte b) {
		return b == ' ' || b == '\t';
	}

	private static boolean isNumber(String s) {
		int n = s.length();
		int i = 0;
		if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
			i++;
		int digits = 0;
		while (i < n && isDigit(s.charAt(i))) {
			i++;
			digits++;
		}
		if (i < n && s.charAt(i) == '.') {
			i++;
			while (i < n && isDigit(s.charAt(i))) {
				i++;
				digits++;
			}
		}
		// digits counts both sides of the point, so "5." and ".5" pass but "." and "+" do not.
		if (digits == 0)
			return false;
		if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			i++;
			if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
				i++;
			int expDigits = 0;
			while (i < n && isDigit(s.charAt(i))) {
				i++;
				expDigits++;
			}
			if (expDigits == 0)
				return false;
		}
		return i == n;
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	////////////////////////////////////////
	// canonical text
	//

	/**
	 * Canonical text of a double: plain decimal, no exponent, no trailing zeros or point, no
	 * sign on zero (1.0 gives "1", 1.5E-7 gives "0.00000015", -0.0 gives "0"). NaN and the
	 * infinities keep their String.valueOf form.
	 */
	public static String canonizeFloatingPointString(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return String.valueOf(d);
		// Double.toString gives the shortest round-tripping digits, so 0.1 stays "0.1" rather than
		// its exact binary expansion.
		return canonize(new BigDecimal(Double.toString(d)));
	}

	/**
	 * Canonical text of a number literal, by the same rules as for a double but keeping every
	 * digit of the literal ("1.50e2" gives "150", "+.5" gives "0.5"). Text that is not a number
	 * is returned as it is.
	 */
	public static String canonizeFloatingPointString(String s) {
		if (s == null)
			return null;
		String text = s.trim();
		if (!isNumber(text))
			return s;
		return canonize(new BigDecimal(text));
	}

	private static String canonize(BigDecimal value) {
		// Every zero gives "0", including -0.0 and "0e5".
		if (value.signum() == 0)
			return "0";
		value = value.stripTrailingZeros();
		// For example, 1e999999 strips to scale -999999 and comes back in exponent form,
		// "1E+999999".
		if (value.scale() > MAX_PLAIN_SCALE || value.scale() < -MAX_PLAIN_SCALE)
			return value.toString();
		return value.toPlainString();
	}

	/**
	 * Canonical timestamp text: Timestamp.toString's yyyy-mm-dd hh:mm:ss.f... with the trailing
	 * zeros of the fraction removed, and the point too when nothing is left
	 * ("2020-01-02 03:04:05.0" gives "2020-01-02 03:04:05", ".120" gives ".12"). The same form
	 * as TimestampFormat writes.
	 */
	public static String canonizeTimestampString(String s) {
		if (s == null)
			return null;
		int dot = s.lastIndexOf('.');
		// A dot before the last colon is not a fraction point, so such text is returned unchanged.
		if (dot < 0 || dot < s.lastIndexOf(':'))
			return s;
		int end = s.length();
		for (int i = dot + 1; i < end; i++) {
			if (!isDigit(s.charAt(i)))
				return s;
		}
		while (end > dot + 1 && s.charAt(end - 1) == '0')
			end--;
		// ".000" loses all its digits and the point with them.
		if (end == dot + 1)
			end = dot;
		return s.substring(0, end);
	}

	////////////////////////////////////////
	// dates and times from text; each returns the position after what it read, and rejects bad
	// text with 22008
	//

	/**
	 * Reads yyyy-[m]m-[d]d at data[pos..pos+len) into ymd (year, month 1-12, day).
	 */
	public static int readDateb(byte[] data, int pos, int len, int[] ymd) throws SQLException {
		int end = pos + len;
		int p = parseDate(data, skipBlanks(data, pos, end), end, ymd);
		if (p < 0)
			throw new SQLException("Invalid Date", "22008", 22008);
		return p;
	}

	/**
	 * Reads [h]h:[m]m:[s]s[.f...] at data[pos..pos+len) into hmsNanos (hour, minute, second,
	 * nanoseconds; fraction digits past the ninth are ignored).
	 */
	public static int readTimeb(byte[] data, int pos, int len, int[] hmsNanos) throws SQLException {
		int end = pos + len;
		int p = parseTime(data, skipBlanks(data, pos, end), end, hmsNanos);
		if (p < 0)
			throw new SQLException("Invalid Time", "22008", 22008);
		return p;
	}

	/**
	 * Reads a date, one blank (or 'T') and a time, as readDateb and readTimeb do.
	 */
	public static int readTimestampb(byte[] data, int pos, int len, int[] ymd, int[] hmsNanos)
			throws SQLException {
		int end = pos + len;
		int p = parseDate(data, skipBlanks(data, pos, end), end, ymd);
		if (p >= 0) {
			// Exactly one separator is allowed; a second blank makes parseTime fail.
			if (p < end && (data[p] == ' ' || data[p] == 'T'))
				p = parseTime(data, p + 1, end, hmsNanos);
			else
				p = -1;
		}
		if (p < 0)
			throw new SQLException("Invalid Timestamp", "22008", 22008);
		return p;
	}

	private static int skipBlanks(byte[] data, int pos, int end) {
		while (pos < end && isBlank(data[pos]))
			pos++;
		return pos;
	}

	// Returns the position after the date, or -1.
	private static int parseDate(byte[] data, int pos, int end, int[] ymd) {
		int[] v = new int[1];
		// The year may have up to 9 digits, so it always fits an int.
		pos = readField(data, pos, end, 1, 9, v);
		if (pos < 0 || pos >= end || data[pos] != '-')
			return -1;
		ymd[0] = v[0];
		pos = readField(data, pos + 1, end, 1, 2, v);
		if (pos < 0 || pos >= end || data[pos] != '-' || v[0] < 1 || v[0] > 12)
			return -1;
		ymd[1] = v[0];
		pos = readField(data, pos + 1, end, 1, 2, v);
		// No terminator is required after the day; whatever follows is left to the caller.
		if (pos < 0 || v[0] < 1 || v[0] > 31)
			return -1;
		ymd[2] = v[0];
		return pos;
	}

	// Returns the position after the time (and its fraction), or -1.
	private static int parseTime(byte[] data, int pos, int end, int[] tm) {
		int[] v = new int[1];
		pos = readField(data, pos, end, 1, 2, v);
		// Hour is 0-23; minute and second are 0-59, so a second of 60 is rejected.
		if (pos < 0 || pos >= end || data[pos] != ':' || v[0] > 23)
			return -1;
		tm[0] = v[0];
		pos = readField(data, pos + 1, end, 1, 2, v);
		if (pos < 0 || pos >= end || data[pos] != ':' || v[0] > 59)
			return -1;
		tm[1] = v[0];
		pos = readField(data, pos + 1, end, 1, 2, v);
		if (pos < 0 || v[0] > 59)
			return -1;
		tm[2] = v[0];
		int nanos = 0;
		if (pos < end && data[pos] == '.') {
			pos++;
			int digits = 0;
			while (pos < end && data[pos] >= '0' && data[pos] <= '9') {
				if (digits < 9) {
					nanos = nanos * 10 + (data[pos] - '0');
					digits++;
				}
				pos++;
			}
			// The fraction is padded to nine digits: ".5" gives 500000000 and ".1234567891" gives
			// 123456789.
			for (; digits < 9; digits++)
				nanos *= 10;
		}
		tm[3] = nanos;
		return pos;
	}

	// Reads min..max digits into v[0]; returns the position after them, or -1.
	private static int readField(byte[] data, int pos, int end, int min, int max, int[] v) {
		int value = 0;
		int digits = 0;
		// At most max digits are read even if more follow. The caller's separator test then fails,
		// so "2020-001-02" reads month "00", sees '1' and is rejected.
		while (pos < end && digits < max && data[pos] >= '0' && data[pos] <= '9') {
			value = value * 10 + (data[pos] - '0');
			digits++;
			pos++;
		}
		if (digits < min)
			return -1;
		v[0] = value;
		return pos;
	}

	////////////////////////////////////////
	// text encodings
	//

	/**
	 * UTF-8 of the UTF-16LE units at data[pos..pos+len). With maxLen > 0 the result is cut to at
	 * most maxLen bytes, at a character boundary.
	 */
	public static byte[] getUTF8Bytes(byte[] data, int pos, int len, int maxLen) {
		// An odd trailing byte is ignored.
		int units = len >> 1;
		// A char takes at most 3 bytes, and a surrogate pair takes 4 bytes for 2 units, so 3 bytes
		// per unit always suffices.
		byte[] out = new byte[units * 3];
		int n = 0;
		for (int i = 0; i < units; i++) {
			char c = (char) ((data[pos + 2 * i] & 0xFF) | (data[pos + 2 * i + 1] & 0xFF) << 8);
			// A high surrogate not followed by a low one is written through getUTFBytes as a
			// 3-byte sequence of its own.
			if (Character.isHighSurrogate(c) && i + 1 < units) {
				char low = (char) ((data[pos + 2 * i + 2] & 0xFF) | (data[pos + 2 * i + 3] & 0xFF) << 8);
				if (Character.isLowSurrogate(low)) {
					int cp = Character.toCodePoint(c, low);
					// All four bytes must fit, or output stops, so a pair is never split.
					if (maxLen > 0 && n + 4 > maxLen)
						break;
					out[n++] = (byte) (0xF0 | (cp >> 18));
					out[n++] = (byte) (0x80 | ((cp >> 12) & 0x3F));
					out[n++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
					out[n++] = (byte) (0x80 | (cp & 0x3F));
					i++;
					continue;
				}
			}
			// With maxLen 0, the room is the rest of out, which is always enough, so only a limit
			// stops the loop early.
			int k = getUTFBytes(c, out, n, (maxLen > 0 ? maxLen : out.length) - n);
			if (k <= 0)
				break;
			n += k;
		}
		byte[] b = new byte[n];
		System.arraycopy(out, 0, b, 0, n);
		return b;
	}

	/**
	 * Writes the UTF-8 form of one UTF-16 unit at out[off] (1 to 3 bytes; a surrogate is
	 * written as a 3-byte unit of its own, so each char of the source gives one sequence).
	 * Returns the byte count, or 0 when fewer than that many bytes of room are left.
	 */
	public static int getUTFBytes(char c, byte[] out, int off, int room) {
		if (c < 0x80) {
			if (room < 1)
				return 0;
			out[off] = (byte) c;
			return 1;
		}
		if (c < 0x800) {
			if (room < 2)
				return 0;
			out[off] = (byte) (0xC0 | (c >> 6));
			out[off + 1] = (byte) (0x80 | (c & 0x3F));
			return 2;
		}
		if (room < 3)
			return 0;
		out[off] = (byte) (0xE0 | (c >> 12));
		out[off + 1] = (byte) (0x80 | ((c >> 6) & 0x3F));
		out[off + 2] = (byte) (0x80 | (c & 0x3F));
		return 3;
	}

	/**
	 * Writes the UTF-8 form of the character that byte in[i] stands for in locale (the server's
	 * 8-bit charset; null for a Unicode server, whose bytes are Latin-1) at out[off]. Returns the
	 * byte count, or 0 when it does not fit in room.
	 */
	public static int getUTF8FromAscii(byte[] in, int i, byte[] out, int off, int room, String locale) {
		char c;
		if (locale == null)
			c = (char) (in[i] & 0xFF);
		else
			c = localeTable(locale)[in[i] & 0xFF];
		return getUTFBytes(c, out, off, room);
	}

	private static char[] localeTable(String locale) {
		// The lock is held while building, so each locale's table is built only once.
		synchronized (localeTables) {
			char[] table = localeTables.get(locale);
			if (table == null) {
				table = new char[256];
				byte[] one = new byte[1];
				for (int b = 0; b < 256; b++) {
					one[0] = (byte) b;
					String s;
					try {
						s = new String(one, locale);
					} catch (UnsupportedEncodingException e) {
						// as when strings are written: an unknown server charset falls back to
						// the platform default
						s = new String(one);
					}
					// A byte that does not decode to exactly one char maps to U+FFFD.
					table[b] = (s.length() == 1) ? s.charAt(0) : '\uFFFD';
				}
				localeTables.put(locale, table);
			}
			return table;
		}
	}

	////////////////////////////////////////
	// received stream data ('JS' replies). Character data comes as UTF-8 (one sequence per
	// char, as it is sent); binary data (sqlType BINARY, VARBINARY, LONGVARBINARY, BLOB) is
	// taken byte for byte.
	//

	/**
	 * Decodes src into at most len chars at dst[off]; returns the chars written.
	 */
	public static int readCharacterStream(byte[] src, char[] dst, int off, int len, int sqlType) {
		if (isBinary(sqlType)) {
			int n = Math.min(src.length, len);
			for (int i = 0; i < n; i++)
				dst[off + i] = (char) (src[i] & 0xFF);
			return n;
		}
		return decodeUTF8(src, dst, off, len);
	}

	/**
	 * Decodes src into at most len bytes at dst[off], one byte per char (Latin-1; a char above
	 * 0xFF becomes '?'); returns the bytes written.
	 */
	public static int readAsciiStream(byte[] src, byte[] dst, int off, int len, int sqlType) {
		if (isBinary(sqlType)) {
			int n = Math.min(src.length, len);
			System.arraycopy(src, 0, dst, off, n);
			return n;
		}
		// UTF-8 never yields more chars than bytes, so this array is large enough.
		char[] chars = new char[Math.min(src.length, len)];
		int n = decodeUTF8(src, chars, 0, chars.length);
		for (int i = 0; i < n; i++)
			dst[off + i] = (chars[i] <= 0xFF) ? (byte) chars[i] : (byte) '?';
		return n;
	}

	private static boolean isBinary(int sqlType) {
		return sqlType == Types.BINARY || sqlType == Types.VARBINARY
				|| sqlType == Types.LONGVARBINARY || sqlType == Types.BLOB;
	}

	// Lenient UTF-8 decoder: 1-3 byte sequences give one char (surrogates included), 4-byte
	// ones a surrogate pair; a malformed or cut-off sequence gives U+FFFD.
	private static int decodeUTF8(byte[] src, char[] dst, int off, int len) {
		int n = 0;
		int i = 0;
		int end = src.length;
		while (i < end && n < len) {
			int b = src[i] & 0xFF;
			int need;
			int cp;
			if (b < 0x80) {
				dst[off + n++] = (char) b;
				i++;
				continue;
			} else if (b >= 0xC2 && b <= 0xDF) {
				need = 1;
				cp = b & 0x1F;
			} else if (b >= 0xE0 && b <= 0xEF) {
				need = 2;
				cp = b & 0x0F;
			} else if (b >= 0xF0 && b <= 0xF4) {
				need = 3;
				cp = b & 0x07;
			} else {
				dst[off + n++] = '\uFFFD';
				i++;
				continue;
			}
			int j = 1;
			for (; j <= need && i + j < end; j++) {
				int cb = src[i + j] & 0xFF;
				if ((cb & 0xC0) != 0x80)
					break;
				cp = (cp << 6) | (cb & 0x3F);
			}
			// Overlong 3-byte forms and 4-byte values outside 0x10000-0x10FFFF are rejected. A
			// 3-byte surrogate is accepted as a single char, matching getUTFBytes. On error, only
			// the bytes checked so far are skipped, so a byte that broke the sequence starts the
			// next one.
			if (j <= need || (need == 2 && cp < 0x800) || (need == 3 && (cp < 0x10000 || cp > 0x10FFFF))) {
				dst[off + n++] = '\uFFFD';
				i += j;
				continue;
			}
			if (cp >= 0x10000) {
				// A pair that does not fit ends decoding before either half is written, so the
				// output never ends in a lone high surrogate.
				if (n + 2 > len)
					break;
				dst[off + n++] = Character.highSurrogate(cp);
				dst[off + n++] = Character.lowSurrogate(cp);
			} else {
				dst[off + n++] = (char) cp;
			}
			i += need + 1;
		}
		return n;
	}
}
