package com.selberix.jdbc;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

/**
 * A structured value given as a STRUCT parameter: a type name and the values of its attributes
 * in order. It is sent as a list of the attributes (see CachePreparedStatement.setObject).
 */
public class CacheStruct implements Struct {
	private String typeName;
	private Object[] attributes;

	public CacheStruct(String typeName, Object[] attributes) {
		this.typeName = typeName;
		// The array is stored as given and not copied, so later changes by the caller show in
		// getAttributes and serialize.
		this.attributes = attributes;
	}

	public String getSQLTypeName() throws SQLException {
		return typeName;
	}

	public Object[] getAttributes() throws SQLException {
		return attributes;
	}

	/**
	 * The attributes are plain values, so no type map applies to them.
	 */
	public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
		return attributes;
	}

	/**
	 * Returns a SysList with one item per attribute, each encoded like a parameter value. The
	 * struct has no connection, so the default connection settings (Unicode, IEEE doubles) apply.
	 */
	public Object serialize() throws SQLException {
		return SysList.wrapArrayOfDatatypes(attributes, new ConnectionInfo());
	}
}
