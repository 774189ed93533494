package com.selberix.jdbc;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * Responsible for managing the pool of connections.
 * 
 * 
 */

final public class ConnectionPoolManager implements ConnectionEventListener 
{
	
	ConnectionPoolManager()	{}
	
	/**
	 * Looks up if a connection exists in the pool or must be created by the CacheConnectionPoolDataSource
	 * 
	 * @param cpds the CacheConnectionPoolDataSource instance on which the PooledConnection was requested
	 * @param user the user name to use to establish the connection
	 * @param pwd the password to user to establish the connection
     * @exception java.sql.SQLException if an error occurred while creating a PooledConnection
	 */
	synchronized PooledConnection lookup(CacheConnectionPoolDataSource cpds, String user, String pwd) throws java.sql.SQLException
	{
		CachePooledConnection conn;
		
		// Reuses the first idle pooled connection whose URL, user and password match, and takes it
		// out of the idle pool.
		for(int i = 0; i < cpds.pool.size(); i++)
		{
			conn = (CachePooledConnection) cpds.pool.get(i);
			if(conn.checkConnectionParameters(cpds.getURL(), user, pwd)) 
			{
				//found
				cpds.pool.remove(conn);
				cpds.activeConnections++;
				conn.addConnectionEventListener(this);
				return conn;
			}
		}
		
		//not found
		
		//check if new connection can be created
		if(cpds.getMaxPoolSize() <= (cpds.getPoolCount()+ cpds.activeConnections))
		{
			//max size reached, wait for connection
			if(cpds.getConnectionWaitTimeout() > 0)
			{	
				try {
					// The timeout is in seconds. It is waited out in full once and then the count
					// is checked again; the wait lets go of this lock meanwhile, and an interrupt
					// ends it early and stays set.
					long end = System.currentTimeMillis() + cpds.getConnectionWaitTimeout()*1000L;
					for (long left = end - System.currentTimeMillis(); left > 0; left = end - System.currentTimeMillis())
						wait(left);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
			}
			
			if(cpds.getMaxPoolSize() <= (cpds.getPoolCount() + cpds.activeConnections))
			throw new SQLException("Unable to get a connection: max pool size exceeded");
		}
				
		conn = new CachePooledConnection(cpds, user, pwd);
			
		if(conn == null)
			throw new SQLException("Unable to create a new PooledConnection instance");
	
		conn.addConnectionEventListener(this);
		cpds.activeConnections++;
		return conn;	
	}

    /**
     * Method invoked by a PooledConnection when a CLOSE event occurs
     * @param e the javax.sql.ConnectionEvent instance
     */
    public void connectionClosed(ConnectionEvent e) 
	{
		//closing pooledConnection and returning it to pool
		com.selberix.jdbc.CachePooledConnection pc = (com.selberix.jdbc.CachePooledConnection)e.getSource();
		// On close the connection goes back to the idle pool instead of being closed.
		pc.returnToPool();
    }

    /**
     * Method invoked by a PooledConnection when an ERROR event occurs
     * @param e the javax.sql.ConnectionEvent instance
     */
    public void connectionErrorOccurred(ConnectionEvent e) 
	{
		PooledConnection pc = (PooledConnection)e.getSource();
		try {
			//master connection closing removes it from the pool and closes it.
			pc.close();
		} catch (SQLException sqle) {}
    }
}
