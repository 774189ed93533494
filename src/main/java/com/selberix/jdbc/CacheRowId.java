package com.selberix.jdbc;

import java.sql.RowId;

/**
 * The CacheRowId class implement the JDBC 4.0 RowId interface.
 *
 */
public class CacheRowId implements RowId {
	/**
	 * Holds the row id as text; getBytes encodes it with the platform default charset.
	 */
	private String rowId;
	
    public CacheRowId(String rid) {
    	rowId = rid;
    }

    public byte[] getBytes() {
    	return rowId.getBytes();
    }
}
