package com.selberix.jdbc.preparser2;

/**
 * The statement text read by the token manager. Tokens keep a reference to the whole text and
 * cut their images out of it by column.
 */
public class SimpleCharStream {
    /**
     * Package-private so the token manager and Token can read it directly.
     */
    String buffer;

    public SimpleCharStream(String buffer) {
        this.buffer = buffer;
    }
}
