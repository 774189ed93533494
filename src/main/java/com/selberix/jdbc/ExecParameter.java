package com.selberix.jdbc;

/**
 * One named parameter of an EXEC-style call, as found by the preparser and then set through the
 * statement. Its values are applied to the statement's parameters by bindExecParameters.
 */
class ExecParameter {
	String name;
	// Same codes as CacheStatement.Parameter: UNKNOWN (0) until the preparser or a setter gives one.
	int mode = CacheStatement.Parameter.UNKNOWN;
	Object value;
	boolean bound;
	// -1 means no scale was given.
	int scale = -1;
	Object calendarOrScale;
	int ioType;
	boolean isDefault;
	int constantType;
}
