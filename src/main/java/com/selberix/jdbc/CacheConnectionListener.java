package com.selberix.jdbc;

/**
 * An object that depends on a connection and is registered with it through RegisteredDatabases,
 * such as a database object of the optional objects library.
 */
public interface CacheConnectionListener {

	/**
	 * Called once when the connection closes; the listener is unregistered before the call.
	 */
	void onConnectionClosed();
}
