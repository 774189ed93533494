// A stand-in for the database server, for tests and tries: one client connection, from the
// handshake to the disconnect.
package com.selberix.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads requests (the 14-byte header, then the body, joining 32000-byte fragments), looks the
 * code up in StandIn.HANDLERS and lets the handler answer. The state handlers share is in plain
 * package-private fields.
 */
final class Session implements Runnable {

	/** Body size of a transport fragment that has more fragments after it (protocol.md 1.3). */
	static final int FRAGMENT = 32000;
	/**
	 * Two-factor check, ping, token, disconnect and error text, and the messages the driver reads no
	 * reply to (closing a statement, result set or stream, autocommit, isolation): an error for those
	 * would put the replies out of step.
	 */
	private static final Set<String> TOKEN_STAGE = Set.of("2E", "2F", "PG", "P2", "DC", "OE", "CU", "CC", "CS", "AF", "AN", "RU", "RC");

	final StandIn server;
	final Socket socket;
	/** The client's streams; SecureTransport.open puts Kerberos levels 2 and 3 in between. */
	DataInputStream in;
	OutputStream out;

	/** The HSQLDB connection to the namespace's database; opened by CN. */
	Connection db;
	String namespace;
	/** The statements the client addresses by server cursor number (the header's statement id). */
	final Map<Integer, Cursor> cursors = new ConcurrentHashMap<>();
	/** The rows of the static cursors, by cursor number (ScrollHandlers). */
	final Map<Integer, ScrollHandlers.Rows> staticRows = new ConcurrentHashMap<>();
	/** Text of the last error sent, for the client's 'OE' request. */
	String lastError = "";
	/** The SQL being run for the current request, which the error codes look at. */
	String sql;
	/** The request being answered. */
	Message request;
	/** Cleared by 'DC': the session ends. */
	boolean open = true;
	/** Set by '2F' with the right token; until then, with two-factor login on, a connected session gets only the messages of TOKEN_STAGE. */
	boolean tokenAccepted;
	private boolean replied;

