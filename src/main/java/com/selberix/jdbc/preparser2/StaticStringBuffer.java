package com.selberix.jdbc.preparser2;

/**
 * Statically allocated string buffer
 */
public class StaticStringBuffer {
    /**
     * One shared static buffer without locking, so callers must not interleave use. It only grows,
     * doubling each time, and clear() never shrinks it.
     */
    private static int   BUF_LEN = 32768;
    private static char[] buffer = new char[BUF_LEN];
    private static int curPos = 0;

    /**
     * Add string to this buffer
     * @param str a string
     */
    public static void append(String str) {
        int len = str.length();
        int oldPos = curPos;
        // oldPos is taken before inc() because inc() advances curPos; the array is already large
        // enough when the copy runs.
        inc(len);
        str.getChars(0, len, buffer, oldPos);
    }

    public static void append(char c) {
        int oldPos = curPos;
        inc(1);
        buffer[oldPos] = c;
    }

    public static void append(Token t) {
        // Token columns are inclusive, so begin 4 and end 7 copy 4 characters.
        int len = t.endColumn - t.beginColumn + 1;
        int oldPos = curPos;
        inc(len);
        t.buffer.getChars(t.beginColumn, t.endColumn + 1, buffer, oldPos);
    }

    public static String getString() {
        return new String(buffer, 0, curPos);
    }

    /**
     * Resets this buffer, basically reuse it
     */
    public static void clear() {
        curPos = 0;
    }

    public static boolean isEmpty() {
        return (curPos == 0);
    }

    /**
     * Increment buffer's size to accommodate additional string
     * @param len a string's length
     */
    private static void inc(int len) {
        // Growth also happens on an exact fit: curPos 32760 plus len 8 reaches 32768 and doubles
        // the buffer to 65536.
        if (curPos + len >= BUF_LEN) {
            // double the buffer until the new data fits
            int NEW_BUF_LEN = BUF_LEN * 2;
            while (curPos + len >= NEW_BUF_LEN) {
                NEW_BUF_LEN *= 2;
            }
            char[] buf2 = new char[NEW_BUF_LEN];
            System.arraycopy(buffer, 0, buf2, 0, curPos);
            buffer = buf2;
            BUF_LEN = NEW_BUF_LEN;
        }
        curPos += len;
    }
}
