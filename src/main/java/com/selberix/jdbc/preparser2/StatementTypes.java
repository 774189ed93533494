/*
 * Integer codes naming kinds of statement, from UNKNOWN at 0 up to STMT_USE at 15, plus a holder
 * that pairs a parameter value with a single-character type tag.
 */
package com.selberix.jdbc.preparser2;

public interface StatementTypes {

    public static final int UNKNOWN =            0;
    public static final int SELECT =             1;
    public static final int UPDATE =             2;
    public static final int DELETE =             3;
    public static final int INSERT =             4;
    public static final int CALL =               5;
    public static final int CALLWITHRESULT =     6;
    public static final int SET_OPTION_SINGLE =  7;
    public static final int SET_OPTION_MULTIPLE= 8;
    public static final int DDL_ALTER_DROP =     9;
    public static final int DDL_OTHER =          10;
    public static final int SYNC_COMMIT =        11;
    public static final int ASYNC_COMMIT =       12;
    public static final int STREAMS_OFF =        13;
    public static final int STREAMS_ON  =        14;
    public static final int STMT_USE    =        15;
    
    /**
     * Fields are public and mutable; the constructor only stores both arguments, and value may be
     * any object, null included.
     */
    public static class Parameter {
        public char type;
        public Object value;
        
        public Parameter(char type, Object value) {
            this.type = type;
            this.value = value;
        }
    }
}
