/*
 * Holds a lazily created set of CacheConnectionListener objects and notifies each one when onClose
 * runs, after which the set is dropped until the next register call. getObjectFactory reuses a
 * registered listener that is also an ObjectFactory, or else builds one reflectively.
 */
package com.selberix.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps a list of the database objects associated with a given JDBC connection
 * and notifies them when the connection is closed
 * 
 */
public class RegisteredDatabases {
	Set<CacheConnectionListener> databases;

	// fire connection events
	public synchronized void onClose() {
		if (databases == null)
			return;
		// Each listener is removed before it is notified, so a listener that unregisters itself
		// during the callback finds itself already gone.
		Iterator<CacheConnectionListener> it = databases.iterator();
		while (it.hasNext()) {
			CacheConnectionListener listener = it.next();
			it.remove();
			// fire notification
			listener.onConnectionClosed();

		}
		databases = null;
	}

	public synchronized boolean register(CacheConnectionListener db) {
		if (databases == null)
			databases = new HashSet<CacheConnectionListener>();
		// Returns false when the same listener is already registered.
		return databases.add(db);
	}

	public synchronized boolean unregister(CacheConnectionListener db) {
		if (databases == null)
			return false;
		else
			return databases.remove(db);
	}

	/**
	 * Not synchronized, unlike the other methods; it returns the first ObjectFactory met in
	 * HashSet iteration order, which is unspecified when several are registered.
	 */
	ObjectFactory getObjectFactory(CacheConnection connection) throws SQLException {

		if (databases != null) {
			Iterator it = databases.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof ObjectFactory)
					return (ObjectFactory) o;
			}
		}
		return constructNewObjectFactory(connection);
	}

	// reflective access so the objects library stays optional on the classpath
	private ObjectFactory constructNewObjectFactory(CacheConnection connection) throws SQLException {
		try {
			Class cacheDatabase = Class.forName("com.selberix.objects.CacheDatabase");
			Method getDBMethod = cacheDatabase.getMethod("getLightDatabase",
					new Class[] { Connection.class });
			// getLightDatabase is invoked as a static method, with the connection as its only
			// argument.
			return (ObjectFactory) getDBMethod.invoke(null, new Object[] { connection });
		} catch (ClassNotFoundException x) {
			throw new SQLException("No Object Factory class is available in your classpath");
		} catch (NoSuchMethodException x) {
			throw new SQLException(x.getMessage());
		} catch (IllegalAccessException x) {
			throw new SQLException(x.getMessage());
		} catch (InvocationTargetException x) {
			throw new SQLException(x.getMessage());
		}
	}

}
