package com.selberix.jdbc;

import java.sql.NClob;
import java.sql.SQLException;

/**
 *  Represents a NCLOB data type which is used to store Unicode character values.
 */
public class CacheNClob extends CacheClob implements NClob {
	
	CacheNClob(CacheConnection conn , byte[] oref, int scn, int streamType, int sqlType) throws SQLException {
		super(conn,oref,scn,streamType,sqlType);
	}
	
	CacheNClob(CacheConnection conn, String oid, int scn, int streamType, int sqlType) throws SQLException {
		super(conn,oid,scn,streamType,sqlType);
	}
	
	CacheNClob(CacheConnection conn, byte [] h, int scn) throws SQLException {
		super(conn,h,scn);
	}
}
