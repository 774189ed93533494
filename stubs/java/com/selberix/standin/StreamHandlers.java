// A stand-in for the database server, for tests and tries: the server's stream objects behind Blob,
// Clob and stream columns and parameters, and the messages that read and write them.
package com.selberix.standin;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SS, OS, JS, SB, SM, GB, SZ, SX, GP, CS and RL (protocol.md 5.6, 6.7).
 * <p>
 * A stream object has a handle (a short ASCII string, which is also its object reference), bytes
 * or characters, and a read position. Sizes, positions and lengths count bytes in a binary stream
 * and characters in a character stream, whose data goes over the wire as UTF-8: the driver
 * uploads characters so and decodes them so (ListUtil.readCharacterStream, CacheClob.getSubString).
 * <p>
 * A BLOB or CLOB value goes into rows as the handle of a new stream holding it, and COLMETA and
 * PARMETA report such columns and parameters as LONGVARBINARY and LONGVARCHAR, the types the
 * driver reads and uploads as streams (Cursor). A BLOB or CLOB parameter whose value is the handle
 * of a stream of the session is bound to the stream's content.
 * <p>
 * Uploads (SB bytes, SM characters) make a new stream when the handle is 0 and otherwise write at
 * the end of the stream the handle names, where the chunk before ended. JS reads on from the read
 * position; SS and OS put it back to the start, as the driver then counts the whole size as
 * available again. GB, SZ, SX and GP take their own positions. CS drops a stream. RL releases the
 * read lock that a Blob or Clob holds while one of its streams reads it: the stand-in takes no
 * such locks and only answers.
 */
final class StreamHandlers {

	/** The streams of each session, by the session's HSQLDB connection; they go with it. */
	private static final Map<Connection, Map<String, LobStream>> STREAMS = Collections.synchronizedMap(new WeakHashMap<>());
	private static final AtomicLong NEXT = new AtomicLong();

	private StreamHandlers() {
	}

	static void register(Map<String, Handler> handlers) {
		handlers.put("SS", onStream(StreamHandlers::size));
		handlers.put("OS", StreamHandlers::open);
		handlers.put("JS", onStream(StreamHandlers::read));
		handlers.put("SB", StreamHandlers::store);
		handlers.put("SM", StreamHandlers::store);
		handlers.put("GB", onStream(StreamHandlers::getBytes));
		handlers.put("SZ", onStream(StreamHandlers::setBytes));
		handlers.put("SX", onStream(StreamHandlers::truncate));
		handlers.put("GP", onStream(StreamHandlers::position));
		handlers.put("CS", StreamHandlers::close);
		handlers.put("RL", onStream(StreamHandlers::releaseReadLock));
	}

	/** Answers a request on the stream its body names first; in reads on after the handle. */
	private interface StreamHandler {
		void handle(Session s, LobStream st, Wire.In in) throws Exception;
	}

	/** The handler that looks up the stream the body's first item names (error 400 if none) and lets h answer. */
	private static Handler onStream(StreamHandler h) {
		return (s, m) -> {
			Wire.In in = m.items();
			LobStream st = stream(s, in.next());
			if (st != null) {
				h.handle(s, st, in);
			}
		};
	}

	/** A server stream: bytes (binary) or characters, and the read position of JS. */
	static final class LobStream {
		final String handle;
		final boolean binary;
		private byte[] bytes = new byte[0];
		private int length;
		private final StringBuilder chars = new StringBuilder();
		private int readPosition;

		LobStream(boolean binary) {
			this.handle = NEXT.incrementAndGet() + "@Stream";
			this.binary = binary;
		}

		int size() {
			return binary ? length : chars.length();
		}

		/** Units from..from+n as they go on the wire: the bytes, or the characters as UTF-8. */
		byte[] data(int from, int n) {
			if (binary) {
				return Arrays.copyOfRange(bytes, from, from + n);
			}
			return chars.substring(from, from + n).getBytes(StandardCharsets.UTF_8);
		}

		/**
		 * Writes at most n units of data at pos (0 to size): its bytes, or the characters it holds
		 * as UTF-8. The count written.
		 */
		int write(int pos, byte[] data, int n) {
			if (binary) {
				n = Math.min(n, data.length);
				if (pos + n > bytes.length) {
					bytes = Arrays.copyOf(bytes, Math.max(pos + n, bytes.length * 2));
				}
				System.arraycopy(data, 0, bytes, pos, n);
				length = Math.max(length, pos + n);
				return n;
			}
			String s = new String(data, StandardCharsets.UTF_8);
			n = Math.min(n, s.length());
			chars.replace(pos, Math.min(pos + n, chars.length()), s.substring(0, n));
			return n;
		}

