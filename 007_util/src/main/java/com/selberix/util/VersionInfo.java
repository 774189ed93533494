/*
 * Holds fixed version and build constants for the client and exposes each one through a static
 * getter.
 */
package com.selberix.util;

public class VersionInfo {

	/**
	 * The combined string and the separate int fields are not derived from each other, so a
	 * version bump must update both. The parts follow major.minor.patch.build order, which is not
	 * the order the int fields are declared in.
	 */
	private static final String CLIENT_VERSION = "2013.1.3.702"; // major.minor.patch.build
	private static final int MAJOR_VERSION = 2013;
	private static final int MINOR_VERSION = 1;
	private static final int BUILD_NUMBER = 702;
	private static final int PATCH_NUMBER = 3;
	private static final String JAR_FILE_NAME = "cachejdbc.jar";

	private static final String JDBC_VERSION = "4.0"; // JDBC version
	private static final String COMPILED_AT = "Tue 10/29/2013 15:59:41.64";

	public static final String getJDBCVersion() {
		return JDBC_VERSION;
	}

	public static final int getMinorVersion() {
		return MINOR_VERSION;
	}

	public static final int getMajorVersion() {
		return MAJOR_VERSION;
	}

	public static final int getBuildNumber() {
		return BUILD_NUMBER;
	}

	public static final int getPatchNumber() {
		return PATCH_NUMBER;
	}

	public static final String getClientVersion() {
		return CLIENT_VERSION;
	}

	public static final String getJarFileName() {
		return JAR_FILE_NAME;
	}

	/**
	 * Returns a literal set in source, not a timestamp computed at run time.
	 */
	public static final String compiledAt() {
		return COMPILED_AT;
	}

}
