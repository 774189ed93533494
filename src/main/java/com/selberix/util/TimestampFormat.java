package com.selberix.util;

import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats timestamps as yyyy-MM-dd HH:mm:ss[.f...] in the calendar set on it. The fraction is a
 * Timestamp's nanoseconds without trailing zeros, left out when they are 0, so the text matches
 * ListUtil.canonizeTimestampString.
 */
public class TimestampFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public TimestampFormat() {
		// US symbols keep the digits ASCII whatever the default locale is
		super("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		super.format(date, toAppendTo, pos);
		if (date instanceof Timestamp) {
			// getNanos is 0 to 999999999, so 1000000000 + nanos is at most 1999999999. That fits
			// in an int and always has 10 digits.
			int nanos = ((Timestamp) date).getNanos();
			if (nanos != 0) {
				// 9 digits with leading zeros, then the trailing zeros dropped: 120000000 gives .12
				String digits = Integer.toString(1000000000 + nanos).substring(1);
				int end = digits.length();
				// nanos is not 0, so at least one digit is non-zero and end never reaches 0.
				while (digits.charAt(end - 1) == '0')
					end--;
				toAppendTo.append('.').append(digits, 0, end);
			}
		}
		return toAppendTo;
	}
}
