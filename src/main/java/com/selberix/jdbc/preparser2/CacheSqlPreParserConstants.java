package com.selberix.jdbc.preparser2;

/**
 * Token literal values and constants.
 */
public interface CacheSqlPreParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 9;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 10;
  /** RegularExpression Id. */
  int EOS = 12;
  /** RegularExpression Id. */
  int TT_IN = 13;
  /** RegularExpression Id. */
  int TT_FN = 14;
  /** RegularExpression Id. */
  int TT_IS = 15;
  /** RegularExpression Id. */
  int TT_OJ = 16;
  /** RegularExpression Id. */
  int TT_SET = 17;
  /** RegularExpression Id. */
  int TT_CALL = 18;
  /** RegularExpression Id. */
  int TT_DROP = 19;
  /** RegularExpression Id. */
  int TT_NULL = 20;
  /** RegularExpression Id. */
  int TT_ALTER = 21;
  /** RegularExpression Id. */
  int TT_GRANT = 22;
  /** RegularExpression Id. */
  int TT_SELECT = 23;
  /** RegularExpression Id. */
  int TT_UPDATE = 24;
  /** RegularExpression Id. */
  int TT_DELETE = 25;
  /** RegularExpression Id. */
  int TT_INSERT = 26;
  /** RegularExpression Id. */
  int TT_FROM = 27;
  /** RegularExpression Id. */
  int TT_WHERE = 28;
  /** RegularExpression Id. */
  int TT_VALUES = 29;
  /** RegularExpression Id. */
  int TT_OPTION = 30;
  /** RegularExpression Id. */
  int TT_CREATE = 31;
  /** RegularExpression Id. */
  int TT_REVOKE = 32;
  /** RegularExpression Id. */
  int TT_DEFAULT = 33;
  /** RegularExpression Id. */
  int TT_CAST = 34;
  /** RegularExpression Id. */
  int TT_LIKE = 35;
  /** RegularExpression Id. */
  int TT_CONTAINS = 36;
  /** RegularExpression Id. */
  int TT_CONTAINSTERM = 37;
  /** RegularExpression Id. */
  int TT_SQLUPPER = 38;
  /** RegularExpression Id. */
  int BLOB_SUPPORT = 39;
  /** RegularExpression Id. */
  int EQUAL = 40;
  /** RegularExpression Id. */
  int ZERO = 41;
  /** RegularExpression Id. */
  int ONE = 42;
  /** RegularExpression Id. */
  int ON = 43;
  /** RegularExpression Id. */
  int TOP = 44;
  /** RegularExpression Id. */
  int BETWEEN = 45;
  /** RegularExpression Id. */
  int TT_CASE = 46;
  /** RegularExpression Id. */
  int TT_WHEN = 47;
  /** RegularExpression Id. */
  int TT_THEN = 48;
  /** RegularExpression Id. */
  int TT_ELSE = 49;
  /** RegularExpression Id. */
  int STARTSWITH = 50;
  /** RegularExpression Id. */
  int SYNCHRONOUS_COMMIT = 51;
  /** RegularExpression Id. */
  int TT_CHECKPRIV = 52;
  /** RegularExpression Id. */
  int TT_LOCK = 53;
  /** RegularExpression Id. */
  int TT_UNLOCK = 54;
  /** RegularExpression Id. */
  int TT_SAVEPOINT = 55;
  /** RegularExpression Id. */
  int TT_EXEC = 56;
  /** RegularExpression Id. */
  int TT_EXECUTE = 57;
  /** RegularExpression Id. */
  int TT_OUTPUT = 58;
  /** RegularExpression Id. */
  int TT_OUT = 59;
  /** RegularExpression Id. */
  int TT_USE = 60;
  /** RegularExpression Id. */
  int TT_ROUND = 61;
  /** RegularExpression Id. */
  int TT_ORDER = 62;
  /** RegularExpression Id. */
  int TT_WITH_RECOMPILE = 63;
  /** RegularExpression Id. */
  int GT = 64;
  /** RegularExpression Id. */
  int LT = 65;
  /** RegularExpression Id. */
  int BANG = 66;
  /** RegularExpression Id. */
  int QMARK = 67;
  /** RegularExpression Id. */
  int PLUS = 68;
  /** RegularExpression Id. */
  int MINUS = 69;
  /** RegularExpression Id. */
  int STAR = 70;
  /** RegularExpression Id. */
  int SLASH = 71;
  /** RegularExpression Id. */
  int BSLASH = 72;
  /** RegularExpression Id. */
  int BIT_AND = 73;
  /** RegularExpression Id. */
  int POUND = 74;
  /** RegularExpression Id. */
  int LBRACKET = 75;
  /** RegularExpression Id. */
  int RBRACKET = 76;
  /** RegularExpression Id. */
  int DOT = 77;
  /** RegularExpression Id. */
  int COMMA = 78;
  /** RegularExpression Id. */
  int ARROW = 79;
  /** RegularExpression Id. */
  int EQ = 80;
  /** RegularExpression Id. */
  int STAR_EQ = 81;
  /** RegularExpression Id. */
  int EQ_STAR = 82;
  /** RegularExpression Id. */
  int LE = 83;
  /** RegularExpression Id. */
  int EG = 84;
  /** RegularExpression Id. */
  int NE = 85;
  /** RegularExpression Id. */
  int SC_OR = 86;
  /** RegularExpression Id. */
  int OR = 87;
  /** RegularExpression Id. */
  int AND = 88;
  /** RegularExpression Id. */
  int NOT = 89;
  /** RegularExpression Id. */
  int NOT_AMP = 90;
  /** RegularExpression Id. */
  int NOT_BANG = 91;
  /** RegularExpression Id. */
  int NOT_LB = 92;
  /** RegularExpression Id. */
  int NOT_RB = 93;
  /** RegularExpression Id. */
  int NOT_GT = 94;
  /** RegularExpression Id. */
  int NOT_EQ = 95;
  /** RegularExpression Id. */
  int LPAREN = 96;
  /** RegularExpression Id. */
  int RPAREN = 97;
  /** RegularExpression Id. */
  int LBRACE = 98;
  /** RegularExpression Id. */
  int RBRACE = 99;
  /** RegularExpression Id. */
  int GE = 100;
  /** RegularExpression Id. */
  int SEMICOLON = 101;
  /** RegularExpression Id. */
  int AT = 102;
  /** RegularExpression Id. */
  int STRING_LITERAL = 103;
  /** RegularExpression Id. */
  int STRING_LITERAL_REQ_PROCESS = 104;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 105;
  /** RegularExpression Id. */
  int DECIMAL_LITERAL = 106;
  /** RegularExpression Id. */
  int FLOATING_POINT_LITERAL = 107;
  /** RegularExpression Id. */
  int POSITIVE_FLOATING_POINT_LITERAL = 108;
  /** RegularExpression Id. */
  int EXPONENT = 109;
  /** RegularExpression Id. */
  int SINGLE_QOUTE_STRING_LITERAL = 110;
  /** RegularExpression Id. */
  int SINGLE_QOUTE_STRING_LITERAL_W_DQ = 111;
  /** RegularExpression Id. */
  int BAD_SINGLE_QOUTE_STRING_LITERAL = 112;
  /** RegularExpression Id. */
  int DOUBLE_QUOTE_EMPTY_STRING = 113;
  /** RegularExpression Id. */
  int TS_LITERAL = 114;
  /** RegularExpression Id. */
  int DATE_LITERAL = 115;
  /** RegularExpression Id. */
  int TIME_LITERAL = 116;
  /** RegularExpression Id. */
  int DATATYPE = 117;
  /** RegularExpression Id. */
  int ARG_LESS_DT = 118;
  /** RegularExpression Id. */
  int ONE_ARG_DT = 119;
  /** RegularExpression Id. */
  int TWO_ARG_DT = 120;
  /** RegularExpression Id. */
  int ws = 121;
  /** RegularExpression Id. */
  int DOUBLE_QUOTE_STRING_LITERAL = 122;
  /** RegularExpression Id. */
  int BAD_DOUBLE_QUOTE_STRING_LITERAL = 123;
  /** RegularExpression Id. */
  int ID = 124;
  /** RegularExpression Id. */
  int COLON = 125;
  /** RegularExpression Id. */
  int LETTER = 126;
  /** RegularExpression Id. */
  int DIGIT = 127;
  /** RegularExpression Id. */
  int PERCENT = 128;
  /** RegularExpression Id. */
  int ALLOWED_SPECIAL = 129;
  /** RegularExpression Id. */
  int DOLLAR = 130;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_SINGLE_LINE_COMMENT = 1;
  /** Lexical state. */
  int IN_MULTI_LINE_COMMENT = 2;
  /** Lexical state. */
  int IN_FORMAL_COMMENT = 3;

  /** Literal token values. */
  String[] tokenImage = {
      "<EOF>",
      "\" \"",
      "\"\\t\"",
      "\"\\n\"",
      "\"\\r\"",
      "\"\\f\"",
      "\"\\u3000\"",
      "\"--\"",
      "\"/*\"",
      "<SINGLE_LINE_COMMENT>",
      "\"*/\"",
      "<token of kind 11>",
      "\"\\uffff\"",
      "\"IN\"",
      "\"FN\"",
      "\"IS\"",
      "\"OJ\"",
      "\"SET\"",
      "\"CALL\"",
      "\"DROP\"",
      "\"NULL\"",
      "\"ALTER\"",
      "\"GRANT\"",
      "\"SELECT\"",
      "\"UPDATE\"",
      "\"DELETE\"",
      "\"INSERT\"",
      "\"FROM\"",
      "\"WHERE\"",
      "\"VALUES\"",
      "\"OPTION\"",
      "\"CREATE\"",
      "\"REVOKE\"",
      "\"DEFAULT\"",
      "\"CAST\"",
      "\"LIKE\"",
      "\"%CONTAINS\"",
      "\"%CONTAINSTERM\"",
      "\"%SQLUPPER\"",
      "\"BLOB_SUPPORT\"",
      "\"EQUAL\"",
      "\"ZERO\"",
      "\"ONE\"",
      "\"ON\"",
      "\"TOP\"",
      "\"BETWEEN\"",
      "\"CASE\"",
      "\"WHEN\"",
      "\"THEN\"",
      "\"ELSE\"",
      "\"%STARTSWITH\"",
      "\"SYNCHRONOUS_COMMIT\"",
      "\"%CHECKPRIV\"",
      "\"LOCK\"",
      "\"UNLOCK\"",
      "\"SAVEPOINT\"",
      "\"EXEC\"",
      "\"EXECUTE\"",
      "\"OUTPUT\"",
      "\"OUT\"",
      "\"USE\"",
      "\"ROUND\"",
      "<TT_ORDER>",
      "<TT_WITH_RECOMPILE>",
      "\">\"",
      "\"<\"",
      "\"!\"",
      "\"?\"",
      "\"+\"",
      "\"-\"",
      "\"*\"",
      "\"/\"",
      "\"\\\\\"",
      "\"&\"",
      "\"#\"",
      "\"[\"",
      "\"]\"",
      "\".\"",
      "\",\"",
      "\"->\"",
      "\"=\"",
      "\"*=\"",
      "\"=*\"",
      "\"<=\"",
      "\"=>\"",
      "<NE>",
      "\"||\"",
      "\"or\"",
      "\"and\"",
      "\"not\"",
      "\"not&\"",
      "\"not!\"",
      "\"not[\"",
      "\"not]\"",
      "\"not>\"",
      "\"not=\"",
      "\"(\"",
      "\")\"",
      "\"{\"",
      "\"}\"",
      "<GE>",
      "\";\"",
      "\"@\"",
      "<STRING_LITERAL>",
      "<STRING_LITERAL_REQ_PROCESS>",
      "<INTEGER_LITERAL>",
      "<DECIMAL_LITERAL>",
      "<FLOATING_POINT_LITERAL>",
      "<POSITIVE_FLOATING_POINT_LITERAL>",
      "<EXPONENT>",
      "<SINGLE_QOUTE_STRING_LITERAL>",
      "<SINGLE_QOUTE_STRING_LITERAL_W_DQ>",
      "<BAD_SINGLE_QOUTE_STRING_LITERAL>",
      "\"\\\"\\\"\"",
      "<TS_LITERAL>",
      "<DATE_LITERAL>",
      "<TIME_LITERAL>",
      "<DATATYPE>",
      "<ARG_LESS_DT>",
      "<ONE_ARG_DT>",
      "<TWO_ARG_DT>",
      "<ws>",
      "<DOUBLE_QUOTE_STRING_LITERAL>",
      "<BAD_DOUBLE_QUOTE_STRING_LITERAL>",
      "<ID>",
      "\":\"",
      "<LETTER>",
      "<DIGIT>",
      "\"%\"",
      "<ALLOWED_SPECIAL>",
      "\"$\"",
  };

}