		void truncate(int n) {
			if (binary) {
				length = n;
			} else {
				chars.setLength(n);
			}
			readPosition = Math.min(readPosition, n);
		}

		/** The 1-based position of pattern (bytes, or characters as UTF-8) from start on; -1 if none. */
		long position(byte[] pattern, long start) {
			int from = (int)Math.min(start - 1, Integer.MAX_VALUE);
			if (binary) {
				for (int i = from; i + pattern.length <= length; i++) {
					if (Arrays.equals(bytes, i, i + pattern.length, pattern, 0, pattern.length)) {
						return i + 1;
					}
				}
				return -1;
			}
			int at = chars.indexOf(new String(pattern, StandardCharsets.UTF_8), from);
			return at < 0 ? -1 : at + 1;
		}

		/** The content for a parameter of the given JDBC type: bytes for binary types, else text. */
		Object value(int sqlType) {
			boolean toBinary = sqlType == Types.BLOB || sqlType == Types.BINARY || sqlType == Types.VARBINARY
					|| sqlType == Types.LONGVARBINARY;
			if (binary) {
				byte[] b = Arrays.copyOf(bytes, length);
				return toBinary ? b : new String(b, StandardCharsets.UTF_8);
			}
			return toBinary ? chars.toString().getBytes(StandardCharsets.UTF_8) : chars.toString();
		}
	}

	/** The streams of the session that the HSQLDB connection belongs to. */
	static Map<String, LobStream> streams(Connection db) {
		return STREAMS.computeIfAbsent(db, k -> new ConcurrentHashMap<>());
	}

	/** The type COLMETA and PARMETA report: BLOB and CLOB as the stream types LONGVARBINARY and LONGVARCHAR. */
	static int wireType(int sqlType) {
		switch (sqlType) {
			case Types.BLOB:
				return Types.LONGVARBINARY;
			case Types.CLOB:
			case Types.NCLOB:
				return Types.LONGVARCHAR;
			default:
				return sqlType;
		}
	}

	/** A new stream of the session that db belongs to, holding value (bytes: binary, else text); its handle. */
	static String newStream(Connection db, Object value) {
		LobStream st = new LobStream(value instanceof byte[]);
		if (st.binary) {
			st.write(0, (byte[])value, ((byte[])value).length);
		} else {
			st.chars.append(value);
		}
		streams(db).put(st.handle, st);
		return st.handle;
	}

	/** ROWS item of a BLOB or CLOB column: the handle of a new stream with the value, or NULL. */
	static void writeLob(Wire.Out out, ResultSet rows, int column, int sqlType) throws SQLException {
		Object v = sqlType == Types.BLOB ? rows.getBytes(column) : rows.getString(column);
		if (v == null) {
			out.nul();
			return;
		}
		Statement owner = rows.getStatement();
		if (owner == null) {
			throw new SQLException("A stream value needs the statement's session", "HY000");
		}
		out.str(newStream(owner.getConnection(), v));
	}

	/**
	 * The value to bind to a parameter of the given type: for a BLOB or CLOB parameter whose value
	 * is the handle of a stream of the session, the stream's content; otherwise value as it is.
	 */
	static Object parameter(Connection db, Wire.Item item, int sqlType, Object value) {
		if ((sqlType == Types.BLOB || sqlType == Types.CLOB) && item.type == Wire.ASCII && !item.isNull()) {
			LobStream st = streams(db).get(item.asString());
			if (st != null) {
				return st.value(sqlType);
			}
		}
		return value;
	}

	/** The stream the request's handle names; replies with an error and returns null if there is none. */
	private static LobStream stream(Session s, Wire.Item handle) throws Exception {
		String h = handle.asString();
		LobStream st = h == null ? null : streams(s.db).get(h);
		if (st == null) {
			s.replyError(400, "Invalid stream handle: " + h);
		}
		return st;
	}

	/** Body: handle. Reply: int(size). The next JS reads from the start. */
	static void size(Session s, LobStream st, Wire.In in) throws Exception {
		st.readPosition = 0;
		s.reply(new Wire.Out().integer(st.size()));
	}

