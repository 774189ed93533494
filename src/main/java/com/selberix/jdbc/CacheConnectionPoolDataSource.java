package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class CacheConnectionPoolDataSource extends CacheDataSource implements ConnectionPoolDataSource  {
	
	private int maxPoolSize = 40;
	private int connectionWaitTimeout = 0;
	
	int activeConnections;
	
	/**
	 * Idle pooled connections. The queue is thread-safe, and the methods that walk or clear it
	 * also lock this data source.
	 */
	LinkedBlockingQueue<CachePooledConnection> pool = new LinkedBlockingQueue<CachePooledConnection>();
	
	
	public CacheConnectionPoolDataSource()
	{
		activeConnections = 0;
	}
	
	/**
	 * Returns a pooled connection for the data source's user and password.
	 * **/
	public synchronized PooledConnection getPooledConnection()
				throws SQLException {
		
		return getPooledConnection(getUser(), getPassword());
	}
	
	/**
	 * Returns a pooled connection for the given user and password from the
	 * driver's connection pool manager.
	 * **/
	public synchronized PooledConnection getPooledConnection(String usr, String pwd) throws SQLException
	{
		// Builds and caches the URL from the host, port and database fields if none was set,
		// before the pool manager looks this source up.
		getURL();
		
		return CacheDriver.CPManager.lookup(this, usr, pwd);
	}
	/*
	 * Close all the connections in the pool and clear it.
	 * **/
	public synchronized void restartConnectionPool() throws SQLException
	{
		// Each connection is closed before the queue is cleared; if one close throws, the rest
		// stay open and the queue and counter are left unchanged.
		Iterator<CachePooledConnection> i = pool.iterator();

		while (i.hasNext())
		{
			(i.next()).close();
		}
		
		pool.clear();
		activeConnections = 0;
	}
	
	public synchronized int getPoolCount()
	{
		return pool.size();
	}	
	
	/**
	 * Set maximum pool size
	 */
	public synchronized void setMaxPoolSize(int max)
	{
		this.maxPoolSize = max;
	}
	
	/**
	 * Get maximum pool size
	 */
	public synchronized int getMaxPoolSize()
	{
		return this.maxPoolSize;
	}

	/**
	 * Get connection pool wait timeout
	 */
	public int getConnectionWaitTimeout()
	{
		return connectionWaitTimeout;
	}
	
	/**
	 * Set maximum time to wait for a free connection in the pool
	 */
	public void setConnectionWaitTimeout(int timeout)
	{
		this.connectionWaitTimeout = timeout;
	}
	
	
	
}
