package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * Builds Java objects from server objects. The optional objects library implements it; the driver
 * gets one through RegisteredDatabases.getObjectFactory.
 */
public interface ObjectFactory {

	/**
	 * Reads one serialized server object from the reply on the wire and returns its Java object.
	 */
	Object deserialize(SysList wire) throws SQLException;
}
