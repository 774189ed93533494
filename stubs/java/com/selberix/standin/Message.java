// A stand-in for the database server, for tests and tries: one request as it came off the socket.
package com.selberix.standin;

/** A request: its two-letter code, message count, statement id and body (fragments joined). */
final class Message {
	final String code;
	final int count;
	final int id;
	/** Bit 31 of the id word was set on a short (non-fragment) message: more bulk chunks follow. */
	final boolean more;
	final byte[] body;

	Message(String code, int count, int id, boolean more, byte[] body) {
		this.code = code;
		this.count = count;
		this.id = id;
		this.more = more;
		this.body = body;
	}

	/** A reader for the list items of the body. */
	Wire.In items() {
		return new Wire.In(body);
	}
}
