// A stand-in for the database server, for tests and tries: the transaction messages (autocommit,
// commit, rollback, isolation level, "in a transaction?"), done on the session's HSQLDB connection.
package com.selberix.standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * AF, AN, TC, TR, RU, RC and IT (protocol.md 5.1, 6.10). Savepoints need nothing here: the driver
 * runs SAVEPOINT and ROLLBACK TO SAVEPOINT as SQL ('DU'), which HSQLDB takes as they are.
 * <p>
 * The databases run in HSQLDB's MVCC mode (StandIn.databaseUrl), so that another connection
 * reads the last committed rows instead of waiting for the locks of work not yet committed.
 * HSQLDB reads no uncommitted rows at any level: READ_UNCOMMITTED acts as READ_COMMITTED.
 */
final class TransactionHandlers {

	private TransactionHandlers() {
	}

	static void register(Map<String, Handler> handlers) {
		handlers.put("AF", (s, m) -> noReply(s, () -> s.db.setAutoCommit(false)));
		handlers.put("AN", (s, m) -> noReply(s, () -> s.db.setAutoCommit(true)));
		handlers.put("RU", (s, m) -> noReply(s, () -> s.db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED)));
		handlers.put("RC", (s, m) -> noReply(s, () -> s.db.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED)));
		handlers.put("TC", TransactionHandlers::commit);
		handlers.put("TR", TransactionHandlers::rollback);
		handlers.put("IT", TransactionHandlers::inTransaction);
	}

	private interface Action {
		void run() throws SQLException;
	}

	/**
	 * For the messages the driver reads no reply to: an error cannot be sent back without
	 * putting the replies out of step, so it is only kept for 'OE' and printed.
	 */
	private static void noReply(Session s, Action action) {
		try {
			action.run();
		} catch (SQLException e) {
			s.lastError = e.getMessage();
			System.err.println("stand-in: '" + s.request.code + "' failed: " + e);
		}
	}

	/** No body; an empty reply. */
	static void commit(Session s, Message m) throws Exception {
		s.db.commit();
		s.reply(null);
	}

	/** No body; an empty reply. */
	static void rollback(Session s, Message m) throws Exception {
		s.db.rollback();
		s.reply(null);
	}

	/**
	 * No body; the answer is the reply's error code: 1 when the connection has changed rows not
	 * yet committed or rolled back, else 0.
	 */
	static void inTransaction(Session s, Message m) throws Exception {
		int size;
		try (Statement st = s.db.createStatement();
				ResultSet r = st.executeQuery("VALUES TRANSACTION_SIZE()")) {
			r.next();
			size = r.getInt(1);
		}
		s.reply(size > 0 ? 1 : 0, null);
	}
}
