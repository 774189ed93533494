/*
 * Negates a boxed number or a numeric string, passes null through and rejects any other type.
 */
package com.selberix.jdbc.preparser2;

public class Util {
	public static Object negate(Object value) {
		if(value==null)
			return value;

		if(value instanceof String){
			String v = (String) value;
			// The leading minus is toggled without checking the text: "-5" becomes "5", and "abc"
			// becomes "-abc".
			if(v.startsWith("-")){
				return v.substring(1);
			} else {
				return "-" + value;
			}
		} else if(value instanceof Integer) {
			return new Integer(-(((Integer)value).intValue()));

		} else if(value instanceof Short) {
			// The narrowing cast wraps, so Short -32768 stays -32768.
			return new Short((short)-(((Short)value).shortValue()));

		} else if(value instanceof Character) {
			// Negation wraps modulo 65536, so 'A' (65) becomes 65471.
			return new Character((char)-(((Character)value).charValue()));

		} else if(value instanceof Byte) {
			return new Byte((byte)-(((Byte)value).byteValue()));

		} else if(value instanceof Long) {
			return new Long(-(((Long)value).longValue()));

		} else if(value instanceof Double) {
			return new Double(-(((Double)value).doubleValue()));
		} else if(value instanceof Float) {
			return new Float(-(((Float)value).floatValue()));
		} else {
			throw new IllegalArgumentException(
							"Can not negate type: " + value.getClass().getName());
		}
	}

    public static void main(String[] args) {
    }
}
