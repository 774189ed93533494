/*
 * Holds one physical CacheConnection, opened in the constructor with the data source's URL and the
 * given user and password, and getConnection returns that same object on every call. It shares the
 * data source's pool list and activeConnections counter. returnToPool adds this object to the pool
 * and lowers the counter, and close either removes it from the pool or lowers the counter. A
 * single ConnectionEventListener is kept, and release tells it the connection was closed.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A simple PooledConnection implementation
 */
public class CachePooledConnection implements PooledConnection {
	
	/**
	 * Only one listener is held: adding one replaces the last, and removing clears it whatever
	 * argument is passed.
	 */
	private ConnectionEventListener connectionListener = null;
	private Object statementListener = null;
	private CacheConnectionPoolDataSource myDataSource;
	private CacheConnection physicalConnection;
	private String url;
	private String user;
	private String password;
	private boolean closed = false;

	CachePooledConnection(CacheConnectionPoolDataSource cpds, String usr, String pwd) throws SQLException {
		myDataSource = cpds;
		url = myDataSource.getURL();
		user = usr;
	    password = pwd;
	    physicalConnection = new CacheConnection(cpds,user,password,this);
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		if (closed) throw new SQLException("Unable to get connection: PooledConnection object is closed");
		return physicalConnection;
	}

	@Override
	public synchronized void close() throws SQLException {
		if (closed) return;
		// Clears the physical connection's pooled reference before closing it.
		physicalConnection.pooled = null;
		physicalConnection.close();
		closed = true;
		connectionListener = null;
		// An object in the pool is idle and is just removed; otherwise it was counted as active,
		// so the counter drops instead.
		if (myDataSource.pool.contains(this))
			myDataSource.pool.remove(this);
		else
			myDataSource.activeConnections--;
		myDataSource = null;
	}

	@Override
	public synchronized void addConnectionEventListener(ConnectionEventListener l) {
		if (!closed)
			connectionListener = l;
	}

	@Override
	public synchronized void removeConnectionEventListener(ConnectionEventListener l) {
		connectionListener = null;
	}

	/**
	 * A listener must be registered first, since the field is used without a null check.
	 */
	synchronized void release() {
		connectionListener.connectionClosed(new ConnectionEvent(this));
	}
	
	synchronized void returnToPool() {
		// The contains check keeps the pool free of duplicates, but the counter drops on every
		// call.
		if (!myDataSource.pool.contains(this)) myDataSource.pool.add(this);
		myDataSource.activeConnections--;
	}
	
	boolean checkConnectionParameters(String otherUrl, String usr, String pwd) {
		// Compares URL, user and password with equals, so the same URL and user with a different
		// password gives false.
		return (url.equals(otherUrl) && user.equals(usr) && password.equals(pwd));
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		if (!closed) statementListener = listener;
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		statementListener = null;
	}
	
}