	/** Body: str(object reference). Reply: handle, int(size); error 403 (a NULL stream) without a reference. */
	static void open(Session s, Message m) throws Exception {
		Wire.Item oid = m.items().next();
		if (oid.isNull()) {
			s.reply(403, null);
			return;
		}
		LobStream st = stream(s, oid);
		if (st != null) {
			st.readPosition = 0;
			s.reply(new Wire.Out().str(st.handle).integer(st.size()));
		}
	}

	/**
	 * Body: handle, int(len). Reply: the next len units (or what is left) as raw data from the
	 * read position on; error 403 at the end.
	 */
	static void read(Session s, LobStream st, Wire.In in) throws Exception {
		int n = Math.min(in.integer(), st.size() - st.readPosition);
		if (n <= 0) {
			s.reply(403, null);
			return;
		}
		byte[] data = st.data(st.readPosition, n);
		st.readPosition += n;
		s.reply(new Wire.Out().raw(data));
	}

	/**
	 * SB (bytes) and SM (characters as UTF-8). Body: handle (0 for a new stream), raw4(count),
	 * then the data to the end. The count units are written at the end of the stream. Reply: the
	 * handle.
	 */
	static void store(Session s, Message m) throws Exception {
		Wire.In in = m.items();
		Wire.Item h = in.next();
		LobStream st;
		if (h.type == Wire.ASCII || h.type == Wire.UNICODE) {
			st = stream(s, h);
			if (st == null) {
				return;
			}
		} else {
			st = new LobStream(m.code.equals("SB"));
			streams(s.db).put(st.handle, st);
		}
		int count = in.raw4();
		st.write(st.size(), in.rest(), count);
		s.reply(new Wire.Out().str(st.handle));
	}

	/** Body: handle, long(pos, 1-based), int(len). Reply: the units from pos on, at most len, as raw data. */
	static void getBytes(Session s, LobStream st, Wire.In in) throws Exception {
		long pos = in.next().asLong();
		int len = in.integer();
		if (pos < 1 || pos > st.size() || len < 0) {
			s.replyError(400, "Invalid stream position " + pos + " or length " + len + " (size " + st.size() + ")");
			return;
		}
		int from = (int)pos - 1;
		s.reply(new Wire.Out().raw(st.data(from, Math.min(len, st.size() - from))));
	}

	/**
	 * Body: handle, long(pos, 0-based), int(len), then raw data (len units).
	 * Writes at pos, up to the end and past it. Reply: int(units written).
	 */
	static void setBytes(Session s, LobStream st, Wire.In in) throws Exception {
		long pos = in.next().asLong();
		int len = in.integer();
		byte[] data = in.rest();
		if (pos < 0 || pos > st.size()) {
			s.replyError(400, "Stream position " + (pos + 1) + " is past the end (size " + st.size() + ")");
			return;
		}
		s.reply(new Wire.Out().integer(st.write((int)pos, data, len)));
	}

	/** Body: handle, long(len). Cuts the stream to len units. No reply data. */
	static void truncate(Session s, LobStream st, Wire.In in) throws Exception {
		long len = in.next().asLong();
		if (len < 0 || len > st.size()) {
			s.replyError(400, "Cannot truncate to " + len + ": the stream has " + st.size());
			return;
		}
		st.truncate((int)len);
		s.reply(new Wire.Out());
	}

	/** Body: handle, long(start, 1-based), bytes(pattern). Reply: long(position), -1 when not found. */
	static void position(Session s, LobStream st, Wire.In in) throws Exception {
		long start = in.next().asLong();
		byte[] pattern = in.next().asBytes();
		if (start < 1) {
			s.replyError(400, "Invalid start position " + start);
			return;
		}
		s.reply(new Wire.Out().integer(st.position(pattern == null ? new byte[0] : pattern, start)));
	}

	/** Body: handle. No reply: the stream is dropped. */
	static void close(Session s, Message m) {
		String h = m.items().next().asString();
		if (h != null) {
			streams(s.db).remove(h);
		}
	}

	/** Body: handle. Reply: nothing (no read locks here). */
	static void releaseReadLock(Session s, LobStream st, Wire.In in) throws Exception {
		s.reply(new Wire.Out());
	}
}
