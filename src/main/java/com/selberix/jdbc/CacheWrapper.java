package com.selberix.jdbc;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * Base of the driver's JDBC objects: each one wraps only itself.
 */
public abstract class CacheWrapper implements Wrapper {

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// A null interface is never wrapped, so unwrap(null) throws SQLException rather than
		// failing in cast.
		return iface != null && iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (isWrapperFor(iface)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface);
	}
}
