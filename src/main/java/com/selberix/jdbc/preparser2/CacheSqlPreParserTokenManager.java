package com.selberix.jdbc.preparser2;

import java.util.HashMap;
import java.util.Locale;

/**
 * Splits a statement into tokens of the kinds in CacheSqlPreParserConstants. Like the rest of the
 * preparser it keeps its state in static fields, so callers lock around a whole statement.
 * White space and comments are skipped; after the last token EOS comes back at the column just
 * past the text, again on every further call. Columns are inclusive offsets into the text.
 * Keywords match without regard to case and only as whole words. A single-quoted literal is a
 * STRING_LITERAL, or a STRING_LITERAL_REQ_PROCESS when it holds doubled quotes that the reader
 * has to collapse; an unterminated one runs to the end of the text as a BAD_ literal. Kinds that
 * only name parts of other tokens are never returned: DECIMAL_LITERAL,
 * POSITIVE_FLOATING_POINT_LITERAL, EXPONENT, SINGLE_QOUTE_STRING_LITERAL(_W_DQ), the *_DT kinds,
 * ws, LETTER and DIGIT.
 */
public class CacheSqlPreParserTokenManager implements CacheSqlPreParserConstants {
    static SimpleCharStream input_stream;
    private static int curPos;

    private static final String WHITE_SPACE = " \t\n\r\f\u3000";
    // "not" directly followed by one of these is NOT_AMP .. NOT_EQ
    private static final String NOT_OPS = "&![]>=";
    /**
     * These are tried before OPS1, so two-character operators such as <= are not split into LT and
     * EQ. KINDS2[i] is the kind of OPS2[i], so the two arrays must stay in step.
     */
    private static final String[] OPS2 = { "->", "*=", "=*", "<=", "=>", "<>", "!=", "||", ">=" };
    private static final int[] KINDS2 = { ARROW, STAR_EQ, EQ_STAR, LE, EG, NE, NE, SC_OR, GE };
    /**
     * KINDS1[i] is the kind for OPS1.charAt(i), so a character added here needs its kind at the
     * same position.
     */
    private static final String OPS1 = "><!?+-*/\\&#[].,=(){};@:%$";
    private static final int[] KINDS1 = { GT, LT, BANG, QMARK, PLUS, MINUS, STAR, SLASH, BSLASH,
            BIT_AND, POUND, LBRACKET, RBRACKET, DOT, COMMA, EQ, LPAREN, RPAREN, LBRACE, RBRACE,
            SEMICOLON, AT, COLON, PERCENT, DOLLAR };
    // upper-case word -> keyword kind, taken from the literal images
    private static final HashMap<String, Integer> keywords = new HashMap<String, Integer>();
    // data types whose size arguments belong to the DATATYPE token: word -> number of arguments
    private static final HashMap<String, Integer> dataTypes = new HashMap<String, Integer>();

    static {
        // Only quoted images whose last character before the closing quote is a letter become
        // keywords, so operator images such as <= are left out. Keys are upper-cased with
        // Locale.ENGLISH, so lookup does not depend on the default locale.
        for (int kind = TT_IN; kind <= NOT; kind++) {
            String image = tokenImage[kind];
            if (image.startsWith("\"") && Character.isLetter(image.charAt(image.length() - 2)))
                keywords.put(image.substring(1, image.length() - 1).toUpperCase(Locale.ENGLISH), kind);
        }
        // Types that take one size argument, as in VARCHAR(20).
        for (String t : new String[] { "CHAR", "CHARACTER", "NCHAR", "VARCHAR", "VARCHAR2", "NVARCHAR",
                "BINARY", "VARBINARY", "FLOAT" })
            dataTypes.put(t, 1);
        // Types that take a precision and an optional scale, as in NUMERIC(10,2).
        for (String t : new String[] { "DEC", "DECIMAL", "NUMERIC", "NUMBER" })
            dataTypes.put(t, 2);
    }

    public CacheSqlPreParserTokenManager(SimpleCharStream stream) {
        ReInit(stream);
    }

    /**
     * Restarts reading at the start of the new text. Pooled tokens are reset separately by
     * Token.reinit().
     */
    public static void ReInit(SimpleCharStream stream) {
        input_stream = stream;
        curPos = 0;
    }

