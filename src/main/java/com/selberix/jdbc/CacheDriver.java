package com.selberix.jdbc;

import com.selberix.util.VersionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Cache driver for JDBC.
 */
public class CacheDriver implements Driver {

	/**
	 * The data sources look up pooled connections through this manager, so it must be created here
	 * before any of them is used.
	 */
	static ConnectionPoolManager CPManager;

	private static DriverPropertyInfo[] driverPropertyInfo;

	static {
		try {
			Driver d = new CacheDriver();
			CPManager = new ConnectionPoolManager();
			// The size must equal the number of entries filled below, currently eleven. An extra
			// entry without a larger array throws inside this block, and the catch then leaves the
			// driver unregistered.
			driverPropertyInfo = new DriverPropertyInfo[11];

			int i = 0;
			driverPropertyInfo[i] = new DriverPropertyInfo("user", null);
			driverPropertyInfo[i].description = "Username";
			driverPropertyInfo[i].required = true;

			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo("password", null);
			driverPropertyInfo[i].description = "Password";
			driverPropertyInfo[i].required = true;

			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo("TCP_NODELAY", null);
			driverPropertyInfo[i].description = "TCP/IP NoDelay Flag";
			driverPropertyInfo[i].required = false;
			driverPropertyInfo[i].choices = new String[] { "true", "false" };

			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo("SO_SNDBUF", null);
			driverPropertyInfo[i].description = "TCP/IP SO_SNDBUF value";
			driverPropertyInfo[i].required = false;
			
			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo("SO_RCVBUF", null);
			driverPropertyInfo[i].description = "TCP/IP SO_RCVBUF value";
			driverPropertyInfo[i].required = false;			
			
			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo(
					"TransactionIsolationLevel", null);
			driverPropertyInfo[i].description = "Transaction Isolation Level";
			driverPropertyInfo[i].required = false;
			driverPropertyInfo[i].choices = new String[] {
					"TRANSACTION_READ_COMMITTED",
					"TRANSACTION_READ_UNCOMMITTED" };

			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo(
					"service principal name", null);
			driverPropertyInfo[i].description = "Service Principal Name";
			driverPropertyInfo[i].required = false;

			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo(
					"connection security level", null);
			driverPropertyInfo[i].description = "Connection Security Level";
			driverPropertyInfo[i].required = false;
			driverPropertyInfo[i].choices = new String[] { "1", "2", "3", "10" };

			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo(
					"SSL configuration name", null);
			driverPropertyInfo[i].description = "SSL Configuration Name";
			driverPropertyInfo[i].required = false;
			
			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo(
					"key recovery password", null);
			driverPropertyInfo[i].description = "Key Recovery Password";
			driverPropertyInfo[i].required = false;

			i++;
			driverPropertyInfo[i] = new DriverPropertyInfo("dialect" , null);
			driverPropertyInfo[i].description = "SQL Dialect";
			driverPropertyInfo[i].required = false;
			driverPropertyInfo[i].choices = new String[] { "default", "mssql", "sybase" };

			DriverManager.registerDriver(d);
		} catch (Exception ex) {
			// Any failure before registerDriver leaves the driver unregistered, and CPManager may
			// stay null.
			ex.printStackTrace();
		}
	}

	/**
	 * These fields hold only the result of the most recent acceptsURL call, and connect reads them
	 * straight after that call.
	 */
	private String username = null;

	private String password = null;

	private String host;

	private String database;

	private String logFile;

	private int port;

	private String eventClass = "";

	private boolean nodelay = true;

	private int connectionSecurityLevel = 0;

	public CacheDriver() throws SQLException {
	}

