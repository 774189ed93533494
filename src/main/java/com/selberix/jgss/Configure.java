/*
 * Sets up a Java runtime for Kerberos logins through JAAS and, on a later run, tests that setup.
 * First, main makes sure java.security lists a login.config.url entry pointing at iscLogin.conf,
 * appending one with the next free index if none does. It then rewrites iscLogin.conf with two
 * login entries suited to whichever Krb5LoginModule class loads, and after console prompts may
 * write krb5.conf with the realm and KDCs. The local flag test is set only when the java.security
 * entry was already there, so the first run stops after writing files and only a later run
 * performs the iscTest login. Any I/O or security failure prints the error and exits with status
 * 1.
 */
package com.selberix.jgss;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class Configure
{
   public static void main(String[] args)
   {
      String     home     = System.getProperty("java.home");
      String     sep      = System.getProperty("file.separator");
      String     filename = null;
      boolean    done;
      boolean    test     = false;
      // Highest index seen among login.config.url.N lines; it stays 0 when there are none, so the
      // appended entry becomes login.config.url.1.
      int        maxIndex = 0;

      try {
         boolean                ibm = false;
         BufferedReader         br;
         Class                  loginModuleClass;
         File                   file;
         PrintStream            ps;

         /**
          * Update java.security properties to point to iscLogin.conf
          */
         filename = home+sep+"lib"+sep+"security"+sep+"java.security";
         file     = new File(filename);
         // Without java.security there is nowhere to register the login configuration, so the run
         // stops with status 1.
         if (! file.exists()) {
            System.out.println(filename+" does not exist.  Exiting.");
            System.exit(1);
         }
         br   = new BufferedReader(new FileReader(file));
         done = false;
         String line;
         while (! done && (line = br.readLine()) != null) {
            // The prefix login.config.url. is exactly 17 characters, so the length check skips
            // shorter lines before substring(0,17) is taken, and lines with any other prefix are
            // skipped too.
            if (line.length() < 17 || 
                ! line.substring(0,17).
                         equals("login.config.url.")) {
               continue;
            }
            // Compares everything from the first '=' on, so an entry counts as configured only if
            // it names iscLogin.conf under ${java.home}/lib/security; the index in its key may be
            // any number.
            if (line.substring(line.indexOf("=")).
                     equals("=file:${java.home}/"+
                            "lib/security/"+
                            "iscLogin.conf")) {
               done = true;
               test = true;
               System.out.println(filename+
                                  " is properly configured.");
            } else {
               // For any other entry, the text between the prefix and '=' is its index, e.g.
               // login.config.url.3=... gives n = 3. The largest n is kept so the new entry does
               // not reuse an index.
               int n = Integer.parseInt(
                                  line.substring(
                                     17, line.indexOf("=")));
               if (n > maxIndex) {
                  maxIndex = n;
               }
            }
         }
         br.close();
         if (! done) {
            System.out.println("Configuring "+filename+".");
            // Opens in append mode so the existing java.security content stays; the new entry gets
            // index maxIndex + 1, e.g. 4 when entries 1 and 3 exist.
            ps = new PrintStream(new FileOutputStream(file, true));
            ps.println("");
            ps.println("#");
            ps.println("# InterSystems login"+
                       " configuration file");
            ps.println("#");
            ps.println("login.config.url."+
                       String.valueOf(maxIndex + 1)+
                       "=file:${java.home}/"+
                       "lib/security/iscLogin.conf");
            ps.close();
         }

         /**
          * Create iscLogin.conf with the entries used for
          * authentication and for configuration testing.
          */
         try {
            // The Sun module is tried first and the IBM one only when it is absent. ibm then
            // selects the IBM option syntax for both entries below and the extra prompt while
            // writing krb5.conf.
            loginModuleClass = 
               Class.forName("com.sun.security.auth."+
                             "module.Krb5LoginModule");
         } catch (ClassNotFoundException e) {
            try {
               loginModuleClass = 
                  Class.forName("com.ibm.security.auth."+
                                "module.Krb5LoginModule");
               ibm = true;
            } catch (ClassNotFoundException ex) {
               System.out.println("Can not resolve "+
                                  "class Krb5LoginModule."+
                                  "  Exiting.");
               System.exit(1);
            }
         }
         filename = home+sep+"lib"+sep+"security"+sep+
                    "iscLogin.conf";
         file     = new File(filename);
         if (file.exists()) {
            System.out.println("Updating "+filename+".");
            file.delete();
         } else {
            System.out.println("Creating "+filename+".");
         }
         // The file is written fresh on each run, so hand edits to iscLogin.conf are replaced.
         ps = new PrintStream(new FileOutputStream(file));
         ps.println("/**");
         ps.println(" * InterSystems login"+
                    " configuration file");
         ps.println(" */");
         ps.println("");
         // GSSSocket passes this entry name to LoginContext before starting a security context.
         ps.println("com.sun.security.jgss.initiate {");
         if (ibm) {
            ps.println(
               "  com.ibm.security.auth.module."+
               "Krb5LoginModule required "+
               "useDefaultCcache=false;");
         } else {
            // Normal logins may reuse the existing ticket cache, while iscTest below sets
            // useTicketCache=false so the test obtains credentials through the callback handler
            // instead.
            ps.println(
               "  com.sun.security.auth.module."+
               "Krb5LoginModule required "+
               "useTicketCache=true;");
         }
         ps.println("};");
         ps.println("");
         // Entry used only by the login test at the end of main.
         ps.println("iscTest {");
         if (ibm) {
            ps.println(
               "  com.ibm.security.auth.module."+
               "Krb5LoginModule required "+
               "useDefaultCcache=false;");
         } else {
            ps.println(
               "  com.sun.security.auth.module."+
               "Krb5LoginModule required "+
               "useTicketCache=false;");
         }
         ps.println("};");
         ps.close();

         /**
          * Create krb5.conf.
          *
          * Creation is skipped (unless confirmed) when an
          * operating system Kerberos configuration already
          * exists and does not still hold the default realm
          * placeholder:
          *
          *    Windows   c:\winnt\krb5.ini
          *    Solaris   /etc/krb5/krb5.conf
          *    Linux     /etc/krb5.conf
          *
          */
         filename = System.getProperty("java.security."+
                                       "krb5.conf");
         // An explicit java.security.krb5.conf system property wins; otherwise the file goes next
         // to java.security.
         if (filename == null) {
            filename = home+sep+"lib"+sep+"security"+sep+
                       "krb5.conf";
         }
         // One console reader serves every prompt that follows.
         br = new BufferedReader(
                 new InputStreamReader(System.in));
         // From here on, done true means krb5.conf is not written; each branch below decides it.
         done = false;
         file = new File(filename);
         String input;
         if (file.exists()) {
            done = true;
            System.out.print(filename+" exists.\n"+
                             "Replace it?  [No]: ");
            // Only an answer starting with Y or y replaces the file; an empty answer keeps the
            // default No.
            String answer = br.readLine();
            if (answer.length() > 0 && 
                answer.substring(0,1).
                       toUpperCase().equals("Y")) {
               System.out.println("Replacing "+filename+".");
               // The existing file is kept under its name plus .old, e.g. krb5.conf.old, and file
               // is recreated for the original path before writing.
               file.renameTo(new File(filename+".old"));
               file = new File(filename);
               done = false;
            }
         } else {
            String sysKrb5Path = null, template = null;
            String osName = System.getProperty("os.name");
            // Known system Kerberos file for each OS. For any other OS name sysKrb5Path stays
            // null, and krb5.conf is created without asking.
            if (osName.startsWith("Windows")) {
               sysKrb5Path = "c:\\winnt\\krb5.ini";
            } else if (osName.equals("SunOS")) {
               sysKrb5Path = "/etc/krb5/krb5.conf";
               // template is the placeholder realm a system file holds before it is configured.
               // Windows has none, so any existing Windows file counts as configured.
               template    = "___default_realm___";
            } else if (osName.equals("Linux")) {
               sysKrb5Path = "/etc/krb5.conf";
               template    = "EXAMPLE.COM";
            }
            if (sysKrb5Path != null) {
               File sysKrb5File = new File(sysKrb5Path);
               if (sysKrb5File.exists()) {
                  done = true;
                  if (template != null) {
                     BufferedReader templateReader = 
                        new BufferedReader(
                           new FileReader(sysKrb5File));
                     String templateLine;
                     // A line naming default_realm together with the placeholder marks the system
                     // file as unconfigured; this clears done, which ends the scan and lets
                     // krb5.conf be written.
                     while (done &&
                      (templateLine = 
                        templateReader.readLine()) != null) {
                        if (templateLine.indexOf(
                              "default_realm") >= 0 &&
                         templateLine.indexOf(template) >= 0) {
                           done = false;
                        }
                     }
                     templateReader.close();
                  }
                  // A configured system file skips creation unless the user answers with something
                  // starting with Y or y.
                  if (done) {
                     System.out.
                        print(sysKrb5Path+" exists.\n"+
                              "Create "+filename+
                              " anyway?  [No]: ");
                     input = br.readLine();
                     if (input.length() > 0 &&
                         input.substring(0,1).
                               toUpperCase().
                                 equals("Y")) {
                        done = false;
                     }
                  }
               }
            }
            if (! done) {
               System.out.println("Creating "+filename+".");
            }
         }
         if (! done) {
            ps = new PrintStream(new FileOutputStream(file));

            // The suggested realm drops the first label of the canonical host name:
            // host1.corp.example gives domain corp.example and realm CORP.EXAMPLE. For a name
            // without a dot, indexOf gives -1, so the whole name is kept.
            String domain = InetAddress.getLocalHost().
                                    getCanonicalHostName();
            domain       = domain.substring(
                              domain.indexOf(".")+1);
            String realm = domain.toUpperCase();
            System.out.print("Kerberos realm ["+realm+"]: ");
            input = br.readLine();
            // An empty answer accepts the suggestion; a typed realm is upper-cased.
            if (input.length() > 0) {
               realm = input.toUpperCase();
            }

            ps.println("[libdefaults]");
            ps.println("    default_realm = "+realm);

            /**
             * IBM only: optionally restrict the ticket
             * encryption types to des-cbc-crc when Windows
             * Domain Controllers act as KDCs.
             */
            if (ibm) {
               System.out.print(
                  "Are Windows Domain Controllers being "+
                  "used as KDCs? [No]: ");
               input = br.readLine();
               if (input.length() > 0 &&
                   input.substring(0,1).
                         toUpperCase().equals("Y")) {
                  ps.println(
                     "    default_tkt_enctypes = "+
                     "des-cbc-crc");
                  ps.println(
                     "    default_tgs_enctypes = "+
                     "des-cbc-crc");
               }
            }

            ps.println("");
            ps.println("[realms]");
            ps.println("    "+realm+" = {");
            done = false;
            // Loops until a non-empty name resolves; an empty line or an unknown host asks again.
            // The canonical name is written as both kdc and admin_server.
            while (! done) {
               System.out.print("Primary KDC: ");
               input = br.readLine();
               if (input.length() > 0) {
                  try {
                     input = InetAddress.getByName(input).
                                    getCanonicalHostName();
                     ps.println("        kdc = "+input);
                     ps.println("        admin_server = "+
                                input);
                     done = true;
                  } catch (UnknownHostException e) {
                     System.out.println("Unknown host.");
                  }
               }
            }
            done = false;
            // Any number of further kdc lines may follow. An empty line ends the list, and names
            // that fail to resolve are reported and skipped.
            while (! done) {
               System.out.print("Additional KDC"+
                                " (<CR> when done): ");
               input = br.readLine();
               if (input.length() > 0) {
                  try {
                     input = InetAddress.getByName(input).
                                    getCanonicalHostName();
                     ps.println("        kdc = "+input);
                  } catch (UnknownHostException e) {
                     System.out.println("Unknown host.");
                  }
               } else {
                  done = true;
               }
            }
            ps.println("    }");
            // The domain_realm mapping is written only when the realm differs from the upper-cased
            // domain. For example, domain corp.example with realm AD.CORP.EXAMPLE maps both
            // .corp.example and corp.example to it.
            if (! realm.equals(domain.toUpperCase())) {
               ps.println("");
               ps.println("[domain_realm]");
               ps.println("    ."+domain+" = "+realm);
               ps.println("    "+domain+" = "+realm);
            }
            ps.close();
         }

         // When the java.security entry had to be added on this run, the login test is skipped and
         // the program ends with status 0.
         if (! test) {
            System.out.println("Re-run this class to"+
                               " test configuration.");
            System.exit(0);
         }
         System.out.println("Testing configuration...");
         LoginContext lc = null;
         try {
            // Logs in through the iscTest entry written above; a LoginException prints its text
            // and exits with status 1.
            lc = new LoginContext("iscTest", 
                                  new GSSCallbackHandler());
            lc.login();
            System.out.println("Login test succeeded.");
         } catch (LoginException e) {
            System.out.println(e.toString());
            System.out.println("Login test failed.");
            System.exit(1);
         }
      } catch (FileNotFoundException e) {
         // Each failure handler here and below prints the exception to standard error and exits
         // with status 1.
         System.err.println(e.toString());
         System.exit(1);
      } catch (IOException e) {
         System.err.println(e.toString());
         System.exit(1);
      } catch (SecurityException e) {
         System.err.println(e.toString());
         System.exit(1);
      }
      // Reached only after a successful login test, since every other path exits earlier.
      System.out.println("Done!");
   }
}
