package com.selberix.jdbc.preparser2;

/**
 * Thrown when the preparser gives up on a statement.
 */
public class ParseException extends Exception {
    /**
     * Carries no message or position, only the fact that the statement was given up on.
     */
    public ParseException() {
    }
}
