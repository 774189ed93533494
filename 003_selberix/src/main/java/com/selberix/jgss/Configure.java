/*
 * Interactive command-line setup for Kerberos login through JAAS and GSS. It registers a login
 * configuration file in the runtime's java.security, rewrites that file with two login entries,
 * optionally writes a krb5.conf after asking for the realm and KDCs, and then tries a test login.
 * Answers come from standard input, and a blank answer takes the bracketed default. The test login
 * runs only when java.security already pointed at the file at startup, so a first run configures
 * and exits and a second run tests. Handled failures print a message and exit with status 1.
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

/**
 * This class is used to provide a simple configuration of security
 * configuration files.
 */
public class Configure {
    public static void main (String args[]) {
        String home = System.getProperty("java.home");
        String sep = System.getProperty("file.separator");
        String filename=null;
        int maxIx = 0;

        // FileNotFoundException is caught before its superclass IOException; these and
        // SecurityException all print the exception and exit with status 1.
        try {
            /*
             * Add reference to iscLogin.conf to java.security
             */
            filename=home+sep+"lib"+sep+"security"+sep+"java.security";
            File file=new File(filename);
            
            if (!file.exists()) {
                System.out.println(filename+" does not exist.  Exiting.");
                System.exit(1);
            }

            BufferedReader br=new BufferedReader(new FileReader(file));
            String line;
            boolean done=false;
            boolean test=false;
            
            // Only lines starting with the 17-char prefix login.config.url. are examined, and the
            // loop stops early once the iscLogin.conf entry is found.
            while (!done && (line=br.readLine())!=null) {
                // Locate login.config.url entries and confirm or add our own
                if (line.length()>=17 && line.substring(0,17).equals("login.config.url.")) {
                    // The match is exact on everything from the first '=' onward, so spaces around
                    // '=' or a different path count as another entry; each prefixed line is
                    // expected to contain '='.
                    if (line.substring(line.indexOf("=")).equals("=file:${java.home}/lib/security/iscLogin.conf")) {
                        done=true;
                        // test is set only here, so the login test at the end runs only when the
                        // file was already configured before this run.
                        test=true;
                        System.out.println(filename+" is properly configured.");
                    } else {
                        // The text between the prefix and '=' must parse as an int; the highest
                        // number is kept so the new entry can take the next index.
                        int ix=Integer.parseInt(line.substring(17,line.indexOf("=")));
                        if (ix>maxIx) maxIx=ix;
                    }
                }
            }
            br.close();

            if (!done) {
                System.out.println("Configuring "+filename+".");
                // The file is opened in append mode so existing settings stay; with entries .1 and
                // .2 present, the added line is login.config.url.3.
                PrintStream ps=new PrintStream(new FileOutputStream(file,true));
                ps.println("");
                ps.println("#");
                ps.println("# InterSystems login configuration file");
                ps.println("#");
                ps.println("login.config.url."+String.valueOf(maxIx+1)+"=file:${java.home}/lib/security/iscLogin.conf");
                ps.close();
            }

            /*
             * Write the InterSystems login configuration file
             * iscLogin.conf.
             */
            boolean ibm=false;

            // Finds out which Krb5LoginModule class the runtime provides, trying the com.sun one
            // first; the flag above records that only the other one was found, which changes the
            // module lines and options written below.
            try {
                Class.forName("com.sun.security.auth.module.Krb5LoginModule");
            } catch (ClassNotFoundException e) {
                try {
                    Class.forName("com.ibm.security.auth.module.Krb5LoginModule");
                    ibm=true;
                } catch (ClassNotFoundException ex) {
                    System.out.println ("Can not resolve class Krb5LoginModule.  Exiting.");
                    System.exit(1);
                }
            }
                  
            filename=home+sep+"lib"+sep+"security"+sep+"iscLogin.conf";
            file=new File(filename);

            // The file is rewritten from scratch whether or not it already exists.
            if (file.exists()) {
                System.out.println("Updating "+filename+".");
                file.delete();
            } else {
                System.out.println("Creating "+filename+".");
            }

            PrintStream ps=new PrintStream(new FileOutputStream(file));
            ps.println("/**");
            ps.println(" * InterSystems login configuration file");
            ps.println(" */");
            ps.println("");
            // There are two entries: com.sun.security.jgss.initiate for normal GSS use, and
            // iscTest, which the LoginContext below names for the test. With the com.sun module,
            // only the first entry allows the ticket cache.
            ps.println("com.sun.security.jgss.initiate {");
            if (ibm) {
                ps.println("  com.ibm.security.auth.module.Krb5LoginModule required useDefaultCcache=false;");
            } else {
                ps.println("  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=true;");
            }
            ps.println("};");
            ps.println("");
            ps.println("iscTest {");
            if (ibm) {
                ps.println("  com.ibm.security.auth.module.Krb5LoginModule required useDefaultCcache=false;");
            } else {
                ps.println("  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=false;");
            }
            ps.println("};");
            ps.close();

            /*
             * Locate krb5.conf
             */
            filename=System.getProperty("java.security.krb5.conf");
            // An explicit java.security.krb5.conf system property wins over the default under the
            // runtime's lib/security.
            if (filename==null) {
                filename=home+sep+"lib"+sep+"security"+sep+"krb5.conf";
            }

            br=new BufferedReader(new InputStreamReader(System.in));
            file=new File(filename);
            String tmp;
            done=false;

            // Here done means keep the existing krb5.conf. Only a reply starting with Y or y
            // clears it, and the old file is first renamed with a .old suffix.
            if (file.exists()) {
                done=true;
                System.out.print(filename+" exists.\nReplace it?  [No]: ");
                tmp=br.readLine();
                if (tmp.length()>0 && tmp.substring(0,1).toUpperCase().equals("Y")) {
                    System.out.println("Replacing "+filename+".");
                    file.renameTo(new File(filename+".old"));
                    file=new File(filename);
                    done=false;
                }
            } else {
                // With no krb5.conf present, the platform's own Kerberos file is checked. It is
                // kept unless its default_realm line still holds the placeholder in find, or
                // unless the user asks to create one anyway. On Windows there is no placeholder to
                // check.
                String other=null;
                String find=null;
                tmp=System.getProperty("os.name");

                if (tmp.startsWith("Windows")) {
                    other="c:\\winnt\\krb5.ini";
                } else if (tmp.equals("SunOS")) {
                    other="/etc/krb5/krb5.conf";
                    find="___default_realm___";
                } else if (tmp.equals("Linux")) {
                    other="/etc/krb5.conf";
                    find="EXAMPLE.COM";
                }

                if (other!=null) {
                    File otherFile=new File(other);
                    if (otherFile.exists()) {
                        done=true;

                        if (find!=null) {
                            BufferedReader otherReader=new BufferedReader(new FileReader(otherFile));
                            // Scanning stops at the first default_realm line that contains the
                            // placeholder, which marks the platform file as unconfigured.
                            while (done && (line=otherReader.readLine())!=null) {
                                if (line.indexOf("default_realm")>=0 && line.indexOf(find)>=0) done=false;
                            }
                            otherReader.close();
                        }

                        if (done) {
                            System.out.print(other+" exists.\nCreate "+filename+" anyway?  [No]: ");
                            tmp=br.readLine();

                            if (tmp.length()>0 && tmp.substring(0,1).toUpperCase().equals("Y")) {
                                done=false;
                            }
                        }
                    }
                }

                if (!done) System.out.println("Creating "+filename+".");
            }

            if (!done) {
                ps=new PrintStream(new FileOutputStream(file));
                // The suggested realm is the canonical host name without its first label,
                // upper-cased: host.corp.example gives domain corp.example and realm CORP.EXAMPLE.
                // A name without a dot is used whole.
                InetAddress ia=InetAddress.getLocalHost();
                String domain=ia.getCanonicalHostName();
                domain=domain.substring(domain.indexOf(".")+1);
                String realm=domain.toUpperCase();
                System.out.print("Kerberos realm ["+realm+"]: ");
                line=br.readLine();
                if (line.length()>0) realm=line.toUpperCase();
                ps.println("[libdefaults]");
                ps.println("    default_realm = "+realm);

                // This question is asked only when the com.sun Krb5LoginModule was missing; a yes
                // limits both default ticket encryption types to des-cbc-crc.
                if (ibm) {
                    System.out.print("Are Windows Domain Controllers being used as KDCs? [No]: ");
                    line=br.readLine();
                    if (line.length()>0 && line.substring(0,1).toUpperCase().equals("Y")) {
                        ps.println("    default_tkt_enctypes = des-cbc-crc");    
                        ps.println("    default_tgs_enctypes = des-cbc-crc");
                    }
                }
                    
                ps.println("");
                ps.println("[realms]");
                ps.println("    "+realm+" = {");
                done=false;

                // Repeats until a non-empty name resolves; that host's canonical name becomes both
                // kdc and admin_server.
                while (!done) {
                    System.out.print("Primary KDC: ");
                    line=br.readLine();
                    if (line.length()>0) {
                        try {
                            ia=InetAddress.getByName(line);
                            line=ia.getCanonicalHostName();
                            ps.println("        kdc = "+line);
                            ps.println("        admin_server = "+line);
                            done=true;
                        } catch (UnknownHostException e) {
                            System.out.println("Unknown host.");
                        }
                    }
                }

                done=false;

                // Each name that resolves adds another kdc line, unknown hosts are reported and
                // skipped, and an empty reply ends the list.
                while (!done) {
                    System.out.print("Additional KDC (<CR> when done): ");
                    line=br.readLine();
                    if (line.length()>0) {
                        try {
                            ia=InetAddress.getByName(line);
                            line=ia.getCanonicalHostName();
                            ps.println("        kdc = "+line);
                        } catch (UnknownHostException e) {
                            System.out.println("Unknown host.");
                        }
                    } else {
                        done=true;
                    }
                }

                ps.println("    }");
                // The domain_realm mapping is written only when the realm differs from the derived
                // domain, covering the domain itself and, through the leading-dot form, its
                // subdomains.
                if (!realm.equals(domain.toUpperCase())) {
                    ps.println("");
                    ps.println("[domain_realm]");
                    ps.println("    ."+domain+" = "+realm);
                    ps.println("    "+domain+" = "+realm);
                }
                ps.close();
            }

            // Unless java.security was already configured at startup, the run ends here with
            // status 0 and asks to be run again.
            if (!test) {
                System.out.println("Re-run this class to test configuration.");
                System.exit(0);
            }

            System.out.println("Testing configuration...");

            LoginContext lc=null;

            try {
                // Uses the iscTest entry written above; a LoginException prints its text and exits
                // with status 1.
                lc = new LoginContext("iscTest", new GSSCallbackHandler());
                lc.login();
                System.out.println("Login test succeeded.");
            } catch (LoginException e) {
                System.out.println(e.toString());
                System.out.println("Login test failed.");
                System.exit(1);
            }
        } catch (FileNotFoundException e) {
            System.err.println(e.toString());
            System.exit(1);
        } catch (IOException e) {
            System.err.println(e.toString());
            System.exit(1);
        } catch (SecurityException e) {
            System.err.println(e.toString());
            System.exit(1);
        }
        
        System.out.println("Done!");
    }
}