	public synchronized boolean acceptsURL(String url)
			throws SQLException {
		int pos;

		// Do we recognize the url?
		if (!url.startsWith("jdbc:Cache://")) {
			return false;
		}

		String temp = url.substring(13);
		// Each URL starts from the defaults.
		username = password = logFile = null;
		eventClass = "";
		nodelay = true;
		connectionSecurityLevel = 0;
		// Check to see if user and password are specified
		temp = parseCredentials(temp);

		// IPv6 address in brackets
		if (temp.startsWith("[")) {
			pos = temp.indexOf("]");
			if (pos == -1) {
				return false;
			}
			// For "[::1]:1972/USER" this yields host "::1", port 1972 and database "USER".
			host = temp.substring(1, pos);
			// remove Address
			temp = temp.substring(pos + 1);
			if (!temp.startsWith(":")) {
				return false;
			}
			temp = temp.substring(1);
			pos = temp.indexOf("/");
			if (pos == -1) {
				return false;
			}
		} else {

			pos = temp.indexOf(":");
			if (pos == -1) {
				return false;
			}
			host = temp.substring(0, pos);
			temp = temp.substring(pos + 1);
			pos = temp.indexOf("/");
			// Unlike CacheDataSource.setURL, which returns quietly here, the driver rejects a URL
			// with no database part.
			if (pos == -1) {
				return false;
			}
		}

		// A non-numeric port, as in "h:abc/DB", throws NumberFormatException rather than returning
		// false.
		port = Integer.parseInt(temp.substring(0, pos));
		temp = temp.substring(pos + 1);
		pos = temp.indexOf("/");
		if (pos == -1) {
			// If there is no slash, the rest is the database name and there
			// is no log file
			database = temp;
			logFile = null;
			return true;
		} else {
			database = temp.substring(0, pos);
			temp = temp.substring(pos + 1);
			// For "h:1972/DB/log.txt:Ev:false:true" the code gives logFile "log.txt", eventClass
			// "Ev", nodelay false and security level 10.
			pos = temp.indexOf(":");
			if (pos == -1) {
				// If there is no ":", this means we are just specifying a log
				// file
				logFile = temp;
				if (logFile.equals("")) {
					logFile = null;
				}
				return true;
			} else {
				// Log file followed by an extension
				logFile = temp.substring(0, pos);
				if (logFile.equals("")) {
					logFile = null;
				}

				temp = temp.substring(pos + 1);
				parseExtension(temp);
				return true;
			}
		}
	}

	/**
	 * Fields only ever move away from the defaults reset in acceptsURL. The second part must equal
	 * "false" to clear nodelay, and the third must equal "true" to set level 10; any other text
	 * leaves the default.
	 */
	private void parseExtension(String extension) {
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
					connectionSecurityLevel = 10;
			}
		}
	}

	/**
	 * Check to see if user name and password is specified. If it is, grab them
	 * and store them in the username and password fields. This function
	 * returns the string with the credentials stripped off.
	 */
	private String parseCredentials(String url) {
		// Same "?username=...&password=..." rules as CacheDataSource.
		int pos1 = url.indexOf("?");
		if (pos1 == -1) {
			return url;
		}

		String cred = url.substring(pos1 + 1);

		// "username=" may appear anywhere after the "?". The password is everything after
		// "&password=", so any later parameters become part of it. With no "&password=", the
		// password stays null.
		int pos = cred.indexOf("username=");
		if (pos != -1) {
			cred = cred.substring(pos + "username=".length());
			pos = cred.indexOf("&password=");
			if (pos != -1) {
				username = cred.substring(0, pos);
				password = cred.substring(pos + "&password=".length());
			} else {
				this.username = cred;
			}
		}

		// The whole query part is stripped before the host and port are parsed.
		return url.substring(0, pos1);
	}

	public synchronized Connection connect(String url,
			Properties info) throws SQLException {

		if (acceptsURL(url)) {
			// A level of 10 from the URL overrides the caller's property; note that the caller's
			// own Properties object is modified in place.
			if (connectionSecurityLevel == 10) {
				if (info == null) {
					info = new Properties();
				}
				info.setProperty("connection security level", "10");
			}
			return new CacheConnection(url, host, port,
					database, logFile, eventClass, nodelay, info, username,
					password);
		}
		// Returning null tells DriverManager this URL belongs to another driver.
		return null;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url,
			Properties info) throws SQLException {
		// The url and info arguments are ignored, and every caller gets the same shared array.
		return driverPropertyInfo;
	}

	public int getMajorVersion() {
		return VersionInfo.getMajorVersion();
	}

	public int getMinorVersion() {
		return VersionInfo.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return true;
	}

	/**
	 * Parent logger is not supported.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not supported.");
	}
}