    static Token getNextToken() {
        String buf = input_stream.buffer;
        int len = buf.length();
        int p = curPos;
        // skip white space and comments
        while (p < len) {
            char c = buf.charAt(p);
            if (WHITE_SPACE.indexOf(c) >= 0) {
                p++;
            } else if (buf.startsWith("--", p)) {
                // A line comment stops just before the newline, which the next pass skips as white
                // space. Without a newline it runs to the end of the text.
                p = buf.indexOf('\n', p);
                if (p < 0) p = len;
            } else if (buf.startsWith("/*", p)) {
                // A block comment that is never closed swallows the rest of the text.
                p = buf.indexOf("*/", p + 2);
                p = (p < 0) ? len : p + 2;
            } else {
                break;
            }
        }
        if (p >= len || buf.charAt(p) == '\uffff') {
            // token() leaves curPos alone for EOS, so it is set here. Every further call then
            // returns EOS at the same column.
            curPos = p;
            return token(EOS, p, p);
        }
        char c = buf.charAt(p);
        if (c == '\'' || c == '"') {
            int end = closingQuote(buf, p);
            // The bad literal ends at the last character, so the next call returns EOS.
            if (end < 0)
                return token(c == '"' ? BAD_DOUBLE_QUOTE_STRING_LITERAL : BAD_SINGLE_QOUTE_STRING_LITERAL, p, len - 1);
            // Two adjacent double quotes give DOUBLE_QUOTE_EMPTY_STRING.
            if (c == '"')
                return token(end == p + 1 ? DOUBLE_QUOTE_EMPTY_STRING : DOUBLE_QUOTE_STRING_LITERAL, p, end);
            // doubled quotes inside make the value need processing
            return token(buf.indexOf('\'', p + 1) < end ? STRING_LITERAL_REQ_PROCESS : STRING_LITERAL, p, end);
        }
        if (c == '{')
            return escapeOrBrace(buf, p);
        // A dot starts a number only when a digit follows it. So .5 is a float and a lone dot is
        // DOT.
        if (isDigit(buf, p) || (c == '.' && isDigit(buf, p + 1)))
            return number(buf, p);
        // % and $ start a word only when an identifier character follows. Otherwise they are
        // PERCENT and DOLLAR.
        if (Character.isLetter(c) || c == '_' || ((c == '%' || c == '$') && isIdPart(buf, p + 1)))
            return word(buf, p);
        for (int i = 0; i < OPS2.length; i++) {
            if (buf.startsWith(OPS2[i], p))
                return token(KINDS2[i], p, p + 1);
        }
        int i = OPS1.indexOf(c);
        // any other character is passed on as a token of its own
        return token(i < 0 ? ALLOWED_SPECIAL : KINDS1[i], p, p);
    }

    private static Token token(int kind, int begin, int end) {
        Token t = Token.newToken(kind);
        t.kind = kind;
        t.beginColumn = begin;
        t.endColumn = end;
        // pooled tokens keep the image of their previous use
        t.image = null;
        // The next scan starts just past this token.
        if (kind != EOS) curPos = end + 1;
        return t;
    }

    /**
     * Index of the quote that closes the literal opened at p, or -1. A doubled quote stands for
     * one quote inside the literal.
     */
    private static int closingQuote(String buf, int p) {
        char q = buf.charAt(p);
        for (int i = p + 1; i < buf.length(); i++) {
            if (buf.charAt(i) == q) {
                // A quote that is the last character closes the literal. A doubled quote is
                // stepped over as one. For 'a''b' the closing quote is at index 5.
                if (i + 1 == buf.length() || buf.charAt(i + 1) != q) return i;
                i++;
            }
        }
        return -1;
    }

    /**
     * {ts '...'}, {d '...'} or {t '...'}, with optional white space between the parts; otherwise
     * the brace alone.
     */
    private static Token escapeOrBrace(String buf, int begin) {
        int p = skipWhiteSpace(buf, begin + 1);
        int w = p;
        while (w < buf.length() && Character.isLetter(buf.charAt(w))) w++;
        // The escape name is matched without regard to case, so {TS '...'} is accepted as well.
        String name = buf.substring(p, w).toLowerCase(Locale.ENGLISH);
        int kind = name.equals("ts") ? TS_LITERAL : name.equals("d") ? DATE_LITERAL
                : name.equals("t") ? TIME_LITERAL : LBRACE;
        p = skipWhiteSpace(buf, w);
        // If there is no closed quoted value followed by a closing brace, only the brace is
        // returned. The rest is then scanned again as ordinary tokens.
        if (kind != LBRACE && p < buf.length() && buf.charAt(p) == '\'') {
            int end = closingQuote(buf, p);
            if (end >= 0) {
                end = skipWhiteSpace(buf, end + 1);
                if (end < buf.length() && buf.charAt(end) == '}')
                    return token(kind, begin, end);
            }
        }
        return token(LBRACE, begin, begin);
    }

