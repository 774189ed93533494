/*
 * Holds fixed build and version values as compile-time constants and returns each one through a
 * static getter, with no state beyond these final fields.
 */
package com.selberix.util;

public class VersionInfo {
	
	/**
	 * Ordered major.minor.patch.build, so patch 2 comes before build 601; it is not built from the
	 * int fields below, so a change to one needs a matching edit here.
	 */
	private static final String CLIENT_VERSION = "2013.1.2.601";

	private static final int MAJOR_VERSION = 2013;
	
	private static final int MINOR_VERSION = 1;
	
	private static final int BUILD_NUMBER = 601;
	
	private static final int PATCH_NUMBER = 2;
	
	private static final String JAR_FILE_NAME = "cachejdbc.jar";
	
	private static final String JDBC_VERSION = "4.0";
	
	private static final String COMPILED_AT = "Thu 08/22/2013 22:04:30.93";
	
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
	
	public static final String getClientVersion()
	{
		return CLIENT_VERSION;
	}

	public static final String getJarFileName() {
		return JAR_FILE_NAME;
	}	

	/**
	 * Returns the stored text as is, without parsing it into a date type.
	 */
	public static final String compiledAt() {
		return COMPILED_AT;
	}
}
