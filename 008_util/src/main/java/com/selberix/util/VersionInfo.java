package com.selberix.util;

/**
 * Version information for the client driver.
 */

public class VersionInfo {
	/**
	 * Nothing derives this string from the separate number constants below, so both must be edited
	 * together. "2014.1.2.753" splits into major 2014, minor 1, patch 2 and build 753.
	 */
	private static final String CLIENT_VERSION = "2014.1.2.753";
	/* CLIENT_VERSION is in the format "major.minor.patch.build". */

	/**
	 * Return the value of the Jdbc version that this driver implements
	 * @return String Jdbc driver version string
	 */
	static public final String getJDBCVersion() {
		// The constant is declared below this method. That is legal because it is a compile-time
		// constant, which is inlined wherever it is used.
		return JDBC_VERSION;
	} // getJDBCVersion

	/**
	 * Return the value of the minor version of this driver
	 * @return int minor driver version code
	 */
	static public final int getMinorVersion() {
		// Must equal the second field of CLIENT_VERSION.
		return MINOR_VERSION;
	} // getMinorVersion

	/**
	 * Return the value of the major version of this driver
	 * @return int major driver version code
	 */
	static public final int getMajorVersion() {
		// Must equal the first field of CLIENT_VERSION.
		return MAJOR_VERSION;
	} // getMajorVersion

	/**
	 * Return the jdbc driver build number.
	 * @return int, the build number of the driver
	 */
	static public final int getBuildNumber() {
		// Must equal the last field of CLIENT_VERSION.
		return BUILD_NUMBER;
	} // getBuildNumber

	/**
	 * Return the jdbc driver patch number.
	 * @return int, the patch number of the driver
	 */
	static public final int getPatchNumber() {
		// Must equal the third field of CLIENT_VERSION.
		return PATCH_NUMBER;
	} // getPatchNumber

	/**
	 * Return the full client version string.
	 * @return String in the format "major.minor.patch.build"
	 */
	static public final String getClientVersion() {
		return CLIENT_VERSION;
	} // getClientVersion

	/**
	 * Return the name of the driver client jar file.
	 * @return String the jar file name
	 */
	static public final String getJarFileName() {
		return JAR_FILE_NAME;
	} // getJarFileName

	/**
	 * Return the time this file was compiled
	 * @return String indicating the compilation date and time in the format:
	 * "Tue 05/11/2010 12:07:47.09"
	 */
	static public final String compiledAt() {
		// This is a fixed literal, not a value read at runtime, so it changes only when the
		// literal is edited.
		return COMPILED_AT;
	} // compiledAt

	/** minor version of the jdbc driver. */
	private static final int MINOR_VERSION = 1;
	/** major version of the jdbc driver. */
	private static final int MAJOR_VERSION = 2014;
	/** build number of the jdbc driver. */
	private static final int BUILD_NUMBER = 753;
	/** patch number of the jdbc driver. */
	private static final int PATCH_NUMBER = 2;
	/** Name of the driver jar file. */
	private static final String JAR_FILE_NAME = "cachejdbc.jar";
	/** jdbc version that the driver implements */
	private static final String JDBC_VERSION = "4.1";
	/** file compilation date and time */
	private static final String COMPILED_AT = "Tue 07/29/2014 11:30:05.39";

}
