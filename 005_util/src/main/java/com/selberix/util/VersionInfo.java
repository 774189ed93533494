/*
 * Exposes fixed build and version constants through static getters; nothing is computed or read at
 * runtime.
 */
package com.selberix.util;

public class VersionInfo {

   /**
    * CLIENT_VERSION joins the major, minor, patch and build numbers with dots in that order, so
    * the int fields below must be kept in step with it by hand.
    */
   private final static String 
      CLIENT_VERSION = "2013.1.4.801",
      JAR_FILE_NAME  = "cachejdbc.jar",
      JDBC_VERSION   = "4.0",
      COMPILED_AT    = "Tue 12/03/2013 12:37:27.92";

   private final static int 
      MINOR_VERSION = 1,
      MAJOR_VERSION = 2013,
      BUILD_NUMBER  = 801,
      PATCH_NUMBER  = 4;


   public final static String getJDBCVersion() {
      return JDBC_VERSION;
   }
   public final static int getMinorVersion() {
      return MINOR_VERSION;
   }
   public final static int getMajorVersion() {
      return MAJOR_VERSION;
   }

   public final static int getBuildNumber() {
      return BUILD_NUMBER;
   }

   public final static int getPatchNumber() {
      return PATCH_NUMBER;
   }

   public final static String getClientVersion() {
      return CLIENT_VERSION;
   }

   public final static String getJarFileName() {
      return JAR_FILE_NAME;
   }

   /**
    * Returns the build time as raw display text, not a parsed date.
    */
   public final static String compiledAt() {
      return COMPILED_AT;
   }
}
