/*
 * Holds a column's type, precision, scale, nullability and name. The typed constructors set
 * nullable to 1, and cloneMe copies all five fields.
 */
package com.selberix.jdbc;

class Descriptor {
	int type;
	int precision;
	int scale;
	int nullable;
	String name;

	Descriptor() {}

	Descriptor(int t) {
		type = t;
		precision = 0;
		scale = 0;
		nullable = 1;
	}

	Descriptor(int t, int p, int s) {
		type = t;
		precision = p;
		scale = s;
		nullable = 1;
	}

	void cloneMe(Descriptor d) {
		type = d.type;
		precision = d.precision;
		scale = d.scale;
		nullable = d.nullable;
		name = d.name;
	}
}