    /**
     * Digits are an INTEGER_LITERAL; with a decimal point or an exponent the number is a
     * FLOATING_POINT_LITERAL. Signs are tokens of their own.
     */
    private static Token number(String buf, int begin) {
        int p = skipDigits(buf, begin);
        boolean floating = false;
        if (p < buf.length() && buf.charAt(p) == '.') {
            floating = true;
            p = skipDigits(buf, p + 1);
        }
        // An E with no digits after it (with or without a sign) is not part of the number. For
        // example, 1e gives INTEGER_LITERAL 1 followed by the word e.
        if (p < buf.length() && Character.toUpperCase(buf.charAt(p)) == 'E') {
            int e = p + 1;
            if (e < buf.length() && (buf.charAt(e) == '+' || buf.charAt(e) == '-')) e++;
            if (isDigit(buf, e)) {
                floating = true;
                p = skipDigits(buf, e);
            }
        }
        return token(floating ? FLOATING_POINT_LITERAL : INTEGER_LITERAL, begin, p - 1);
    }

    /**
     * A word is a keyword, an identifier (which may start with % or $), ORDER BY, WITH RECOMPILE,
     * one of the not-operators such as "not=", or a data type with its sizes such as VARCHAR(20)
     * or NUMERIC(10,2).
     */
    private static Token word(String buf, int begin) {
        // The caller has already checked the first character. % can only lead a word, since
        // isIdPart excludes it.
        int end = begin + 1;
        while (isIdPart(buf, end)) end++;
        String w = buf.substring(begin, end).toUpperCase(Locale.ENGLISH);
        // The kind is NOT_AMP plus the position in NOT_OPS, so those kinds must be consecutive in
        // that order: not= gives NOT_AMP + 5. The token includes the operator character.
        if (w.equals("NOT") && end < buf.length() && NOT_OPS.indexOf(buf.charAt(end)) >= 0)
            return token(NOT_AMP + NOT_OPS.indexOf(buf.charAt(end)), begin, end);
        if (w.equals("ORDER") || w.equals("WITH")) {
            // The token spans both words and the white space between them. A comment between them
            // is not skipped, so in that case the words come back separately.
            int next = nextWord(buf, end, w.equals("ORDER") ? "BY" : "RECOMPILE");
            if (next >= 0)
                return token(w.equals("ORDER") ? TT_ORDER : TT_WITH_RECOMPILE, begin, next - 1);
        }
        // Checked before keywords so that VARCHAR(20) becomes one DATATYPE token. Without valid
        // sizes the word falls back to keyword or ID.
        Integer args = dataTypes.get(w);
        if (args != null) {
            int close = typeSizes(buf, end, args);
            if (close >= 0)
                return token(DATATYPE, begin, close);
        }
        Integer kind = keywords.get(w);
        return token(kind != null ? kind : ID, begin, end - 1);
    }

    /**
     * End of the word expected after white space at p, or -1.
     */
    private static int nextWord(String buf, int p, String expected) {
        int w = skipWhiteSpace(buf, p);
        int end = w + expected.length();
        // w == p means there is no white space after the first word, so ORDER( is not combined.
        // The expected word must also end there, so ORDER BYX does not match.
        if (w == p || !buf.regionMatches(true, w, expected, 0, expected.length()) || isIdPart(buf, end))
            return -1;
        return end;
    }

    /**
     * Index of the ')' that closes "(n)" or, for two arguments, "(n)" or "(n,m)" at p, or -1.
     */
    private static int typeSizes(String buf, int p, int maxArgs) {
        p = skipWhiteSpace(buf, p);
        if (p >= buf.length() || buf.charAt(p) != '(') return -1;
        for (int n = 0; n < maxArgs; n++) {
            int d = skipWhiteSpace(buf, p + 1);
            // Sizes are plain digits. A sign or a name makes the whole type fall back to a plain
            // word.
            p = skipDigits(buf, d);
            if (p == d) return -1;
            p = skipWhiteSpace(buf, p);
            if (p >= buf.length()) return -1;
            if (buf.charAt(p) == ')') return p;
            if (buf.charAt(p) != ',') return -1;
        }
        // Reached when a comma follows the last allowed size, as in VARCHAR(20,1).
        return -1;
    }

    private static boolean isDigit(String buf, int p) {
        // Accepts ASCII digits only, while isIdPart accepts any Unicode digit. Such digits can
        // continue a word but cannot start a number.
        return p < buf.length() && buf.charAt(p) >= '0' && buf.charAt(p) <= '9';
    }

    private static boolean isIdPart(String buf, int p) {
        if (p >= buf.length()) return false;
        char c = buf.charAt(p);
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static int skipDigits(String buf, int p) {
        while (isDigit(buf, p)) p++;
        return p;
    }

    private static int skipWhiteSpace(String buf, int p) {
        while (p < buf.length() && WHITE_SPACE.indexOf(buf.charAt(p)) >= 0) p++;
        return p;
    }
}
