/*
 * Holds fixed client and JDBC version values as constants and exposes each through a static
 * getter, so callers read build identity without creating an instance. Nothing links the string
 * forms to the numeric fields, so edit both together.
 */
package com.selberix.util;

public class VersionInfo
{
   /**
    * The dotted string follows major, minor, patch, then build, matching the fields below: 2015,
    * 2, 0, 664.
    */
   private static final String  CLIENT_VERSION   = "2015.2.0.664";
   private static final int     MAJOR_VERSION    = 2015;
   private static final int     MINOR_VERSION    = 2;
   private static final int     BUILD_NUMBER     = 664;
   private static final int     PATCH_NUMBER     = 0;
   private static final String  JAR_FILE_NAME    = "cachejdbc.jar";
   /**
    * Text form of the JDBC major and minor fields below.
    */
   private static final String  JDBC_VERSION     = "4.2";
   private static final int     JDBC_MAJOR_VERSION = 4;
   private static final int     JDBC_MINOR_VERSION = 2;
   private static final String  COMPILED_AT      = "Thu 03/10/2016  7:55:14.88";   

   public static final String getJDBCVersion()
   {
	   return JDBC_VERSION;
   }
   
   public static final int getJDBCMajorVersion()
   {
	   return JDBC_MAJOR_VERSION;
   }
   
   public static final int getJDBCMinorVersion()
   {
	   return JDBC_MINOR_VERSION;
   }

   public static final int  getMinorVersion()
   {
      return MINOR_VERSION;
   }

   public static final int  getMajorVersion()
   {
      return MAJOR_VERSION;
   }
   
   public static final int  getBuildNumber()
   {
      return BUILD_NUMBER;
   }
   
   public static final int  getPatchNumber()
   {
      return PATCH_NUMBER;
   }

   public static final String  getClientVersion()
   {
      return CLIENT_VERSION;
   }

   public static final String  getJarFileName()
   {
      return JAR_FILE_NAME;
   }

   /**
    * Returns the build time as free text; it is never parsed.
    */
   public static final String  compiledAt()
   {
      return COMPILED_AT;
   }

}
