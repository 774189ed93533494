/*
 * Flips the sign of a value and keeps its boxed type for String and each numeric wrapper. Null
 * passes through unchanged, and any other type throws IllegalArgumentException.
 */
package com.selberix.jdbc.preparser2;

public class Util {
    public static Object negate(Object obj) {
        if (obj == null) {
            return obj;
        }
        if (obj instanceof String) {
            String negString = (String) obj;
            // Strings toggle a leading minus: "5" becomes "-5" and "-5" becomes "5".
            if (!(negString.startsWith("-"))) {
                return "-" + obj;
            } else {
                return negString.substring(1);
            }
        }
        if (obj instanceof Integer) {
            return -((Integer) obj).intValue();
        }
        if (obj instanceof Short) {
            return (short) (-((Short) obj).shortValue());
        }
        if (obj instanceof Character) {
            // A char has no sign, so the result wraps modulo 65536: 'A' (65) becomes 65471.
            return (char) (-((Character) obj).charValue());
        }
        if (obj instanceof Byte) {
            return (byte) (-((Byte) obj).byteValue());
        }
        if (obj instanceof Long) {
            return -((Long) obj).longValue();
        }
        if (obj instanceof Double) {
            return -((Double) obj).doubleValue();
        }
        if (obj instanceof Float) {
            return -((Float) obj).floatValue();
        }
        throw new IllegalArgumentException("Can not negate type: " + obj.getClass().getName());
    }
}
