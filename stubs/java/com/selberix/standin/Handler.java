// A stand-in for the database server, for tests and tries: what answers one kind of message.
package com.selberix.standin;

/**
 * Answers one message code. Area classes (SqlHandlers, ...) put their handlers into
 * StandIn.HANDLERS; a handler replies through the session (Session.reply/replyError) or, for the
 * messages the driver expects no answer to, not at all. An SQLException it throws is sent back as
 * a server error (Session.replyError).
 */
interface Handler {
	void handle(Session session, Message message) throws Exception;
}
