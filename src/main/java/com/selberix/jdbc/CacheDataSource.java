package com.selberix.jdbc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * CacheDataSource is a factory for Connection objects. 
 * 
 *
 */
public class CacheDataSource extends CacheWrapper implements DataSource {

	/**
	 * Shared by all data sources. Loading CacheDriver by name also runs its static block, which
	 * registers it with DriverManager; a failure is only printed and leaves driver null.
	 */
	static CacheDriver driver;
	
	static {
		if (driver == null) {
			try {
				driver = (CacheDriver) Class.forName("com.selberix.jdbc.CacheDriver").newInstance();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private String password = "";

	private String user = "";

	private String database = null;

	private String server = null;
	
	private String IPv6address = null;

	private String url = null;

	/**
	 * Used when neither the URL nor setPortNumber gives a port.
	 */
	private int port = 1972;

	private PrintWriter logStream = null;

	private String dataSource = null;

	private String description = null;

	private String eventClass = "";

	private int loginTimeout = 0;

	private boolean nodelay = true;

	private int securityLevel = 0;

	private String principalName = null;
	
	private String sslConfigName = null;
	
	private String keyRecoveryPassword = null;
	
	/**
	 * Connections start at READ_UNCOMMITTED unless another default is set.
	 */
	private int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

	/**
	 * Creates a physical connection to the data source. 
	 */
	public synchronized Connection getConnection() throws SQLException {
		
		return getConnection(user, password);

	}

	public synchronized Connection getConnection(String usr, String pwd)
			throws SQLException {

		getURL();
		
		// A pooling data source returns the logical connection of a pooled one from the driver's
		// pool manager; any other source opens a new physical connection.
		if (this instanceof CacheConnectionPoolDataSource) {

			return CacheDriver.CPManager.lookup(
					(CacheConnectionPoolDataSource) this, usr, pwd)
					.getConnection();

		} else {
			
			return new CacheConnection(this, usr, pwd, null);

		}

	}

	/**
	 * Gets the log writer for this DataSource object. The log writer is a
	 * character output stream to which all logging and tracing messages for
	 * this data source will be printed. This includes messages printed by the
	 * methods of this object, messages printed by methods of other objects
	 * manufactured by this object, and so on. Messages printed to a data
	 * source's log writer are not printed to the log writer of any associated
	 * DriverManager.
	 * 
	 * @return the log writer for this data source or null if logging is
	 *         disabled
	 */
	public synchronized PrintWriter getLogWriter() {
		return logStream;
	}

	/**
	 * Sets the log writer for this DataSource object to the given java.io.
	 * PrintWriter. The log writer is a character output stream to which all
	 * logging and tracing messages for this data source will be printed.
	 * <p>
	 * This includes messages printed by the methods of this object, messages
	 * printed by methods of other objects manufactured by this object, and so
	 * on. Messages printed to a data source's log writer are not printed to the
	 * log writer of any associated DriverManager.
	 * 
	 * @param out -
	 *            the new log writer; to disable logging, set to null
	 */
	public synchronized void setLogWriter(PrintWriter out) {
		this.logStream = out;
	}

	/**
	 * Sets the maximum time in seconds that this data source will wait while
	 * attempting to connect to a database. A value of zero specifies that the
	 * timeout is the default system timeout if there is one; otherwise, it
	 * specifies that there is no timeout. When a DataSource object is created,
	 * the login timeout is initially zero.
	 * 
	 * @param seconds -
	 *            the data source login time limit
	 */
	public synchronized void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	/**
	 * Gets the maximum time in seconds that this data source can wait while
	 * attempting to connect to a database.
	 * 
	 * @return the data source login time limit
	 */
	public synchronized int getLoginTimeout() {
		return loginTimeout;
	}

	/**
	 * Sets the database name of offered DataSource.
	 * 
	 * @param databaseName
	 *            name of database offered with current DataSource
	 */
	public synchronized void setDatabaseName(String databaseName) {
		database = databaseName;
	}

	/**
	 * Returns database name of offered Connection.
	 * 
	 * @return name of database
	 */
	public synchronized String getDatabaseName() {
		return database;
	}

	/**
	 * Set data source name.
	 * 
	 * @param dataSourceName
	 *            data source name
	 */
	public synchronized void setDataSourceName(String dataSourceName) {
		dataSource = dataSourceName;
	}

	/**
	 * Get data source name.
	 * 
	 * @return data source name
	 */
	public synchronized String getDataSourceName() {
		return dataSource;
	}

	/**
	 * Set data source description
	 * 
	 * @param desc
	 *            - Description of CacheDatasource
	 */
	public synchronized void setDescription(String desc) {
		description = desc;
	}

	/**
	 * Get data source description.
	 * 
	 * @return data source description
	 */
	public synchronized String getDescription() {
		return description;

	}

	/**
	 * Set password for login during creation a new Connection.
	 * 
	 * @param pwd -
	 *            password
	 */
	public synchronized void setPassword(String pwd) {
		password = pwd;
	}

	/**
	 * Get password for login during creation a new Connection.
	 * 
	 * @return String with the password value.
	 */
	public synchronized String getPassword() {
		return password;
	}

	/**
	 * Set the number of port for a new connection.
	 * 
	 * @param portNumber -
	 *            number of port
	 */
	public synchronized void setPortNumber(int portNumber) {
		port = portNumber;
	}

	/**
	 * Get the number of port.
	 * 
	 * @return number of port
	 */
	public synchronized int getPortNumber() {
		return port;
	}

	/**
	 * Set the name of server for a new connection.
	 * 
	 * @param serverName -
	 *            network name of host with Cache server
	 */
	public synchronized void setServerName(String serverName) {
		server = serverName;
	}

	/**
	 * Get the name of server for a new connection.
	 * 
	 * @return name of server
	 */
	public synchronized String getServerName() {
		return server;
	}

	/**
	 * Set the IPv6 address of server with Cache.
	 * 
	 * @param address IPv6-address
	 */
	public synchronized void setIPv6ServerAddress(String address) {
		IPv6address = address;
	}

	/**
	 * Get the IPv6 address of server with Cache.
	 * 
	 * @return IPv6-address
	 */
	public synchronized String getIPv6ServerAddress() {
		return IPv6address;
	}

	/**
	 * Set the username for a new connection.
	 * 
	 * @param username for the new connection
	 */
	public synchronized void setUser(String username) {
		user = username;
	}

	/**
	 * Get the username for a new connection.
	 * 
	 * @return username for the new connection
	 */
	public synchronized String getUser() {
		return user;
	}

	public synchronized void setEventClass(String eventClassName) {
		eventClass = eventClassName;
		// A null event class is stored as "" so getEventClass never returns null.
		if (eventClass == null)
			eventClass = "";
	}

	public synchronized String getEventClass() {
		return eventClass;
	}

	public synchronized void setURL(String u) throws SQLException {
		int pos;

		if (!u.startsWith("jdbc:Cache://")) {
			throw new SQLException("Invalid URL: " + u, "S1000");
		}

		url = u;
		String temp = url.substring(13);

		// Check to see if user and password are specified
		temp = parseCredentials(temp);

		// IPv6 address in brackets
		if (temp.startsWith("[")) {
			// An IPv6 literal must be bracketed because the other branch ends the host at the
			// first colon; the address is stored both as IPv6address and as server.
			pos = temp.indexOf("]");
			if (pos == -1) {
				throw new SQLException("Invalid URL: " + u, "S1000");
			}
			IPv6address = temp.substring(1, pos);
			server = IPv6address;
			// remove Address
			temp = temp.substring(pos + 1);
			if (!temp.startsWith(":")) {
				throw new SQLException("Invalid URL: " + u, "S1000");
			}
			temp = temp.substring(1);
			pos = temp.indexOf("/");
			if (pos == -1) {
				throw new SQLException("Invalid URL: " + u, "S1000");
			}
		} else {
			// If no slash follows the port, parsing stops here with port and database left as they
			// were.
			pos = temp.indexOf(":");
			if (pos == -1)
				throw new SQLException("Invalid URL: " + u, "S1000");
			server = temp.substring(0, pos);
			temp = temp.substring(pos + 1);
			pos = temp.indexOf("/");
			if (pos == -1)
				return;
		}

		// Get the port number
		port = Integer.parseInt(temp.substring(0, pos));
		temp = temp.substring(pos + 1);
		pos = temp.indexOf("/");
		// If there is no slash, the rest is the database name and there is no
		// log file
		if (pos == -1) {
			// No further slash: the rest is the database, and any log writer set earlier is
			// dropped.
			database = temp;
			logStream = null;
			return;
		}

		// Get the database name
		database = temp.substring(0, pos);
		temp = temp.substring(pos + 1);

		// Get the log file
		pos = temp.indexOf(":");

		// If there is no ":", this means we are just specifying a log file
		if (pos == -1) {
			setLogStream(temp);
			return;
		}

		// Log file followed by an extension
		setLogStream(temp.substring(0, pos));
		temp = temp.substring(pos + 1);

		// Parse the extension if it exists
		parseExtension(temp);

	}

	public synchronized String getURL() {
		// Built once from the fields when no URL was set, then cached; later changes to server,
		// port or database do not alter it. A null server selects the bracketed IPv6 form.
		if (url == null) {
			if (server != null)
				url = "jdbc:Cache://" + server + ":" + port + "/" + database;
			else
				url = "jdbc:Cache://[" + IPv6address + "]:" + port + "/"
						+ database;
		}

		return url;
	}

	public synchronized void setNodelay(boolean nodelay) {
		this.nodelay = nodelay;
	}

	public synchronized boolean getNodelay() {
		return this.nodelay;
	}

	/**
	 * Set service principal name
	 *  
	 */
	public synchronized void setServicePrincipalName(String name) {
		this.principalName = name;
	}

	/**
	 * Get service principal name
	 *  
	 */
	public synchronized String getServicePrincipalName() {
		return principalName;
	}

	/**
	 * Set connection security level
	 *  
	 */
	public synchronized void setConnectionSecurityLevel(int level) {
		securityLevel = level;
	}

	/**
	 * Get connection security level
	 *  
	 */
	public synchronized int getConnectionSecurityLevel() {
		return securityLevel;
	}

	/**
	 * Returns the SSL configuration name
	 * @return a String containing the name of the sslconfiguration.
	 */
	public synchronized String getSSLConfigurationName() {
		return sslConfigName;
	}
	
	/**
	 * Sets the SSL configuration name 
	 * @param name - the name of the sslconfiguration
	 */
	public synchronized void setSSLConfigurationName(String name) {
		this.sslConfigName = name;
	}
	
	/**
	 * Returns the key recovery password
	 * @return a String containing the key recovery password.
	 */
	public synchronized String getKeyRecoveryPassword() {
		return keyRecoveryPassword;
	}
	
	/**
	 * Sets the key recovery password 
	 * @param password - the key recovery password
	 */
	public synchronized void setKeyRecoveryPassword(String password) {
		this.keyRecoveryPassword = password;
	}
	
	/**
	 * Set the log file for a new connection.
	 * 
	 * @param logFile -
	 *            fully qualified path of log file
	 * @exception SQLException -
	 *                if the log file cannot be opened.
	 */
	public synchronized void setLogFile(String logFile) throws SQLException {
		setLogStream(logFile);
	}

	/**
	 * Set the log name from configuration string.
	 * 
	 * @param logFile -
	 *            fully qualified path of log file
	 * @exception SQLException -
	 *                if the log file cannot be opened.
	 */
	private synchronized void setLogStream(String logFile) throws SQLException {
		// A null or empty name disables logging.
		if (logFile == null || logFile.equals("")) {
			logStream = null;
		} else {
			try {
				File lf = new File(logFile);
				// The existing file is deleted first, so each open starts an empty log despite
				// append mode; autoflush writes each line as it is printed.
				lf.delete();
				logStream = new PrintWriter(new FileOutputStream(lf, true),
						true);
			} catch (Exception e) {
				// Any failure opening the file is reported as S1000, and the previous log writer
				// stays in place.
				throw new SQLException("Invalid log file name: " + logFile,
						"S1000");
			}
		}
	}

	/**
	 * Gets the initial isolation level for connections created by this data source to its associated database.
	 * 
	 * @return transactionIsolation
	 */
	public synchronized int getDefaultTransactionIsolation() {
		return isolationLevel;
	}
	
	/**
	 * Sets the initial isolation level for connections created by this data source to
	 * its  associated database.
	 * @param transactionIsolation
	 */
	public synchronized void setDefaultTransactionIsolation(int transactionIsolation) {
		this.isolationLevel = transactionIsolation;
	}
	

	/**
	 * Parse the extension from the URL and set class variables appropriately.
	 * 
	 * @param extension -
	 *            "{1}:{2}:{3}" {1} = Eventclass {2} = TCP/NODELAY {3} =
	 *            Connection Security Level
	 *  
	 */
	private void parseExtension(String extension) {
		// Fields are "eventClass:nodelay:security". Only "false" (any case) changes nodelay, and
		// only to false; only "true" (any case) in the third field sets security level 10. Other
		// values keep the current settings. Example: "Ev:false:true" gives event class "Ev",
		// nodelay false, level 10.
		int pos = extension.indexOf(":");
		if (pos == -1) {
			eventClass = extension;
		} else {
			eventClass = extension.substring(0, pos);
			extension = extension.substring(pos + 1);

			pos = extension.indexOf(":");
			if (pos == -1) {
				if (extension.equalsIgnoreCase("false"))
					nodelay = false;
			} else {
				if (extension.substring(0, pos).equalsIgnoreCase("false"))
					nodelay = false;
				extension = extension.substring(pos + 1);
				if (extension.equalsIgnoreCase("true"))
					securityLevel = 10;
			}
		}
	}

	/**
	 * Check to see if user name and password is specified. If it is, grab them
	 * and store them in the user and password fields. This function returns
	 * the string with the credentials stripped off.
	 */
	private String parseCredentials(String url) {
		// Everything from the first "?" on is removed from the returned string. Example:
		// "h:1972/DB?username=u&password=p" sets user "u" and password "p" and returns
		// "h:1972/DB". The password runs to the end of the string; without "&password=" the whole
		// rest becomes the user.
		int pos1 = url.indexOf("?");
		if (pos1 == -1) {
			return url;
		}

		String cred = url.substring(pos1 + 1);

		int pos = cred.indexOf("username=");
		if (pos != -1) {
			cred = cred.substring(pos + "username=".length());
			pos = cred.indexOf("&password=");
			if (pos != -1) {
				user = cred.substring(0, pos);
				password = cred.substring(pos + "&password=".length());
			} else {
				this.user = cred;
			}
		}

		return url.substring(0, pos1);
	}

	/**
	 * Parent logger is not supported.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not supported.");
	}
}
