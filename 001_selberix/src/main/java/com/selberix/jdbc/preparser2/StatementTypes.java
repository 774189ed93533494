/*
 * Integer codes for the kinds of statement, plus a small holder that pairs a one-character type
 * tag with a value.
 */
package com.selberix.jdbc.preparser2;

public interface StatementTypes {
  /**
   * Zero is the code for a statement whose kind is not recognised.
   */
  public final static int UNKNOWN = 0;
  public final static int SELECT = 1;
  public final static int UPDATE = 2;
  public final static int DELETE = 3;
  public final static int INSERT = 4;
  public final static int CALL = 5;
  public final static int CALLWITHRESULT = 6;
  public final static int SET_OPTION_SINGLE = 7;
  public final static int SET_OPTION_MULTIPLE = 8;
  public final static int DDL_ALTER_DROP = 9;
  public final static int DDL_OTHER = 10;
  public final static int SYNC_COMMIT = 11;
  public final static int ASYNC_COMMIT = 12;
  public final static int STREAMS_OFF = 13;
  public final static int STREAMS_ON = 14;

  /**
   * Represents a parameter
   */
  public static class Parameter {
      public char          type;
      public Object        value;

      /**
       * Stores both arguments exactly as given, with no checks.
       */
      public Parameter(char t, Object v) {
          type = t;
          value = v;
      }
  }
}
