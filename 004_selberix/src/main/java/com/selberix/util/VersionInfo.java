/*
 * Supplies fixed build metadata through static getters: a full version string, its numeric parts,
 * a JDBC version, a jar name and a build timestamp. Each getter returns a compile-time constant,
 * so nothing is computed at runtime.
 */
package com.selberix.util;

public class VersionInfo
{
	/**
	 * Laid out as major.minor.patch.build, matching the four int constants below, so all five must
	 * be edited together.
	 */
	private static final String CLIENT_VERSION = "2014.1.0.608";
	private static final int MAJOR_VERSION = 2014;
	private static final int MINOR_VERSION = 1;
	private static final int BUILD_NUMBER = 608;
	private static final int PATCH_NUMBER = 0;
	private static final String JAR_FILE_NAME = "cachejdbc.jar";
	private static final String JDBC_VERSION = "4.1";
	private static final String COMPILED_AT = "Tue 03/25/2014 17:00:39.75";

	public static final String getJDBCVersion()
	{
		return JDBC_VERSION;
	}
	
	public static final int getMinorVersion()
	{
		return MINOR_VERSION;
	}
	
	public static final int getMajorVersion()
	{
		return MAJOR_VERSION;
	}
	
	public static final int getBuildNumber()
	{
		return BUILD_NUMBER;
	}

	public static final int getPatchNumber()
	{
		return PATCH_NUMBER;
	}
	
	public static final String getClientVersion()
	{
		return CLIENT_VERSION;
	}
	
	public static final String getJarFileName()
	{
		return JAR_FILE_NAME;
	}

	/**
	 * Returns the timestamp as unparsed text.
	 */
	public static final String compiledAt()
	{
		return COMPILED_AT;
	}
}