	Session(StandIn server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		// a reply may go in several writes (DQ: metadata, then rows); none waits for an ACK
		socket.setTcpNoDelay(true);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	@Override
	public void run() {
		try {
			Message m;
			if (server.security != null) {
				server.security.open(this);
			}
			while (open && (m = read()) != null) {
				dispatch(m);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			close();
		}
	}

	/** Null at the end of the stream. */
	private Message read() throws IOException {
		byte[] h = new byte[14];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		boolean first = true;
		while (true) {
			try {
				in.readFully(h);
			} catch (EOFException e) {
				if (first) {
					return null;
				}
				throw e;
			}
			first = false;
			int len = le4(h, 0);
			int idWord = le4(h, 8);
			byte[] part = new byte[len];
			in.readFully(part);
			body.write(part);
			boolean bit31 = idWord < 0;
			if (!bit31 || len != FRAGMENT) {
				return new Message(new String(h, 12, 2, StandardCharsets.ISO_8859_1), le4(h, 4),
						idWord & 0x7FFFFFFF, bit31, body.toByteArray());
			}
		}
	}

	private void dispatch(Message m) throws IOException {
		request = m;
		sql = null;
		replied = false;
		if (server.trace) {
			System.err.println("stand-in <- " + m.code + " count=" + m.count + " id=" + m.id + " " + m.body.length + " bytes");
		}
		Handler handler = StandIn.HANDLERS.get(m.code);
		try {
			if (handler == null) {
				replyError(409, "The stand-in server has no handler for message '" + m.code + "'");
				return;
			}
			if (server.twoFactorToken != null && db != null && !tokenAccepted && !TOKEN_STAGE.contains(m.code)) {
				replyError(402, "Two-factor token required");
				return;
			}
			handler.handle(this, m);
		} catch (SQLException e) {
			if (!replied) {
				replyError(e);
			} else {
				e.printStackTrace();
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			if (!replied) {
				replyError(400, String.valueOf(e));
			} else {
				e.printStackTrace();
			}
		}
	}

	/** Sends a successful reply to the current request. */
	void reply(Wire.Out body) throws IOException {
		reply(0, body);
	}

	/** Sends a reply with the current request's count and id; error 0 is success. */
	void reply(int error, Wire.Out body) throws IOException {
		if ((error & 0xFF) == 89) {
			// such codes mean a gateway call-back to the driver
			throw new IllegalArgumentException("error code " + error);
		}
		int len = body == null ? 0 : body.size();
		byte[] msg = new byte[14 + len];
		put4(msg, 0, len);
		put4(msg, 4, request.count);
		put4(msg, 8, request.id);
		msg[12] = (byte)error;
		msg[13] = (byte)(error >> 8);
		if (len > 0) {
			System.arraycopy(body.bytes(), 0, msg, 14, len);
		}
		out.write(msg);
		out.flush();
		replied = true;
		if (server.trace) {
			System.err.println("stand-in -> " + request.code + " count=" + request.count + " id=" + request.id + " error=" + error + " " + len + " bytes");
		}
	}

	/** Sends an error reply and keeps its text for 'OE'. */
	void replyError(int code, String text) throws IOException {
		lastError = text;
		reply(code, null);
	}

	void replyError(SQLException e) throws IOException {
		replyError(errorCode(e, sql), e.getMessage());
	}

	/**
	 * Replies with update counts (of parameter sets or batched statements): with the error of the
	 * one that failed, if one did (null if none); the client reads the counts after it.
	 */
	void replyCounts(SQLException failure, Wire.Out body) throws IOException {
		if (failure == null) {
			reply(body);
		} else {
			lastError = failure.getMessage();
			reply(errorCode(failure, sql), body);
		}
	}

	private static final Pattern NOT_FOUND = Pattern.compile("object not found: (?:\\w+\\.)*(\\w+)");

	/**
	 * The server error code for an HSQLDB error; the driver derives the SQLState from it
	 * (CacheConnection.getSQLState): 1 syntax error (37000), 30 table not found (S0002), 31 column
	 * not found (S0022), 104 and 108 constraint violations (23000), 22003/22005/22008 data errors,
	 * 24000 cursor state, anything else 400 (S1000).
	 */
	static int errorCode(SQLException e, String sql) {
		String state = e.getSQLState() == null ? "" : e.getSQLState();
		if (state.equals("23502")) {
			return 108;
		}
		if (state.startsWith("23")) {
			return 104;
		}
		if (state.equals("42501")) {
			Matcher m = NOT_FOUND.matcher(String.valueOf(e.getMessage()));
			if (m.find() && sql != null) {
				String table = "(FROM|JOIN|INTO|UPDATE|TABLE)\\s+(\\S+\\s*\\.\\s*)?\"?" + Pattern.quote(m.group(1)) + "\\b";
				if (Pattern.compile(table, Pattern.CASE_INSENSITIVE).matcher(sql).find()) {
					return 30;
				}
				return 31;
			}
			return 30;
		}
		if (state.startsWith("42")) {
			return 1;
		}
		if (state.equals("22003")) {
			return 22003;
		}
		if (state.equals("22007") || state.equals("22008")) {
			return 22008;
		}
		if (state.startsWith("22")) {
			return 22005;
		}
		if (state.startsWith("24")) {
			return 24000;
		}
		return 400;
	}

	/** Ends the session: its statements, its database connection and its socket. */
	void close() {
		open = false;
		for (Cursor c : cursors.values()) {
			c.close();
		}
		cursors.clear();
		try {
			if (db != null) {
				db.close();
			}
		} catch (SQLException e) {
			// nothing left to tell the client
		}
		db = null;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		server.ended(this);
	}

	static int le4(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
	}

	private static void put4(byte[] b, int off, int v) {
		b[off] = (byte)v;
		b[off + 1] = (byte)(v >> 8);
		b[off + 2] = (byte)(v >> 16);
		b[off + 3] = (byte)(v >> 24);
	}
}
