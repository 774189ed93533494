package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.Iterator;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public final class ConnectionPoolManager
        implements ConnectionEventListener {

	ConnectionPoolManager() {

	}

	/**
	 * Returns a pooled connection matching the data source URL, user and
	 * password, or creates a new one if the pool size allows it.
	 */
    synchronized PooledConnection lookup(CacheConnectionPoolDataSource ds,
                                         String user,
                                         String password)
            throws SQLException {

        CachePooledConnection cpc = takeIdle(ds, user, password);
        if (cpc != null)
            return cpc;
        // none of the connection fits the need, try to get a new one
        if (ds.getMaxPoolSize() <= ds.getPoolCount() + ds.activeConnections) {
            if (ds.getConnectionWaitTimeout() > 0)
                try {
                    // the wait lets go of this lock; connectionClosed wakes it when a connection is
                    // given back, and a matching one ends it
                    long end = System.currentTimeMillis() + ds.getConnectionWaitTimeout() * 1000L;
                    for (long left = end - System.currentTimeMillis(); left > 0; left = end - System.currentTimeMillis()) {
                        wait(left);
                        if ((cpc = takeIdle(ds, user, password)) != null)
                            return cpc;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            // a connection closed during the wait is back in the idle pool
            cpc = takeIdle(ds, user, password);
            if (cpc != null)
                return cpc;
            if (ds.getMaxPoolSize() <= ds.getPoolCount() + ds.activeConnections)
                throw new SQLException("Unable to get a connection: max pool size exceeded.");
        }
        cpc = new CachePooledConnection(ds, user, password);
        if (cpc == null)
            throw new SQLException("Unable to create a new PooledConnection instance.");
        cpc.addConnectionEventListener(this);
        ds.activeConnections++;
        return cpc;
    }

    private CachePooledConnection takeIdle(CacheConnectionPoolDataSource ds,
                                           String user,
                                           String password) {
        Iterator i = ds.pool.iterator();

        while (i.hasNext()) {
            CachePooledConnection cpc = (CachePooledConnection) i.next();

            // Reuses the first idle connection whose URL, user and password match, taking it out
            // of the idle pool and counting it as active.
            if (cpc.checkConnectionParameters(ds.getURL(), user, password)) {
                ds.pool.remove(cpc);
                ds.activeConnections++;
                cpc.addConnectionEventListener(this);
                return cpc;
            }
        }
        return null;
    }

    public synchronized void connectionClosed(ConnectionEvent event) {
        CachePooledConnection cpc = (CachePooledConnection) event.getSource();
        // A closed logical connection hands its physical connection back to the pool rather than
        // closing it.
        cpc.returnToPool();
        notifyAll();
    }

    public void connectionErrorOccurred(ConnectionEvent event) {
        PooledConnection cpc = (PooledConnection) event.getSource();
        try {
            // A connection that reported an error is closed for good; errors raised while closing
            // are ignored.
            cpc.close();
        } catch (SQLException e) {
        }
    }

}
