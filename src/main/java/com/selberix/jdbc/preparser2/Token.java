package com.selberix.jdbc.preparser2;

import com.selberix.util.ListUtil;

/**
 * Tokens come from a static pool and are reused. A token stays valid only until the pool wraps or
 * is reinitialized.
 */
public class Token {
    private final static int POOL_SIZE = 32;

    private static boolean expandable = false;     // enables dynamic pool expansion

    protected String buffer;       // buffer with input data
    private int bufLen;         // length of the buffer

    public int                     kind;
    public int                     beginLine;
    public int                     beginColumn;
    public int                     endLine;
    public int                     endColumn;
    public String                  image;
    public Token                   next;
    public Token                   specialToken;

    /**
     * Columns are inclusive, so this is one less than the character count: 4..7 gives 3.
     */
    public int getLength() {
        return endColumn - beginColumn;
    }

    @Override
    public String toString() {
        // The image is cached on first use. Later column changes, such as prepend(), do not
        // refresh it.
        if (image == null) {
            if (beginColumn >= bufLen) {
                image = "<EOS>";
            } else if (endColumn >= bufLen) {
                image = buffer.substring(beginColumn, bufLen - 1);
            } else {
                image = buffer.substring(beginColumn, endColumn + 1);
            }
        }
        return image;
    }

    public String toCanonizedFloatingPointString() {
        return ListUtil.canonizeFloatingPointString(buffer.substring(beginColumn, endColumn + 1));
    }

    // Strip quotes if needed
    public String toStringUnQuoted() {
        // A leading quote is assumed to have its closing quote at endColumn. For 'ab' at columns
        // 0..3 this returns ab.
        char first = buffer.charAt(beginColumn);
        if (first == '\'' || first == '"') {
            return buffer.substring(beginColumn + 1, endColumn);
        }
        return buffer.substring(beginColumn, endColumn + 1);
    }

    public String getTDSValue() {
        // The search for '{' is not limited to endColumn. Doubled quotes are skipped but kept as
        // they are: a body of x''y returns x''y.
        int start = buffer.indexOf('{', beginColumn);
        if (start < 0) return null;     // not a valid string
        start = buffer.indexOf('\'', start);
        if (start < 0) return null;     // not a valid string

        // find the closing quote, skipping doubled quotes
        int end = buffer.indexOf('\'', start + 1);
        while ((end > 0) && ((end + 1) < endColumn) && (buffer.charAt(end + 1) == '\'')) {
            end = buffer.indexOf('\'', end + 2);
        }
        if (end < 0) return null;
        return buffer.substring(start + 1, end);
    }

    public static final Token newToken(int ofKind) {
        switch(ofKind)
        {
            default :
                Token t = getToken();
                // ofKind has no effect. The token is tied to the token manager's current input
                // buffer, so it must be made while that buffer holds the statement.
                t.buffer = CacheSqlPreParserTokenManager.input_stream.buffer;
                t.bufLen = t.buffer.length();
                return t;
        }
    }

    public static final Token newToken(int ofKind, String input) {
        switch(ofKind)
        {
            default :
                Token t = getToken();
                t.buffer = input;
                t.bufLen = t.buffer.length();
                return t;
        }
    }

    public Token() {
        buffer = CacheSqlPreParserTokenManager.input_stream.buffer;
        bufLen = buffer.length();
    }

    public Token(String input) {
        buffer = input;
        bufLen = buffer.length();
    }

    /**
     * Adjusts the begin position of this token according to the prefix.
     * Basically modifies this token so that it contains the specified prefix
     * @param prefix a prefix
     */
    public void prepend(Token prefix) {
        beginColumn = prefix.beginColumn;
    }

    // enables / disables dynamic token pool expansion
    public static void setExpandable(boolean enabled) {
        expandable = enabled;
    }

    private static Token getToken() {
        // initialize pool
        if (tBuffer == null) {
            tBuffer = new Token[POOL_SIZE];
            for(int i = 0; i < tBuffer.length; i++) {
                tBuffer[i] = new Token();
            }
            counter = 0;
        }

        // verify pool size
        if (expandable) {
            // In expandable mode the pool doubles and new slots are filled lazily below. Otherwise
            // the counter wraps, and the 33rd token reuses the first.
            if (counter >= tBuffer.length) resizePool();
            if (tBuffer[counter] == null) {
                tBuffer[counter] = new Token();
            }
        } else {
            if (counter >= tBuffer.length) counter = 0;
        }
        // Only these fields are reset. kind, the columns, image and specialToken keep values from
        // the slot's previous use until the caller sets them.
        tBuffer[counter].next = null;
        tBuffer[counter].isParam = false;
        tBuffer[counter].format = 0;
        tBuffer[counter].paramType = 0;
        return tBuffer[counter++];
    }

    private static void resizePool() {
        int poolSize = tBuffer.length * 2;
        Token[] tb = new Token[poolSize];
        System.arraycopy(tBuffer, 0, tb, 0, tBuffer.length);
        tBuffer = tb;
    }

    // used to reinitialize Token per statement
    public static void reinit() {
        // The next token is taken from slot 0 again, overwriting tokens from the previous
        // statement.
        counter = 0;
    }

    public static int getPoolSize() {
        return tBuffer.length;
    }

    // dynamic array of tokens
    private static int counter = 0;
    private static Token[] tBuffer = null;

    // additional formatting for this token, one of the formats listed below
    public int format = 0;

    public static final int CAST_CHAR32 = 0x1;
    public static final int CAST_CHAR128 = 0x2;
    public static final int CAST_CHAR512 = 0x3;
    public static final int CAST_CHAR = 0x4;
    public static final int CAST_INT = 0xA;
    public static final int CAST_NUM = 0xB;

    // set to TRUE if Token is a parameter
    public boolean isParam = false;
    /**
     * 0 when the token is not a parameter.
     */
    public char paramType = 0;
}
