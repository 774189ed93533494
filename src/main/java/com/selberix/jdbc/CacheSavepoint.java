/*
 * Creates a named savepoint on the server as soon as it is constructed, by running a SAVEPOINT
 * statement through a statement it creates and keeps. rollback reuses that statement to roll back
 * to the same name, and release closes it and marks the savepoint released.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

/**
 * The CacheSavepoint class implement the JDBC 3.0 Savepoint interface
 * 
 */

public class CacheSavepoint implements Savepoint {
	private Connection connection;
	private String name;
	private int id;
	private Statement statement;
	private boolean released;
	
    /**
     * The savepoint exists on the server once this returns; if the SAVEPOINT statement fails, the
     * SQLException propagates and no object is made.
     */
    CacheSavepoint(CacheConnection conn, String sn, int sid) throws SQLException {   
    	this.connection = conn;
    	this.name = sn;
    	this.id = sid;
    	this.released = false;
    	this.statement = conn.createStatement();
    	this.statement.executeUpdate("SAVEPOINT " + name);
    }

    public int getSavepointId() throws SQLException {
        if(id == -1)
        	throw new SQLException("Savepoint object does not have a numeric identifier");
        return id;
    }

    public String getSavepointName() throws SQLException {
        // An id of -1 marks a savepoint known only by name; any other id means it is numbered, and
        // then its name is not returned.
        if(id != -1)
        	throw new SQLException("Savepoint object does not have a String identifier");
    	return name;
    }
    
    void rollback() throws SQLException {
    	if(released)
    		throw new SQLException("Savepoint has already been relased");
    	statement.executeUpdate("ROLLBACK TO SAVEPOINT " + name);		
    }

    void release() throws SQLException {
    	this.released = true;
    	statement.close();
    	statement = null;
    }
    
}
