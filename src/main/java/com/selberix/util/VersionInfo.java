/*
 * Holds fixed client, build and JDBC level constants and exposes each through a static getter;
 * nothing is computed at run time, so callers always get the compiled-in values.
 */
package com.selberix.util;

public class VersionInfo {
    /**
     * This dotted string is a literal, not built from the int fields below, so its parts (major,
     * minor, patch, build in that order) must be kept in step with them by hand.
     */
    private static final String CLIENT_VERSION = "2015.2.1.705";

    private static final int MAJOR_VERSION = 2015,
            MINOR_VERSION = 2,
            BUILD_NUMBER = 705,
            PATCH_NUMBER = 1;

    private static final String 
            JAR_FILE_NAME = "cachejdbc.jar",
            JDBC_VERSION = "4.2";
    /**
     * JDBC_VERSION above is likewise a separate literal that matches these two ints joined by a
     * dot.
     */
    private static final int
            JDBC_MAJOR_VERSION = 4,
            JDBC_MINOR_VERSION = 2;


    private static final String COMPILED_AT = "Tue 09/01/2015  8:44:18.78";
    
    public static final String getJDBCVersion() {
        return JDBC_VERSION;
    }

    public static final int getJDBCMajorVersion() {
        return JDBC_MAJOR_VERSION;
    }

    public static final int getJDBCMinorVersion() {
        return JDBC_MINOR_VERSION;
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
     * Returns preformatted text, not a parsed date or time value, so callers can only display or
     * log it.
     */
    public static final String compiledAt() {
         return COMPILED_AT;
    }

}
