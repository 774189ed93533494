/*
 * Collects text from strings, single chars and token slices into one growing char array, so
 * getString can return everything appended since the last clear. All state is static, so every
 * caller shares the same contents, and clear resets them for everyone.
 */
package com.selberix.jdbc.preparser2;

public class StaticStringBuffer {
    private static int BUF_LEN = 1024 * 32;
    private static char[] buffer = new char[BUF_LEN];
    private static int curPos = 0; // next free slot, i.e. number of chars in use

    public static void append(String stringToAppend) {
        int inputBufferLength = stringToAppend.length();

        // The start position is captured before inc advances curPos, because inc may swap in a
        // larger array and the copy must land at the old end of the new one.
        int oldCurPos = curPos;
        inc(inputBufferLength);
        stringToAppend.getChars(0, inputBufferLength, buffer, oldCurPos);
    }
    
    public static void append(char c) {
        int oldCurPos = curPos;
        inc(1);
        buffer [oldCurPos] = c;
    }

    public static void append(Token token) {
        // Columns are inclusive at both ends, so beginColumn 3 and endColumn 5 give 3 chars.
        int inputBufferLength = token.endColumn - token.beginColumn+1;
        int oldCurPos = curPos;
        inc(inputBufferLength);
        token.buffer.getChars(token.beginColumn, token.endColumn + 1, buffer, oldCurPos);
    }

    public static String getString() {
        return new String(buffer, 0, curPos);
    }

    public static void clear() {
        curPos = 0;
    }
    
    public static boolean isEmpty() {
        return (curPos == 0);
    }

    private static void inc(int inputBufferLength) {
        // Growth starts when the new length reaches capacity, not only when it exceeds it. For
        // example, with capacity 32768, curPos 32000 and 1000 more chars, the sum 33000 is below
        // 65536, so capacity doubles to 65536. A larger need gets exactly the sum.
        if (curPos + inputBufferLength >= BUF_LEN) {
            final int NEW_BUF_LEN = (curPos
                    + inputBufferLength >= BUF_LEN * 2) ? curPos
                    + inputBufferLength : BUF_LEN * 2;
            char[] newBuf = new char[NEW_BUF_LEN];
            System.arraycopy(buffer, 0, newBuf, 0, curPos);
            buffer = newBuf;
            BUF_LEN = NEW_BUF_LEN;
        }
        curPos += inputBufferLength;
    }
}
